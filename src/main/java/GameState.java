/*
 * Holds game-wide data and lookup tables. Static fields such as messages, keys, tiles and players
 * are shared across classes, while instance fields hold per-game screen, animation and turn
 * values. The four language arrays run in parallel by index. Several arrays, among them tiles,
 * players, cardDeck, movers, sinTable, effects and stats, are only allocated here and get their
 * contents elsewhere.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameState
{

  boolean       ready;
  int           auctionStreetIndex;
  Street        auctionStreet;
  String        message;
  /**
   * 210 slots, null until filled. MenuList and PlayerStats read entries by index, such as 102, or
   * 41 plus a type index.
   */
  static String[]      messages  = new String[210];

  /**
   * languageNames, selectLabels, exitLabels and languageFiles each have six entries at matching
   * indices, so index 3 gives "DEUTSCH", "Wählen", "Beenden" and "de_utf.txt".
   */
  public static String languageNames[] = { "ENGLISH",
                                    "FRANÇAIS",
                                    "ITALIANO",
                                    "DEUTSCH",
                                    "ESPAÑOL",
                                    "US ENGLISH", };

  public static String selectLabels[]  = { "Select",
                                    "Sélect.",
                                    "Selez.",
                                    "Wählen",
                                    "Selec.",
                                    "Select", };

  public static String exitLabels[]    = { "Exit",
                                    "Quitt.",
                                    "Esci",
                                    "Beenden",
                                    "Salir",
                                    "Exit", };

  public static String languageFiles[] = { "en_utf.txt", //ENGLISH
                                    "fr_utf.txt", //FRANÇAIS
                                    "it_utf.txt", //ITALIANO
                                    "de_utf.txt", //DEUTSCH
                                    "es_utf.txt", //ESPAÑOL
                                    "us_utf.txt", //US ENGLISH
                                    };

//==============================================================
static final String[] menuNames =
  {
    "MD_NULL",          //0
    "MD_LOGO",          //1
    "MD_EXIT",          //2
    "MD_FINALEXIT",     //3
    "MD_LOAD",          //4
    "MD_LANG",          //5
    "MD_MENU",          //6
    "MD_PAUSED",        //7
    "MD_HELP",          //8
    "MD_OPTIONS",       //9
    "MD_PREGAME",       //10
    "MD_INSTRUCTIONS",  //11
    "MD_CTRLS",         //12
    "MD_CREDITS",       //13
    "MD_PROMPT",        //14
    "MD_SELSCEN",       //15
    "MD_VIEWHS",        //16
    "MD_SELTOK",        //17
    "MD_DOBUILD_TYPE",  //18
    "MD_REFURB_TYPE",   //19
    "MD_DOBUILD_FLOORS",//20
    "MD_DOBUILD_QUAL",  //21
    "MD_MAINT_CV",      //22
    "MD_MAINT_BV",      //23
    "MD_MAINT_BUS",     //24
    "MD_AUC_SEL",       //25
    "MD_AUC_INFO",      //26
    "MD_AUC_MAIN",      //27
    "MD_BUILD_CV",      //28
    "MD_BUILD_BV",      //29
    "MD_SIMULATE",      //30
    "MD_SUMMARY",       //31
    "MD_WINNER",        //32
    "MD_POPUP",         //33
    "MD_WAITJCI",       //34
    "MD_BUSDETAILS",    //35
    "MD_STOCK",         //36
    "MD_POLLRES",       //37
    "MD_CHSE_BLOCK",    //38
    "MD_BLOCK_SUMMARY", //39
    "MD_SCEN_SUMMARY",  //40
    "MD_MONOPOLY",      //41
    "MD_MONOPOLY1",     //42
    "MD_BUILD_YESNO",   //43
    "MD_DEMOLISH_YESNO",//44
    "MD_REFURB_YESNO",  //45
    "MD_WARNING",       //46

  };


  GameCanvas canvas;
  static SoundManager     soundManager;
  int               pointerX  = 0;
  int               pointerY  = 0;
  static MIDlet           midlet;
  static boolean          menuActive;
  static boolean          menuVisible;
  static boolean          queString;
  static boolean          playing;
  static boolean          startup   = true;
  static int              version;
  static int              turn;
  static int              choose;
  static int              triedToOwn = -1;
  static int              die;
  int                     popupX;
  int                     popupY;
  int                     popupWidth;
  int                     popupHeight;
  boolean                 portrait;
  boolean                 animating;
  int                     animTimer;
  static final BuildingType[] cardDeck  = new BuildingType[9];
  int                     currentMenu;
  public int              currentSelection;
  int                     currentSelectionToken;
  public int              firstVisible;
  int                     lastDrag;
  static boolean          playingAi = false;
  /**
   * Three players; playerOrder below has one entry per player at the same index.
   */
  static final PlayerStats[] players = new PlayerStats[3];
  final int[]             playerOrder = new int[3];
  final int[][]           moneyRules    = { { 0, 2000 }, { 0, 5000 }, { 2, 30 }, { 3, 30 }, { 1, 0 } };
  int                     player;
  static Street           board;
  PlayerStats             activePlayer;
  int                     season;
  Building                selectedTile;
  int                     wilth;
  static int              delay;
  /**
   * Each row and each column of seatOrder is a permutation of 0..3, so every value appears once per
   * row and once per column.
   */
  static final int[][]    seatOrder    = { { 2, 1, 3, 0 }, { 3, 2, 0, 1 }, { 0, 3, 1, 2 }, { 1, 0, 2, 3 } };
  /**
   * Thirty slots, matching the 30-step loop in PlayerStats.computeTotalWorth, which dereferences
   * each one; all must be filled before that call.
   */
  static final Street[]   tiles     = new Street[30];
  static int              showDrivers;
  public static short     form;
  short                   view;
  int                     pointers;
  static final short[]    sinTable      = new short[256];
  int                     fmin;
  int                     fmax;
  boolean                 clippingRegion;
  Image                   imageLoading;
  Image                   imageLandmarks;
  Image                   imageStreet;
  final Image[]           imageIcons = new Image[4];
  int                     iconFrame;
  int                     borderFrame;
  final int[][]           stats      = new int[5][6];
  boolean                 Sexit     = false;
  /**
   * Ten rows of eight ints. Only the first two columns are nonzero, and rows 8 and 9 hold the same
   * value in both.
   */
  static final int[][]    colorTable =
  {
    { 9198113, 5908480, 0, 0, 0, 0, 0, 0 },
    { 2194341, 18803, 0, 0, 0, 0, 0, 0 },
    { 12927611, 9638036, 0, 0, 0, 0, 0, 0 },
    { 12946465, 9656832, 0, 0, 0, 0, 0, 0 },
    { 15675689, 12386304, 0, 0, 0, 0, 0, 0 },
    { 16248609, 12958976, 0, 0, 0, 0, 0, 0 },
    { 3242810, 18696, 0, 0, 0, 0, 0, 0 },
    { 1659548, 8298, 0, 0, 0, 0, 0, 0 },
    { 8947848, 8947848, 0, 0, 0, 0, 0, 0 },
    { 8947848, 8947848, 0, 0, 0, 0, 0, 0 },
  };

  public int              mode      = 0;
  int                     anim;
  int                     cash;
  int                     debt;
  int                     addCVvalue;
  int                     jailTurns;
  int                     deed;
  int                     extras;
  int                     maxHouses;
  /**
   * Bit mask written by GameCanvas. Bits 0 to 3 are left, right, up and down, bit 4 is fire or key
   * 5, and 0x20 and 0x40 come from raw key codes -6 and -7.
   */
  public static int       keys;
  static int              lastKey;
  int                     padding   = 20;

  int   font      = 0;
  /**
   * Successive directionVectors pairs differ in one coordinate, walking the four corners of a 2x2 square before
   * wrapping to the start.
   */
  final int[][]   directionVectors  =
  {
    { 0, 0, },
    { 0, 1, },
    { 1, 1, },
    { 1, 0, },
  };
  /**
   * Four entries, one per directionVectors row; the values rise to 2 and fall back.
   */
  final int[] directionSteps  = { 0, 1, 2, 1 };

  static final int[][]    movers = new int[20][8];

  /**
   * Read in order and wrapped, it gives 0,1,2,3,4,3,2,1,0,..., so the value bounces between 0 and
   * 4 without repeating either end.
   */
  final short[]   cycleIndices = { 0, 1, 2, 3, 4, 3, 2, 1 };
  /**
   * -1 marks no entry. Rows 0 and 2 fill only columns 1 and 3, rows 1 and 3 fill only columns 0
   * and 2, and each filled value is in 0..3.
   */
  final short[][] adjacency =
  {
    { -1, 3, -1, 2 },
    { 0, -1, 2, -1 },
    { -1, 1, -1, 0 },
    { 1, -1, 3, -1 },
  };
  /**
   * Two sets of four (x, y) points; moveDeltas and facingMap share this two-by-four layout,
   * and each facingMap row is a rotation of 0..3.
   */
  final short[][][] tokenOffsets =
  {
    { { 87, 4 }, { 194, 58 }, { 87, 112 }, { -20, 58 } },
    { { 87, -24 }, { 249, 58 }, { 87, 139 }, { -75, 58 } },
  };
  /**
   * Every pair is (±2, ±1). Row 1 is row 0 shifted one place right, as in facingMap.
   */
  final short[][][] moveDeltas =
  {
    { { 2, -1 }, { 2, 1 }, { -2, 1 }, { -2, -1 } },
    { { -2, -1 }, { 2, -1 }, { 2, 1 }, { -2, 1 } },
  };
  final short[][] facingMap = { { 3, 0, 1, 2 }, { 2, 3, 0, 1 } };

  /**
   * Six rows of seven shorts that differ only in column 4, which is 0 or 1.
   */
  final short[][]                 walkers   =
  {

    {
      10, 0, 0, 0, 0, 0, 1 }, {
      10, 0, 0, 0, 1, 0, 1 }, {
      10, 0, 0, 0, 1, 0, 1 }, {
      10, 0, 0, 0, 0, 0, 1 }, {
      10, 0, 0, 0, 1, 0, 1 }, {
      10, 0, 0, 0, 0, 0, 1 },
  };

  /**
   * Row 0 is true at columns 2 and 3, row 1 at columns 1 and 2.
   */
  static final boolean[][] flagTable = { { false, false, true, true, },
      { false, true, true, false, }, };

  /**
   * Five rows of three; every entry is 30, 0 or -30.
   */
  final short[][] demandTable =
  {
    { 30, 0, -30 },
    { 30, 30, -30 },
    { 0, 30, 0 },
    { -30, 30, 30 },
    { -30, 0, 30 },
  };

  /**
   * Three rows of 16. Each falls by 5 per column over at least its first 14 columns, then ends
   * with a larger drop or a rise. Row 1, for example, runs 35, 30, ..., -35, then -50.
   */
  final short curveTable[][] = {
      { 15, 10, 5, 0, -5, -10, -15, -20, -25, -30, -35, -40, -45, -50, -55, -70 },
      { 35, 30, 25, 20, 15, 10, 5, 0, -5, -10, -15, -20, -25, -30, -35, -50 },
      { 45, 40, 35, 30, 25, 20, 15, 10, 5, 0, -5, -10, -15, -20, -15, -25 }, };

  final short[][] effects = new short[32][5];
  final short[]   startStreets   =
  {
    1, 2, 3, };

  final boolean[] visited        = new boolean[10];
  int             moveOrTurn;
  public boolean  traceInput=false;

}
