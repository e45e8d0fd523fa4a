import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuListTest {

    // Every menu: up from the second row onto an unselectable first row, and down onto an
    // unselectable last row, leave the cursor on the selectable row it was on.
    @Test
    public void unselectableEndRowsAreNotLandedOn() {
        MenuList.setTitle("");
        MenuList.addEntry("first", 0, false);
        MenuList.addEntry("second", 1, true);
        MenuList.addEntry("last", 2, false);
        assertEquals("it opens on the second row", 1, MenuList.cursor);
        MenuList.moveUp();
        assertEquals(1, MenuList.cursor + MenuList.scroll);
        MenuList.moveDown();
        assertEquals(1, MenuList.cursor + MenuList.scroll);
    }
}
