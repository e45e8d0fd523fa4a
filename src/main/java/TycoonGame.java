/*
 * Runs a property and shop-building game for a MIDP phone. Each call to update acts on the current
 * mode number. setMode builds each mode's menu or text and sets cash, which is the mode the back
 * soft key returns to. Every mode change passes through checkTrigger, which autosaves on listed
 * transitions, and prompts and message boxes carry a returnMode to go on to once confirmed. A
 * round cycles through plot selection, auctions of drawn plots, building menus and a simulated day
 * whose clock drives restocking, rent, revenue and sales for three companies: the human at index 0
 * and two computers steered by chooseStrategy. Settings and the game go to a record store tagged
 * with the MIDlet version, and one static seed feeds every random choice.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main game class extending GameState
public class TycoonGame extends GameState {

    // Pause before the end-of-day summary
    int pauseTimer;
    /**
     * The price a building had when price adjustment (mode 36) was entered. Back (64) in that mode
     * writes it back, and confirm compares against it to decide whether to clear inDebt.
     */
    private int savedPrice;
    /**
     * Read only by advanceConstruction when a stage-5 building finishes that stage. constructOn
     * sets it for human rebuilds; computer rebuilds change typeId at once.
     */
    private int pendingType;  // Building type waiting for construction to finish
    
    // Deals
    boolean dealDone = false;
 
    /**
     * Becomes true when the last loading step has run. Until then pause and resumeFromPause return
     * at once, so no pause menu appears over the intro or loading.
     */
    private boolean loaded = false;
    
    // One-time tips
    private boolean tipOnePending = true;
    /**
     * Each tip flag is cleared as its prompt is shown, so each tip appears at most once per
     * instance, and only while firstRun is set. Tip one shows on entering mode 37, tip two for an
     * auction street of colour group 8, and tip three for group 9.
     */
    private boolean tipTwoPending = true;
    private boolean tipThreePending = true;
    
    // Platform detection
    String platform;
    
    // RNG
    private static long seed;

    // Language
    int language;  // Current language index
    
    /**
     * Maps positions in the language list (mode 5) to indices into languageFiles. After the file
     * loads, applyLanguage resets language from the code in messages[207], so language afterwards
     * follows that code rather than this table.
     */
    static final int[] languageOrder = {0, 1, 3, 4};
	
    // Walker type weights per street kind
    private final byte[][] typeWeights = {
        {0, 0, 0, 0, 0, 0, 1, 1, 1, 2},
        {0, 0, 0, 1, 1, 1, 2, 2, 3, 3},
        {0, 1, 1, 2, 2, 2, 3, 3, 3, 4},
        {0, 1, 2, 2, 2, 2, 3, 3, 4, 4},
        {0, 1, 2, 2, 2, 3, 3, 4, 4, 4}
    };
    
    /**
     * Quality level (a building's curve, 0 to 2) scales costs through applyPercent: level 0 halves
     * the amount, 1 keeps it and 2 doubles it. Example: buildCost 100 with 4 floors at curve 2
     * gives 100*4*200/100 = 800.
     */
    private final int[] percentScale = {50, 100, 200};
    /**
     * Identity table read by lookupIndex, so costs scale linearly with floors; counts must stay
     * within 0..6 to index it.
     */
    private final int[] indexTable = {0, 1, 2, 3, 4, 5, 6};
    
    // Building search
    private final int[] candidatePool = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Number of streets pickRandomPlot gathered into candidatePool, capped at 8. Past 8, each
     * further street overwrites a random slot of the pool.
     */
    private int candidateCount;
    
    // Random adjustments to a building's floors
    private final int[] bonusTable = {0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, -2, -2, -2, -2, 4};
    
    // Intro animation
    static final Image[] ws = new Image[2];
    /**
     * Horizontal position of the intro frames. It starts at width and falls one pixel per 16 ms,
     * and the intro ends below -width; on a 176-pixel screen that takes about 352*16 = 5632 ms.
     */
    int animDir;
    
    // Text wrapping
    long startTime;
    int lineCount;   // Number of wrapped lines
    /**
     * Filled by wrapText and read by showMessage and the text screens. Entries past lineCount keep
     * lines from earlier calls.
     */
    final String[] lines = new String[64];  // Wrapped text lines
    
    // Scrolling text
    String scrollText;
    int scrollCount;
    private int scrollWidth;
    int scrollOffset;
    int scrollIndex;
    int scrollCharWidth;
    
    // Countdown timer
    int countdown;
    
    // Tile indices of the selected colour group
    final int[] selectedIndices = {0, 0, 0, 0};
    
    // Largest income or spending among players
    int peakValue = 0;
    
    // Flash effect
    private int flashTimer;
    /**
     * Selects which arrow arrowFrame lights while flashTimer runs: 1 after a rotation by -1, 0
     * after +1. flashTimer is set to 6 and loses 1 per update, so the arrow shows for 6 updates.
     */
    private int flashDirection;
    
    // Mode transitions (from mode, to mode) that trigger an autosave
    private final int[][] pauseTriggers = {{39, 28}, {28, 30}, {29, 30}, {31, 22}, {22, 25}, {27, 28}};

    // Screen size, from the canvas
    int width;
    int height;
    int centerX;
    int centerY;
    int rightX;

    // The one menu list
    MenuList menu;

    // Front end: menu action delay, list logos, button colours, help page, loading step
    int playerCount;
    int dieValue;
    int menuStyle;
    /**
     * Help page 0 to 2, chosen by modes 11 to 13, or 3 for mode 12 when debugMode is set. The page
     * text is messages[110 + helpPage].
     */
    int helpPage;
    /**
     * Loading step for loadStep. Steps 0 to 6 load resources and any higher value finishes
     * loading. A step whose checked image fails to load is retried on the next update.
     */
    int spriteIndex;
    /**
     * Vertical scroll offset of wrapped-text screens. It moves 2 per update while up or down is
     * held, stays between 0 and (lineCount - 8) * 20, and setMode resets it.
     */
    int scrollPos_;
    int turnCount;
    int selectedIndex;
    /**
     * Reset to 0 by moveCursor whenever the cursor moves, and on entering the exit and mode-46
     * screens. Exit quits once tick reaches 40, and mode 46 moves on without input once it reaches
     * 100.
     */
    int tick;
    /**
     * Set when the platform string contains "3650". In this class its only effect is to show help
     * page 3 in place of page 1.
     */
    boolean debugMode;
    boolean canContinue;
    /**
     * Stored in the settings record and toggled from the options menu; while it is true the
     * one-time tips are shown.
     */
    boolean firstRun = true;

    // Pause: the mode it left, its back mode and the menu flags it keeps
    int pausedMode;
    /**
     * The back mode (cash) in force when pause was entered. It is restored for the modes that
     * resume without setMode.
     */
    int pausedBack;
    boolean paused;
    boolean pausedMenuActive;
    boolean pausedMenuVisible;

    // Game: scenario, grid cursor, view rotation, day clock, year, winner
    int activeIndex;
    /**
     * Grid cursor column, 0..5. panelY is the row 0..4, or -1 when the cursor has moved below the
     * last row, where fire ends plot selection. stats[panelY][panelX] gives the street index.
     */
    int panelX;
    int panelY;
    /**
     * Index 0..3 of the street side in view. rotateSide changes it, and selectedTile is
     * board.buildings[tickCounter].
     */
    int tickCounter;
    /**
     * Day clock, advanced 5 per update and kept within 0..1435. It is static so isSaleTick can
     * read it, and it is saved as a short.
     */
    static int frameSkip;
    /**
     * Current year as 1925 plus years played. newGame sets 1925 and each confirm in mode 40 adds
     * one. yearLabel shows 1925 as 1, and chooseStrategy and year-limited scenarios compare
     * against it.
     */
    int spriteFrame;
    /**
     * Winner's player index, or -1 while no one has won. checkWinner returns at once when it is
     * already set, and the day simulation goes to the end screen (32) once it is not -1.
     */
    int focusIndex;
    /**
     * Starting cash per company, read from the data file by loadData and given to each company by
     * newGame.
     */
    int startCash;
    /**
     * The mode that back (64) in mode 37 returns to, 23 or 29.
     */
    int savedSelection;
    /**
     * The mode entered when a message box (14) or prompt (33) is confirmed. checkTrigger also
     * treats it as the real target of a change into 14 or 33.
     */
    int returnMode;
    int turnPhase;
    /**
     * Summary tab 0..4, moved by cycleTab, which skips tabs the scenario type does not use.
     */
    int tabIndex;
    /**
     * Set to the winning company's typeIndex just after the auction sale message. Any other
     * showMessage call resets it to -1.
     */
    int highlightPlayer = -1;
    int animStep;  // owner whose streets are outlined on the grid: the player

    // Build menus: type, quality, floors; construction and demolition
    int selectedCount;
    /**
     * selectedCount holds the building type 2..8 from menu values 1000+type. This field holds the
     * quality 0..2 from mode 21, and selectedRate holds the floors 2, 4 or 6 from mode 20. Mode 43
     * passes all three to assignBuilding.
     */
    int selectedLevel;
    int selectedRate;
    /**
     * advanceConstruction holds this at 20 while any building is between stages. Modes 23 and 29
     * count it down only after construction stops, so input returns 20 updates after the last
     * stage ends. In mode 29, reaching 0 opens the prompt into the day.
     */
    int buildTimer;
    /**
     * The same hold for demolition. It is set to 20 while a decayTimer runs on a building owned by
     * player 0.
     */
    int demolishTimer;

    // Auction: bidder, price, leader, computer delay
    int bidder;
    /**
     * bidder is the index whose turn it is. This field is the current price, which becomes the
     * leading bid once someone has bid.
     */
    int auctionPrice;
    /**
     * Index of the company holding the highest bid, set by placeBid. It is the company that pays
     * in completeAuction.
     */
    int leadBidder;
    /**
     * Number of updates a computer waits before acting: 5..24, or 1 once humanOut is set.
     */
    int bidDelay;
    /**
     * Set when player 0 drops out; nextAuctionBidder then cuts computer delays to 1 update.
     */
    boolean humanOut;
    boolean noBids;

    // === CONSTRUCTOR ===
    public TycoonGame(MIDlet app, GameCanvas gameCanvas) {
        // Detect platform
        platform = System.getProperty("microedition.platform");
        // Only debugMode depends on the platform string.
        if (platform.indexOf("3650") != -1) {
            debugMode = true;
        }
        
        // Set static references
        canvas = gameCanvas;
        menu = new MenuList();
        soundManager = new SoundManager();
        
        // The MIDlet-Version property tags every saved record; on load, a record written under
        // another version is ignored.
        message = app.getAppProperty("MIDlet-Version");
        
        // Configure display
        gameCanvas.setFullScreenMode(true);
        // Width and height are read after full-screen mode is set, so they cover the whole
        // display.
        width = gameCanvas.getWidth();
        height = gameCanvas.getHeight();
        
        System.out.println("width=" + width + " height=" + height);
        
        centerX = width / 2;
        rightX = width - 1;
        centerY = height / 2;
        midlet = app;
        
        // Settings are read before the save check so the sound and tip flags are in place.
        // loadState(true) runs before the players exist, which works because a quick load reads
        // only the version string to set canContinue.
        loadSettings();
        loadState(true);
        // Seeding from the clock gives each run its own sequence. Continuing a saved game later
        // replaces the seed with the saved one.
        setSeed(System.currentTimeMillis());

        for (int i = 0; i < 3; i++) {
            players[i] = new PlayerStats(i);
        }

        // Sets up the 20 movers. [2] is a direction 0..3, and [6] chooses whether [3], the next
        // direction, is one step up or down, masked with 3 so 0 - 1 becomes 3. [5] is a period of
        // 50..99 updates and [4] a starting phase below half of it. advanceMovers then steps them.
        for (int i = 0; i < 20; i++) {
            int[] arr = movers[i];
            arr[0] = nextRandom(6);
            arr[1] = nextRandom(3);
            arr[2] = nextRandom(4);
            arr[6] = nextRandom(2);
            arr[7] = nextRandom(2);
            if (arr[6] > 0) arr[3] = arr[2] + 1;
            else arr[3] = arr[2] - 1;
            arr[3] = arr[3] & 3;
            arr[5] = 50 + nextRandom(50);
            arr[4] = nextRandom(arr[5] / 2);
        }

        // The data file is read last. It fills streets, building types, the sine table, the start
        // cash and two scenario targets before the intro starts.
        loadData();  
        setMode(1);
    }
    
    // Load image from resource
    private Image loadImage(String name) {
        // Returns null when the resource cannot be read; loadStep tests for null and retries the
        // step on the next update.
        try {
            return Image.createImage(name);
        } catch (IOException e) {
			System.out.println("DoLoadImage\n FAILED(" + name + ")");
            return null;
        }
    }

    // === UTILITY METHODS ===
    
    final String modeName() {
        // Used for logging. menuNames needs an entry for every mode number passed to setMode.
        return menuNames[mode];
    }

    /**
     * A seed of 0 would stay 0 forever under the multiplication in nextRandom, so it is replaced
     * by 1234567.
     */
    private static void setSeed(long n) {
        seed = n;
        if (seed == 0) seed = 1234567;
    }

    private static long getSeed() {
        return seed;
    }
    
    // Get next random number
    public static final int nextRandom(int n) {
        // Multiplicative generator modulo 2147483647. The seed is multiplied by 1389796 and
        // reduced by subtracting the whole quotient times the modulus. The result is 0..n-1, and n
        // must be positive because % by zero throws. Example: a new seed of 17 with n 6 gives 5.
        seed *= 1389796;
        long divisor = 2147483647L;
        long quotient = seed / divisor;
        seed -= quotient * divisor;
        return (int)Math.abs(seed) % n;
    }    
    
    private static int randomBetween(int lo, int hi) {
        // Returns lo..hi-1, with hi excluded: randomBetween(1, 4) gives 1, 2 or 3. hi must exceed
        // lo.
        return lo + nextRandom(hi - lo);
    }

    // Pause the game
    public final void pause() {
        // Nothing pauses before loading finishes. A second call while paused is ignored, so the
        // stored mode is not overwritten with 7.
        if (!loaded) return;
        if (mode == 7) return;
        
        soundManager.setPaused(true);
        // pausedMenuActive and pausedMenuVisible keep the menu flags, because setMode clears the
        // live ones.
        pausedMenuActive = menuActive;
        pausedMenuVisible = menuVisible;
        pausedMode = mode;
        // cash is captured before setMode(7) zeroes it, so resumeFromPause can give it back.
        pausedBack = cash;
        System.out.println("InitPause (" + pausedMode + ")");
        System.out.println("");
        
        setMode(7);  // Pause mode
        // paused marks a pause that resumeFromPause must undo; without it, resuming does
        // nothing.
        paused = true;
    }
    
    // Advance to next state (from user input)
    public final void onSoftKeyRight() {
        // No back action is taken while a building is being built or demolished.
        if (buildTimer > 0 || demolishTimer > 0) return;
        
        if (mode == 7) {
            resumeFromPause();
            return;
        }
        
        // Back from the language list, the first menu after the intro, quits the MIDlet.
        if (mode == 5) {
            midlet.notifyDestroyed();
            return;
        }
        
        // Leaving plot selection (22 or 28) for the main menu saves first, so the round can be
        // continued later.
        if (cash == 6) {
            if (mode == 22 || mode == 28) {
                saveState();
            }
        }
        
        // A cash value of 0 means the mode has no back action.
        if (cash > 0) {
            if (!isFrontEndMode() && cash != 6) {
                soundManager.playSound2(1);
            }
            
            // On front-end screens the back action is not taken here; it is delayed by the
            // negative countdown in update.
            if (isFrontEndMode()) {
					playerCount = -1;
            } else {
                setMode(cash);
            }
            
            // Bit 64 is cleared so update does not see the same back press again in the new mode.
            clearFlag(64);
        }
    }
    
    // Resume from pause
    private void resumeFromPause() {
        if (!loaded) return;
        
        // Brings back the menu that was showing before the pause menu replaced it.
        MenuList.restoreState();
        
        if (paused) {
            // Some modes are restored without re-entering them
            switch (pausedMode) {
                // These modes hold running state that setMode would reset (intro clock, loading
                // step, auction, day clock, the price to cancel to, the back mode of a cost
                // confirmation), so only mode and the back mode are put back.
                case 1:
                case 4:
                case 27:
                case 30:
                case 36:
                case 43:
                case 44:
                case 45:
                    mode = pausedMode;
                    cash = pausedBack;
                    break;
                default:
                    // Other modes are rebuilt by setMode, which also sets their back mode again.
                    setMode(pausedMode);
                    break;
            }
            // The menu flags are put back after setMode, because setMode clears them.
            paused = false;
            menuActive = pausedMenuActive;
            menuVisible = pausedMenuVisible;
            soundManager.setPaused(false);
        }
    }
    
    // Set game mode
    public final void setMode(int newMode) {
        // This must run before mode changes, because it compares the old mode with the new
        // one.
        checkTrigger(mode, newMode);
        mode = newMode;
        // Clearing keys drops any press made before the switch, so one key cannot act in both
        // modes.
        keys = 0;
        // setMode clears the menu flags and the back target, then each case builds the new mode's
        // menu or text and sets cash. Cases that set menuActive and menuVisible let keys reach the
        // list in update.
        menuActive = false;
        menuVisible = false;
        // cash is the mode onSoftKeyRight goes back to, and 0 means no back action. The cases below
        // set it per mode.
        cash = 0;
        scrollPos_ = 0;
        
        System.out.println("------------------------");
        System.out.println("SetMode(Start) " + modeName());
        System.out.println("");
        
        switch (mode) {

            case 1:  // Intro animation
                loadIntroImages();
                break;
                
            // Exit confirmation: entry 41 quits through mode 3, and entry 42 returns to the main
            // menu, which is also the back target.
            case 2:
                soundManager.stopAllSounds();
                cash = 6;
                dieValue = 0;
                menuStyle = 4;
                MenuList.setTitleById(128);
				MenuList.addEntryById(129, 41);
				MenuList.addEntryById(130, 42);
                break;
                
            case 3:  // Exit
                break;
                
            case 4:  // Loading
                // Shows messages[114] wrapped while loadStep works through the loading steps from
                // spriteIndex 0.
                wrapText(canvas.plainFont, messages[114], width - 2);
                spriteIndex = 0;
                break;
                
            case 5:  // Language list
                // No back mode is set here because onSoftKeyRight quits from mode 5 directly.
                MenuList.setTitle("");
                for (int i = 0; i < languageOrder.length; i++) {
                    MenuList.addEntry(languageNames[languageOrder[i]], 6);
                }
                break;
                
            case 6:  // Main menu
                // A quick load here only checks the save's version again, which refreshes
                // canContinue for the continue entry.
                loadState(true);
                // A round left through the pause menu takes no construction or demolition hold
                // into the menus, where it would block back.
                buildTimer = 0;
                demolishTimer = 0;
                playerCount = 0;
                menuStyle = -1;
                MenuList.setTitleById(48);
                // Entries: 7 starts a new game, 15 continues (enabled only with canContinue), 3
                // opens options, 4 opens help and 5 opens the exit confirmation.
                MenuList.addEntryById(52, 7);
                MenuList.addEntryByIdFlagged(53, 15, canContinue);
				MenuList.addEntryById(47, 3);
                MenuList.addEntryById(54, 4);
                MenuList.addEntryById(1, 5);
                soundManager.playSound2(4);
                break;
                
            case 7:  // Pause menu
                // The menu being left is stored so that resuming can show it again unchanged.
                MenuList.saveState();
                MenuList.setTitleAt(messages[50], 64);
                MenuList.addEntryById(51, 1);
                MenuList.addEntryById(48, 2);
                break;
                
            case 8:
                cash = 6;
                menuStyle = 3;
                MenuList.setTitleById(58);
                MenuList.addEntryById(59, 17);
                MenuList.addEntryById(60, 18);
                MenuList.addEntryById(61, 19);
                break;
                
            case 9:  // Options menu
                cash = 6;
                menuStyle = 2;
                MenuList.setTitleAt(messages[47], 64);
                // The labels show the current state: the sound entry uses message 56 or 57, and
                // the tips entry appends message 103 or 104 according to firstRun. Toggling
                // rebuilds this menu through setMode(mode) to update the label.
                MenuList.addEntryById(soundManager.soundEnabled ? 56 : 57, 16);
                MenuList.addEntry(messages[105] + " " + messages[103 + (firstRun ? 1 : 0)], 20);
                break;
                
            case 10:
                // Description of the chosen scenario, messages[167 + activeIndex]. Back goes to
                // company selection and confirm starts a new game.
                cash = 17;
                wrapText(canvas.boldFont, messages[167 + activeIndex], width - 4);
                break;
                
            case 11:
            case 12:
            case 13:
				turnCount = 0;
				selectedIndex = 0;
                cash = 8;
                animating = false;
                switch (mode) {
                    case 11: helpPage = 0; break;
                    case 12:
                    	helpPage = 1;
                    	if (debugMode) {
                            helpPage = 3;
                        }
                    	break;
                    case 13:
                    	helpPage = 2;
                    	break;
                }
                wrapText(canvas.boldFont, messages[110 + helpPage], width - 4);
                break;
                
            // These modes build nothing here. showMessage and showPrompt fill the text before
            // calling setMode, and modes 43 to 45 are set by handleMenuItem after a message.
            case 14:  // Message box
            case 33:  // Prompt
            case 43:
            case 44:
            case 45:
                break;
                
            case 15:  // Scenario list
                soundManager.stopSound(4);
                cash = 6;
                MenuList.setTitleById(70);
                // One entry per moneyRules row, with value 21 + i. rule[0] is the scenario type
                // and rule[1] its target number. handleMenuItem maps only values 21..30 back, so
                // up to ten scenarios can be chosen.
                for (int i = 0; i < moneyRules.length; i++) {
                    int[] rule = moneyRules[i];
                    String text;
                    switch (rule[0]) {
                        case 0: text = messages[71] + " " + rule[1]; break;
                        case 1: text = messages[55]; break;
                        case 2: text = messages[73] + " " + rule[1] + " " + messages[77]; break;
                        case 3: text = messages[72] + " " + rule[1] + " " + messages[77]; break;
                        default: text = "Undefined Scenario Type=" + rule[0]; break;
                    }
                    MenuList.addEntry(text, 21 + i);
                }
                break;
                
            case 17:  // Company selection
                cash = 15;
                dieValue = 1;
                menuStyle = -1;
                MenuList.setTitleById(69);
                // Six company entries, values 31..36, which become players[0].typeIndex 0..5.
                for (int i = 0; i < 6; i++) {
					MenuList.addEntryById(41 + i, 31 + i);
                }
                break;
                
            case 18:
            case 19:
                // Mode 18 builds on an empty slot and mode 19 rebuilds an existing one. Their back
                // modes are plot view 29 and the building menu 35.
                cash = mode == 18 ? 29 : 35;
                MenuList.setTitleById(199);
                for (int i = 2; i < 9; i++) {
                    // Types 2..8 are offered as values 1002..1008, and types 0 and 1 are never
                    // listed. A rebuild leaves out the slot's current type.
                    if (mode != 19 ) {
                        MenuList.addEntry(messages[32 + i], 1000 + i);
                    } else {
                        if (i != selectedTile.typeId ) {
                            MenuList.addEntry(messages[32 + i], 1000 + i);
                        }
                    }
                }
                menuActive = true;
                menuVisible = true;
                break;
                
            case 20:
                cash = 18;
                MenuList.setTitleById(74);
                // All three entries carry value 11. handleMenuItem reads the cursor position
                // instead, which gives 2, 4 or 6 floors.
                for (int i = 2; i <= 6; i += 2) {
                    MenuList.addEntryById(115 + i, 11);
                }
                menuActive = true;
                menuVisible = true;
                break;
                
            case 21:
                cash = 20;
                MenuList.setTitleById(75);
                // Values 12..14 become quality 0..2.
                for (int i = 0; i < 3; i++) {
                    MenuList.addEntryById(62 + i, 12 + i);
                }
                menuActive = true;
                menuVisible = true;
                break;
                
            case 22:  // Plot selection
                cash = 6;
                // findDefaultCell(false) keeps the cursor on any owned street, and otherwise moves
                // it to the first street player 0 owns.
                findDefaultCell(false);
                setScrollText(messages[142]);
                break;
                
            case 23:
                cash = 22;
                setScrollText(messages[143]);
                // board is the street under the cursor. rotateSide(4) adds 4 and masks with 3, so
                // tickCounter and the movers are unchanged, but selectedTile is refreshed and the
                // walkers advance.
                board = tiles[stats[panelY][panelX]];
                rotateSide(4);
                break;
                
            case 25:
                break;
                
            case 38:
                wrapText(canvas.boldFont, messages[164], width - 4);
                break;
                
            case 26:
                // The auction street is fixed from the drawn cursor position. A tip returns to
                // mode 26, which then passes the tip because its flag is already cleared.
                auctionStreetIndex = stats[panelY][panelX];
                auctionStreet = tiles[auctionStreetIndex];
                if (tipThreePending && firstRun && auctionStreet.colorGroup == 9) {
                    tipThreePending = false;
                    showPrompt(26, messages[127], false, 0);
                    return;
				}
				if (tipTwoPending && firstRun && auctionStreet.colorGroup == 8) {
                    tipTwoPending = false;
                    showPrompt(26, messages[126], false, 0);
                    return;
				}
                break;
                
            case 27: {  // Auction
                humanOut = false;
                auctionPrice = auctionStreet.value;
                // noBids stays true until someone bids; if it is still set when the auction
                // ends, the plot goes unsold.
                noBids = true;
                int bid = bidStep(auctionPrice);
                // The opening price is rounded down to a multiple of the bid step: a value of 1230
                // has step 100 and opens at 1200.
                auctionPrice = (auctionPrice / bid) * bid;
                System.out.println("-----AUCTION------");
                System.out.println(messages[auctionStreet.nameIndex] + " " + formatMoney(auctionPrice));
                for (int i = 0; i < 3; i++) {
                    players[i].bid = 0;
					// Each computer (rank 2) sets its limit. Any whose limit is above the price
					// opens at that price, so when two qualify the later index leads.
					if (players[i].rank == 2) {
                        chooseAuctionPrice(players[i], auctionStreet);
						if (players[i].maxBid > auctionPrice) {
                            bidder = i;
                            placeBid(auctionPrice);
                        }
                    }
                }
                // bidder is reset to -1 so that the first increment in nextAuctionBidder lands on
                // player 0.
                bidder = -1;
                nextAuctionBidder();
                break;
            }
            
            case 28:
                cash = 6;
                // Build phase: the cursor must rest on a purchasable street owned by player 0.
                findDefaultCell(true);
                setScrollText(messages[144]);
                break;
                
            case 29:
                board = tiles[stats[panelY][panelX]];
                setScrollText(messages[145]);
                rotateSide(4);
                cash = 28;
                break;
                
            case 30:  // Day simulation
                // The day clock starts at 240 and advances 5 per update, wrapping at 1440, so one
                // full day takes 288 updates. The closing hold of a day left for the main menu
                // is dropped, so the clock runs from the start.
                frameSkip = 240;
                pauseTimer = 0;
                // Yesterday's figures are copied by resetDailyStats before resetPlotStats zeroes
                // the daily totals, so these calls must stay in this order.
                resetDailyStats();
                resetCompanyCounters();
                resetPlotStats();
                break;
                
            case 31:  // Summary
                // Starting from tab 0, these two steps land on the first tab the scenario shows:
                // tab 0, or tab 1 in type-1 scenarios, where tab 0 is skipped.
                tabIndex = 0;
                cycleTab(-1);
                cycleTab(1);
                break;
                
            case 32:
                // Ending the game empties the saved game record, so the continue entry becomes
                // disabled.
                clearSave();
                if (focusIndex == 0) {
                    soundManager.playSound2(5);
                } else {
                    soundManager.playSound2(6);
                }
                break;
                
            case 35:
            // Only purchasable streets get a building menu. Its entries are 38 for price
            // adjustment (enabled only for an active building), 9 for rebuilding and 10 for
            // demolishing.
            if (board.purchasable) {
	                if (selectedTile.typeId != -1) {
	                    if (selectedTile.owner == 0 && board.purchasable && selectedTile.isActive()) {
	                        MenuList.setTitle("");
	                        MenuList.addEntryByIdFlagged(66, 38, selectedTile.isActive());
	                        MenuList.addEntryByIdFlagged(67, 9, true);
	                        MenuList.addEntryByIdFlagged(68, 10, true);
	                        menuActive = true;
	                        menuVisible = true;
	                    } else if (selectedTile.typeId == 0) {
	                         // A type-0 slot shows text instead of a menu. The text depends on
	                         // whether one company holds the whole colour group, that is, whether
	                         // colorTable[group][3] is not -1.
	                         if(colorTable[board.colorGroup][3] == -1){
	                         		wrapText(canvas.boldFont, messages[176] + " " + messages[177], width - 4);
	                         }
	                         else {
	                        	 wrapText(canvas.boldFont, messages[31], width - 4);
	                         }
	                    }
	                }
	                // When text is shown, menuActive stays false, so in mode 35 update reads no
	                // keys and only back works.
	                cash = 23;
            	}
                break;
                
            case 36:  // Price adjustment
                savedPrice = selectedTile.value;
                break;
                
            case 37: {
					if (tipOnePending && firstRun) {
	    				tipOnePending = false;
	                    showPrompt(37, messages[125], false, 0);
	                    return;
					}
				}
                break;
                
            case 39: {
                // The drawn street goes to player 0 together with its buildings through handTo.
                Street plot = tiles[stats[panelY][panelX]];
                plot.handTo(0);
                // startStreets ends holding the highest-index plot each owner holds.
                for (short s = 0; s < 30; s++) {
                    if (tiles[s].owner() != -1) {
                        startStreets[tiles[s].owner()] = s;
                    }
                }
                break;
            }
                
            case 40:
                break;
                
            case 41: {
                // The result text depends on whether player 0 won the street. The sound plays when
                // player 0 now holds the whole group.
                if (auctionStreet.owner() == 0) {
                    wrapText(canvas.boldFont, 
                        auctionStreet.displayName() + " " + messages[173], width - 4);
                } else {
                    wrapText(canvas.boldFont, 
                        auctionStreet.displayName() + " " + messages[174], width - 4);
                }

                if(colorTable[auctionStreet.colorGroup][3] == 0){
                	soundManager.playSound2(2);
                }
                break;
            }
            
            case 42:
                showPrompt(28, messages[140], true, 4);
                break;
            case 46: {
                wrapText(canvas.boldFont, messages[209], width - 4);
                tick = 0;
                break;
            }
            
            default:
                System.out.println("SetMode(" + mode + ") UNDEFINED");
                System.out.println("SetMode(" + menuNames[mode] + ") UNDEFINED");
                break;
        }                                           

        if (newMode == 25 || newMode == 38) {
            // Random plot picking animation. The first update (40) already picks a plot, so a
            // fire that stops the draw at once stops it on one.
            countdown = 41;
        } else if (newMode == 32 || newMode == 40) {
            // Update player rankings by scenario score
            for (int i = 0; i < 3; i++) {
                // Scores by scenario type: units sold (debtPaid) for type 0, cash for types 1 and
                // 3, and total worth for type 2. Bankrupt companies score 0.
                playerOrder[i] = i;
                PlayerStats ps = players[i];
                ps.computeTotalWorth();

                int[] rule = moneyRules[activeIndex];
                if (ps.rank == 0) {
                    ps.earnings = 0;
                } else {
                    switch (rule[0]) {
                        case 0: ps.earnings = ps.debtPaid; break;
                        case 1:
                        case 3: ps.earnings = ps.cash; break;
                        case 2: ps.earnings = ps.totalWorth; break;
                    }
                }
            }
            
            // Sort by score (descending)
            for (int i = 0; i < 2; i++) {
                for (int j = i + 1; j < 3; j++) {
                    if (players[playerOrder[i]].earnings < players[playerOrder[j]].earnings) {
                        int temp = playerOrder[i];
                        playerOrder[i] = playerOrder[j];
                        playerOrder[j] = temp;
                    }
                }
            }
            
            // Sound 2 plays when player 0 ranks first.
            if (playerOrder[0] == 0) {
                soundManager.playSound2(2);
            }
        }
        
        System.out.println("SetMode(Done) " + modeName());
        System.out.println("");
    }

    // === KEY FLAG HELPERS ===
    private static boolean hasFlag(int flag) {
        // True when any bit of flag is set, so hasFlag(48) is true for bit 16 or bit 32.
        return (keys & flag) > 0;
    }
    
    /**
     * With clear set, every bit of flag is cleared: consumeFlag(48, true) clears both 16 and 32
     * even when only one was set.
     */
    private static boolean consumeFlag(int flag, boolean clear) {
        boolean result = hasFlag(flag);
        if (clear) clearFlag(flag);
        return result;
    }
    
    private static void clearFlag(int flag) {
        keys &= ~flag;
    }

    // === LOADING INITIALIZATION ===
    
    private void loadStep() {
        switch (spriteIndex) {
            case 0:
                imageLoading = loadImage("/loads60.png");
                if (imageLoading != null) spriteIndex++;
                break;
            case 1:
                // Only the landmark image is checked, so a missing street image does not hold this
                // step back.
                imageStreet = loadImage("/lrgblok.png");
                imageLandmarks = loadImage("/allbuild.png");
                if (imageLandmarks != null) spriteIndex++;
                break;
            case 2:
                soundManager.reset();
                spriteIndex++;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // Steps 3..6 fill imageIcons[0..3] from /s00.png to /s03.png.
                imageIcons[spriteIndex - 3] = loadImage("/s0" + (spriteIndex - 3) + ".png");
                if (imageIcons[spriteIndex - 3] != null) spriteIndex++;
                break;
            default:
                // Step 7 ends loading: the main menu opens and pausing becomes possible.
                setMode(6);  // Main menu
                loaded = true;
                break;
        }
    }

    /**
     * Advances the current mode by one update: reads and clears key bits, counts timers down and
     * changes mode. Several cases return right after a mode change so the rest of the case does
     * not act on the new mode's state.
     */
    public final void update() {
        // flashTimer runs down in every mode.
        if (flashTimer > 0) flashTimer--;
        
        switch (mode) {
            case 0:
                break;
                
            case 1: {  // Intro animation
                if (ws[0] != null) {
                    // The position follows elapsed clock time, not the update count, so the intro
                    // takes the same time whatever the update rate.
                    animDir = width - (int)((System.currentTimeMillis() - startTime) >> 4);
                    if (animDir < -width) {
                        // Done with intro
                        ws[0] = null;
                        ws[1] = null;
                        setMode(5);
                    }
                }
                break;
            }

            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 15:
            case 17:
				// playerCount drives the front-end delay. At 0 the menu waits for keys. Confirm
				// sets 1, and the entry is handled when the count reaches 16, 15 updates later.
				// Back sets -1, and setMode(cash) runs at -10, 9 updates later.
				if (playerCount == 0) {
					if(consumeFlag(4, true)){
						MenuList.moveUp();
					}
					if(consumeFlag(8, true)){
						MenuList.moveDown();
					}
					if (consumeFlag(48, true)) {
						if(!isFrontEndMode()) {
							soundManager.playSound2(0);
						}
						playerCount = 1;
                        return;
                    }
                } else if (playerCount > 0) {
                	playerCount++;
                	if (playerCount >= 16) {
                		playerCount = 0;
                        dieValue = 0;
                        int idx = MenuList.cursor + MenuList.scroll;
                        handleMenuItem(idx);
                    }
                } else {
					playerCount--;
					if (playerCount <= -10) {
						playerCount = 0;
                        dieValue = 0;
                        setMode(cash);
                    }
				}
                break;
                
            case 3:  // Exit
            	if(tick >= 40) {
                    midlet.notifyDestroyed();
					return;
                }
                break;
                
            case 4:  // Loading
                loadStep();
                return;
                
            case 10:
            	// Confirm starts the game: a prompt leading to the starting-plot draw (38) is set
            	// up, then newGame resets the companies and streets.
            	if (consumeFlag(48, true)) {
                     soundManager.playSound2(0);
                     showPrompt(38, messages[163], true, 0);
					newGame();
                     return;
                 }
                // falls through
            case 11:
            case 12:
            case 13:
            case 33:  // Prompt
				// In a prompt, confirm goes on to returnMode, and the scrolling code below still
				// runs in the same update.
				if (mode == 33 && consumeFlag(48, true)) {
					soundManager.playSound2(0);
					setMode(returnMode);
					clearFlag(64);
				}
            	// hasFlag leaves the bit set, so the text keeps scrolling on each update while the
            	// bit stays on. With 12 lines, scrollPos_ ranges over 0..80.
            	if (hasFlag(4) && scrollPos_ > 0) {
					scrollPos_ -= 2;
					if (turnCount == 0) {
						turnCount = 10;
                     }
                 }
				if (hasFlag(8) && scrollPos_ < (lineCount - 8) * 20) {
					scrollPos_ += 2;
					if (selectedIndex == 0) {
						selectedIndex = 10;
                     }
                 }
				   // Text screens handle the delayed back the same way as the menus, changing to
				   // cash at -10.
				   if(playerCount < 0){
				          playerCount--;
				          if(playerCount <= -10){
				                playerCount = 0;dieValue = 0;setMode(cash);
				                return;
				            }
				        }
                break;
                
            case 14:  // Message box
            	// Confirm leaves the message. When it would return to plot selection 28, a further
            	// prompt is shown first.
            	if (consumeFlag(48, true)) {
                     soundManager.playSound2(0);
                     dealDone = false;
                     if(returnMode == 28) {
                          showPrompt(28, messages[140], true, 4);
                         return;
                     }
                     
                     setMode(returnMode);
                     return;
                 }
                break;
                
			case 35:
				// When mode 35 shows text, menuActive is false and no menu keys are read.
				if(menuActive == false) return;
				// falls through
            case 18:
            case 19:
            case 20:
            case 21:
				if(consumeFlag(4, true)){
		       MenuList.moveUp();
                 }
                 if(consumeFlag(8, true)){
		       MenuList.moveDown();
                 }
                 // These build menus confirm on bit 16 alone and act at once, without the
                 // front-end delay.
                 if(consumeFlag(16, true)){
					if(!isFrontEndMode()) {
						soundManager.playSound2(0);
					}
		       	int idx = MenuList.cursor + MenuList.scroll;
		       	handleMenuItem(idx);
                     return;
                 }
                break;
                
            case 22:  // Plot selection
            	if(consumeFlag(16, true)){
            		soundManager.playSound2(0);
            		// panelY -1 is the position below the grid; fire there ends plot selection.
            		if (panelY == -1) {
                        // Mode 25 is entered only when countUnownedStreets is above 0, which its draw
                        // loop needs to finish.
                        if (countUnownedStreets() > 0) {
                            showPrompt(25, messages[138], true, 3);
                        } else {
                            showPrompt(28, messages[140], true, 4);
                        }
            		} else {
                        setMode(23);
            		}
                }
				if(consumeFlag(4, true)){
					// Bits 4, 8, 1 and 2 move the cursor up, down, left and right among streets
					// owned by anyone.
					moveCursor(0, true);
                 }
				if(consumeFlag(8, true)){
					moveCursor(1, true);
                 }
				if(consumeFlag(1, true)){
					moveCursor(2, true);
                 }
				if(consumeFlag(2, true)){
					moveCursor(3, true);
                 }
                break;
                
            case 23:
				// The street view animates on every update, but input is read only when nothing is
				// being built or demolished.
				advanceMovers();
				moveWalkers();
				advanceConstruction();
				updateEffects();
				if (buildTimer == 0 && demolishTimer == 0) {
					soundManager.stopAllSounds();
					if (board.purchasable) {
						if(consumeFlag(16, true)){
							soundManager.playSound2(0);
                             
							// Fire opens the building menu only for an occupied slot.
							if (board.buildings[tickCounter].typeId != -1 ||
									!board.purchasable) {
                                setMode(35);
                             }
                         }
						if(consumeFlag(1, true)){
		                	 rotateSide(1);
		                 }
						if(consumeFlag(2, true)){
		                 	rotateSide(-1);
		                 }
						if(consumeFlag(32, true)){
                             
							// Bit 32 opens mode 37 only on a street owned by player 0.
							// savedSelection is set after setMode and tells back in mode 37 where
							// to return.
							if (board.owner() == 0) {
                                setMode(37);
								savedSelection = 23;
								return;
                             }
                         }
                     }
                 } else {
					// advanceConstruction puts buildTimer back to 20 on every update while any
					// building is mid-stage, so these countdowns finish only after all stages end.
					if (buildTimer > 0) {
						buildTimer--;
                     }
					if (demolishTimer > 0) {
						demolishTimer--;
                     }
                 }
                break;
                
            case 25:
            	// countdown is 41 from setMode. Every second update, from the first, a new random
            	// unowned plot is shown.
            	countdown--;
            	if (countdown > 0) {
                     if ((countdown & 1) == 0) {
                         do {
                             panelX = nextRandom(6);
                             panelY = nextRandom(5);
                         } while (tiles[stats[panelY][panelX]].owner() != -1);
                     }
                     
                     // Confirm (16 or 32) stops the draw early on the last street shown. Across
                     // the full draw, 20 streets are shown, at countdown 40, 38, down to 2.
                     if (consumeFlag(48, true)) countdown = 0;
                 }
                 // After the draw, countdown keeps falling: fire goes on to the auction screen,
                 // and at -40 it goes on without input.
                 if (countdown < 0) {
                     if (countdown == -40 || consumeFlag(16, true)) {
                         soundManager.playSound2(0);
                         setMode(26);
                         return;
                     }
                 }
                break;
                
            case 26:
            	if(consumeFlag(16, true)){
            		soundManager.playSound2(0);
                     setMode(27);
                     return;
                 }
                break;
                
            case 27:  // Auction
            	// On the human's turn the bid menu reads the keys. Bit 32 is dropped first, so
            	// only bit 16 confirms there.
            	if (bidder == 0) {
                    keys &= ~32;
                    advanceAuction();
                 } else {

					// A computer waits out bidDelay, then raises or drops out, and the turn passes
					// on.
					if (bidDelay > 0){
						 bidDelay--;
                     } else {
                         resolveBid();
                         nextAuctionBidder();
                     }
                 }
                 if(players[0].bid == -1){
                 	// Once the human is out, key 32 sets humanOut so computers act after 1
                 	// update.
                 	if(consumeFlag(32, true)){
                 		 humanOut = true;
                 		 return;
                      }
                  }
                break;
                
            case 28:
            	// Fire below the grid ends the build phase through a prompt leading to the day
            	// simulation (30).
            	if(consumeFlag(16, true)){
            		soundManager.playSound2(0);
            		if(panelY == -1){
                         showPrompt(30, messages[141], true, 2);
                     } else {
                         setMode(29);
                     }
                 }
                // Here the cursor moves only among purchasable streets owned by player 0.
                if(consumeFlag(4, true)){
					moveCursor(0, false);
                 }
                 if(consumeFlag(8, true)){
					moveCursor(1, false);
                 }
                 if(consumeFlag(1, true)){
					moveCursor(2, false);
                 }
                 if(consumeFlag(2, true)){
					moveCursor(3, false);
                 }
                break;
                
            case 29:
				advanceMovers();
				moveWalkers();
				advanceConstruction();
				if (buildTimer == 0 && demolishTimer == 0) {
                    if(consumeFlag(16, true)){
                    	soundManager.playSound2(0);
                         // Fire on an empty slot opens the building type list. On a type-0 slot,
                         // when player 0 owns the whole colour group, it starts stage 3, which
                         // advanceConstruction turns into type 1 after count*4 updates.
                         if (selectedTile.typeId == -1) {
                             setMode(18);
                         } else if (selectedTile.typeId == 0  && colorTable[board.colorGroup][3] == 0) {
                             selectedTile.stage = 3;
                             selectedTile.stageTimer = 0;
                         }
                     }
                    if (board.purchasable) {
                    	if(consumeFlag(1, true)){
                    		 rotateSide(1);
                         }
                         if(consumeFlag(2, true)){
                        	 rotateSide(-1);
                         }
                         // Bit 32 opens mode 37, and back from it returns to this mode.
                         if(consumeFlag(32, true)){
                             setMode(37);
							 savedSelection = 29;
							 return;
                         }
                     }
                 } else {
					// When a construction by player 0 finishes in this mode, the game moves on to
					// the prompt for the day.
					if (buildTimer > 0) {
						buildTimer--;
						if (buildTimer == 0) {
                             showPrompt(30, messages[141], true, 2);
                         }
                     }
					if (demolishTimer > 0) {
						demolishTimer--;
                     }
                 }
                break;
                
            case 30:  // Day simulation
            	// A nonzero pauseTimer is the end-of-day hold: the clock stops, and fire (16) cuts
            	// the hold short.
            	if (pauseTimer != 0) {
                    pauseTimer--;
                    
                    if(consumeFlag(16, true)){
                         pauseTimer = 0;
                     }
                     
                     if (pauseTimer == 0) {
                         // endDay runs first so that companies bankrupted now have rank 0 before
                         // the winner check.
                         endDay();
                         soundManager.stopAllSounds();
                         // Passing true lets year-limited scenarios (types 2 and 3) be judged,
                         // which happens only at the end of a day.
                         checkWinner(true);
                         if (focusIndex != -1) {
                             setMode(32);
                         } else {
                             setMode(31);
                         }
                     }
                 } else {
                     // Each update advances the clock by 5. checkWinner(false) can still end
                     // type-0 and type-1 scenarios in the middle of the day.
                     frameSkip += 5;
                     frameSkip %= 1440;
                     checkWinner(false);
                     if (focusIndex != -1) {
                         setMode(32);
                         return;
                     }
                     
                     // Fixed points in the cycle: restock at 360, rent and staff costs at 540,
                     // revenue from types 0 and 1 at 660. collectSalesAll runs every update, but
                     // isSaleTick lets sales happen only from 420.
                     if (frameSkip == 360) restockAll();
                     if (frameSkip == 540) payBuildingRent();
                     if (frameSkip == 660) accumulateRevenue();
                     
                     collectSalesAll();
                     
                     // When the clock reaches 240 again after wrapping, the 30-update hold that
                     // ends the day begins.
                     if (frameSkip == 240) {
                         pauseTimer = 30;
                     }
                 }
                break;
                
            case 31:  // Summary
            	// Confirm: a bankrupt player 0 gets the losing prompt before the end screen (32).
            	// Unpaid days get warning messages[178 + penalty], so penalty 1..4 uses messages
            	// 179..182, before the yearly screen (40).
            	if(consumeFlag(48, true)){
                	soundManager.playSound2(0);
                	if (players[0].rank == 0) {
                      showPrompt(32, messages[178], false, 1);
                  } else if (players[0].penalty > 0) {
                      showPrompt(40, messages[179 + (players[0].penalty - 1)], false, 1);
                  } else {
                      setMode(40);
                  }
                }
                if(consumeFlag(1, true)){
                    cycleTab(-1);
                 }
                 if(consumeFlag(2, true)){
                     cycleTab(1);
                 }
                break;
                
            case 32:
            	if(consumeFlag(48, true)){
                	soundManager.playSound2(0);
                     setMode(6);
                     return;
                 }
                break;
                
            case 36: {  // Price adjustment
            	if(consumeFlag(48, true)){
                    // A changed price clears the building's inDebt flag.
                    if (selectedTile.value != savedPrice) {
                        selectedTile.inDebt = false;
                    }
                    setMode(35);
                }
                if(consumeFlag(64, true)){
                    selectedTile.value = savedPrice;
                    setMode(35);
                }
                if(consumeFlag(1, true)){
                    // The price cannot fall below the type's rate: when value equals rate, the
                    // decrease is refused. Raising it has no upper limit.
                    if (selectedTile.value > cardDeck[selectedTile.typeId].rate) {
                        selectedTile.value--;
                    }
                }
                if(consumeFlag(2, true)){
                    selectedTile.value++;
                }
                break;
            }
            case 37:
            	if(consumeFlag(64, true)){
                     setMode(savedSelection);
                     return;
                 }
                 break;
            
            case 38: {
                // The same draw as mode 25, limited to unowned purchasable streets of kind 2 or
                // less whose colour group is still marked in visited. This keeps the human's
                // starting street out of the computers' starting groups.
                countdown--;
                if (countdown > 0) {
                    if ((countdown & 1) == 0) {
                        do {
                            panelX = nextRandom(6);
                            panelY = nextRandom(5);
                        } while (tiles[stats[panelY][panelX]].kind > 2 
                                || tiles[stats[panelY][panelX]].owner() != -1
                                || !tiles[stats[panelY][panelX]].purchasable
								|| !visited[tiles[stats[panelY][panelX]].colorGroup]);
                    }
                    
                    if(consumeFlag(16, true)){
                        countdown = 0;
                    }

                }
                if (countdown < 0 ) {
                    if( countdown == -40 || consumeFlag(16, true)){
                        soundManager.playSound2(0);
                        setMode(39);
                        return;
                    }
                }
                break;
            }
            case 39:
            	// Confirm: the computers plan their first buildings, then a prompt leads to plot
            	// selection 28. The change from 39 to 28 is an autosave trigger.
            	if(consumeFlag(48, true)){
                    soundManager.playSound2(0);
                    planCompanyBuys();
                    showPrompt(28, messages[140], true, 4);
                    return;
                }
                break;
            case 40:
            	// Confirm ends the yearly screen: computers adjust prices and rebuild, payment
            	// totals reset and the year advances before the next plot selection (22).
            	if(consumeFlag(48, true)){
                     soundManager.playSound2(0);
                     planCompanyMoves();
                     showPrompt(22, messages[139], true, 1);
                     clearPaymentTotals();
                     spriteFrame++;
                     return;
                }
                break;
                
            case 41:
            	if(consumeFlag(48, true)){
            		soundManager.playSound2(0);
            		if (board.owner() == 0) {
                          showPrompt(42, messages[172], false, 0);
                      } else {
                          showPrompt(28, messages[140], true, 4);
                      }
                }
                break;
                
            case 42:
                break;
                
            case 43:
            	// Confirm builds using the type, quality and floors chosen in the menus, and
            	// charges player 0.
            	if(consumeFlag(48, true)){
                     soundManager.playSound2(3);
                     assignBuilding(board, selectedTile, selectedCount, selectedLevel, selectedRate, 0);
                     setMode(29);
                     return;
                 }
                break;
                
            case 44:
            	if(consumeFlag(48, true)){
                    demolish(board, selectedTile);
                    soundManager.playSound2(3);
                    setMode(23);
                    return;
                }
                break;
                
            case 45:
            	if(consumeFlag(48, true)){
                     soundManager.playSound2(3);
                     constructOn(board, selectedTile, selectedCount);
                     setMode(23);
                     return;
                 }
                break;
            case 46:
            	// While tick is below 100 the screen waits for confirm; from 100 on it goes to
            	// loading at once.
            	if(tick < 100){
            		if(consumeFlag(48, true) == false) return;
            	}
            	setMode(4);
                 return;
            default:
                break;
        }
    }
    
    // Get owner name
    static final String ownerName(int id) {
        // An owner of -1 gets the no-owner label, messages[97].
        if (id == -1) return messages[97];
        return players[id].getOwnerLabel();
    }
    
    // === DATA LOADING ===
    
    // Apply language settings
    private void applyLanguage(int langIndex) {
        // The strings load first. language is then set from the two-letter code in messages[207],
        // replacing the index the file was loaded by; formatMoney and the cost confirmations read
        // this value.
        loadStrings(languageFiles[langIndex]);
        trimStrings();
        
        if (messages[207].equals("EN")) { language = 0; }
        if (messages[207].equals("US")) { language = 5; }
        if (messages[207].equals("FR")) { language = 1; }
        if (messages[207].equals("IT")) { language = 2; }
        if (messages[207].equals("DE")) { language = 3; }
        if (messages[207].equals("ES")) { language = 4; }
    }
    
    // Load language strings
    private static void loadStrings(String filename) {
        try {
            // Exactly 210 strings are read in file order. If the file is short or missing, the
            // exception is swallowed and the remaining entries keep their earlier values.
            InputStream is = midlet.getClass().getResourceAsStream(filename);
            DataInputStream dis = new DataInputStream(is);
            for (int i = 0; i < 210; i++) {
                messages[i] = dis.readUTF();
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            // ignore
        }
    }
    
    // Save game state
    private void saveState() {
        // The game record is built before the settings record is written, so an empty store gets
        // settings as record 1 and the game as record 2.
        byte[] data = buildSaveData();
        System.out.println("PackLen=" + data.length);
        // The settings are written first, so an empty store gets them as record 1.
        saveSettings();
        
        try {
            RecordStore store = RecordStore.openRecordStore("MonoTyc", true);
            if (store != null) {
                // Record 1 holds settings and record 2 holds the game. With fewer than two records
                // the data is appended, and the new record is number 2 as the settings record
                // already exists.
                if (store.getNumRecords() < 2) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(2, data, 0, data.length);
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // ignore
        }
    }
    
    // Clear save (erase game)
    private void clearSave() {
        // The buffer is built only to pass to the store; zero bytes of it are written.
        byte[] data = buildSaveData();
        
        try {
            RecordStore store = RecordStore.openRecordStore("MonoTyc", true);
            if (store != null) {
                if (store.getNumRecords() < 2) {
                    // An empty record 2 makes the next loadState fail inside its catch, so
                    // canContinue stays false and the game can no longer be continued.
                    store.addRecord(data, 0, 0);
                } else {
                    store.setRecord(2, data, 0, 0);
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // ignore
        }
    }
    
    // Load game state
    private void loadState(boolean quickLoad) {
        // canContinue becomes true only after a record carrying the current version string has been
        // read; it enables the continue entry in the main menu.
        canContinue = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MonoTyc", true);
            if (store != null && store.getNumRecords() > 0) {
                // getRecord(2) throws when only the settings record exists. The exception is
                // swallowed, nothing is loaded and the store is closed.
                DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(2)));
                // A full load starts from newGame, so every value not in the save gets its
                // new-game state.
                if (!quickLoad) {
                    newGame();
                }
                readSaveData(dis, quickLoad);
                dis.close();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
    }
    
    // Build save data byte array
    private byte[] buildSaveData() {
        // The field order here must match readSaveData exactly, so any added field needs the same
        // position in both. On load, only the end marker is compared; the section markers are just
        // printed.
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            dos.writeUTF(message);  // Version
            dos.writeInt(100001);   // Section marker 1
            
            // Game state
            dos.writeShort(frameSkip);
            dos.writeShort(spriteFrame);
            // mode is saved so continuing can resume in it; handleMenuItem case 15 maps auction
            // and starting modes back to 28.
            dos.writeInt(mode);
            dos.writeInt(pausedMode);
            dos.writeInt(savedSelection);
            dos.writeInt(returnMode);
            dos.writeInt(cash);
            dos.writeLong(getSeed());
            dos.writeInt(panelX);
            dos.writeInt(panelY);
            dos.writeInt(activeIndex);
            dos.writeInt(focusIndex);
            
            dos.writeInt(100002);  // Section marker 2
            
            // Player data
            for (int i = 0; i < 3; i++) {
                PlayerStats ps = players[i];
                dos.writeByte(ps.rank);
                dos.writeInt(ps.cash);
                dos.writeInt(ps.ownedCount);
                dos.writeInt(ps.landCount);
                dos.writeInt(ps.penalty);
                dos.writeInt(ps.typeIndex);
                dos.writeInt(ps.bid);
                dos.writeInt(ps.maxBid);
                dos.writeInt(ps.streak);
                dos.writeInt(ps.debtPaid);
                dos.writeInt(ps.rentPaid);
                dos.writeInt(ps.loanAmount);
                dos.writeInt(ps.mortgaged);
                dos.writeInt(ps.diceSum);
                dos.writeInt(ps.moves);
                dos.writeInt(ps.bankruptcies);
                dos.writeByte(ps.strategy);
                dos.writeInt(ps.totalWorth);
                dos.writeInt(ps.ownedValue);
                dos.writeInt(ps.improvementValue);
            }
            
            dos.writeInt(100003);  // Section marker 3
            
            // Plot data
            for (int i = 0; i < 30; i++) {
                Street p = tiles[i];
                // Streets that are not purchasable store only these four ints.
                dos.writeInt(p.owner());
                dos.writeInt(p.income);
                dos.writeInt(p.extraRent);
                dos.writeInt(p.value);
                
                if (tiles[i].purchasable) {
                    // Write block stats
                    for (int j = 0; j < 9; j++) {
                        dos.writeShort(p.tileStats[j][0]);
                        dos.writeShort(p.tileStats[j][1]);
                    }
                    
                    // Write building data
                    for (int j = 0; j < 4; j++) {
                        Building b = tiles[i].buildings[j];
                        dos.writeInt(b.typeId);
                        dos.writeByte(b.count);
                        dos.writeByte(b.variant);
                        dos.writeByte(b.curve);
                        dos.writeByte(b.stageTimer);
                        dos.writeByte(b.stage);
                        dos.writeByte(b.decayTimer);
                        dos.writeShort(b.lastValue);
                        dos.writeShort(b.targetValue);
                        dos.writeShort(b.value);
                        dos.writeShort(b.ticks);
                        dos.writeShort(b.incomeBase);
                        dos.writeShort(b.netProfit);
                        dos.writeShort(b.expenses);
                        dos.writeShort(b.extraCosts);
                        dos.writeShort(b.earned);
                    }
                }
            }
            
            dos.writeInt(100004);  // Section marker 4
            dos.writeUTF("OKAY 3");  // End marker
            
            data = baos.toByteArray();
            System.out.println("db size=" + data.length);
            dos.close();
        } catch (Exception e) {
            // ignore
        }
        return data;
    }
    
    // Read save data
    private void readSaveData(DataInputStream dis, boolean quickLoad) {
        System.out.println("-------------");
        System.out.println("UNPACK");
        System.out.println("-------------");
        
        try {
            // A quick load stops after the version check, which is all canContinue needs.
            String version = dis.readUTF();
            // A save from another MIDlet-Version is skipped whole, and canContinue stays false.
            if (version.equals(message)) {
                System.out.println("version OK");
                canContinue = true;
                
                if (!quickLoad) {
                    // Game state
                    System.out.println(dis.readInt());  // Section marker
                    
                    frameSkip = dis.readShort();

                    spriteFrame = dis.readShort();
                    mode = dis.readInt();
                    pausedMode = dis.readInt();
                    savedSelection = dis.readInt();
                    returnMode = dis.readInt();
                    cash = dis.readInt();
                    setSeed(dis.readLong());
                    panelX = dis.readInt();
                    panelY = dis.readInt();
                    activeIndex = dis.readInt();
                    focusIndex = dis.readInt();
                    
                    // Player data
                    System.out.println(dis.readInt());
                    for (int i = 0; i < 3; i++) {
                        PlayerStats ps = players[i];
                        ps.rank = dis.readByte();
                        ps.cash = dis.readInt();
                        ps.ownedCount = dis.readInt();
                        ps.landCount = dis.readInt();
                        ps.penalty = dis.readInt();
                        ps.typeIndex = dis.readInt();
                        ps.bid = dis.readInt();
                        ps.maxBid = dis.readInt();
                        ps.streak = dis.readInt();
                        ps.debtPaid = dis.readInt();
                        ps.rentPaid = dis.readInt();
                        ps.loanAmount = dis.readInt();
                        ps.mortgaged = dis.readInt();
                        ps.diceSum = dis.readInt();
                        ps.moves = dis.readInt();
                        ps.bankruptcies = dis.readInt();
                        ps.strategy = dis.readByte();
                        ps.totalWorth = dis.readInt();
                        ps.ownedValue = dis.readInt();
                        ps.improvementValue = dis.readInt();
                    }
                    
                    // Plot data
                    System.out.println(dis.readInt());
                    for (int i = 0; i < 30; i++) {
                        Street p = tiles[i];
                        // Building owners are not stored; each building takes its street's owner
                        // as the street is read.
                        p.setOwner(dis.readInt());
                        p.income = dis.readInt();
                        p.extraRent = dis.readInt();
                        p.value = dis.readInt();
                        
                        if (p.purchasable) {
                            for (int j = 0; j < 9; j++) {
                                p.tileStats[j][0] = dis.readShort();
                                p.tileStats[j][1] = dis.readShort();
                            }
                            
                            for (int j = 0; j < 4; j++) {
                                Building b = tiles[i].buildings[j];
                                b.typeId = dis.readInt();
                                b.count = dis.readByte();
                                b.variant = dis.readByte();
                                b.owner = tiles[i].owner();
                                b.curve = dis.readByte();
                                b.stageTimer = dis.readByte();
                                b.stage = dis.readByte();
                                b.decayTimer = dis.readByte();
                                b.lastValue = dis.readShort();
                                b.targetValue = dis.readShort();
                                b.value = dis.readShort();
                                b.ticks = dis.readShort();
                                b.incomeBase = dis.readShort();
                                b.netProfit = dis.readShort();
                                b.expenses = dis.readShort();
                                b.extraCosts = dis.readShort();
                                b.earned = dis.readShort();
                            }
                        }
                    }
                    
                    // Verify end marker
                    System.out.println(dis.readInt());
                    String endMarker = dis.readUTF();
                    if (!endMarker.equals("OKAY 3")) {
                        System.out.println("Load[" + endMarker + "]");
                    } else {
                        System.out.println("LoadOK");
                    }
                    System.out.println("");
                    
                    // Undo two steps so the two recalculations below restore the saved state
                    for (int i = 0; i < 30; i++) {
                        Street p = tiles[i];
                        if (p.purchasable) {
                            for (int j = 0; j < 9; j++) {
                                // Column 0 is reduced by twice column 1. The two initBlockData
                                // calls add it back and mask with 255, so the phase returns
                                // exactly. Example: phase 5 with step 7 gives -9, then -2 & 255 =
                                // 254, then 261 & 255 = 5.
                                p.tileStats[j][0] -= p.tileStats[j][1];
                                p.tileStats[j][0] -= p.tileStats[j][1];
                            }
                        }
                    }
                    
                    // Two passes also rebuild columns 2 to 5, and column 4 ends holding the figure
                    // computed in the first pass.
                    initBlockData();
                    initBlockData();
                }
            } else {
                System.out.println("Wrong Version");
            }
        } catch (Exception e) {
            // ignore
        }
    }
    
    // Save settings to record store
    private void saveSettings() {
        byte[] data = buildSettingsData();
        
        try {
            RecordStore store = RecordStore.openRecordStore("MonoTyc", true);
            if (store != null) {
                // Settings live in record 1; an empty store gets them by adding its first record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // ignore
        }
    }
    
    // Load settings from record store
    private void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("MonoTyc", true);
            if (store != null && store.getNumRecords() > 0) {
                DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(1)));
                readSettings(dis);
                dis.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
    }
    
    // Build settings data
    private byte[] buildSettingsData() {
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The settings record also carries the version, and on a mismatch readSettings leaves
            // the sound and tip flags as they are.
            dos.writeUTF(message);
            dos.writeBoolean(soundManager.soundEnabled);
            dos.writeBoolean(firstRun);
            dos.close();
            data = baos.toByteArray();
        } catch (Exception e) {
            // ignore
        }
        return data;
    }
    
    // Read settings
    private void readSettings(DataInputStream dis) {
        try {
            String version = dis.readUTF();
            if (version.equals(message)) {
                soundManager.soundEnabled = dis.readBoolean();
                firstRun = dis.readBoolean();
            }
        } catch (Exception e) {
            // ignore
        }
    }
    
    // Format year
    final String yearLabel() {
        // spriteFrame 1925 shows as year 1, and 1934 as year 10.
        return messages[65] + " " + (((spriteFrame - 1925) / 1) + 1);
    }
    
    // Format money
    final String formatMoney(int amount) {
        // Amounts below 20000 are shown whole, larger ones as truncated thousands, so 25600 shows
        // as 25 with the language's suffix. messages[137] goes before the number for languages 0,
        // 2, 3 and 5, and after it for 1 and 4.
        switch (language) {
            case 0:  // English
            case 2:  // Italian
            case 5:  // US English
                if (amount < 20000) return messages[137] + amount;
                return messages[137] + (amount / 1000) + "K";
                
            case 1:  // French
                if (amount < 20000) return amount + messages[137];
                return (amount / 1000) + "K" + messages[137];
                
            case 3:  // German
                if (amount < 20000) return messages[137] + "" + amount;
                return messages[137] + "" + (amount / 1000) + " T";
                
            case 4:  // Spanish
                if (amount < 20000) return amount + messages[137];
                return (amount / 1000) + "mil" + messages[137];
                
            default:
                System.out.println("GetMoneyStr(UNKNOWN LANGUAGE)");
                if (amount < 20000) return messages[137] + amount;
                return messages[137] + (amount / 1000) + "K";
        }
    }
    
    // Transfer funds between companies: "to" pays, "from" receives
    private static void transferFunds(int from, int to, int amount, int type) {
        // A side of -1 is skipped. Cash is capped at 100000000 and has no lower bound. landCount
        // and ownedCount collect totals paid and received until clearPaymentTotals zeroes them, and
        // computePeak reads them. bankruptcies nets both directions until resetCompanyCounters;
        // type picks the extra counters.
        if (to >= 0) {
            players[to].cash -= amount;
            if (players[to].cash > 100000000) players[to].cash = 100000000;
            players[to].bankruptcies -= amount;
            players[to].landCount += amount;
            // For the payer: type 0 adds to rentPaid and takes from trades, type 1 adds to
            // loanAmount and type 3 adds to moves. Callers use type 0 for restocking and sales, 1
            // for daily rent and staff, 2 for revenue of types 0 and 1, and 3 for building,
            // demolition, auctions and group bonuses.
            if (type == 0) {
                players[to].rentPaid += amount;
                players[to].trades -= amount;
            }
            if (type == 1) players[to].loanAmount += amount;
            if (type == 3) players[to].moves += amount;
        }
        
        if (from >= 0) {
            players[from].cash += amount;
            if (players[from].cash > 100000000) players[from].cash = 100000000;
            players[from].bankruptcies += amount;
            players[from].ownedCount += amount;
            // For the receiver: type 0 adds to streak and trades, type 2 adds to mortgaged and
            // type 3 adds to diceSum.
            if (type == 0) {
                players[from].streak += amount;
                players[from].trades += amount;
                return;
            }
            if (type == 2) {
                players[from].mortgaged += amount;
                return;
            }
            if (type == 3) players[from].diceSum += amount;
        }
    }
    
    // === BUILDING CONSTRUCTION ===
    
    private void advanceConstruction() {
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.purchasable) {
                for (int j = 0; j < 4; j++) {
                    Building b = p.buildings[j];
                    
                    // Construction
                    if (b.typeId != -1 && b.stage != 7) {
                        // Any building that is not idle (stage 7) ticks and holds buildTimer at
                        // 20. This blocks input in modes 23 and 29 and in onSoftKeyRight.
                        b.stageTimer++;
                        buildTimer = 20;
                        
                        // Each stage lasts count*4 updates. A new human building goes through
                        // stages 0, 1, 2, then idle 7. Stage 3 becomes type 1 at stage 6, then 7.
                        // A rebuild goes from 5 to 4 with pendingType, then to 7. A 4-floor
                        // building spends 16 updates per stage, 48 for a new build.
                        if (b.stageTimer == b.count * 4) {
                            b.stageTimer = 0;
                            switch (b.stage) {
                                case 0: b.stage = 1; break;
                                case 1: b.stage = 2; break;
                                case 2:
                                    soundManager.stopSound(3);
                                    b.stage = 7;
                                    break;
                                case 3: b.stage = 6; b.typeId = 1; break;
                                case 4: b.stage = 7; break;
                                case 5:
                                    b.stage = 4;
                                    b.typeId = pendingType;
                                    resetBuildingShell(b);
                                    break;
                                case 6: b.stage = 7; break;
                            }
                        }
                    }
                    
                    // Demolition
                    if (b.decayTimer != 0) {
                        // demolish sets decayTimer to count*8, so a 4-floor building clears in 32
                        // updates. When the timer reaches 0 the slot is empty again.
                        b.decayTimer--;
                        if (b.owner == 0) demolishTimer = 20;
                        if (b.decayTimer == 0) {
                            b.typeId = -1;
                            b.owner = -1;
                        } else {
                            // While a demolition runs, each update spawns an effect at a random x
                            // within 64 pixels of a fixed point, with a y that depends on the time
                            // remaining.
                            spawnEffect((short)(120 + GameScreen.arrowOffsets[3][0] + nextRandom(64)),
                                       (short)(136 + GameScreen.arrowOffsets[3][1] - (b.decayTimer / 2)));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Each mover counts its phase up to its period. Then its direction becomes the stored next
     * direction, and a new next direction is chosen one step further in the mover's fixed turn
     * sense.
     */
    private static void advanceMovers() {
        for (int i = 0; i < 20; i++) {
            int[] arr = movers[i];
            if (arr[4] < arr[5]) {
                arr[4]++;
            } else {
                arr[4] = 0;
                arr[2] = arr[3];
                if (arr[6] > 0) arr[3] = arr[2] + 1;
                else arr[3] = arr[2] - 1;
                arr[3] = arr[3] & 3;
            }
        }
    }

    /**
     * Reads 256 entries, matching the 0..255 phase kept in tileStats column 0.
     */
    private static void readSinTable(DataInputStream dis) {
        System.out.println("Read SinTab(Start)");
        try {
            for (int i = 0; i < 256; i++) {
                sinTable[i] = dis.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Read SinTab(Done)");
    }

    private void readProperties(DataInputStream dis) {
        System.out.println("Init Properties Start");
        // Group member counts are cleared first because loadData runs again for every new or
        // continued game and would otherwise count members twice.
        for (int i = 0; i < colorTable.length; i++) {
            colorTable[i][2] = 0;
        }
        
        try {
            for (int i = 0; i < 30; i++) {
                tiles[i] = new Street();
                Street p = tiles[i];
                // Each street record holds: name offset by 2 into messages, kind, colour group,
                // purchasable flag, grid column and row, value, build cost and base rent.
                // colorTable[group][2] counts the members, [4 + k] lists their street indices, and
                // stats maps each grid cell to its street.
                p.nameIndex = dis.readByte() + 2;
                p.kind = dis.readByte();
                p.colorGroup = dis.readByte();
                colorTable[p.colorGroup][4 + colorTable[p.colorGroup][2]++] = i;
                p.purchasable = (dis.readByte() > 0);
                p.gridCol = (short)dis.readByte();
                p.gridRow = (short)dis.readByte();
                p.value = dis.readShort();
                p.buildCost = dis.readShort();
                p.baseRent = dis.readShort();
                stats[p.gridRow][p.gridCol] = i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Init Properties Done");
    }

    private static void readBuildingTypes(DataInputStream dis) {
        System.out.println("Init BTYPES Start");
        try {
            for (int i = 0; i < 9; i++) {
                cardDeck[i] = new BuildingType();
                BuildingType bt = cardDeck[i];

                // The first byte of each type record is skipped.
                dis.readByte();
                bt.rate = dis.readShort();
                bt.cost = dis.readShort();
                bt.ceiling = dis.readShort();
                bt.capacity = dis.readShort();
                bt.feeA = dis.readByte();
                bt.feeB = dis.readByte();
                bt.feeC = dis.readByte();
                bt.feeD = dis.readByte();
                bt.basePrice = dis.readShort();
                bt.priceStep = dis.readShort();
                bt.spread = dis.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Init BTYPES Done");
    }
    
    // Move walkers (every step)
    private void moveWalkers() {
		// Each of the six walkers is a row of walkers: [0] wait time, [1] and [2] position, [3]
		// heading 0..3, [4] lane 0 or 1, [5] type and [6] steps per update (1 or 2). The row is
		// written back after every step.
		for (int i = 0; i < 6; i++) {
            short[] rule = walkers[i];
            short waitTimer = rule[0];
            short posX = rule[1];
            short posY = rule[2];
            short heading = rule[3];
            short avenueCount = rule[4];
            short typeCount = rule[5];
            short savedCounter = rule[6];
            
            for (int turnpoint = 0; turnpoint < savedCounter; turnpoint++) {
                if (waitTimer == 0) {  // Moving

                    posX += moveDeltas[avenueCount][heading][0];
                    posY += moveDeltas[avenueCount][heading][1];
                    // A walker that leaves the area waits 5..44 updates before it re-enters.
                    if (posX < -100 || posX > 276 || posY < -40 || posY > 150) {
						waitTimer = (short)(5 + nextRandom(40));
                    }
                    // At the turn point for its lane and heading, a walker snaps onto it and, half
                    // the time, turns one step: up for lane 0, down for lane 1.
                    if (posY == tokenOffsets[avenueCount][heading][1]) {
                        posX = tokenOffsets[avenueCount][heading][0];
                        posY = tokenOffsets[avenueCount][heading][1];
                        if (nextRandom(2) == 0) {
                            if (avenueCount == 0) {
                                heading++;
                            } else {
                                heading--;
                            }
                        }
                        heading = (short)(heading & 3);
                    }
                } else {  // Waiting to re-enter
                    if (--waitTimer == 0) {
                        avenueCount = (short)(nextRandom(2));
                        // The walker type is weighted by street kind through typeWeights: kind 0
                        // gives type 0 six times in ten.
                        typeCount = (short)(typeWeights[board.kind][nextRandom(10)]);
                        short tile = (short)(nextRandom(4));
                        savedCounter = (short)(1 + nextRandom(2));
                        short dx = tokenOffsets[avenueCount][tile][0];
                        short dy = tokenOffsets[avenueCount][tile][1];
                        if(avenueCount == 0){
                        	heading = (short)(tile+1);
                        } else {
                        	heading = (short)(tile-1);
                        }
                        heading = (short)(heading&3);
                        // Re-entry starts (2 - lane) * 8 steps back from the turn point: 16 steps
                        // for lane 0, 8 for lane 1.
                        int offsetAmount = (2 - avenueCount)*8;
                        posX = (short)(dx  - offsetAmount * moveDeltas[avenueCount][heading][0]);
                        posY = (short)(dy - offsetAmount * moveDeltas[avenueCount][heading][1]);
                        for (int avenue = 0; avenue < 6; avenue++) {
                            // If another walker shares the lane with a heading that differs by
                            // less than 2, waitTimer 1 makes re-entry retry on the next update.
                            if (avenue != i && avenueCount == walkers[avenue][4] && Math.abs(heading - walkers[avenue][3]) < 2) {
                                waitTimer = 1;
                            }
                        }
                    }
                }
                rule[0] = waitTimer;
                rule[1] = posX;
                rule[2] = posY;
                rule[3] = heading;
                rule[4] = avenueCount;
                rule[5] = typeCount;
                rule[6] = savedCounter;
            }
        }
    }
    
    // Rent cost of a building
    private int rentAmount(Street p, Building b) {
		// Example: base rent 20 with 4 floors at quality 0 gives 20*4 = 80, halved to 40.
		return applyPercent(p.baseRent * lookupIndex(b.count), b.curve);
    }
    
    private int applyPercent(int base, int level) {
		return base * percentScale[level] / 100;
    }
    
    private int lookupIndex(int n) {
        return indexTable[n];
    }
    
    private int constructionCost(Street p, Building b) {
		return applyPercent(p.buildCost * lookupIndex(b.count), b.curve);
    }
    
    private static int demolitionCost(Street p, Building b) {
		// Quality does not change it: the cost is build cost times floors.
		return p.buildCost * b.count;
    }
    
    private int refurbishCost(Street p, Building b) {
		// A rebuild costs base rent, not build cost, scaled by the building's current floors and
		// quality; the new type does not affect it.
		return applyPercent(p.baseRent * b.count, b.curve);
    }
    
    // Charge rent and staff costs for every building, then pay group bonuses
    private void payBuildingRent() {
        // Only streets with an owner are charged, so the starting residential buildings on unowned
        // streets cost no one anything. Staff cost is the sum of the four fees times floors, and
        // both charges are also added to the building's expenses.
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.owner() != -1) {
                for (int j = 0; j < 4; j++) {
                    Building b = p.buildings[j];
                    if (b.typeId != -1 && p.purchasable) {
                		transferFunds(-1, b.owner, rentAmount(p, b), 1);
						b.expenses += rentAmount(p, b);
                        
                        int count = b.count;
                        BuildingType bt = cardDeck[b.typeId];
                        int salary = bt.feeA + bt.feeB + bt.feeC + bt.feeD;
						b.expenses += salary * count;
						transferFunds(-1, b.owner, salary * count, 1);
                    }
                }
            }
        }
        // Groups 9 and 8 pay their owners a share of 2500 each day.
        distributeBonus(9, 2500);
        distributeBonus(8, 2500);
    }
    
    private static void accumulateRevenue() {
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            for (int j = 0; j < 4; j++) {
                Building b = p.buildings[j];
                if (b.typeId == 0 || b.typeId == 1) {
                    // Types 0 and 1 earn a fixed daily sum, cost times capacity times floors,
                    // credited as a type-2 payment.
                    b.earned += (cardDeck[b.typeId].cost * cardDeck[b.typeId].capacity) * b.count;
					transferFunds(b.owner, -1, (cardDeck[b.typeId].cost * cardDeck[b.typeId].capacity) * b.count, 2);
                }
            }
        }
    }
    
    private static int countAt(int owner, int group) {
        int count = 0;
        for (int i = 0; i < 30; i++) {
            if (tiles[i].colorGroup == group && tiles[i].owner() == owner) {
                count++;
            }
        }
        return count;
    }
    
    private static void setCompanyValue(int group, int owner, int amount) {
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.colorGroup == group && p.owner() == owner) {
                p.extraRent = amount;
            }
        }
    }
    
    private static void distributeBonus(int group, int total) {
        // The share depends on how many streets in the group a company holds: 1 gives 7%, 2 give
        // 25%, 3 give 75%, 4 give 100%. Example: 2 streets of 2500 pay 625, and each street's
        // extraRent becomes 312.
        int[] percentages = {0, 7, 25, 75, 100};
        for (int i = 0; i < 3; i++) {
            if (players[i].rank != 0) {
                int count = countAt(i, group);
                int bonusAmount = (total * percentages[count]) / 100;
                if (count > 0) {
                    setCompanyValue(group, i, bonusAmount / count);
                }
                transferFunds(i, -1, bonusAmount, 3);
            }
        }
    }
    
    // Menu handling while the player bids in an auction
    private void advanceAuction() {
        // One action per update: a cursor move returns before confirm is checked. Both branches
        // below handle confirm the same way.
        if (menuActive) {
            if (consumeFlag(8, true)) {
                MenuList.moveDown();
                return;
            }
            if (consumeFlag(4, true)) {
                MenuList.moveUp();
                return;
            }
            if (menuActive && menuVisible) {
                if (consumeFlag(48, true)) {
                    if (!isFrontEndMode()) {
                        soundManager.playSound2(0);
                    }
                    handleMenuItem(MenuList.cursor + MenuList.scroll);
                    return;
                }
            } else if (consumeFlag(48, true)) {
                if (!isFrontEndMode()) {
                    soundManager.playSound2(0);
                }
                handleMenuItem(MenuList.cursor + MenuList.scroll);
                return;
            }
        }
    }
    
    // Handle menu item selection
    private void handleMenuItem(int itemIndex) {
        // Entries marked not selectable, or beyond the menu's count, do nothing.
        if (!MenuList.selectable[itemIndex] || itemIndex >= MenuList.count) {
            return;
        }
        
        // Building type selection
        if (MenuList.values[itemIndex] >= 1000 && MenuList.values[itemIndex] <= 1009) {
            // Values 1000..1009 carry a building type, which is kept in selectedCount.
            selectedCount = MenuList.values[itemIndex] - 1000;
							if(mode == 19){
								// Only languages 0 and 5 confirm the rebuild cost first; the other
								// languages rebuild at once and return to the street view.
								if(language == 0 || language == 5){
									Building b = new Building();
									b.curve = selectedTile.curve;
									b.count = selectedTile.count;
									b.typeId = selectedCount;
									showMessage(29, messages[205] + " " + formatMoney(refurbishCost(board, b)));
								// mode is set after showMessage and bypasses setMode, so the
								// wrapped lines stay in the menu and the mode only waits for
								// confirm. cash is the back target.
								mode = 45;
								cash = 19;
									return;
								}
								constructOn(board, selectedTile, selectedCount);
								setMode(23);
								return;
							}
            setMode(20);
            return;
        }
        
    	switch (MenuList.values[itemIndex]) {
            case 1:
                resumeFromPause();
                break;
                
            case 2:
            	setMode(6);
            	break;
            case 3:
                setMode(9);
                break;
            case 4:
            	setMode(8);
            	break;
            case 5:
            	setMode(2);
            	break;
            case 6:
                // The position in the list, not the entry value, chooses the language.
                language = languageOrder[MenuList.cursor + MenuList.scroll];
                applyLanguage(language);
                // After the strings load, mode 46 shows messages[209] before loading starts.
                setMode(46);
                break;
            case 7:
                // The data file is read again, which builds new streets and building types for the
                // new game.
                loadData();
                menuStyle = 0;
                setMode(15);
                break;
            case 8:
                setMode(18);
                break;
            case 9:
                setMode(19);
                break;
            case 10: {
                // As with rebuilding, only languages 0 and 5 confirm the demolition cost. Mode 44
                // then waits for confirm, and back returns to the building menu 35.
                if (language != 0 && language != 5) {
                    soundManager.playSound2(3);
                    demolish(board, selectedTile);
                    setMode(23);
                    return;
                }
                Building b = new Building();
                b.curve = selectedTile.curve;
                b.count = selectedTile.count;
                b.typeId = selectedCount;
                showMessage(29, messages[205] + " " + formatMoney(demolitionCost(board, b)));
                mode = 44;
                cash = 35;
                return;
            }
            case 11:
                selectedRate = (MenuList.cursor + MenuList.scroll + 1) * 2;
                setMode(21);
                break;
            case 12:
            case 13:
            case 14: {
                selectedLevel = MenuList.values[itemIndex] - 12;
                setMode(43);
                // The cost shown comes from a trial Building made from the chosen quality, floors
                // and type. Nothing is charged until mode 43 is confirmed.
                Building b = new Building();
                b.curve = selectedLevel;
                b.count = selectedRate;
                b.typeId = selectedCount;
                showMessage(29, messages[205] + " " + formatMoney(constructionCost(board, b)));
                mode = 43;
                cash = 21;
                return;
            }
            case 17:
                setMode(11);
                break;
            case 18:
                setMode(12);
                break;
            case 19:
                setMode(13);
                break;
            case 16:
            	soundManager.soundEnabled = !soundManager.soundEnabled;
                saveSettings();
                if (!soundManager.soundEnabled) {
                    soundManager.stopAllSounds();
                } else {
                    soundManager.playSound2(4);
                }
                // setMode(mode) rebuilds the options menu so the label shows the new state, and
                // the cursor is put back afterwards so it stays on the toggled entry.
                int savedCursor = MenuList.cursor;
                setMode(mode);
                MenuList.cursor = savedCursor;
                break;
            case 20:
            	firstRun = !firstRun;
                savedCursor = MenuList.cursor;
                setMode(mode);
                MenuList.cursor = savedCursor;
                saveSettings();
                break;
                
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                players[0].typeIndex = MenuList.values[itemIndex] - 31;
                setMode(10);
                break;
                
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    activeIndex = MenuList.values[itemIndex] - 21;
                    System.out.println("Scenario=" + activeIndex);
                    setMode(17);
                    return;
                
            case 15:
                // Continue: the data file is read again, then loadState(false) runs newGame and
                // reads the whole game record over it.
                loadData();
                soundManager.stopSound(4);
                newGame();
                loadState(false);
                // Auction state (bidder, auctionPrice, bids in progress) is not in the save, so a game
                // saved mid-auction resumes at plot selection 28. So does one saved as it leaves
                // the starting streets (39), whose computers have bought their first buildings.
                if (mode == 27 || mode == 39) mode = 28;
                // These modes need setMode to rebuild scroll text and the default cell; other
                // modes are restored by mode alone.
                if (mode == 28 || mode == 29 || mode == 23 || mode == 22) {
                	setMode(mode);
                }
                break;
                
            case 38:
                setMode(36);
                break;
            	
            case 39:  // Raise bid
						// The human raises the price by one bid step, and nextAuctionBidder passes
						// the turn on.
						raiseBid(bidStep(auctionPrice));
                break;
                
            case 40: {  // Drop out of the auction
                // Dropping out marks bid -1, which nextAuctionBidder passes over, and
                // completeAuction checks whether only one bidder is left.
                humanOut = true;
					players[0].bid = -1;
                completeAuction();
                nextAuctionBidder();
                break;
            }
            case 41:
                cash = 0;
                tick = 0;
                soundManager.stopAllSounds();
                // Exit mode is set directly; update quits once tick reaches 40.
                mode = 3;
                break;
            case 42:
                setMode(6);
                break;
        }
    }
    
    // Rotate board side
    private void rotateSide(int direction) {
        // Streets of groups 8 and 9 are not rotated, so tickCounter and selectedTile stay as they
        // are.
        if (board.colorGroup == 8 || board.colorGroup == 9) {
            return;
        }
        
        if (direction == -1) {
            flashTimer = 6;
            flashDirection = 1;
        }
        if (direction == 1) {
            flashTimer = 6;
            flashDirection = 0;
        }
        
        // tickCounter wraps within 0..3: 3 + 1 gives 0, and 0 - 1 gives 3.
        tickCounter += direction;
        tickCounter &= 3;  // 0-3
        selectedTile = board.buildings[tickCounter];
        
        // Rotate walker positions
		for (int i = 0; i < 20; i++) {
            movers[i][2] -= direction;
            movers[i][3] -= direction;
            movers[i][2] &= 3;
            movers[i][3] &= 3;
        }
        
        // Move walkers visually
        for (int i = 0; i < 50; i++) {
            moveWalkers();
        }
    }
    
    // Initialize block statistics
    private void initBlockData() {
        System.out.println("InitBlockData(Start)");
        
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (!p.purchasable) continue;
            
            for (int j = 0; j < 9; j++) {
                BuildingType type = cardDeck[j];
                // Column 0 is a phase advanced by column 1 and kept in 0..255, the range of the
                // 256-entry sinTable.
                p.tileStats[j][0] += p.tileStats[j][1];
                p.tileStats[j][0] &= 255;
                p.order[j] = j;
                // Column 4 keeps the figure from the previous pass, and column 3 gets the new one:
                // basePrice plus the sine value times priceStep / 1000, then squared.
                p.tileStats[j][4] = p.tileStats[j][3];
                p.tileStats[j][3] = type.basePrice + (sinTable[p.tileStats[j][0]] * type.priceStep) / 1000;
                p.tileStats[j][3] *= p.tileStats[j][3];
				// Types 0 and 1 get -100, below any squared figure, so the sort puts them at
				// positions 7 and 8.
				if (j == 0 || j == 1) {
					p.tileStats[j][3] = -100;
                }
            }
            
            // Sort by demand (descending)
            for (int x = 0; x < 8; x++) {
                for (int y = x + 1; y < 9; y++) {
						if (p.tileStats[p.order[x]][3] < p.tileStats[p.order[y]][3]) {
                        int temp = p.order[x];
                        p.order[x] = p.order[y];
                        p.order[y] = (short) temp;
                    }
                }
            }
            
            // Calculate delta columns
            for (int x = 0; x < 7; x++) {
                p.tileStats[p.order[x]][2] = p.tileStats[p.order[x]][3] - p.tileStats[p.order[7]][3];
            }
            
            // Calculate percentage scores
            int gridSum = 0;
            for (int x = 0; x < 7; x++) {
                gridSum += p.tileStats[p.order[x]][2];
            }
            // Column 2 becomes each type's percentage share of the seven. Seven figures of 0 give
            // 100 each, a total of 700, and 100*100/700 = 14 each. The offset of 100 keeps the
            // total positive.
            for (int x = 0; x < 7; x++) {
                p.tileStats[p.order[x]][2] *= 100;
                p.tileStats[p.order[x]][2] /= gridSum;
            }
            
            // Store rank
            for (int x = 0; x < 9; x++) {
                // Column 5 holds the rank in order, 0 for the highest figure.
                p.tileStats[p.order[x]][5] = (short)x;
            }
        }
        
        System.out.println("InitBlockData(End)");
    }
    
    // Refill building stock and pay for it
    private static void restockBuilding(Building b) {
        // ticks (units sold since the last restock) and missed start again. Only a shortfall is
        // paid for, at the type's rate per unit: target 20, stock 5 and rate 3 cost 45. extraCosts
        // takes the difference even when stock was above target, which lowers it.
        b.ticks = 0;
        b.missed = 0;
        
        if (b.targetValue > b.lastValue) {
            transferFunds(-1, b.owner, (b.targetValue - b.lastValue) * cardDeck[b.typeId].rate, 0);
        }
        b.extraCosts += (b.targetValue - b.lastValue) * cardDeck[b.typeId].rate;
        b.lastValue = b.targetValue;
    }
    
    // Restock all active buildings
    private static void restockAll() {
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.purchasable) {
                for (int j = 0; j < 4; j++) {
                    Building b = p.buildings[j];
                    if (b.isActive()) {
                        System.out.print(b.missed + " ");
                        restockBuilding(b);
                    }
                }
            }
        }
        System.out.println();
    }
    
    // Keep yesterday's figures and clear plot income
    private static void resetDailyStats() {
        // Runs as the day starts: incomeBase keeps yesterday's units sold and netProfit
        // yesterday's earnings minus costs, before resetPlotStats zeroes those totals.
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            p.income = 0;
            if (p.purchasable) {
                for (int j = 0; j < 4; j++) {
                    Building b = p.buildings[j];
                    if (b.isActive()) {
                        b.incomeBase = b.ticks;
                        b.netProfit = b.earned - (b.expenses + b.extraCosts);
                    }
                }
            }
        }
    }
    
    // End of day: bankruptcy checks and loss flags
    private void endDay() {
        // Each end of day moves every demand phase one step. penalty counts days in a row that end
        // with negative cash and goes back to 0 on a day with cash of 0 or more; the fifth such
        // day in a row bankrupts the company.
        initBlockData();
        for (int i = 0; i < 3; i++) {
            PlayerStats ps = players[i];
            if (ps.rank != 0) {
                ps.computeTotalWorth();
                if (ps.cash < 0) {
                    ps.penalty++;
                    if (ps.penalty >= 5) {
                        bankrupt(i);
                    }
                } else {
                    ps.penalty = 0;
                }
            }
        }
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.purchasable) {
                for (int j = 0; j < 4; j++) {
                    Building b = p.buildings[j];
                    if (b.isActive()) {
                        // inDebt marks buildings whose earnings for the day fell short of expenses
                        // plus restocking costs.
                        if (b.earned - (b.expenses + b.extraCosts) < 0) {
                            b.inDebt = true;
                        } else {
                            b.inDebt = false;
                        }
                    }
                }
            }
        }
    }
    
    // Reset company counters
    private static void resetCompanyCounters() {
        for (int i = 0; i < 3; i++) {
            PlayerStats ps = players[i];
            ps.streak = 0;
            ps.rentPaid = 0;
            ps.loanAmount = 0;
            ps.mortgaged = 0;
            ps.diceSum = 0;
            ps.moves = 0;
            ps.bankruptcies = 0;
        }
    }
    
    private void resetPlotStats() {
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.purchasable) {
                for (int j = 0; j < 4; j++) {
                    Building b = p.buildings[j];
                    b.earned = 0;
                    b.expenses = 0;
                    b.extraCosts = 0;
                }
            }
        }
    }
    
    private void nextAuctionBidder() {
        // Acts only in mode 27. The loop passes over bankrupt companies and those that dropped out
        // (bid -1), so at least one bidder must remain for it to end.
        if (mode != 27) return;
        
        do {
            bidder += 1;
            bidder = bidder % 3;
        } while (players[bidder].rank == 0 || players[bidder].bid == -1);
        
        if (players[bidder].rank != 1) {  // Computer bidder
            // Computer delay is 5..24 updates.
            bidDelay = 5 + nextRandom(20);
            if (humanOut) bidDelay = 1;
        }
        
        // The raise and drop entries are shown, and input is enabled through menuActive and
        // menuVisible, only on the human's turn.
        if (bidder == 0) {
            MenuList.setTitle("");
            MenuList.addEntry(messages[136] + " " + formatMoney(bidStep(auctionPrice)), 39);
            MenuList.addEntryById(98, 40);
            menuActive = true;
            menuVisible = true;
        } else {
            menuActive = false;
            menuVisible = false;
        }
    }
    
    /**
     * Counts the streets in p's group held by owner, p itself included if owner holds it.
     */
    private static int countSameGroup(Street p, int owner) {
        int count = 0;
        for (int i = 0; i < 30; i++) {
            Street p2 = tiles[i];
            if (p.colorGroup == p2.colorGroup && p2.owner() == owner) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Counts the streets in p's group held by anyone other than otherOwner.
     */
    private static int countOtherGroup(Street p, int otherOwner) {
        int count = 0;
        for (int i = 0; i < 30; i++) {
            Street p2 = tiles[i];
            if (p.colorGroup == p2.colorGroup && p2.owner() != -1 && p2.owner() != otherOwner) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * The largest number of streets in p's group that one rival holds.
     */
    private static int maxGroupCount(Street p, int otherOwner) {
        int max = 0;
        int[] counts = {0, 0, 0};
        
        for (int i = 0; i < 30; i++) {
            Street p2 = tiles[i];
            if (p.colorGroup == p2.colorGroup && p2.owner() != -1 && p2.owner() != otherOwner) {
                counts[p2.owner()]++;
            }
        }
        
        for (int i = 0; i < 3; i++) {
            if (counts[i] > max) max = counts[i];
        }
        return max;
    }
    
    final int countUnowned(Street p) {
        int count = 0;
        for (int i = 0; i < 30; i++) {
            Street p2 = tiles[i];
            if (p.colorGroup == p2.colorGroup && p2.owner() == -1) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Counts empty building slots across all of owner's streets.
     */
    private static int countEmptySlots(int owner) {
        int count = 0;
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.owner() == owner) {
                for (int j = 0; j < 4; j++) {
                    Building b = p.buildings[j];
                    if (b.typeId == -1) {
                        count++;
                    }
                }
            }
        }
        return count;
    }
    
    private void chooseAuctionPrice(PlayerStats ps, Street p) {
        // The limit starts within ±10% of the street value, so a value of 1000 gives 900..1099.
        // With more cash than that, the limit rises to at least a random 25% to 74% of cash.
        int bid = randomBetween(p.value * 90 / 100, p.value * 110 / 100);
				if (ps.cash > bid) {
					bid = max(bid, randomBetween(ps.cash * 25 / 100, ps.cash * 75 / 100));
                }
        
        // A group nobody owns also has no rival in it, so both this factor and the next apply:
        // 1000 becomes 1250, then 1562.
        if (countUnowned(p) == colorTable[p.colorGroup][2]) {
            bid = (bid * 125) / 100;
        }
        
				if (countOtherGroup(p, ps.owner) == 0) {
            bid = (bid * 125) / 100;
        }
        
				// A street that would complete the group (one street short) is worth 1.5 times.
				if (countSameGroup(p, ps.owner) == colorTable[p.colorGroup][2] - 1) {
            bid = (bid * 150) / 100;
        }
        
				// Blocking a rival: 1.25 if any rival holds part of the group, and 1.25 again if a
				// rival is one street short.
				if (maxGroupCount(p, ps.owner) > 0) {
            bid = (bid * 125) / 100;
        }
        
				if (maxGroupCount(p, ps.owner) == colorTable[p.colorGroup][2] - 1) {
            bid = (bid * 125) / 100;
        }
        
        int totalTiles = p.colorGroup;
        // Outside groups 8 and 9, few free slots raise the limit: 1 free slot by 1.5, 2 by 1.25, 3
        // by 1.1. No free slots, or more than 3, change nothing.
        if (totalTiles != 8 && totalTiles != 9) {
			switch (countEmptySlots(ps.owner)) {
                case 1: bid = (bid*150)/100; break;
                case 2: bid = (bid*125)/100; break;
                case 3: bid = (bid*110)/100; break;
            }
        }
        
        ps.maxBid = bid;
        ps.bid = 0;
    }
    
    private void placeBid(int offer) {
			// noBids turns false with the first bid, so from then on the auction can only end in a
			// sale.
			players[bidder].bid = offer;
        auctionPrice = offer;
        leadBidder = bidder;
        noBids = false;
    }
    
    private void resolveBid() {
		// A computer below its limit raises by one step; at or above its limit it drops out.
		// Either way, completeAuction then checks whether the auction has ended.
		PlayerStats ps = players[bidder];
        // The company that already leads lets its turn pass.
        if (ps.bid >= 0 && (noBids || leadBidder != bidder)) {
            if (ps.maxBid > auctionPrice) {
                placeBid(auctionPrice + bidStep(auctionPrice));
                completeAuction();
                return;
            } else {
                ps.bid = -1;
                completeAuction();
            }
        }
    }
    
    private void completeAuction() {
        // Counts the companies still bidding, leaving out bankrupt ones, the street's owner and
        // those that dropped out. While two or more remain, the auction goes on.
        int bidNext = 0;
        for (int i = 0; i < 3; i++) {
					if (players[i].rank != 0 && i != auctionStreet.owner() && players[i].bid != -1) {
                bidNext++;
            }
        }
        
        if (bidNext > 1) return;
        
        if (!noBids) {
            // transferFunds takes the receiver first: the winner (leadBidder) pays auctionPrice to the
            // current owner. With owner -1 the money leaves the game.
            transferFunds(auctionStreet.owner(), leadBidder, auctionPrice, 3);
            // The street's homes go with it, as they do with the starting streets.
            auctionStreet.handTo(leadBidder);
            auctionStreet.value = auctionPrice;
            
            if (leadBidder == 0) {
                soundManager.playSound2(2);
            }
            
            planCompanyBuys();
            dealDone = true;
            
            // When no single company holds the whole group afterwards, the message returns to plot
            // selection; otherwise mode 41 announces the group first.
            if(colorTable[auctionStreet.colorGroup][3] == -1){
					showMessage(28, ownerName(leadBidder) + " " + messages[leadBidder == 0 ? 204 : 100]
                    + " " + messages[auctionStreet.nameIndex] + " " + messages[101] + " " + formatMoney(auctionPrice));
            } else {
                showMessage(41, ownerName(leadBidder) + " " + messages[leadBidder == 0 ? 204 : 100] 
                    + " " + messages[auctionStreet.nameIndex] + " " + messages[101] + " " + formatMoney(auctionPrice));
            }
            highlightPlayer = players[leadBidder].typeIndex;
            board = tiles[stats[panelY][panelX]];
        } else {
            planCompanyBuys();
            dealDone = true;
            showMessage(28, messages[99] + " " + messages[auctionStreet.nameIndex]);
        }
        
        board = tiles[stats[panelY][panelX]];
    }
    
    private void raiseBid(int bid) {
			placeBid(auctionPrice + bid);
        nextAuctionBidder();
    }
    
    // === SCENARIO WIN CONDITIONS ===
    
    private void checkWinner(boolean first) {
        // Type 0: any company reaching rule[1] units sold wins, and if several do in one check the
        // highest index wins. Type 1: the last company not bankrupt wins. Types 2 and 3 decide
        // only at the end of a day in year rule[1] (spriteFrame 1925 + rule[1] - 1), by total
        // worth or cash, with ties going to the lower index.
        int[] rule = moneyRules[activeIndex];
        
        if (focusIndex != -1) return;
        
        switch (rule[0]) {
            case 0:
                for (int i = 0; i < 3; i++) {
						if (players[i].rank != 0 && players[i].debtPaid >= rule[1]) {
                        focusIndex = i;
                    }
                }
                break;
                
            case 1: {
                int count = 0;
					for (int i = 0; i < 3; i++) {
						if (players[i].rank != 0) {
							focusIndex = i;
                            count++;
                        }
                    }
                if (count != 1) focusIndex = -1;
                break;
            }
            case 2:
					if (first && spriteFrame == 1925 + (rule[1] - 1)) {
                    int m = -100000;
                    for (int i = 0; i < 3; i++) {
						if (players[i].rank != 0) {
							players[i].computeTotalWorth();
							if (players[i].totalWorth > m) {
                                m = players[i].totalWorth;
                                focusIndex = i;
                            }
                        }
                    }
                }
                break;
                
            case 3:
					if (first && spriteFrame == 1925 + (rule[1] - 1)) {
                    int m = -100000;
                    for (int i = 0; i < 3; i++) {
						if (players[i].rank != 0 && players[i].cash > m) {
							m = players[i].cash;
							focusIndex = i;
                        }
                    }
                }
                break;
            default:
                System.out.println("PaintPreGame(Type=" + rule[0] + ") UNDEFINED");
                break;
        }
        
        // Outside type 1, a company left on its own also wins.
        if (focusIndex == -1 && !(moneyRules[activeIndex][0] == 1)) {
            int count = 0;
					for (int i = 0; i < 3; i++) {
					if (players[i].rank != 0) {
						focusIndex = i;
                        count++;
                    }
                }
            if (count != 1) focusIndex = -1;
        }
    }
    
    private static void verifyChecksum(short value) {
        // Each section of the data file ends with the short 337; lastKey counts the sections for
        // the log.
        if (value != 337) {
            System.out.println("CheckSum Error after loading file #" + lastKey);
        } else {
            System.out.println("CheckSum OK");
        }
        lastKey++;
    }
    
    // === BANKRUPTCY ===
    
    private static void bankrupt(int owner) {
			// The company's streets go back to no owner. Its active buildings are removed, and its
			// other buildings become type 0 with no owner.
			players[owner].rank = 0;  // Bankrupt
        
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.owner() == owner) {
                p.setOwner(-1);
            }
            if (tiles[i].purchasable) {
					for (int j = 0; j < 4; j++) {
						Building b = tiles[i].buildings[j];
                    if (b.owner == owner) {
                        b.owner = -1;
							if (b.isActive()) {
								b.typeId = -1;
                            } else {
								b.typeId = 0;
                            }
                    }
                }
            }
        }
    }
    
    // === REVENUE COLLECTION ===
    
    private static boolean isSaleTick(BuildingType bt) {
        boolean result = false;
        // Sales run from clock 420 to 1435 at multiples of the type's ceiling: a ceiling of 60
        // gives 420, 480, and so on up to 1380, 17 times a day.
        if (frameSkip >= 420 && frameSkip < 1440 && frameSkip % bt.ceiling == 0) {
            result = true;
        }
        return result;
    }
    
    private void collectSalesAll() {
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.purchasable) {
                for (int j = 0; j < 4; j++) {
                    Building b = p.buildings[j];
                    if (b.isActive() && isSaleTick(cardDeck[b.typeId])) {
						collectSales(p, b, customerAttempts(p, b));
                    }
                }
            }
        }
    }
    
    private boolean canSell(Building b) {
        // The price relative to the rate picks column 0..15 of curveTable for the building's
        // quality: a price equal to the rate gives 4, double the rate gives 8.
        int index = (b.value * 4) / cardDeck[b.typeId].rate;
        if (index > 15) index = 15;
        
        int affordability = 50 + curveTable[b.curve][index];
        if (affordability >= 98) affordability = 98;
        if (affordability < 10) affordability = 10;
        
        // The sale succeeds when the roll is below the figure, so a higher price means fewer
        // sales. A figure of 60 passes on rolls 0..59, which is 60 in 100.
        if (affordability > nextRandom(100)) {
            return true;
        }
        return false;
    }
    
    private static int countSameBuilding(Street p, int type) {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (p.buildings[i].typeId == type) count++;
        }
        return count;
    }
    
    // Penalty for several buildings of the same type on a plot
    private static int tenantPenalty(Street p, int type) {
        // One building of the type on the street gives 100, two give 70, three 40 and four 10.
        int penalty = 100 - (countSameBuilding(p, type) - 1) * 30;
        if (penalty < 10) penalty = 10;
        return penalty;
    }
    
    // Count buildings of a type on a tile
    private static int countAtIndex(int tileIndex, int type) {
        return countSameBuilding(tiles[tileIndex], type);
    }
    
    // Chance that a customer is drawn to this building
    private boolean attractsCustomer(Street sq, Building b) {
        int chance = 0;

        int penalty = tenantPenalty(sq, b.typeId);
        // The chance is the street kind's demand for this quality, times the same-type penalty,
        // divided by the type's demand share in column 2. Example: a demandTable value of 10 gives
        // 60, one building keeps 60, and a share of 20 gives 300, above any roll. With a share of
        // 0 or less the chance is 10.
        int affordability = 50 + demandTable[sq.kind][b.curve];
        int cost = (affordability * penalty) / 100;

        if (sq.tileStats[b.typeId][2] > 0) {
            int distance = sq.tileStats[b.typeId][2];
            chance = (cost * 100) / distance;
        } else {
            chance = 10;
        }
        
        if (chance > nextRandom(100)) {
            return true;
        }
        return false;
    }
    
    private void collectSales(Street p, Building b, int count) {
        int itemsSold = 0;
        int totalIncome = 0;
        
        // count is the number of customer attempts from customerAttempts. An attempt sells only if both
        // random checks pass, fewer than capacity*count items were sold this call, and stock
        // (lastValue) remains; otherwise it adds to missed.
        for (int i = 0; i < count; i++) {
            if (attractsCustomer(p, b) && canSell(b)) {
                if (itemsSold < cardDeck[b.typeId].capacity * b.count && b.lastValue > 0) {
                    itemsSold++;
                    b.ticks++;
                    p.income += b.value;
                    b.lastValue--;
                    b.earned += b.value;
                    totalIncome += b.value;
                    
                    if (b.owner != -1) {
                        // debtPaid counts units sold, which is the score in type-0 scenarios.
                        players[b.owner].debtPaid++;
                    }
                } else {
                    b.missed++;
                }
            }
        }
        
        // All income from this call goes to the owner in a single transfer.
        transferFunds(b.owner, -1, totalIncome, 0);
    }
    
    
    // === BUILDING SELECTION ===
    
    // Raise prices of a company's buildings that have not sold out
    private static void raisePrices(PlayerStats ps) {
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.purchasable) {
                for (int j = 0; j < 4; j++) {
                    Building b = p.buildings[j];
                    // Buildings that sold fewer units than their target stock rise 25%, at least
                    // 1, so a price of 10 becomes 12.
                    if (b.owner == ps.owner && b.ticks < b.targetValue) {
                        int growth = b.value / 4;
                        if (growth < 1) growth = 1;
                        b.value += growth;
                    }
                }
            }
        }
    }
    
    // Lower prices of a company's buildings that have not sold out
    private static void lowerPrices(PlayerStats ps) {
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.purchasable) {
                for (int j = 0; j < 4; j++) {
                    Building b = p.buildings[j];
                    if (b.owner == ps.owner) {
                        // Prices drop 10%, at least 1, but only while the result stays above the
                        // type's rate: 50 becomes 45.
                        int decay = b.value / 10;
                        if (decay < 1) decay = 1;
                        if (b.ticks < b.targetValue 
                                && b.value - decay > cardDeck[b.typeId].rate) {
                            b.value -= decay;
                        }
                    }
                }
            }
        }
    }
    
    // Find plot for building
    private int pickRandomPlot(PlayerStats ps) {
        // Candidates are purchasable streets of this company with buildingCount above 0.
        candidateCount = 0;
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.purchasable && p.owner() == ps.owner 
                    && p.buildingCount() > 0) {
                if (candidateCount < 8) {
                    candidatePool[candidateCount++] = i;
                } else {
                    candidatePool[nextRandom(8)] = i;
                }
            }
        }
        if (candidateCount > 0) {
            return candidatePool[nextRandom(candidateCount)];
        }
        return -1;
    }
    
    // Pick a building type not yet on the tile, with cost in range
    private static int pickBuildingType(int tileIndex, int minLevel, int maxLevel) {
        int type;
        BuildingType tt;
        do {
            // Draws types 2..8 until one is not yet on the street and costs strictly between the
            // limits. The loop ends only if such a type exists.
            type = randomBetween(2, 9);
        } while (countAtIndex(tileIndex, type) > 0
            || (tt = cardDeck[type]).cost <= minLevel 
            || tt.cost >= maxLevel);
        return type;
    }
    
    // Floors for a new building
    private int rollFloors(int buildingType) {
        // The type's spread plus a bonus from bonusTable (0 seven times in 16, +2 four times, -2
        // four times, +4 once), clamped to 2..6. Example: spread 5 plus 4 gives 6.
        int spread = cardDeck[buildingType].spread;
        spread += bonusTable[nextRandom(bonusTable.length)];
        if (spread > 6) spread = 6;
        if (spread < 2) spread = 2;
        return spread;
    }
    
    private static int qualityFor(Street p) {
        // Street kinds 0..4 map to quality 0, 0, 1, 1, 2.
        return (p.kind * 3) / 5;
    }
    
    // Build for a computer company
    private void buildForCompany(PlayerStats ps) {
        // The first empty slot on a random eligible street gets a new type costing 1..999, a
        // quality from the street kind and rolled floors.
        int plotIndex = pickRandomPlot(ps);

        if (plotIndex != -1) {
            Street p = tiles[plotIndex];
            for (int i = 0; i < 4; i++) {
                Building b = p.buildings[i];
                if (b.typeId == -1) {  // Empty slot
                    int type = pickBuildingType(plotIndex, 0, 1000);
                    assignBuilding(p, b, type, qualityFor(p), rollFloors(type), ps.owner);
                    return;
                }
            }
        } else {
            System.out.println("NO Build");
        }
    }
    
    // Rebuild a loss-making building of a computer company
    private void refurbishLossMaker(int owner) {
        // Looks only at the first occupied slot on the first owned street that has one. It
        // rebuilds that slot when yesterday's netProfit was negative, and returns there either
        // way.
        for (int i = 0; i < 30; i++) {
            Street p = tiles[i];
            if (p.owner() == owner) {
                for (int j = 0; j < 4; j++) {
                    Building b = p.buildings[j];
                    if (b.typeId != -1) {
                        if (b.netProfit < 0) {
                            constructOn(p, b, pickBuildingType(i, 0, 1000));
                        }
                        return;
                    }
                }
            }
        }
    }
    
    // Plan computer moves
    private void planCompanyMoves() {
        // Strategies 0 and 3 lower prices and 1 and 2 raise them; all four first try rebuilding a
        // loss-making building.
        for (int i = 0; i < 3; i++) {
            PlayerStats ps = players[i];
            if (ps.rank == 2) {
                chooseStrategy(ps);
                switch (ps.strategy) {
                    case 0:
                        refurbishLossMaker(i);
                        lowerPrices(ps);
                        break;
                    case 1:
                        refurbishLossMaker(i);
                        raisePrices(ps);
                        break;
                    case 2:
                        refurbishLossMaker(i);
                        raisePrices(ps);
                        break;
                    case 3:
                        refurbishLossMaker(i);
                        lowerPrices(ps);
                        break;
                }
            }
        }
        activePlayer = players[0];
    }
    
    // Plan computer building
    private void planCompanyBuys() {
        // Strategy 2 raises prices instead of building; the other strategies build once.
        for (int i = 0; i < 3; i++) {
            PlayerStats ps = players[i];
            if (ps.rank == 2) {
                chooseStrategy(ps);
                switch (ps.strategy) {
                    case 0:
                    case 1:
                    case 3:
                        buildForCompany(ps);
                        break;
                    case 2:
                        raisePrices(ps);
                        break;
                }
            }
        }
        activePlayer = players[0];
    }
    
    // Choose computer strategy
    private void chooseStrategy(PlayerStats ps) {
        // Checked in order: negative cash on the first unpaid day gives strategy 2; type-0
        // scenarios before 1935 (year 11) give 0; any scenario before 1950 (year 26) gives 3;
        // later years give 1.
        if (ps.penalty == 1 && ps.cash < 0) {
            System.out.println(ps.getOwnerLabel() + " RAISE MONEY");
            ps.strategy = 2;
        } else if (moneyRules[activeIndex][0] == 0 && spriteFrame < 1935) {
            System.out.println(ps.getOwnerLabel() + " SALES");
            ps.strategy = 0;
        } else if (spriteFrame < 1950) {
            System.out.println(ps.getOwnerLabel() + " EXPAND");
            ps.strategy = 3;
        } else {
            System.out.println(ps.getOwnerLabel() + " MONEY");
            ps.strategy = 1;
        }
    }
    
    // True for front-end menu and text screens
    final boolean isFrontEndMode() {
        // These modes use the delayed confirm and back, and they skip the menu click sounds.
        switch (mode) {
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 15:
            case 17:
                return true;
            default:
                return false;
        }
    }

    // Load intro animation frames
    private void loadIntroImages() {
        // The intro clock starts here; a frame that fails to load is left null.
        animDir = width;
        startTime = System.currentTimeMillis();
        try {
            for (int i = 0; i < 2; i++) {
                ws[i] = Image.createImage("/mf" + i);
            }
        } catch (IOException e) {
            // ignore
        }
    }

    // Text wrapping
    private void wrapText(Font font, String text, int maxWidth) {
        // text must contain at least one non-space character. Lines break at the last space before
        // maxWidth, and always at '\n' or '@'. At most 64 lines go into lines.
        lineCount = 0;
        
        int start = 0;
        int i = 0;
        int breakAt = 0;
        int width = 0;
        
        // Remove trailing spaces
        while (text.charAt(text.length() - 1) == ' ') {
            text = text.substring(0, text.length() - 1);
        }
        
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= ' ') {
                if (c == ' ') breakAt = i;
                width += font.charWidth(c);
            }
            
            // Example with 6-pixel characters and maxWidth 40: in "hello world", 'w' reaches 42
            // with the last space at 5. The first line is "hello", the space is skipped, and
            // "world" is added after the loop.
            if (width >= maxWidth || c == '\n' || c == '@') {
                // With no space since the line start, or at a forced break, the line ends just
                // before character i. The break character then starts the next line unless it is a
                // space, '\n' or '@', which are skipped.
                if (width < maxWidth || breakAt <= start) {
                    breakAt = i;
                    if (breakAt > start || breakAt == start) i--;
                } else {
                    i = breakAt;
                    if (text.charAt((i)) == ' ') i--;
                }
                
                lines[lineCount++] = text.substring(start, i + 1);
                if (lineCount >= 64) {
                    System.out.println("MAXWRAPLINES Exceeded");
                    return;
                }
                
                start = breakAt;
                i = breakAt;
                if (text.charAt(start) == ' ') start++;
                if (text.charAt(start) == '\n') start++;
                if (text.charAt(start) == '@') start++;
                
                width = 0;
            }
        }
        
        // The text after the last break becomes the final line.
        if (i != start) {
            lines[lineCount++] = text.substring(start, i);
        }
        
        if (lineCount >= 64) {
            System.out.println("MAXWRAPLINES Exceeded");
        }
    }
    
    // Set mode to "show message" (14)
    private void showMessage(int returnTo, String text) {
        // Message text wraps to 128 pixels, not the screen width, and each line becomes a menu
        // entry with value 0.
        wrapText(canvas.boldFont, text, 128);
        
        highlightPlayer = -1;
        MenuList.setTitleAt("", 64);
        for (int i = 0; i < lineCount; i++) {
            MenuList.addEntry(lines[i], 0);
        }
        
        // returnMode is set before setMode(14) so that checkTrigger sees where the message leads.
        returnMode = returnTo;
        setMode(14);
    }
    
    // Set mode to prompt (33)
    private void showPrompt(int returnTo, String text, boolean animating, int turnPhase) {
        wrapText(canvas.boldFont, text, width - 16);
        
        // returnMode is set before setMode(33) so that checkTrigger sees where the prompt leads.
        returnMode = returnTo;
        setMode(33);
        
        this.animating = animating;
        this.turnPhase = turnPhase;
    }
    
    // === UTILITY FUNCTIONS ===
    
    static final int min(int a, int b) {
        if (a < b) return a;
        return b;
    }
    final int max(int a, int b) {
        if (a > b) return a;
        return b;
    }

     private void cycleTab(int step) {
        // Wraps within 0..4 in both directions. It skips tab 0 in type-1 scenarios and tab 1 in
        // type-2 ones by stepping again: in a type-2 scenario, +1 from tab 0 lands on tab 2.
        this.tabIndex += step;
        if(this.tabIndex == -1) {
           this.tabIndex = 4;
        }

        if(this.tabIndex == 5) {
           this.tabIndex = 0;
        }

        if(this.tabIndex == 0 && moneyRules[this.activeIndex][0] == 1) {
           this.cycleTab(step);
        }

        if(this.tabIndex == 1 && moneyRules[this.activeIndex][0] == 2) {
           this.cycleTab(step);
        }

     }

     private void setScrollText(String text) {
        scrollCount = 0;
        // Leading spaces are added in threes until they fill the screen width, so the text starts
        // beyond the screen's right edge.
        scrollText = "       ";

        while(canvas.titleFont.stringWidth(scrollText) < width) {
           scrollText = (new StringBuffer()).append(scrollText).append("   ").toString();
        }

        scrollText = (new StringBuffer()).append(scrollText).append(text).toString();
        scrollWidth = canvas.titleFont.stringWidth(scrollText);
        // Adding width lets the text scroll fully off the left before it ends.
        scrollWidth += width;
        scrollOffset = 0;
        scrollIndex = 0;
        // Width of the first character of the padded text, which is a space.
        scrollCharWidth = canvas.titleFont.stringWidth(scrollText.substring(scrollOffset, scrollOffset + 1));
     }

	// Interpolates one colour channel
	private static int blendChannel(int from, int to, int range, int step) {
	   // Linear step from 'from' towards 'to': from 0 to 200 over range 10 at step 3 gives 60. A
	   // step of 0 or less keeps 'from'.
	   int result;
	   if(step > 0) {
	      result = from + (to - from) * step / range;
	   } else {
	      result = from;
	   }

	   return result & 255;
	}

	// Makes a gradient between two colours
	static final int blendColor(int colorA, int colorB, int range, int step, int mode) {
	   // Splits both colours into RGB channels. Mode 0 stops at range; mode 1 goes there and back
	   // with period 2*range, so range 10 at step 13 gives 7. Other modes use the step as given.
	   int redA = colorA >> 16 & 255;
	   int greenA = colorA >> 8 & 255;
	   int blueA = colorA >> 0 & 255;
	   int redB = colorB >> 16 & 255;
	   int greenB = colorB >> 8 & 255;
	   int blueB = colorB >> 0 & 255;
	   switch(mode) {
	   case 0:
	      if(step > range) {
	         step = range;
	      }
	      break;
	   case 1:
	      step %= range * 2;
	      if(step > range) {
	         step = range * 2 - step;
	      }
	   }

	   int red = blendChannel(redA, redB, range, step) << 16;
	   int green = blendChannel(greenA, greenB, range, step) << 8;
	   int blue = blendChannel(blueA, blueB, range, step) << 0;
	   return red + green + blue;
	}
    
    private static void trimStrings() {
        for (int i = 0; i < messages.length; i++) {
            // Trailing spaces are removed from every loaded string, and each string that had them
            // is logged.
            while (messages[i].charAt(messages[i].length() - 1) == ' ') {
                System.out.println("[" + messages[i] + "]");
                messages[i] = messages[i].substring(0, messages[i].length() - 1);
            }
        }
    }

	private void newGame() {
		// No winner yet, and the year starts at 1925.
		focusIndex = -1;
		spriteFrame = 1925;
        
        for (int i = 0; i < 3; i++) {
            PlayerStats ps = players[i];
            ps.cash = startCash;
            ps.penalty = 0;
            ps.owner = i;
            ps.debtPaid = 0;

            // Each computer draws random company types until it has one that differs from every
            // earlier player's; player 0 keeps the type chosen in mode 17.
            if (i != 0) {
                ps.rank = 2;  // Computer = 2
                
                // Assign a company not taken by an earlier player
                int duplicate;
                do {
                    ps.typeIndex = nextRandom(6);
                    duplicate = 0;
                    
                    for (int checkIdx = 0; checkIdx < i; checkIdx++) {
                        if (ps.typeIndex == players[checkIdx].typeIndex) {
                            duplicate = 1;
                        }
                    }
                } while (duplicate != 0);
            } else {
                ps.rank = 1;  // Player = 1
            }
        }
        
        activePlayer = players[0];
        // A new game starts its income and spending bars from zero.
        clearPaymentTotals();

    	for (int index = 0; index < 30; index++) {
            Street plot = tiles[index];
            resetPlotAttrs(plot);
            plot.setOwner(-1);
            // Each purchasable street gets a type-0 building in slot 1, 2 or 3 (randomBetween(1,
            // 4)), with quality 2, 5 floors and owner -1, so transferFunds charges no one for it.
            if (plot.purchasable) {
                for (int j = 0; j < 4; j++) {
                    Building rb1 = plot.buildings[j];
                    rb1.typeId = -1;  // Empty
                    rb1.owner = -1;
                }
                
                // Start with a residential space
                assignBuilding(plot, plot.buildings[randomBetween(1, 4)], 0, 2, 5, -1);
                // Each type's demand phase moves by its own daily step, up or down.
                for (int j = 0; j < 9; j++) {
                    // Steps are 1..16 in size, with a sign from nextRandom(2): 1 - 2*0 = 1 and 1 -
                    // 2*1 = -1.
                    plot.tileStats[j][1] = randomBetween(1, 17) * (1 - 2 * nextRandom(2));
                }
            }
        }
        
        // All colour groups available at start
		for (int i = 0; i < 8; i++) {
			visited[i] = true;
        }

        // Each computer company starts with one plot from a different colour group
        for (int i = 1; i < 3; i++) {
            Street plot;
            do {
                plot = tiles[nextRandom(30)];
            } while (plot.owner() != -1 || !plot.purchasable || !visited[plot.colorGroup]);
            
			// Clearing the group's visited flag keeps the second computer and the human's drawn
			// street out of this group.
			visited[plot.colorGroup] = false;
            plot.handTo(i);
        }
        
        // Two passes fill both the current and the previous demand figures.
        initBlockData();
        initBlockData();
    }
	
    // Place a building in a slot
    private void assignBuilding(Street p, Building b, int type, int level, int days, int owner) {
		b.typeId = type;
		b.owner = owner;
        b.count = days;
        b.curve = level;
        // variant is a random 0 or 1, except for types 0 and 1, which take 0.
        b.variant = nextRandom(2);
        b.stageTimer = 0;

        if (type == 0 || type == 1) {
            b.variant = 0;
        }

        // Set up stock and price for the new building
        if (b.isActive()) {
            resetBuildingShell(b);
        }

		// The owner pays the construction cost as a type-3 payment; an owner of -1 pays nothing.
		transferFunds(-1, owner, constructionCost(p, b), 3);
        
        if (b.owner == 0) {
            b.stage = 0;  // Start construction
        } else {
            b.stage = 7;  // Idle
        }
    }

    // Reset stock and price for a new building type
    private static void resetBuildingShell(Building b) {
        b.value = cardDeck[b.typeId].cost;
        b.lastValue = 0;
        b.ticks = 0;
        b.incomeBase = 0;
        // Target stock is capacity*count. Stock starts at 0 and is filled by restockBuilding at time
        // 360.
        b.targetValue = cardDeck[b.typeId].capacity * b.count;
    }

    
    // Helper function
    static final boolean hasBit(int value, int flag) {
        return (value & flag) > 0;
    }

    private void findDefaultCell(boolean buildable) {
		// Keeps a valid cursor: in build mode a purchasable street of player 0, otherwise any
		// owned street. Failing that, it scans rows top to bottom and columns left to right for
		// the first street player 0 owns that is also purchasable when building.
		if (panelY >= 0) {
            if (tiles[stats[panelY][panelX]].
					owner() == 0
                && tiles[stats[panelY][panelX]].purchasable
                && buildable) {
                return;
			}

            if (tiles[stats[panelY][panelX]].
					owner() != -1
                && !buildable) {
                return;
			}
        }

        panelY = 0;

		while (panelY < 5) {
			panelX = 0;

			while (panelX < 6) {
				if (tiles[stats[panelY][panelX]].
						owner() == 0
					&& (!buildable || buildable && tiles[stats[panelY][panelX]].purchasable)) {
					return;
				}

				panelX++;
			}

			panelY++;
		}

    }

    /**
     * Moves to the nearest candidate strictly in the given direction (0 up, 1 down, 2 left, 3
     * right). Candidates are any owned street, or in build mode purchasable streets of player 0,
     * never the current cell. Offset across the direction counts double in the squared distance.
     * Example from (2,1) moving up: (2,0) scores 1, while (0,0) scores 4*4 + 1 = 17.
     */
    private void moveCursor(int direction, boolean anyOwner) {
        int oldX = this.panelX;
        int oldY = this.panelY;
        int bestX = this.panelX;
		int bestY = panelY;
        int bestDist = 1000000;
		// From below the grid, only up is allowed.
		if (panelY == -1 && direction != 0) {
          return;
       }

       for(int row = 0; row < 5; ++row) {
          for(int col = 0; col < 6; ++col) {
				int blocked = 0;
				if ((tiles[stats[row][col]].owner() != -1 && anyOwner
                      || tiles[stats[row][col]].owner() == 0
                          && !anyOwner && tiles[stats[row][col]].purchasable)
                      && (panelX != col || panelY != row)) {
                   int weightX = 1;
                   int weightY = 1;
                   switch(direction) {
                   case 0:
                         if (panelY == -1) {
                             // From below the grid, panelY 5 makes every row count as above.
                             panelY = 5;
                         }

                         weightX = 2;
                         if (row >= panelY) {
                             blocked = 1;
                         }
                         break;
                   case 1:
                         if (panelY == -1) {
                             return;
                         }

                         weightX = 2;
                         if (row <= panelY) {
                             blocked = 1;
                         }
                         break;
                   case 2:
                         weightY = 2;
                         if (col >= panelX) {
                             blocked = 1;
                         }
                         break;
                   case 3:
                         weightY = 2;
                         if (col <= panelX) {
                             blocked = 1;
                         }
                   }

                   if (blocked == 0) {
                       int dx = Math.abs(panelX - col) * weightX;
                       int dy = Math.abs(panelY - row) * weightY;
                       int dist;
                       if ((dist = dx * dx + dy * dy) < bestDist) {
                           bestDist = dist;
                           bestX = col;
                           bestY = row;
                       }
                   }
                }
             }
          }

		// Moving down with nothing below takes the cursor off the grid, to -1.
		if (panelX == bestX && panelY == bestY && direction == 1) {
			panelY = -1;
          } else {
             panelX = bestX;
             panelY = bestY;
          }

		if (oldX != panelX || oldY != panelY) {
			tick = 0;
          }

    }

    // Start construction on property.
    private void constructOn(Street p, Building b, int type) {
			// Human rebuilds switch type through pendingType once stage 5 has run its count*4
			// updates. Computer rebuilds switch at once and get fresh stock and price when active.
			// The charge depends only on floors and quality.
			b.inDebt = false;
			if (b.owner == 0) {
				b.stage = 5;
            pendingType = type;
        } else {
				b.stage = 7;
				b.typeId = type;
				if (b.isActive()) {
					resetBuildingShell(b);
            }
        }

		b.stageTimer = 0;
		transferFunds(-1, b.owner, refurbishCost(p, b), 3);
        
    }

    // Remove building from plot
    private static void demolish(Street p, Building b) {
        // The cost is charged first. A building of player 0 stays until decayTimer runs out; those
        // of other owners clear at once.
        transferFunds(-1, b.owner, demolitionCost(p, b), 3);
        
        if (b.owner == 0) {
				b.decayTimer = b.count * 2 * 4;  // Demolition time
        } else {
				b.owner = -1;
				b.typeId = -1;  // Clear type
        }
    }
    
	final void collectGroupSlots() {
		// Lists the auction street's group members in selectedIndices and leaves their number in
		// countdown, the same field the plot draws use. The group can have at most 4 members.
		countdown = 0;
		for (int i = 0; i < 30; ++i) {
			if (tiles[i].colorGroup == auctionStreet.
					colorGroup) {
				selectedIndices[countdown++] = i;
			}
		}
	}

	private static void clearPaymentTotals() {
	   // Zeroes the paid and received totals that computePeak reads.
	   for(int i = 0; i < 3; ++i) {
			players[i].ownedCount = 0;
			players[i].landCount = 0;
          }
    }

    final void computePeak() {
        // The largest amount any company has paid or received since the last clear.
        peakValue = 0;

        for(int i = 0; i < 3; ++i) {
			if (players[i].ownedCount > peakValue) {
				peakValue = players[i].ownedCount;
             }

			if (players[i].landCount > peakValue) {
				peakValue = players[i].landCount;
          }

       }

    }

     final int arrowFrame(int direction) {
		if (flashTimer > 0 && flashDirection == direction) {
        return 1;
       } else {
           return 0;
       }
     }

    private static int bidStep(int amount) {
        // Bid step by price band: below 100 it is 10, below 500 25, below 1000 50, below 2500 100,
        // below 5000 250, below 10000 500, otherwise 1000. Example: 1230 gives 100.
        return amount < 100?10:(amount < 500?25:(amount < 1000?50:(amount < 2500?100:(amount < 5000?250:(amount < 10000?500:1000)))));
    }

    static final int moverCount() {
        // Scales with the current street's share of the top street income: 5 + 15*income/max,
        // giving 5..20, so 300 of 600 gives 12. With no income anywhere it returns 7.
        int maxIncome = 0;

       int i;
       for(i = 0; i < 30; ++i) {
			if (tiles[i].income > maxIncome) {
				maxIncome = tiles[i].income;
          }
       }

       if(maxIncome == 0) {
          return 7;
       } else {
          i = 5 + (15 * board.income) / maxIncome;
          return i;
       }
    }

    private void updateEffects() {
       // Each live effect loses one life per update and its y falls by its speed; with a 1 in 6
       // chance per update the speed is redrawn as 0..3.
       for(int i = 0; i < 32; ++i) {
        if(effects[i][0] > 0) {
           --effects[i][0];
           effects[i][2] -= effects[i][3];
           if(nextRandom(6) == 0) {
				effects[i][3] = (short)nextRandom(4);
             }
          }
       }

    }

     private void spawnEffect(short x, short y) {
       // Takes the first free slot of the 32. Life is 5..29 and the final speed 0..3. With every
       // slot busy, nothing is spawned.
       for(int i = 0; i < 32; ++i) {
           if(effects[i][0] == 0) {
              effects[i][1] = x;
              effects[i][2] = y;
              effects[i][0] = (short)randomBetween(5, 30);
			 effects[i][3] = (short)randomBetween(3, 10);
			 effects[i][3] = (short)nextRandom(4);
              return;
          }
       }

    }

    private void checkTrigger(int fromMode, int toMode) {
		// A change into a message or prompt counts as a change to its returnMode, so going from 39
		// to a prompt that leads to 28 still saves.
		if (toMode == 14 || toMode == 33) {
			toMode = returnMode;
       }

		for (int i = 0; i < pauseTriggers.length; ++i) {
			if (fromMode == pauseTriggers[i][0]
					&& toMode == pauseTriggers[i][1]) {
				saveState();
           }
       }

    }

    private static int countUnownedStreets() {
       int count = 0;

	   for(int i = 0; i < 30; ++i) {
			if (tiles[i].owner() == -1) {
				++count;
           }
       }

       return count;
    }

    private static int bitCount(int value) {
       int count = 0;
        for (; value != 0; value >>= 1) {
			if (hasBit(value, 1)) {
				++count;
            }
       }

       return count;
    }

     /**
      * 1 << bits + 1 is 1 << (bits + 1) by Java precedence, so bits 8 draws 0..511 and bits 4
      * draws 0..31. Draws repeat until the number of set bits lies within minBits..maxBits.
      */
     private static int randomWithBits(int bits, int minBits, int maxBits) {
        int result;
        int count;
        while((count = bitCount(result = nextRandom(1 << bits + 1))) < minBits || count > maxBits) {
           ;
        }

        return result;
    }

     /**
      * Clears every decoration mask, then, on purchasable streets, draws random masks according to
      * street kind.
      */
     private void resetPlotAttrs(Street plot) {
        plot.baseMask = 0;
        plot.windowMask = 0;
        plot.doorMask = 0;
        plot.pillarMask = 0;
        plot.pillarAltMask = 0;
        plot.chimneyMask = 0;
        plot.signMask = 0;
        plot.chimneyAltMask = 0;
        if(!plot.purchasable) {
           return;
        }

        switch(plot.kind) {
        case 0:
           plot.baseMask = randomWithBits(4, 0, 2);
           plot.pillarMask = randomWithBits(8, 0, 3);
           plot.pillarAltMask = plot.pillarMask & randomWithBits(8, 6, 8);
           plot.doorMask = randomWithBits(8, 0, 3);
           break;
        case 1:
           plot.baseMask = randomWithBits(4, 0, 1);
           plot.pillarMask = randomWithBits(8, 1, 4);
           plot.signMask = randomWithBits(8, 0, 3);

           // Door and window masks are redrawn until they share no bit.
           do {
              plot.doorMask = randomWithBits(8, 0, 2);
              plot.windowMask = randomWithBits(8, 0, 2);
           } while((plot.windowMask & plot.doorMask) > 0);
           break;
        case 2:
           plot.pillarMask = randomWithBits(8, 2, 4);
           plot.signMask = randomWithBits(8, 0, 3);
           plot.windowMask = randomWithBits(8, 1, 2);
           break;
        case 3:
           plot.pillarMask = randomWithBits(8, 0, 4);
           plot.signMask = randomWithBits(8, 2, 4);
           break;
        case 4:
           plot.chimneyMask = randomWithBits(8, 2, 4);
           plot.chimneyAltMask = randomWithBits(8, 2, 4);
        }

        // Runs for every kind, so pillarAltMask always ends as a subset of pillarMask, replacing
        // the value set for kind 0.
        plot.pillarAltMask = plot.pillarMask & randomWithBits(8, 3, 8);
    }

    // Check group ownership
     static final void updateMajority(int plotType) {
       // colorTable rows hold: [2] the member count, [3] the single owner of the whole group or
       // -1, [4..] the member street indices. A group whose first member is not purchasable stays
       // -1, and a group nobody owns also gets -1 because firstOwner is -1.
       int[] colorSetEntry = colorTable[plotType];
	   int firstOwner = tiles[colorSetEntry[4]].owner();
	   colorSetEntry[3] = -1;
       if(!tiles[colorSetEntry[4]].purchasable) {
          return;
       }

       for(int i = 1; i < colorSetEntry[2]; ++i) {
			if (tiles[colorSetEntry[4 + i]].owner() != firstOwner) {
              return;
          }
       }
		colorSetEntry[3] = firstOwner;
    }

    // Number of customer attempts for a building
    final int customerAttempts(Street p, Building b) {
        // Demand share (column 2) times capacity / 200, at least 1: a share of 20 with capacity 30
        // gives 3.
        int price = p.tileStats[b.typeId][2];
        price = (price * cardDeck[b.typeId].capacity) / 200;
        if (price < 1) price = 1;
        return price;
    }

    // Label for owners and non-owners
	final String companyLabel(int owner) {
	   // In language 4, player 0 is shown as messages[206] alone. Otherwise the label is
	   // messages[87] followed by the owner's name, or by messages[97] when there is no owner.
	   if(language == 4) {
			if (owner != 0) {
				if (owner == -1) {
				   return (new StringBuffer()).append(messages[87]).append(" ").append(messages[97]).toString();
				} else {
					return (new StringBuffer()).
                  append(messages[87]).
							append(" ").
							append(players[owner].getOwnerLabel()).
                  toString();
				}
			} else {
				return messages[206];
           }
		}

		if (owner == -1) {
			return (new StringBuffer()).append(messages[87]).append(" ").append(messages[97]).toString();
		} else {
			return (new StringBuffer()).
               append(messages[87]).
					append(" ").
					append(players[owner].getOwnerLabel()).
               toString();
			}
	}

	/**
	 * Reads /data.dat in a fixed order: streets, building types, the 256-entry sine table, the
	 * start cash and the targets of scenarios 0 and 1, with a check value after each part. An
	 * error stops the read and leaves the later data as it was.
	 */
	final void loadData() {
        DataInputStream dis;
        try {
            dis = new DataInputStream(
					midlet.getClass().getResourceAsStream("/data.dat"));
            readProperties(dis);
            verifyChecksum(dis.readShort());
            readBuildingTypes(dis);
            verifyChecksum(dis.readShort());
            readSinTable(dis);
            verifyChecksum(dis.readShort());

            // Initial money value
            startCash = dis.readInt();

            moneyRules[0][1] = dis.readInt();
            moneyRules[1][1] = dis.readInt();

            verifyChecksum(dis.readShort());
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
