/**
 * Keeps one static menu: a title, up to MAXITEMS rows of label, value and selectable flag, and a
 * cursor within the visible window plus a scroll offset; the chosen row is cursor + scroll.
 * setTitle resets the count, so it must come before the addEntry calls that rebuild the rows.
 * saveState and restoreState copy everything but top into a single backup set, so one menu can be
 * set aside while another is shown and then brought back.
 */
final class MenuList {

    /**
     * One more row than VISIBLE, so a full menu has to scroll by one row to reach its last entry.
     */
    static final int MAXITEMS = 8;
    static final int VISIBLE  = 7;

    public static int       count;
    public static int       cursor;
    public static String    title;

    public final static String labels[]     = new String[MenuList.MAXITEMS];
    public final static int   values[]     = new int[MenuList.MAXITEMS];
    public final static boolean selectable[] = new boolean[MenuList.MAXITEMS];

    public static String    savedTitle;
    public final static String savedLabels[] = new String[MenuList.MAXITEMS];
    public final static int savedValues[] = new int[MenuList.MAXITEMS];
    public final static boolean savedSelectable[] = new boolean[MenuList.MAXITEMS];
    public static int       savedCount;
    public static int       savedCursor;
    public static int       savedScroll;

    public static int       scroll;
    /**
     * Set only by setTitleAt. setTitle does not reset it and saveState does not keep it.
     */
    public static int       top;


    /**
     * Only one backup exists, so a second call overwrites the first before any restore.
     */
    public final static void saveState() {
        savedTitle = title;
        savedCount = count;
        savedCursor = cursor;
        savedScroll = scroll;
        // Copies all eight slots, not just count, so rows past count come back as they were.
        for (int i = 0; i < MenuList.MAXITEMS; i++) {
            savedLabels[i]     = labels[i];
            savedValues[i]     = values[i];
            savedSelectable[i] = selectable[i];
        }
    }

    /**
     * Brings back the title, the rows, their count, the cursor and the scroll.
     */
    public final static void restoreState() {
        title = savedTitle;
        count = savedCount;
        cursor = savedCursor;
        scroll = savedScroll;
        for (int i = 0; i < MenuList.MAXITEMS; i++) {
            labels[i]     = savedLabels[i];
            values[i]     = savedValues[i];
            selectable[i] = savedSelectable[i];
        }
    }

    /**
     * Labels, values and flags are left in place; addEntry overwrites them from row 0.
     */
    public final static void setTitle(final String str) {
        MenuList.title  = str;
        MenuList.count  = 0;
        MenuList.cursor = 0;
        MenuList.scroll = 0;
    }

    public final static void setTitleById(final int stringId) {
        MenuList.setTitle(GameState.messages[stringId]);
    }

    public final static void setTitleAt(final String str, final int top) {
        MenuList.top = top;
        MenuList.setTitle(str);
    }

    /**
     * A non-selectable first row moves the cursor to 1 so the menu opens on the second row. Rows
     * past MAXITEMS are dropped with a console message.
     */
    public final static void addEntry(final String str, final int value, final boolean selectable) {
        if (MenuList.count == 0 && !selectable) {
            MenuList.cursor++;
        }

        if (MenuList.count < MenuList.MAXITEMS) {
            MenuList.labels[MenuList.count]     = str;
            MenuList.selectable[MenuList.count] = selectable;
            MenuList.values[MenuList.count++]   = value;
        } else {
            System.out.println("AddEntry() " + "MAXITEMS(" + MenuList.MAXITEMS + ") EXCEEDED");
        }
    }

    public final static void addEntry(final String str, final int value) {
        MenuList.addEntry(str, value, true);
    }

    public final static void addEntryById(final int stringId, final int value) {
        MenuList.addEntry(GameState.messages[stringId], value, true);
    }

    public final static void addEntryByIdFlagged(final int stringId, final int value, final boolean selectable) {
        MenuList.addEntry(GameState.messages[stringId], value, selectable);
    }

    /**
     * At cursor 0 the window scrolls up a row instead. At cursor 0 with scroll 0 nothing moves, so
     * there is no wrap to the bottom.
     */
    public final static void moveUp() {
        if (cursor > 0) {
            --MenuList.cursor;
        } else if (MenuList.scroll > 0) {
            --MenuList.scroll;
        }

        // Keeps stepping up until the row under the cursor is selectable; from an unselectable
        // first row it steps back down.
        if (!MenuList.selectable[MenuList.cursor + MenuList.scroll]) {
            if (MenuList.cursor + MenuList.scroll > 0) {
                MenuList.moveUp();
            } else {
                MenuList.moveDown();
            }
        }
    }

    public final static void moveDown() {
        // With 8 rows, cursor 6 and scroll 0, the inner test fails (6 is not below 6), so scroll
        // becomes 1 and row 7 is chosen. The next call changes nothing, since 6 + 1 is not below
        // 7. With 3 rows the cursor stops at 2, so there is no wrap.
        if (MenuList.cursor < MenuList.VISIBLE && MenuList.cursor + MenuList.scroll < MenuList.count) {
            if (MenuList.cursor < MenuList.VISIBLE - 1 && MenuList.cursor < MenuList.count - 1) {
                ++MenuList.cursor;
            } else if (MenuList.cursor + MenuList.scroll < MenuList.count - 1) {
                ++MenuList.scroll;
            }
        }

        // From an unselectable last row it steps back up.
        if (!MenuList.selectable[MenuList.cursor + MenuList.scroll]) {
            if (MenuList.cursor + MenuList.scroll < MenuList.count - 1) {
                MenuList.moveDown();
            } else {
                MenuList.moveUp();
            }
        }
    }

}
