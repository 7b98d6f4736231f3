/*
 * Runs a half-pipe skateboarding game as a MIDlet. It covers title and splash screens, canvas
 * menus and forms, timed or untimed rounds on a ramp, and best scores, linked-trick counts and
 * unlock bits kept in a record store. startApp creates GameCanvas and starts its run loop on a
 * thread; each pass switches on the static phase, updates the menu or round, repaints, copies
 * nextPhase into phase and sleeps 66 ms. Key events mostly write shared static fields and
 * nextPhase for the loop to act on. In a round the skater walks a 22-point cubic Bezier ramp,
 * leaves an end onto a quadratic launch path for a jump, grind or lip trick, and turnAround
 * rebuilds the ramp for the way back, where scoreCombo banks the combo points.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

// Main MIDlet: drives the game canvas, menus, input, and persistence.
public class THPS4 extends MIDlet implements CommandListener {
	/**
	 * Sample count of both the ramp curve and the launch path; the skater leaves the ramp once the
	 * integer part of curvePos reaches 22 or drops below 0.
	 */
	public static final int CURVE_POINTS = 22;
	public static final int CURSOR_WIDTH = 4;
	/**
	 * All layout is written against a fixed 132 by 160 design area, and paint clips to it after
	 * every partial redraw.
	 */
	public static final int DESIGN_WIDTH = 132;
	public static final int DESIGN_HEIGHT = 160;
	/**
	 * Set once in startApp: screenHeight is forced to DESIGN_HEIGHT, drawWidth and drawHeight are
	 * the design size cut to the screen, and offsetX and offsetY centre the design area.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int offsetX;
	public static int offsetY;
	public static int drawWidth;
	public static int drawHeight;
	public static CellList spriteList;
	/**
	 * run switches on phase; code that wants another screen writes nextPhase, and the loop copies
	 * it into phase at the end of a pass. savedPhase keeps the round phase while the pause menu is
	 * up, phaseTimer counts frames on the title and splash screens, and roundPhase is the mode
	 * picked in the main menu.
	 */
	public static int phase;
	public static int nextPhase;
	public static int savedPhase;
	public static int phaseTimer;
	public static int roundPhase;
	/**
	 * roundState is -1 before a round is set up, 0 while the ramp is sized, 4 while the setup
	 * animation plays, 1 on the ramp, 2 on the launch path, 3 during an exit or bail animation and
	 * 5 once the session is over. roundTimeLeft is shown as minutes and seconds, with -1 meaning
	 * expired or unlimited.
	 */
	public static int roundState;
	public static int roundTimeLeft;
	/**
	 * Ramp lips and depth in 8.8 fixed point: the left lip stays on the line from (8,93) to
	 * (27,about 73), the right lip on the line from (92,about 73) to (111,93), and controlY, the
	 * depth shared by both control points, stays between 116 and 153.
	 */
	public static int startX;
	public static int startY;
	public static int endX;
	public static int endY;
	public static int curveHeight;
	public static int controlY;
	/**
	 * Inputs to computeCurve. curvePoints holds the sampled ramp that state 1 walks, indexed by
	 * the integer part of curvePos.
	 */
	public static Point startPoint;
	public static Point controlRight;
	public static Point controlLeft;
	public static Point endPoint;
	public static Point[] curvePoints;
	/**
	 * Control points of the launch path built by launchLeft or launchRight; curveSamples holds its
	 * samples, which state 2 walks.
	 */
	public static Point hipPoint;
	public static Point sidePoint;
	public static Point apexPoint;
	public static Point[] curveSamples;
	/**
	 * Cleared and refilled in paint for the clock, score and challenge counter, so those numbers
	 * are formatted without a new StringBuffer each frame.
	 */
	public static StringBuffer textBuffer;
	public static String textValue;
	/**
	 * labelSprite and statusLeftSprite hold the menu cursor and skater card in menus, and
	 * loadLevelAssets reassigns them to round images. loadAssets loads the menu images into them
	 * again on the way back.
	 */
	public static Cell labelSprite;
	public static Cell rightLabelSprite;
	public static Cell courseSprite;
	public static Cell statusLeftSprite;
	public static Cell statusRightSprite;
	public static Cell cursorSprite;
	public static Cell horizontalBarSprite;
	public static Cell verticalBarSprite;
	public static Cell scoreIconSprite;
	public static Cell specialLeftSprite;
	public static Cell specialRightSprite;
	public static Random random = new Random();
	/**
	 * Per-skater records, five entries each. The savedBest arrays mirror what was last written, so
	 * saveRecords can skip unchanged records.
	 */
	public static int[] bestScores;
	public static int[] bestCounts;
	public static int[] savedBestScores;
	public static int[] savedBestCounts;
	/**
	 * Trick challenge targets: up to four 1-based trick ids, with -1 for an empty slot.
	 * maxTrickCount is shown as the goal beside the skater's count, e.g. "3/8".
	 */
	public static int[] trickSlots;
	public static int trickSlotCount;
	public static int maxTrickCount;
	/**
	 * Per-skater count of challenge tricks checked off in the current round; resetRound clears the
	 * entry for the chosen skater.
	 */
	public static int[] skaterCounts;
	/**
	 * Bit 0 opens the College location, bit 1 is the one reported through cheatUnlockedText and
	 * alwaysSpecialText, and bits 2 to 6 unlock each skater's special. savedUnlockFlags mirrors
	 * the stored value.
	 */
	public static int unlockFlags;
	public static int savedUnlockFlags;
	/**
	 * skaterIndex is 0 to 4 in the skater menu. A locationIndex of 0 loads the "alc" course and
	 * any other value loads "cal".
	 */
	public static int skaterIndex;
	public static int locationIndex;
	/**
	 * Skater position in 8.8 fixed point, copied each frame from the current curve sample and used
	 * to place the animation frame 20 px left and 30 px up.
	 */
	public static int skaterX;
	public static int skaterY;
	/**
	 * skaterSequence is the animation index from trickSequence, with 25 and up played by
	 * specialAnimator. speedLevel is the 0 to 6 band of the ride position.
	 */
	public static int skaterSequence;
	public static int speedLevel;
	/**
	 * 1 while riding right and 0 while riding left; showSkater uses it to pick the facing sprite.
	 */
	public static int direction;
	/**
	 * moveStep is how far curvePos moves a frame in 8.8 fixed point, and baseStep is the chosen
	 * skater's value that each new ride restores.
	 */
	public static int moveStep;
	public static int baseStep;
	/**
	 * 0 for none, 1 to 3 grinds, 4 to 6 lip tricks, 7 to 10 air tricks and 11 the skater's
	 * special.
	 */
	public static int currentTrick;
	public static int curvePos;
	/**
	 * True for the tutorial round, which hides the score icon, shows hints instead of trick names
	 * and sets a goal of 11.
	 */
	public static boolean tutorialMode;
	/**
	 * Single-session score goals, copied into highScore, proScore and sickScore at round setup.
	 */
	public static final int HIGH_SCORE_GOAL = 5000;
	public static final int PRO_SCORE_GOAL = 10000;
	public static final int SICK_SCORE_GOAL = 20000;
	public static final int PHASE_TITLE = 0;
	public static final int PHASE_SPLASH = 1;
	public static final int PHASE_LOADING = 2;
	public static final int PHASE_MAIN_MENU = 3;
	public static final int PHASE_LOCATION_MENU = 4;
	public static final int PHASE_SKATER_MENU = 5;
	public static final int PHASE_RECORDS = 6;
	public static final int PHASE_7 = 7;
	public static final int PHASE_FORM = 8;
	public static final int PHASE_ABOUT_FORM = 9;
	public static final int PHASE_SINGLE_SESSION = 10;
	public static final int PHASE_FREE_SKATE = 11;
	public static final int PHASE_TRICK_CHALLENGE = 12;
	public static final int PHASE_PAUSE_MENU = 13;
	public static final int PHASE_UNLOADING = 14;
	public static final int ITEM_0 = 0;
	public static final int ITEM_1 = 1;
	public static final int ITEM_2 = 2;
	public static final int ITEM_3 = 3;
	public static final int ITEM_4 = 4;
	public static final int ITEM_5 = 5;
	public static final int STATE_0 = 0;
	public static final int STATE_1 = 1;
	public static final int SEQUENCE_RIDE = 0;
	public static final int SEQUENCE_SETUP = 1;
	public static final int SEQUENCE_BAIL = 2;
	public static final int SEQUENCE_5050 = 3;
	public static final int SEQUENCE_TAILSLIDE = 6;
	public static final int SEQUENCE_NOSESLIDE = 9;
	public static final int SEQUENCE_HANDPLANT = 12;
	public static final int SEQUENCE_DISASTER = 15;
	public static final int SEQUENCE_NOSEPICK = 18;
	public static final int SEQUENCE_TAILGRAB = 21;
	public static final int SEQUENCE_MELON = 22;
	public static final int SEQUENCE_INDY = 23;
	public static final int SEQUENCE_360 = 24;
	public static final int SEQUENCE_SPECIAL = 25;
	public static final int TRICK_SLOT_0 = 0;
	public static final int TRICK_SLOT_1 = 1;
	public static final int TRICK_SLOT_2 = 2;
	public static final int TRICK_SLOT_3 = 3;
	public static final int TRICK_SLOT_4 = 4;
	public static final int TRICK_SLOT_5 = 5;
	public static final int TRICK_SLOT_6 = 6;
	public static final int TRICK_SLOT_7 = 7;
	public static final int TRICK_SLOT_8 = 8;
	public static final int TRICK_SLOT_9 = 9;
	public static final int TRICK_SLOT_10 = 10;
	public static final int TRICK_SLOT_11 = 11;
	public static final int MENU_ROW_0 = 0;
	public static final int MENU_ROW_1 = 1;
	public static final int MENU_ROW_2 = 2;
	public static final int MENU_ROW_3 = 3;
	/**
	 * A new thread runs canvas.run on each startApp; pauseApp and destroyApp wait for it to
	 * finish.
	 */
	private Thread gameThread;
	private Display display;
	private GameCanvas canvas;
	private Cell currentSprite;
	/**
	 * layoutSprites binds skaterAnimator to cells 0 and 1, grindMeter to cell 5, lipMeter to cell
	 * 6 and specialAnimator to cells 8 and 9.
	 */
	private Animator skaterAnimator;
	private Animator grindMeter;
	private Animator lipMeter;
	private Animator specialAnimator;
	/**
	 * A TrickTimerTask runs every 1000 ms during a round. Every path that stops the round cancels
	 * both objects and sets them to null.
	 */
	private Timer gameTimer;
	private TimerTask timerTask;
	/**
	 * Non-null only while a loading routine runs; paint draws it whenever it is set.
	 */
	private ProgressBar progressBar;
	/**
	 * steerDirection is -1 or 1, the way the grind or lip meter is being pushed. steerTimer counts
	 * meter steps down from 20, and past zero and past -30 it speeds the meter up.
	 */
	private int steerDirection;
	private int steerTimer;
	/**
	 * Session score goals. Each is replaced with 100000000 once passed, so its message appears
	 * only once a round.
	 */
	private int highScore;
	private int proScore;
	private int sickScore;
	/**
	 * Frame number until which the session messages stay on screen, 100 frames after the event
	 * that set them.
	 */
	private int messageUntil;
	/**
	 * Key code of the key being held, or 0. keyPressed ignores new keys until keyReleased clears
	 * it.
	 */
	private int keyHeld;
	private int menuIndex;
	/**
	 * 0 for none, 1 for a grind, 2 for a lip trick and 3 for an air trick or an immediate special.
	 */
	private int activeSide;
	/**
	 * Offset added to the first trick id of a side by chooseTrick: 1 from LEFT, 2 from RIGHT, 3
	 * from UP or DOWN in the air, and 0 after each turnaround.
	 */
	private int pendingAction;
	/**
	 * trickScore compares lastTrick with previousTrick to count back-to-back repeats in
	 * trickRepeat.
	 */
	private int previousTrick;
	private int lastTrick;
	private int trickRepeat;
	/**
	 * Running score for each skater this session; saveRecords folds it into bestScores.
	 */
	private int[] skaterScores;
	/**
	 * Points of the current combo that have not been banked yet.
	 */
	private int pendingPoints;
	/**
	 * Twice the combo multiplier: a new trick adds 2 and a repeat adds 1, so 3 shows as "x1.5".
	 */
	private int comboCount;
	/**
	 * One bit per distinct trick id in the current combo; scoreCombo counts the set bits to unlock
	 * a special.
	 */
	private int trickMask;
	/**
	 * stopped ends the run loop, and exitRequested makes run destroy the MIDlet once the loop
	 * ends. paused stays true after the first pauseApp, so every later startApp keeps the existing
	 * canvas.
	 */
	private boolean stopped;
	private boolean exitRequested;
	private boolean paused;
	/**
	 * repaintNeeded makes the next paint redraw the whole background. phaseChanged makes the next
	 * pass run the setup block of the phase once, and it takes its value from phaseChangeRequested
	 * when phase changes.
	 */
	private boolean repaintNeeded;
	private boolean phaseChanged;
	private boolean phaseChangeRequested;
	/**
	 * recordStoreExists chooses between setRecord and addRecord. pendingSave makes loadAssets save
	 * and add a fifth progress step.
	 */
	private boolean recordStoreExists;
	private boolean pendingSave;
	/**
	 * Set by raw key 4 (grind) or 7 (lip) in mapKeyCode; chooseTrick reads it while the skater is
	 * on the ramp.
	 */
	private boolean grindChosen;
	/**
	 * Listener given to the unlockables form, which is built again each time it is shown.
	 */
	private THPS4 commandTarget;
	private Form helpForm;
	private Form aboutForm;
	private Form unlockablesForm;
	private Command okCommand = new Command(Text.doneLabel, Command.OK, 1);
	private Command backCommand = new Command(Text.backLabel, Command.BACK, 1);
	private String[] trickNames;
	private String[] trickHints;
	/**
	 * Session message lines: the goal texts before the start, then the goal and unlock messages
	 * written by scoreCombo. paint clears them once messageUntil has passed.
	 */
	private String highScoreText;
	private String proScoreText;
	private String sickScoreText;
	private String[][] skaterDetails;
	private static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final int ANCHOR_TOP_CENTER = Graphics.TOP | Graphics.HCENTER;
    private static final int ANCHOR_TOP_RIGHT = Graphics.TOP | Graphics.RIGHT;


    /**
     * trickNames holds trick names indexed by trick id - 1, and slot 10 is set per skater when a
     * round starts. trickHints holds the tutorial hints for ids 1 to 9. skaterDetails holds each
     * skater's trick-name line and speed line for the skater screen.
     */
    public THPS4() {
		// Runs gc around building the tables and forms, so their allocations start from a
		// collected heap.
		System.gc();
		commandTarget = this;
		paused = false;
		unlockFlags = 0;
		pendingSave = false;
		skaterAnimator = new Animator();
		lipMeter = new Animator();
		grindMeter = new Animator();
		specialAnimator = new Animator();
		// Twelve cells are created; a round uses slots 0 to 9 and the menus use up to two.
		spriteList = new CellList(12);
		textBuffer = new StringBuffer();
		textValue = new String();
		highScoreText = null;
		proScoreText = null;
		sickScoreText = null;
		bestScores = new int[5];
		savedBestScores = new int[5];
		bestCounts = new int[5];
		savedBestCounts = new int[5];
		skaterCounts = new int[5];
		// Indexed by skaterIndex, like bestScores and bestCounts.
		skaterScores = new int[5];
		trickSlots = new int[4];
		startPoint = new Point();
		controlRight = new Point();
		controlLeft = new Point();
		endPoint = new Point();
		// Both arrays are filled with Point objects up front, and buildCurve and buildPath write
		// into them in place.
		curvePoints = new Point[CURVE_POINTS];
		for (int i = 0; i < CURVE_POINTS; ++i)
			curvePoints[i] = new Point();
		hipPoint = new Point();
		sidePoint = new Point();
		apexPoint = new Point();
		curveSamples = new Point[CURVE_POINTS];
		for (int i = 0; i < CURVE_POINTS; ++i)
			curveSamples[i] = new Point();
		// Starts a lip meter moving the safe way; startTrick sets it again for each trick.
		steerDirection = -1;
		steerTimer = 0;
		trickNames = new String[11];
		trickNames[TRICK_SLOT_0] = Text.trick5050Name;
		trickNames[TRICK_SLOT_1] = Text.tailslideName;
		trickNames[TRICK_SLOT_2] = Text.noseslideName;
		trickNames[TRICK_SLOT_3] = Text.handplantName;
		trickNames[TRICK_SLOT_4] = Text.disasterName;
		trickNames[TRICK_SLOT_5] = Text.nosepickName;
		trickNames[TRICK_SLOT_6] = Text.tailgrabName;
		trickNames[TRICK_SLOT_7] = Text.melonName;
		trickNames[TRICK_SLOT_8] = Text.indyName;
		trickNames[TRICK_SLOT_9] = Text.spin360Name;
		tutorialMode = false;
		trickHints = new String[9];
		trickHints[TRICK_SLOT_0] = Text.grind5050Hint;
		trickHints[TRICK_SLOT_1] = Text.grindTailslideHint;
		trickHints[TRICK_SLOT_2] = Text.grindNoseslideHint;
		trickHints[TRICK_SLOT_3] = Text.lipHandplantHint;
		trickHints[TRICK_SLOT_4] = Text.lipDisasterHint;
		trickHints[TRICK_SLOT_5] = Text.lipNosepickHint;
		trickHints[TRICK_SLOT_6] = Text.airTailgrabHint;
		trickHints[TRICK_SLOT_7] = Text.airMelonHint;
		trickHints[TRICK_SLOT_8] = Text.airIndyHint;
		skaterDetails = new String[5][2];
		skaterDetails[TRICK_SLOT_0][TRICK_SLOT_0] = Text.indy900Name;
		skaterDetails[TRICK_SLOT_0][TRICK_SLOT_1] = Text.speed10Label;
		skaterDetails[TRICK_SLOT_1][TRICK_SLOT_0] = Text.rocketAirName;
		skaterDetails[TRICK_SLOT_1][TRICK_SLOT_1] = Text.speed9Label;
		skaterDetails[TRICK_SLOT_2][TRICK_SLOT_0] = Text.japanAirName;
		skaterDetails[TRICK_SLOT_2][TRICK_SLOT_1] = Text.speed8Label;
		skaterDetails[TRICK_SLOT_3][TRICK_SLOT_0] = Text.crookedGrindName;
		skaterDetails[TRICK_SLOT_3][TRICK_SLOT_1] = Text.speed6Label;
		skaterDetails[TRICK_SLOT_4][TRICK_SLOT_0] = Text.backflipName;
		skaterDetails[TRICK_SLOT_4][TRICK_SLOT_1] = Text.speed7Label;
		// Help and About use the shared OK and Back commands, and commandAction sends either one
		// back to the main menu.
		helpForm = new Form(Text.helpLabel);
		helpForm.append(Text.movementHelpText);
		helpForm.append(Text.tricksHelpText);
		helpForm.append(Text.specialsHelpText);
		helpForm.append(Text.singleSessionHelpText);
		helpForm.append(Text.trickChallengeHelpText);
		helpForm.addCommand(okCommand);
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
		aboutForm = new Form(Text.aboutLabel);
		aboutForm.append(Text.versionLabel);
		// Version text comes from the MIDlet-Version attribute of the application descriptor.
		aboutForm.append(getAppProperty("MIDlet-Version"));
		aboutForm.append("\n");
		aboutForm.append(Text.publishersText);
		aboutForm.append(Text.developersText);
		aboutForm.append(Text.copyrightText);
		aboutForm.append(Text.trademarkNoticeText);
		aboutForm.append(Text.customerServiceText);
		aboutForm.addCommand(okCommand);
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);
		System.gc();
	}

	public void startApp() throws MIDletStateChangeException {
		stopped = false;
		exitRequested = false;
		repaintNeeded = true;
		if (!paused) {
			canvas = new GameCanvas(this);
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			// Layout always assumes the design height.
			screenHeight = DESIGN_HEIGHT;
			// drawWidth is the smaller of the design width and the screen width; drawHeight always
			// ends up as DESIGN_HEIGHT because screenHeight was just forced to it.
			if (DESIGN_WIDTH > screenWidth) {
				drawWidth = screenWidth;
			} else {
				drawWidth = DESIGN_WIDTH;
			}
			if (DESIGN_HEIGHT > screenHeight) {
				drawHeight = screenHeight;
			} else {
				drawHeight = DESIGN_HEIGHT;
			}
			// Example: a 176-pixel-wide screen gives offsetX = (176 - 132) / 2 = 22, and offsetY
			// is always 0.
			offsetX = (screenWidth - DESIGN_WIDTH) / 2;
			offsetY = (screenHeight - DESIGN_HEIGHT) / 2;
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
			// A fresh start always begins at the title with a setup pending.
			phase = PHASE_TITLE;
			nextPhase = PHASE_TITLE;
			phaseChanged = true;
		} else if ((phase == PHASE_SINGLE_SESSION || phase == PHASE_FREE_SKATE || phase == PHASE_TRICK_CHALLENGE || phase == PHASE_PAUSE_MENU) && roundState != 0 && roundState != 5) {
			gameTimer = new Timer();
			timerTask = new TrickTimerTask();
			gameTimer.schedule(timerTask, 1L, 1000L);
		}
		// pauseApp has already joined the previous thread, so each start needs a new thread on the
		// same canvas.
		gameThread = new Thread(canvas);
		gameThread.setPriority(Thread.MAX_PRIORITY);
		gameThread.start();
	}

	public void pauseApp() {
		// Setting stopped ends the run loop. The timer is cancelled and the records are saved
		// before waiting for that loop.
		paused = true;
		stopped = true;
		if (gameTimer != null) {
			timerTask.cancel();
			gameTimer.cancel();
			gameTimer = null;
			timerTask = null;
		}
		saveRecords();
		if (gameThread != null) {
			try {
				gameThread.join();
			} catch (InterruptedException exception) {
			}
			gameThread = null;
		}
	}

	public void destroyApp(boolean unconditional) {
		stopped = true;
		commandTarget = null;
		currentSprite = null;
		saveRecords();
		// Quit calls this from the game thread itself, which must not wait for itself.
		if (gameThread != null && gameThread != Thread.currentThread()) {
			try {
				gameThread.join();
			} catch (InterruptedException exception) {
			}
			gameThread = null;
		}
		display = null;
		canvas = null;
	}

	private void loadRecords() {
		RecordStore store = null;
		try {
			// Opened without create, so on a first run this throws and the catch starts everything
			// from zero.
			store = RecordStore.openRecordStore(Text.gameTitle, false);
			byte[] buffer = new byte[4];
			int i = 0;
			// Records 1 to 5 hold the best scores per skater and records 6 to 10 the best
			// linked-trick counts.
			while (i < 5 * 2) {
				buffer = store.getRecord(i + 1);
				// Four bytes in big-endian order; for example 00 00 13 88 reads as 5000.
				int value = (buffer[0] & 0xFF) << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF) << 0;
				if (i < 5) {
					savedBestScores[i] = value;
					bestScores[i] = savedBestScores[i];
				} else {
					savedBestCounts[i - 5] = value;
					bestCounts[i - 5] = savedBestCounts[i - 5];
				}
				++i;
			}
			// Record 11 holds unlockFlags.
			buffer = store.getRecord(11);
			int value = (buffer[0] & 0xFF) << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF) << 0;
			unlockFlags = value;
			savedUnlockFlags = unlockFlags;
			recordStoreExists = true;
		} catch (Exception exception) {
			// No saved data counts as no store, so the next save adds records instead of setting
			// them.
			recordStoreExists = false;
			// Saved copies of -1 make the next save write every record.
			for (int i = 0; i < 5; ++i) {
				bestScores[i] = 0;
				savedBestScores[i] = -1;
				bestCounts[i] = 0;
				savedBestCounts[i] = -1;
			}
			unlockFlags = 0;
			savedUnlockFlags = -1;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * First folds this session's per-skater results into the bests; linked-trick counts are not
	 * kept in tutorial mode. Only records that differ from the last saved copy are written.
	 */
	private void saveRecords() {
		RecordStore store = null;
		for (int i = 0; i < 5; ++i) {
			// Only higher values replace the bests, so a weaker session never lowers a record.
			if (skaterScores[i] > bestScores[i])
				bestScores[i] = skaterScores[i];
			if (!tutorialMode && skaterCounts[i] > bestCounts[i])
				bestCounts[i] = skaterCounts[i];
		}
		try {
			// Opened with create, so a first save makes the store.
			store = RecordStore.openRecordStore(Text.gameTitle, true);
			byte[] buffer = new byte[4];
			boolean changed;
			int value = 0;
			for (int i = 0; i < 5 * 2; ++i) {
				changed = false;
				if (i < 5) {
					value = bestScores[i];
					// Unchanged values are skipped, which keeps each save down to the records that
					// moved.
					if (value != savedBestScores[i])
						changed = true;
				} else {
					value = bestCounts[i - 5];
					if (value != savedBestCounts[i - 5])
						changed = true;
				}
				if (changed == true) {
					// Same big-endian layout that loadRecords reads.
					buffer[0] = (byte) (value >>> 24 & 0xFF);
					buffer[1] = (byte) (value >>> 16 & 0xFF);
					buffer[2] = (byte) (value >>> 8 & 0xFF);
					buffer[3] = (byte) (value >>> 0 & 0xFF);
					// In a new store every saved copy is -1, so all eleven records are added in
					// order. They then take the record ids 1 to 11 that loadRecords reads.
					if (recordStoreExists)
						store.setRecord(i + 1, buffer, 0, 4);
					else
						store.addRecord(buffer, 0, 4);
				}
			}
			value = unlockFlags;
			if (value != savedUnlockFlags) {
				buffer[0] = (byte) (value >>> 24 & 0xFF);
				buffer[1] = (byte) (value >>> 16 & 0xFF);
				buffer[2] = (byte) (value >>> 8 & 0xFF);
				buffer[3] = (byte) (value >>> 0 & 0xFF);
				if (recordStoreExists)
					store.setRecord(11, buffer, 0, 4);
				else
					store.addRecord(buffer, 0, 4);
			}
			// Once the store has been written, later saves update it with setRecord.
			recordStoreExists = true;
		} catch (Exception exception) {
			// The saved copies stay as they were, so the next save writes these records again.
			return;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception exception) {
			}
		}
		// Reached only when the save succeeded; the mirrors now match the store.
		for (int i = 0; i < 5; ++i) {
			savedBestScores[i] = bestScores[i];
			savedBestCounts[i] = bestCounts[i];
		}
		savedUnlockFlags = unlockFlags;
	}

	/**
	 * Removes the current trick from the challenge slots when it is listed there, and credits the
	 * skater's count.
	 */
	public static void checkOffTrick() {
		int slot = 0;
		boolean completed = false;
		// Only the first matching slot is removed. Trick 0 and the -1 of an empty slot never match
		// a real trick.
		while (completed == false && slot < 4) {
			if (currentTrick == trickSlots[slot]) {
				completed = true;
			} else {
				slot++;
			}
		}
		if (completed == true) {
			skaterCounts[skaterIndex]++;
			// Later slots shift down one place: with currentTrick 7, slots {2,7,9,5} become
			// {2,9,5,5}.
			for (int i = slot; i < (4 - 1); ++i)
				trickSlots[i] = trickSlots[i + 1];
			// The entry at trickSlotCount is then emptied and the count decremented; with
			// trickSlotCount at 3 the example ends as {2,9,5,-1}.
			trickSlots[trickSlotCount--] = -1;
		}
	}

	// Cubic Bezier point at t (8.8 fixed point) from the start, control and end points.
	public static void computeCurve(int index, int t) {
		int inv = FixedPoint.ONE - t;
		int invCubed = FixedPoint.multiply(inv, FixedPoint.multiply(inv, inv));
		int tCubed = FixedPoint.multiply(t, FixedPoint.multiply(t, t));
		// Coefficients are (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3, so controlRight shapes the start
		// half and controlLeft the end half. Example: at t = 128, invCubed and tCubed are 32
		// (0.125) and each middle term weighs 3 x 0.125 = 0.375.
		curvePoints[index].x = FixedPoint.multiply(invCubed, startPoint.x) + FixedPoint.multiply(FixedPoint.toFixed(3), FixedPoint.multiply(t, FixedPoint.multiply(inv, FixedPoint.multiply(inv, controlRight.x)))) + FixedPoint.multiply(FixedPoint.toFixed(3), FixedPoint.multiply(t, FixedPoint.multiply(t, FixedPoint.multiply(inv, controlLeft.x)))) + FixedPoint.multiply(tCubed, endPoint.x);
		curvePoints[index].y = FixedPoint.multiply(invCubed, startPoint.y) + FixedPoint.multiply(FixedPoint.toFixed(3), FixedPoint.multiply(t, FixedPoint.multiply(inv, FixedPoint.multiply(inv, controlRight.y)))) + FixedPoint.multiply(FixedPoint.toFixed(3), FixedPoint.multiply(t, FixedPoint.multiply(t, FixedPoint.multiply(inv, controlLeft.y)))) + FixedPoint.multiply(tCubed, endPoint.y);
	}

	/**
	 * Samples the ramp Bezier into curvePoints with a step of 1/(segments - 2) until t passes 1.
	 */
	public static void buildCurve(int segments) {
		// With 22 points the step is 1/20 of ONE, 12.8 units of 256, rounded by FixedPoint.divide,
		// so t never lands exactly on 1.
		int step = FixedPoint.divide(FixedPoint.ONE, FixedPoint.toFixed(segments - 2));
		int t = 0;
		int index = 0;
		do {
			computeCurve(index, t);
			++index;
			t += step;
		} while (t <= FixedPoint.ONE);
		// Forcing the last point onto endPoint makes the ride reach the exact ramp end whatever
		// the step rounding did.
		curvePoints[21].x = endPoint.x;
		curvePoints[21].y = endPoint.y;
	}

	/**
	 * t squared, the weight of hipPoint in buildPath.
	 */
	public static int squareOf(int value) {
		return FixedPoint.multiply(value, value);
	}

	/**
	 * 2t(1 - t), the weight of sidePoint. At t = 128 (0.5) it is 128, the same as the other two
	 * weights together.
	 */
	public static int bumpTerm(int value) {
		return FixedPoint.multiply(FixedPoint.multiply(FixedPoint.toFixed(2), value), FixedPoint.ONE - value);
	}

	/**
	 * (1 - t) squared, the weight of apexPoint. Together with the other two terms the weights
	 * always add up to ONE.
	 */
	public static int inverseSquare(int value) {
		return FixedPoint.multiply(FixedPoint.ONE - value, FixedPoint.ONE - value);
	}

	// Quadratic Bezier through the hip, side and apex points.
	public static void buildPath(int segments) {
		// The step is 1/21, so sampling runs from t = 0, which gives apexPoint, to about t = 1,
		// which gives hipPoint. Launch paths therefore start at apexPoint and end at hipPoint.
		int step = FixedPoint.divide(FixedPoint.ONE, FixedPoint.toFixed(segments - 1));
		int t = 0;
		int index = 0;
		do {
			curveSamples[index].x = FixedPoint.multiply(hipPoint.x, squareOf(t)) + FixedPoint.multiply(sidePoint.x, bumpTerm(t)) + FixedPoint.multiply(apexPoint.x, inverseSquare(t));
			curveSamples[index].y = FixedPoint.multiply(hipPoint.y, squareOf(t)) + FixedPoint.multiply(sidePoint.y, bumpTerm(t)) + FixedPoint.multiply(apexPoint.y, inverseSquare(t));
			++index;
			t += step;
		} while (t <= FixedPoint.ONE);
	}

	/**
	 * Scores one trick: 100 points for most tricks, 150 on the grind side and 200 for the special,
	 * cut down when the same trick is done again back to back.
	 */
	public int trickScore() {
		int points = 0;
		int base = FixedPoint.toFixed(100);
		// Repeat factors in 8.8: 1, 0.75, 0.5, 0.25 and about 0.1 from the fifth repeat on.
		int[] factors = { 256, 192, 128, 64, 26 };
		if (currentTrick == 11)
			base = FixedPoint.toFixed(200);
		else if (activeSide == 1)
			base = FixedPoint.toFixed(150);
		// Repeating the same trick earns less each time.
		if (lastTrick == previousTrick)
			trickRepeat++;
		else
			trickRepeat = 1;
		// Example: a grind done three times in a row earns 150, 112 and 75, and from the fifth
		// time on 15 each.
		if (trickRepeat > 4)
			points = FixedPoint.multiply(base, factors[4]);
		else
			points = FixedPoint.multiply(base, factors[trickRepeat - 1]);
		previousTrick = lastTrick;
		return FixedPoint.toInt(points);
	}

	public void commandAction(Command command, Displayable screen) {
		// Every form uses only these two commands, and both lead back to the main menu. keyHeld is
		// cleared so a key recorded as held before the form opened does not block input on the
		// canvas.
		if (command == okCommand || command == backCommand) {
			nextPhase = PHASE_MAIN_MENU;
			phaseChangeRequested = true;
			keyHeld = 0;
		}
	}

	// Game canvas: runs the game loop, draws every screen and handles key input.
	static class GameCanvas extends Canvas implements Runnable {
		/**
		 * lastAction is the mapped action of the last key press. frameCount goes up once per paint
		 * and times the meters, animations and messages.
		 */
		private int lastAction;
		private int frameCount;
		private int reserved;
		private int reservedCount;
		/**
		 * Caption of the current trick in the status rows at the bottom, or null when there is
		 * none; paint erases those rows while it is null.
		 */
		private String statusText;
		private boolean recordsPending;
		private final THPS4 midlet;

		public GameCanvas(THPS4 game) {
			midlet = game;
			lastAction = -1;
			frameCount = 0;
			// True means loadRecords has yet to run. PHASE_MAIN_MENU runs it once and clears the
			// flag.
			recordsPending = true;
			// Starts the store as missing until loadRecords finds it.
			game.recordStoreExists = false;
		}

		/**
		 * Runs on the game thread until stopped is set. The body of a phase runs every pass, and
		 * its phaseChanged block runs once after each change.
		 */
		public void run() {
			while (midlet.stopped == false) {
				switch (phase) {
				case PHASE_TITLE:
					if (midlet.phaseChanged) {
						midlet.phaseChanged = false;
						// 100 passes of about 66 ms, roughly 6.6 seconds, unless key 5 cuts the
						// count to 1.
						phaseTimer = 100;
						midlet.currentSprite = new Cell("ts", DESIGN_WIDTH, DESIGN_HEIGHT, true);
						// The title shows only its full-screen image, with no sprites.
						spriteList.count = 0;
					}
					midlet.repaintNeeded = true;
					phaseTimer--;
					if (phaseTimer == 0) {
						nextPhase = PHASE_SPLASH;
						midlet.phaseChangeRequested = true;
					}
					break;
				case PHASE_SPLASH:
					if (midlet.phaseChanged) {
						midlet.phaseChanged = false;
						phaseTimer = 100;
						// The title image is dropped and collected before the splash image loads,
						// so both are never held at once.
						midlet.currentSprite = null;
						System.gc();
						midlet.currentSprite = new Cell("td", DESIGN_WIDTH, DESIGN_HEIGHT, true);
					}
					midlet.repaintNeeded = true;
					phaseTimer--;
					if (phaseTimer == 0)
						nextPhase = PHASE_LOADING;
					break;
				case PHASE_LOADING:
					// Loading runs synchronously on this thread and ends by requesting
					// PHASE_MAIN_MENU.
					loadAssets();
					break;
				case PHASE_MAIN_MENU:
					if (recordsPending == true) {
						midlet.loadRecords();
						recordsPending = false;
					}
					if (midlet.phaseChanged) {
						midlet.phaseChanged = false;
						// After the help, about or unlockables form the canvas is put back on
						// screen.
						if (midlet.display.getCurrent() != midlet.canvas) {
							midlet.display.setCurrent(midlet.canvas);
						}
						midlet.repaintNeeded = true;
						midlet.menuIndex = 0;
						skaterIndex = 0;
						spriteList.count = 0;
						// Cell 0 is the menu cursor; its y follows menuIndex on the 10-pixel rows
						// from y 30.
						spriteList.addCell(labelSprite, 2, 30 + 10 * midlet.menuIndex + 2, 0, true);
					} else {
						Cell cursor = spriteList.getCell(0);
						// Quit is drawn 5 px below the grid, at 30 + 85, so its cursor takes an
						// extra 5 as well: 30 + 80 + 7 = 117.
						if (midlet.menuIndex == 8)
							cursor.y = 30 + 10 * midlet.menuIndex + 7;
						else
							cursor.y = 30 + 10 * midlet.menuIndex + 2;
					}
					break;
				case PHASE_LOCATION_MENU:
					if (midlet.phaseChanged) {
						midlet.phaseChanged = false;
						midlet.repaintNeeded = true;
						midlet.menuIndex = 0;
						spriteList.count = 0;
						spriteList.addCell(labelSprite, 2, 58 + 10 * midlet.menuIndex + 2, 0, true);
						// Cell 1 shows the chosen skater's card at (3,28).
						spriteList.addCell(statusLeftSprite, 3, 28, skaterIndex, true);
					} else {
						Cell cursor = spriteList.getCell(0);
						// With College locked the menu has two rows, Alcatraz at 58 and the skater
						// menu at 83. Index 1 then gives 58 + 20 + 7 = 85, two below its text like
						// the other rows.
						if ((unlockFlags & 1) == 0) {
							if (midlet.menuIndex == 1)
								cursor.y = 58 + 20 * midlet.menuIndex + 7;
							else
								cursor.y = 58 + 20 * midlet.menuIndex + 2;
						} else {
							// With College open the skater menu row is index 2, and 58 + 20 + 7
							// reaches the same y of 85.
							if (midlet.menuIndex == 2)
								cursor.y = 58 + 10 * midlet.menuIndex + 7;
							else
								cursor.y = 58 + 10 * midlet.menuIndex + 2;
						}
					}
					break;
				case PHASE_SKATER_MENU:
					if (midlet.phaseChanged) {
						midlet.phaseChanged = false;
						midlet.repaintNeeded = true;
						// The list opens on the last chosen skater.
						midlet.menuIndex = skaterIndex;
						spriteList.count = 0;
						spriteList.addCell(labelSprite, 2, 58 + 10 * midlet.menuIndex + 2, 0, true);
						spriteList.addCell(statusLeftSprite, 3, 28, skaterIndex, true);
					} else {
						Cell cursor;
						Cell skaterCard;
						cursor = spriteList.getCell(0);
						if (midlet.menuIndex == 5)
							cursor.y = 58 + 10 * midlet.menuIndex + 7;
						else
							cursor.y = 58 + 10 * midlet.menuIndex + 2;
						// The card frame follows the highlighted skater and is hidden on the
						// main-menu row, index 5.
						skaterCard = spriteList.getCell(1);
						if (midlet.menuIndex < 5) {
							skaterCard.frameIndex = midlet.menuIndex;
							skaterCard.visible = true;
						} else {
							skaterCard.visible = false;
						}
					}
					break;
				case PHASE_RECORDS:
					if (midlet.phaseChanged) {
						midlet.phaseChanged = false;
						midlet.menuIndex = 0;
						spriteList.count = 0;
						spriteList.addCell(statusLeftSprite, 3, 28, midlet.menuIndex, true);
						midlet.repaintNeeded = true;
					}
					// Left and right change menuIndex, and the card frame follows it to the skater
					// whose records are shown.
					Cell scoreCard = spriteList.getCell(0);
					scoreCard.frameIndex = midlet.menuIndex;
					break;
				case PHASE_FORM:
				case PHASE_ABOUT_FORM:
					if (midlet.phaseChanged) {
						midlet.phaseChanged = false;
						// A form is on screen, so the canvas is neither redrawn nor refreshed,
						// which the check after the switch also skips.
						midlet.repaintNeeded = false;
					}
					break;
				case PHASE_SINGLE_SESSION:
				case PHASE_FREE_SKATE:
				case PHASE_TRICK_CHALLENGE:
					// Nothing in the round moves once it is over, state 5.
					if (roundState != 5) {
						if (midlet.phaseChanged) {
							midlet.phaseChanged = false;
							// trickNames[10] is the name for trick 11, the skater's special.
							// baseStep is the ride speed in curve points per frame (8.8): 320
							// moves 1.25 points a frame and crosses the 22-point ramp in about 18
							// frames. It follows the speed label paired with the same skater in
							// skaterDetails, e.g. speed10Label with 320 and speed6Label with 192.
							switch (skaterIndex) {
							case 0:
								midlet.trickNames[10] = Text.indy900Name;
								baseStep = 320;
								break;
							case 1:
								midlet.trickNames[10] = Text.rocketAirName;
								baseStep = 288;
								break;
							case 2:
								midlet.trickNames[10] = Text.japanAirName;
								baseStep = 256;
								break;
							case 3:
								midlet.trickNames[10] = Text.crookedGrindName;
								baseStep = 192;
								break;
							case 4:
								midlet.trickNames[10] = Text.backflipName;
								baseStep = 224;
								break;
							case 5:
								midlet.trickNames[10] = Text.emptyText;
								baseStep = 224;
								break;
							}
							// frameCount restarts here, and the message timing counts from it.
							frameCount = 0;
							// Loads the course and skater images, which can take several
							// refreshes, before the round state is set.
							loadLevelAssets();
							midlet.repaintNeeded = true;
							if (phase == PHASE_SINGLE_SESSION) {
								midlet.messageUntil = 0;
								midlet.highScore = HIGH_SCORE_GOAL;
								midlet.proScore = PRO_SCORE_GOAL;
								midlet.sickScore = SICK_SCORE_GOAL;
								// Goal texts shown during the setup state 0 of a single session.
								midlet.highScoreText = new StringBuffer().append("High Score: ").append(midlet.highScore).toString();
								midlet.proScoreText = new StringBuffer().append("Pro Score: ").append(midlet.proScore).toString();
								midlet.sickScoreText = new StringBuffer().append("Sick Score: ").append(midlet.sickScore).toString();
							}
							roundState = 0;
							curvePos = 0;
							// Shows the setup pose that resetRound chose, until a start key plays
							// it out in state 4.
							midlet.skaterAnimator.setSequence(skaterSequence, false);
						}
						if (roundState == 1) {
							// The position is read before curvePos moves, so the index read here
							// is always 0 to 21.
							skaterX = curvePoints[FixedPoint.toInt(curvePos)].x;
							skaterY = curvePoints[FixedPoint.toInt(curvePos)].y;
							if (direction == 1) {
								curvePos += moveStep;
								// Leaving either end of the ramp curve launches the skater.
								// startTrick settles the trick chosen on the way, then the launch
								// builds the path and enters state 2.
								if (FixedPoint.toInt(curvePos) >= CURVE_POINTS) {
									startTrick();
									launchRight();
								}
							} else {
								curvePos -= moveStep;
								if (FixedPoint.toInt(curvePos) < 0) {
									startTrick();
									launchLeft();
								}
							}
						} else if (roundState == 2) {
							// The meter steps only on odd frames for the first 21 steps, while
							// steerTimer goes from 20 down to 0. It then steps every frame.
							boolean meterAtEnd = false;
							if ((frameCount & 1) != 0 || midlet.steerTimer < 0) {
								if (midlet.activeSide == 1) {
									if (midlet.steerDirection == -1)
										meterAtEnd = !midlet.grindMeter.prevFrame();
									else
										meterAtEnd = !midlet.grindMeter.nextFrame();
								} else if (midlet.activeSide == 2) {
									if (midlet.steerDirection == -1)
										meterAtEnd = !midlet.lipMeter.prevFrame();
									else
										meterAtEnd = !midlet.lipMeter.nextFrame();
								}
								// Once steerTimer has gone below -30, about 30 single-step frames
								// later, the meter takes two steps a frame.
								if (meterAtEnd == false && midlet.steerTimer < -30) {
									if (midlet.activeSide == 1) {
										if (midlet.steerDirection == -1)
											meterAtEnd = !midlet.grindMeter.prevFrame();
										else
											meterAtEnd = !midlet.grindMeter.nextFrame();
									} else if (midlet.activeSide == 2) {
										if (midlet.steerDirection == -1)
											meterAtEnd = !midlet.lipMeter.prevFrame();
										else
											meterAtEnd = !midlet.lipMeter.nextFrame();
									}
								}
								midlet.steerTimer--;
							}
							skaterX = curveSamples[FixedPoint.toInt(curvePos)].x;
							skaterY = curveSamples[FixedPoint.toInt(curvePos)].y;
							// A lip trick never moves curvePos, so the skater stays on the first
							// sample, the ramp end, until the meter ends the trick. Grinds score
							// 10 points a frame and lips 2.
							if (midlet.activeSide != 2) {
								curvePos += moveStep;
								if (midlet.activeSide == 1)
									midlet.pendingPoints += 10;
							} else {
								midlet.pendingPoints += 2;
							}
							if (meterAtEnd == true) {
								boolean bailed;
								// A lip bails only at the end reached by pushing UP. A grind bails
								// when the meter is pushed the way the skater travels: right while
								// moving right, or left while moving left.
								if (midlet.activeSide == 2)
									bailed = midlet.steerDirection > 0;
								else
									bailed = (direction == 1 && midlet.steerDirection > 0) || (direction == 0 && midlet.steerDirection < 0);
								if (bailed) {
									// A bail loses the whole combo, including points from earlier
									// tricks in it.
									midlet.pendingPoints = 0;
									midlet.comboCount = 0;
									midlet.trickMask = 0;
									midlet.steerTimer = 0;
								}
								endTrick(bailed);
							} else if (FixedPoint.toInt(curvePos) >= CURVE_POINTS) {
								// Jumps and air tricks land at once through turnAround. A grind
								// that reaches the end of its path plays its exit animation
								// instead.
								if (midlet.activeSide != 2 && midlet.activeSide != 1)
									turnAround();
								else
									endTrick(false);
								// Switches between the normal and special sprites to match the
								// sequence now playing.
								showSkater(skaterSequence >= SEQUENCE_SPECIAL);
							}
						}
						// The speed band follows position: moving right, curvePos 16 gives band 4
						// and 20 gives band 6, and moving left the bands are mirrored.
						if (roundState == 1) {
							int oldSpeed = speedLevel;
							if (direction == 1) {
								if (FixedPoint.toInt(curvePos) > 19)
									speedLevel = 6;
								else if (FixedPoint.toInt(curvePos) > 17)
									speedLevel = 5;
								else if (FixedPoint.toInt(curvePos) > 15)
									speedLevel = 4;
								else if (FixedPoint.toInt(curvePos) > 6)
									speedLevel = 3;
								else if (FixedPoint.toInt(curvePos) > 4)
									speedLevel = 2;
								else if (FixedPoint.toInt(curvePos) > 2)
									speedLevel = 1;
								else
									speedLevel = 0;
							} else if (FixedPoint.toInt(curvePos) > 19)
								speedLevel = 0;
							else if (FixedPoint.toInt(curvePos) > 17)
								speedLevel = 1;
							else if (FixedPoint.toInt(curvePos) > 15)
								speedLevel = 2;
							else if (FixedPoint.toInt(curvePos) > 6)
								speedLevel = 3;
							else if (FixedPoint.toInt(curvePos) > 4)
								speedLevel = 4;
							else if (FixedPoint.toInt(curvePos) > 2)
								speedLevel = 5;
							else
								speedLevel = 6;
							// Each band change advances the ride animation one frame, so the pose
							// follows the skater's place on the ramp.
							if (speedLevel != oldSpeed)
								midlet.skaterAnimator.nextFrame();
						} else if (roundState == 4) {
							// State 4 plays the setup sequence one frame a pass, and riding starts
							// when it ends.
							boolean completed = !midlet.skaterAnimator.nextFrame();
							if (completed == true) {
								startRiding();
								skaterSequence = SEQUENCE_RIDE;
								midlet.skaterAnimator.setSequence(skaterSequence, false);
							}
						} else if (roundState == 3) {
							// Exit and bail animations advance on even frames only, at half speed.
							if ((frameCount & 1) == 0) {
								boolean completed;
								if (skaterSequence >= SEQUENCE_SPECIAL)
									completed = !midlet.specialAnimator.nextFrame();
								else
									completed = !midlet.skaterAnimator.nextFrame();
								if (completed == true) {
									boolean bailed = skaterSequence == SEQUENCE_BAIL;
									turnAround();
									if (bailed == true) {
										// After a bail the skater restarts at point 11, the middle
										// of the ramp, with the middle animation frame.
										curvePos = FixedPoint.toFixed(11);
										midlet.skaterAnimator.centerFrame();
										skaterX = curvePoints[FixedPoint.toInt(curvePos)].x;
										skaterY = curvePoints[FixedPoint.toInt(curvePos)].y;
									}
								}
							}
						} else if (currentTrick != 0 && (frameCount & 1) == 0) {
							boolean completed;
							if (skaterSequence >= SEQUENCE_SPECIAL)
								completed = !midlet.specialAnimator.nextFrame();
							else
								completed = !midlet.skaterAnimator.nextFrame();
							if (completed == true && (midlet.activeSide == 1 || midlet.activeSide == 2)) {
								skaterSequence++;
								if (skaterSequence >= SEQUENCE_SPECIAL) {
									midlet.specialAnimator.setSequence(skaterSequence - SEQUENCE_SPECIAL, true);
								} else {
									midlet.skaterAnimator.setSequence(skaterSequence, true);
								}
							}
						}
						// Only the animator that owns the current sequence is positioned:
						// specialAnimator for index 25 and up, skaterAnimator otherwise.
						if (skaterSequence >= SEQUENCE_SPECIAL) {
							midlet.specialAnimator.applyFrame(FixedPoint.toInt(skaterX) - 20, FixedPoint.toInt(skaterY) - 30);
						} else {
							midlet.skaterAnimator.applyFrame(FixedPoint.toInt(skaterX) - 20, FixedPoint.toInt(skaterY) - 30);
						}
						midlet.grindMeter.applyFrame((screenWidth - 48) / 2, (screenHeight - 16) / 2);
						midlet.lipMeter.applyFrame((screenWidth - 16) / 2, (screenHeight - 48) / 2);
					}
					break;
				case PHASE_PAUSE_MENU:
					Cell pauseCursor = spriteList.getCell(4);
					pauseCursor.visible = true;
					if (midlet.phaseChanged) {
						midlet.phaseChanged = false;
						midlet.repaintNeeded = true;
						midlet.menuIndex = 0;
						midlet.currentSprite = null;
						System.gc();
						pauseCursor.x = 2;
						pauseCursor.y = 58 + 10 * midlet.menuIndex + 2;
						Cell leftSkater = spriteList.getCell(0);
						leftSkater.visible = false;
						leftSkater.drawn = true;
						Cell rightSkater = spriteList.getCell(1);
						rightSkater.visible = false;
						rightSkater.drawn = true;
						Cell leftStatus = spriteList.getCell(2);
						leftStatus.visible = false;
						leftStatus.drawn = true;
						Cell rightStatus = spriteList.getCell(3);
						rightStatus.visible = false;
						rightStatus.drawn = true;
						Cell horizontalBar = spriteList.getCell(5);
						horizontalBar.visible = false;
						horizontalBar.drawn = true;
						Cell verticalBar = spriteList.getCell(6);
						verticalBar.visible = false;
						verticalBar.drawn = true;
						Cell scoreIcon = spriteList.getCell(7);
						scoreIcon.visible = false;
						scoreIcon.drawn = true;
						Cell leftSpecial = spriteList.getCell(8);
						leftSpecial.visible = false;
						leftSpecial.drawn = true;
						Cell rightSpecial = spriteList.getCell(9);
						rightSpecial.visible = false;
						rightSpecial.drawn = true;
					} else {
						pauseCursor.y = 58 + 10 * midlet.menuIndex + 2;
					}
					break;
				}
				// Forms replace the canvas on screen, so no canvas repaint is forced while one is
				// shown.
				if (phase != PHASE_FORM && phase != PHASE_ABOUT_FORM)
					refresh();
				if (phase == PHASE_SINGLE_SESSION) {
					// A roundTimeLeft of -1 ends a timed session. Free skate (PHASE_FREE_SKATE) and
					// tutorial mode start at -1 to mean no limit, so they are left out of this
					// check.
					if (roundTimeLeft == -1 && roundState != 5) {
						midlet.timerTask.cancel();
						midlet.gameTimer.cancel();
						midlet.gameTimer = null;
						midlet.timerTask = null;
						roundState = 5;
						midlet.repaintNeeded = false;
						spriteList.count = 0;
					}
				} else if (phase == PHASE_TRICK_CHALLENGE && tutorialMode == false && roundTimeLeft == -1 && roundState != 5) {
					midlet.timerTask.cancel();
					midlet.gameTimer.cancel();
					midlet.gameTimer = null;
					midlet.timerTask = null;
					roundState = 5;
					midlet.repaintNeeded = false;
					spriteList.count = 0;
				}
				// A change seen here is set up on the next pass, so handlers that set nextPhase
				// see their setup block run one frame later.
				if (phase != nextPhase) {
					phase = nextPhase;
					midlet.phaseChanged = midlet.phaseChangeRequested;
				}
				// About 15 frames a second, a handset's rate.
				try {
					// Sleeps about 66 ms a pass, close to 15 passes a second.
					Thread.sleep(66);
				} catch (InterruptedException exception) {
				}
			}
			// Quit sets exitRequested from keyPressed, and the MIDlet is destroyed here on the
			// game thread once the loop has ended.
			if (midlet.exitRequested) {
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
			}
		}

		// Draws text over a dark box sized to the text.
		public void drawBoxedText(Graphics graphics, String text, int x, int y, int anchor) {
			Font currentFont = graphics.getFont();
			int originalColor = graphics.getColor();
			int drawX = 0;
			int width = currentFont.stringWidth(text);
			// The box is placed by the same anchor the text uses: for a centred anchor it starts
			// half the text width left of x.
			switch (anchor) {
			case ANCHOR_TOP_CENTER:
				drawX = x - width / 2;
				break;
			case ANCHOR_TOP_LEFT:
				drawX = x;
				break;
			case ANCHOR_TOP_RIGHT:
				drawX = x + width;
				break;
			}
			// An 11-pixel-high dark box, after which the caller's colour is restored for the text.
			graphics.setColor(32, 32, 96);
			graphics.fillRect(drawX, y, width, 11);
			graphics.setColor(originalColor);
			graphics.drawString(text, x, y, anchor);
		}

		public void paint(Graphics graphics) {
			// Without repaintNeeded only the overlays below are drawn, so the last full background
			// stays on screen.
			if (midlet.repaintNeeded) {
				midlet.repaintNeeded = false;
				graphics.setClip(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
				if (midlet.currentSprite != null) {
					// The loading image is 120 by 138, smaller than the design area, so white is
					// painted under it first.
					if (phase == PHASE_LOADING) {
						graphics.setColor(255, 255, 255);
						graphics.fillRect(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
					}
					midlet.currentSprite.draw(graphics);
				} else {
					// With no background image, as in the pause menu, the design area is cleared
					// to white.
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
				}
				switch (phase) {
				case PHASE_MAIN_MENU:
					graphics.setColor(255, 255, 0);
					graphics.setFont(boldFont);
					graphics.setColor(0, 0, 0);
					graphics.setFont(plainFont);
					// Rows sit 10 px apart from y 30, the same grid the cursor uses.
					graphics.drawString(Text.tutorialLabel, 6, 30, ANCHOR_TOP_LEFT);
					graphics.drawString(Text.singleSessionLabel, 6, 30 + 10, ANCHOR_TOP_LEFT);
					graphics.drawString(Text.freeSkateLabel, 6, 30 + 20, ANCHOR_TOP_LEFT);
					graphics.drawString(Text.trickChallengeLabel, 6, 30 + 30, ANCHOR_TOP_LEFT);
					graphics.drawString(Text.recordsLabel, 6, 30 + 40, ANCHOR_TOP_LEFT);
					graphics.drawString(Text.unlockablesLabel, 6, 30 + 50, ANCHOR_TOP_LEFT);
					graphics.drawString(Text.helpLabel, 6, 30 + 60, ANCHOR_TOP_LEFT);
					graphics.drawString(Text.aboutLabel, 6, 30 + 70, ANCHOR_TOP_LEFT);
					graphics.drawString(Text.quitLabel, 6, 30 + 85, ANCHOR_TOP_LEFT);
					break;
				case PHASE_LOCATION_MENU:
					graphics.setColor(255, 255, 0);
					graphics.setFont(boldFont);
					graphics.drawString(Text.selectLocationLabel, screenWidth / 2, screenHeight - 15, ANCHOR_TOP_CENTER);
					graphics.setColor(0, 0, 0);
					graphics.setFont(plainFont);
					graphics.drawString(Text.alcatrazLabel, 6, 58, ANCHOR_TOP_LEFT);
					// While College is locked it is drawn in grey, and the skater-menu row stays
					// at y 83.
					if ((unlockFlags & 1) == 0) {
						graphics.drawString(Text.skaterMenuLabel, 6, 58 + 25, ANCHOR_TOP_LEFT);
						graphics.setColor(64, 64, 64);
						graphics.drawString(Text.collegeLabel, 6, 68, ANCHOR_TOP_LEFT);
					} else {
						graphics.drawString(Text.collegeLabel, 6, 58 + 10, ANCHOR_TOP_LEFT);
						graphics.drawString(Text.skaterMenuLabel, 6, 58 + 25, ANCHOR_TOP_LEFT);
					}
					break;
				case PHASE_SKATER_MENU:
					graphics.setColor(255, 255, 0);
					graphics.setFont(boldFont);
					graphics.drawString(Text.selectSkaterLabel, screenWidth / 2, screenHeight - 15, ANCHOR_TOP_CENTER);
					graphics.setColor(0, 0, 0);
					graphics.setFont(plainFont);
					for (int i = 0; i < 5; ++i)
						graphics.drawString(Text.skaterNames[i], 6, 58 + 10 * i, ANCHOR_TOP_LEFT);
					graphics.drawString(Text.mainMenuLabel, 6, 58 + 55, ANCHOR_TOP_LEFT);
					break;
				case PHASE_RECORDS:
					graphics.setColor(255, 255, 0);
					graphics.setFont(boldFont);
					graphics.drawString(Text.currentRecordsLabel, screenWidth / 2, screenHeight - 15, ANCHOR_TOP_CENTER);
					graphics.setColor(0, 0, 0);
					graphics.setFont(plainFont);
					// Shows the best score and the best linked-trick count of the skater at
					// menuIndex.
					graphics.drawString(Text.skaterNames[midlet.menuIndex], 46, 52, ANCHOR_TOP_CENTER);
					graphics.drawString(Text.highestScoreLabel, 46, 68, ANCHOR_TOP_CENTER);
					graphics.drawString(String.valueOf(bestScores[midlet.menuIndex]), 46, 78, ANCHOR_TOP_CENTER);
					graphics.drawString(Text.mostLabel, 46, 98, ANCHOR_TOP_CENTER);
					graphics.drawString(Text.tricksLinkedLabel, 46, 108, ANCHOR_TOP_CENTER);
					graphics.drawString(String.valueOf(bestCounts[midlet.menuIndex]), 46, 118, ANCHOR_TOP_CENTER);
					break;
				case PHASE_SINGLE_SESSION:
					// Before the start, all three score goals are listed at the top, right of the
					// score icon.
					if (roundState == 0) {
						graphics.setColor(253, 197, 62);
						graphics.setFont(boldFont);
						drawBoxedText(graphics, midlet.highScoreText, 24, 0, ANCHOR_TOP_LEFT);
						drawBoxedText(graphics, midlet.proScoreText, 24, 10, ANCHOR_TOP_LEFT);
						drawBoxedText(graphics, midlet.sickScoreText, 24, 20, ANCHOR_TOP_LEFT);
					} else {
						// Draws whichever message lines are set until frame messageUntil.
						if (midlet.messageUntil > frameCount) {
							graphics.setColor(253, 197, 62);
							graphics.setFont(boldFont);
							int offset = 0;
							if (midlet.highScoreText != null) {
								drawBoxedText(graphics, midlet.highScoreText, 24, offset, ANCHOR_TOP_LEFT);
								offset = 10;
							}
							if (midlet.proScoreText != null) {
								drawBoxedText(graphics, midlet.proScoreText, 24, offset, ANCHOR_TOP_LEFT);
								offset = 10;
							}
							if (midlet.sickScoreText != null)
								drawBoxedText(graphics, midlet.sickScoreText, 24, offset, ANCHOR_TOP_LEFT);
						} else if (midlet.highScoreText != null) {
							midlet.highScoreText = null;
							midlet.proScoreText = null;
							midlet.sickScoreText = null;
							graphics.setClip(24, 0, screenWidth - 24, 35);
							midlet.currentSprite.draw(graphics);
							graphics.setClip(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
						}
					}
					break;
				case PHASE_PAUSE_MENU:
					graphics.setColor(0, 0, 0);
					graphics.setFont(boldFont);
					graphics.drawString(Text.pauseMenuLabel, screenWidth / 2, 0, ANCHOR_TOP_CENTER);
					graphics.setFont(plainFont);
					graphics.drawString(Text.continueGameLabel, 6, 58, ANCHOR_TOP_LEFT);
					graphics.drawString(Text.exitGameLabel, 6, 68, ANCHOR_TOP_LEFT);
					break;
				}
			}
			// The progress bar is drawn on every paint while a load runs, even when the background
			// is not redrawn.
			if (midlet.progressBar != null)
				midlet.progressBar.draw(graphics);
			switch (phase) {
			case PHASE_LOADING:
				graphics.setColor(0, 0, 0);
				graphics.setFont(plainFont);
				graphics.drawString(Text.loadingText, 66, 138, ANCHOR_TOP_CENTER);
				break;
			case PHASE_SKATER_MENU:
				// The background behind the two detail lines is redrawn first, so the previous
				// skater's text is erased.
				graphics.setClip(27, 28, screenWidth, 22);
				midlet.currentSprite.draw(graphics);
				graphics.setClip(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
				if (midlet.menuIndex < 5) {
					graphics.setColor(0, 0, 0);
					graphics.setFont(plainFont);
					// The trick-name line is drawn at y 38 and the speed line above it at y 28.
					graphics.drawString(midlet.skaterDetails[midlet.menuIndex][0], 27, 38, ANCHOR_TOP_LEFT);
					graphics.drawString(midlet.skaterDetails[midlet.menuIndex][1], 27, 28, ANCHOR_TOP_LEFT);
				}
				break;
			case PHASE_SINGLE_SESSION:
			case PHASE_FREE_SKATE:
			case PHASE_TRICK_CHALLENGE:
				if (roundState != 5) {
					// With no current trick, the two status rows at y 128 and 141 are redrawn from
					// the course image, erasing the last caption and combo line.
					if (statusText == null) {
						graphics.setClip(0, 128, screenWidth, 13);
						midlet.currentSprite.draw(graphics);
						graphics.setClip(0, 141, screenWidth, 13);
						midlet.currentSprite.draw(graphics);
						graphics.setClip(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
					}
					if (phase == PHASE_TRICK_CHALLENGE) {
						// The top 44 px hold up to four 10-pixel target lines. Hints start at x 0;
						// names start at x 24, right of the score icon, so only that part is
						// redrawn.
						if (tutorialMode) {
							graphics.setClip(0, 0, screenWidth, 44);
						} else {
							graphics.setClip(24, 0, screenWidth - 24, 44);
						}
						midlet.currentSprite.draw(graphics);
						graphics.setClip(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
					} else {
						// Clears expired session messages by redrawing the top half; otherwise,
						// once messages have expired, the strip right of the score icon is redrawn
						// every frame.
						if (roundState != 0 && midlet.highScoreText != null && midlet.messageUntil <= frameCount) {
							midlet.highScoreText = null;
							midlet.proScoreText = null;
							midlet.sickScoreText = null;
							graphics.setClip(0, 0, screenWidth, screenHeight / 2);
							midlet.currentSprite.draw(graphics);
							graphics.setClip(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
						} else if (roundState != 0 && frameCount > midlet.messageUntil) {
							graphics.setClip(24, 0, screenWidth - 24, 35);
							midlet.currentSprite.draw(graphics);
							graphics.setClip(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
						}
					}
				}
				break;
			}
			// Sprites are drawn after the partial redraws, with the background image passed along.
			if (spriteList.count > 0) {
				if (midlet.currentSprite != null)
					spriteList.drawAll(graphics, midlet.currentSprite.image);
				else
					spriteList.drawAll(graphics, null);
			}
			graphics.setClip(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
			switch (phase) {
			case PHASE_SINGLE_SESSION:
			case PHASE_FREE_SKATE:
			case PHASE_TRICK_CHALLENGE:
				if (roundState == 5) {
					graphics.setColor(248, 171, 131);
					graphics.setFont(plainFont);
					drawBoxedText(graphics, Text.sessionOverText, screenWidth / 2, screenHeight / 2, ANCHOR_TOP_CENTER);
					drawBoxedText(graphics, Text.pressRightSoftkeyText, screenWidth / 2, screenHeight / 2 + 12, ANCHOR_TOP_CENTER);
				} else {
					if (statusText != null) {
						graphics.setColor(248, 171, 131);
						graphics.setFont(plainFont);
						// The combo line reads as points times the multiplier: pendingPoints 400
						// with comboCount 5 shows "400 x2.5".
						drawBoxedText(graphics, statusText, screenWidth / 2, 128, ANCHOR_TOP_CENTER);
						drawBoxedText(graphics, new StringBuffer().append(String.valueOf(midlet.pendingPoints)).append(" x").append(String.valueOf(midlet.comboCount >>> 1)).append(".").append(String.valueOf((midlet.comboCount & 1) * 5)).toString(), screenWidth / 2, 139, ANCHOR_TOP_CENTER);
					}
					graphics.setFont(plainFont);
					graphics.setColor(248, 171, 131);
					graphics.drawString(Text.timeLabel, 1, screenHeight - 20, ANCHOR_TOP_LEFT);
					graphics.drawString(Text.scoreLabel, screenWidth - 2, screenHeight - 20, ANCHOR_TOP_RIGHT);
					graphics.setColor(255, 255, 0);
					// A negative time shows "0:00" in timed rounds and "~" in free skate and the
					// tutorial, which have no limit.
					if (roundTimeLeft < 0) {
						if (phase != PHASE_FREE_SKATE && !tutorialMode) {
							graphics.drawString("0:00", 8, screenHeight - 10, ANCHOR_TOP_LEFT);
						} else {
							graphics.drawString("~", 8, screenHeight - 10, ANCHOR_TOP_LEFT);
						}
					} else {
						// Formats seconds as m:ss: 65 becomes "1:05".
						textBuffer.delete(0, textBuffer.length());
						textBuffer.append(roundTimeLeft / 60);
						textBuffer.append(":");
						if (roundTimeLeft % 60 < 10)
							textBuffer.append(0);
						textBuffer.append(roundTimeLeft % 60);
						textValue = textBuffer.toString();
						graphics.drawString(textValue, 1, screenHeight - 10, ANCHOR_TOP_LEFT);
						textValue = null;
					}
					textBuffer.delete(0, textBuffer.length());
					// The score shown is the running score of the current skater.
					textBuffer.append(midlet.skaterScores[skaterIndex]);
					textValue = textBuffer.toString();
					graphics.drawString(textValue, screenWidth - 2, screenHeight - 10, ANCHOR_TOP_RIGHT);
					textValue = null;
					textBuffer.delete(0, textBuffer.length());
					if (phase == PHASE_TRICK_CHALLENGE) {
						int counterY = 0;
						textBuffer.delete(0, textBuffer.length());
						textBuffer.append(skaterCounts[skaterIndex]);
						textBuffer.append("/");
						textBuffer.append(maxTrickCount);
						textValue = textBuffer.toString();
						graphics.drawString(textValue, screenWidth / 2, screenHeight - 10, ANCHOR_TOP_CENTER);
						textValue = null;
						// trickSlots hold 1-based trick ids, with -1 for an empty slot, and labels
						// are indexed by id - 1. Outside tutorial mode the last slot is drawn in
						// red.
						for (int i = 0; i < 4; ++i) {
							if (trickSlots[i] != -1) {
								if (i == (4 - 1)) {
									if (tutorialMode) {
										graphics.setColor(255, 255, 0);
									} else {
										graphics.setColor(255, 0, 0);
									}
								} else {
									graphics.setColor(255, 255, 0);
								}
								if (tutorialMode) {
									drawBoxedText(graphics, midlet.trickHints[trickSlots[i] - 1], 0, counterY, ANCHOR_TOP_LEFT);
								} else {
									drawBoxedText(graphics, midlet.trickNames[trickSlots[i] - 1], 24, counterY, ANCHOR_TOP_LEFT);
								}
								counterY += 10;
							}
						}
					}
				}
				break;
			}
			// One count per paint, whether or not the background was redrawn.
			frameCount++;
		}

		/**
		 * Only one key is acted on until it is released. Keys arrive apart from the game thread
		 * and mostly write shared fields for run to act on.
		 */
		protected void keyPressed(int key) {
			if (midlet.keyHeld == 0) {
				midlet.keyHeld = key;
				lastAction = mapGameAction(key);
				// During a grind, left and right push the meter; during a lip trick, down and up
				// do.
				if (roundState == 2) {
					if (midlet.activeSide == 1) {
						if (lastAction == Canvas.KEY_NUM4)
							midlet.steerDirection = -1;
						else if (lastAction == Canvas.KEY_NUM6)
							midlet.steerDirection = 1;
					} else if (midlet.activeSide == 2) {
						if (lastAction == Canvas.KEY_NUM8)
							midlet.steerDirection = -1;
						else if (lastAction == Canvas.KEY_NUM2)
							midlet.steerDirection = 1;
					}
				}
				switch (lastAction) {
				case Canvas.KEY_STAR:
					switch (phase) {
					case PHASE_SINGLE_SESSION:
					case PHASE_FREE_SKATE:
					case PHASE_TRICK_CHALLENGE:
						// A special needs the skater's unlock bit (skaterIndex + 2) and no trick in
						// progress. It applies only on the side listed in specialTrickSides, and
						// any other side cancels the move.
						if (0 != (unlockFlags & 1 << (skaterIndex + 2)) && skaterSequence == SEQUENCE_RIDE) {
							chooseTrick(true);
							if (midlet.activeSide != Text.specialTrickSides[skaterIndex]) {
								currentTrick = 0;
								midlet.activeSide = 0;
							} else if (midlet.activeSide == 3) {
								startTrick();
							}
						}
						break;
					}
					break;
				case Canvas.KEY_NUM0:
					switch (phase) {
					// The back action goes from the location menu to the skater menu, and from the
					// skater menu and records to the main menu.
					case PHASE_LOCATION_MENU:
						nextPhase = PHASE_SKATER_MENU;
						midlet.phaseChangeRequested = true;
						break;
					case PHASE_SKATER_MENU:
						nextPhase = PHASE_MAIN_MENU;
						midlet.phaseChangeRequested = true;
						break;
					case PHASE_RECORDS:
						nextPhase = PHASE_MAIN_MENU;
						midlet.phaseChangeRequested = true;
						break;
					}
					break;
				case Canvas.KEY_NUM2:
					switch (phase) {
					case PHASE_MAIN_MENU:
						// The menu wraps: up from the first row goes to Quit, index 8.
						if (midlet.menuIndex > 0)
							midlet.menuIndex--;
						else
							midlet.menuIndex = 8;
						break;
					case PHASE_LOCATION_MENU:
						if (midlet.menuIndex > 0) {
							midlet.menuIndex--;
						} else {
							// Up from the first row goes to the last row, which is index 1 or 2
							// depending on whether College is open.
							if ((unlockFlags & 1) == 0)
								midlet.menuIndex = 1;
							else
								midlet.menuIndex = 2;
						}
						break;
					case PHASE_SKATER_MENU:
						if (midlet.menuIndex > 0) {
							midlet.menuIndex--;
						} else {
							midlet.menuIndex = 5;
						}
						break;
					case PHASE_SINGLE_SESSION:
					case PHASE_FREE_SKATE:
					case PHASE_TRICK_CHALLENGE:
						// In setup, up narrows the ramp: each lip moves 2 px inward and the depth
						// rises by 499/256, about 1.95.
						if (roundState == 0) {
							startX += 512;
							endX -= 512;
							controlY -= 499;
							// Pushing past the narrowest shape resets all three values to it
							// together. From the starting startX of 27, one press gives 29 and
							// snaps back to 27, 92 and 116.
							if (startX > FixedPoint.toFixed(27)) {
								startX = FixedPoint.toFixed(27);
								endX = FixedPoint.toFixed(92);
								controlY = FixedPoint.toFixed(116);
							}
							// Slope of -19/18 for the left lip line through (8,93), so startX 27
							// gives startY 93 - 20.06, about 72.9.
							int slope = FixedPoint.divide(FixedPoint.toFixed(-19), FixedPoint.toFixed(18));
							startY = FixedPoint.toFixed(93) + FixedPoint.multiply(startX - FixedPoint.toFixed(8), slope);
							int otherSlope = FixedPoint.divide(FixedPoint.toFixed(19), FixedPoint.toFixed(18));
							// Mirrored slope for the right lip line through (111,93).
							endY = FixedPoint.toFixed(93) + FixedPoint.multiply(endX - FixedPoint.toFixed(111), otherSlope);
							skaterX = startX;
							skaterY = startY;
						} else if (roundState == 1) {
							if (direction == 1) {
								endX -= 512;
								if (endX < FixedPoint.toFixed(92))
									endX = FixedPoint.toFixed(92);
								controlY -= 499;
								if (controlY < FixedPoint.toFixed(116))
									controlY = FixedPoint.toFixed(116);
								int slope = FixedPoint.divide(FixedPoint.toFixed(19), FixedPoint.toFixed(18));
								endY = FixedPoint.toFixed(93) + FixedPoint.multiply(endX - FixedPoint.toFixed(111), slope);
							} else {
								startX += 512;
								if (startX > FixedPoint.toFixed(27))
									startX = FixedPoint.toFixed(27);
								controlY -= 499;
								if (controlY < FixedPoint.toFixed(116))
									controlY = FixedPoint.toFixed(116);
								int slope = FixedPoint.divide(FixedPoint.toFixed(-19), FixedPoint.toFixed(18));
								startY = FixedPoint.toFixed(93) + FixedPoint.multiply(startX - FixedPoint.toFixed(8), slope);
							}
							startPoint.x = startX;
							startPoint.y = startY;
							endPoint.x = endX;
							endPoint.y = endY;
							controlRight.x = startPoint.x + FixedPoint.toFixed(10);
							controlRight.y = controlY;
							controlLeft.x = endPoint.x - FixedPoint.toFixed(10);
							controlLeft.y = controlY;
							buildCurve(CURVE_POINTS);
						} else if (roundState == 2 && skaterSequence == SEQUENCE_RIDE) {
							midlet.pendingAction = 3;
							chooseTrick(false);
							startTrick();
						}
						break;
					case PHASE_PAUSE_MENU:
						if (midlet.menuIndex > 0)
							midlet.menuIndex--;
						else
							midlet.menuIndex = 1;
						break;
					}
					break;
				case Canvas.KEY_NUM4:
					switch (phase) {
					case PHASE_RECORDS:
						// Cycles through the five skaters' records, wrapping from the first to the
						// last.
						if (midlet.menuIndex > 0)
							midlet.menuIndex--;
						else
							midlet.menuIndex = 4;
						midlet.repaintNeeded = true;
						break;
					case PHASE_SINGLE_SESSION:
					case PHASE_FREE_SKATE:
					case PHASE_TRICK_CHALLENGE:
						// While riding or in the air, left picks the second trick of a side.
						if (roundState != 0 && skaterSequence == SEQUENCE_RIDE)
							midlet.pendingAction = 1;
						break;
					}
					break;
				case Canvas.KEY_NUM5:
					switch (phase) {
					case PHASE_TITLE:
					case PHASE_SPLASH:
						// Key 5 cuts the title or splash count to 1, so the screen ends on the
						// next pass.
						phaseTimer = 1;
						break;
					case PHASE_MAIN_MENU:
						switch (midlet.menuIndex) {
						// Tutorial: a trick challenge with no time limit and tutorialMode set.
						// Every mode goes through the skater and location menus first, and
						// resetRound starts it.
						case 0:
							tutorialMode = true;
							midlet.unlockablesForm = null;
							nextPhase = PHASE_SKATER_MENU;
							midlet.phaseChangeRequested = true;
							midlet.menuIndex = 0;
							roundPhase = PHASE_TRICK_CHALLENGE;
							roundState = -1;
							roundTimeLeft = -1;
							break;
						case 1:
							tutorialMode = false;
							midlet.unlockablesForm = null;
							nextPhase = PHASE_SKATER_MENU;
							midlet.phaseChangeRequested = true;
							midlet.menuIndex = 0;
							roundPhase = PHASE_SINGLE_SESSION;
							// A single session runs for 120 seconds.
							roundTimeLeft = 120;
							roundState = -1;
							break;
						case 2:
							tutorialMode = false;
							midlet.unlockablesForm = null;
							nextPhase = PHASE_SKATER_MENU;
							midlet.phaseChangeRequested = true;
							midlet.menuIndex = 0;
							roundPhase = PHASE_FREE_SKATE;
							roundState = -1;
							roundTimeLeft = -1;
							break;
						case 3:
							tutorialMode = false;
							midlet.unlockablesForm = null;
							nextPhase = PHASE_SKATER_MENU;
							midlet.phaseChangeRequested = true;
							midlet.menuIndex = 0;
							roundPhase = PHASE_TRICK_CHALLENGE;
							roundState = -1;
							roundTimeLeft = 120;
							break;
						case 4:
							nextPhase = PHASE_RECORDS;
							midlet.phaseChangeRequested = true;
							break;
						case 5:
							// The unlockables form is built from unlockFlags each time it opens;
							// 0xFC tests the special bits 2 to 7.
							midlet.unlockablesForm = new Form(Text.unlockablesLabel);
							if (0 != (unlockFlags & 1))
								midlet.unlockablesForm.append(Text.collegeUnlockedText);
							else
								midlet.unlockablesForm.append(Text.secondLevelLockedText);
							if ((unlockFlags & 0xFC) != 0) {
								midlet.unlockablesForm.append(Text.specialsUnlockedText);
								for (int i = 0; i < 5; ++i)
									if (0 != (unlockFlags & 1 << (i + 2)))
										midlet.unlockablesForm.append(Text.skaterNames[i]);
							} else {
								midlet.unlockablesForm.append(Text.specialsLockedText);
							}
							midlet.unlockablesForm.append(Text.cheatCodeText);
							if (0 != (unlockFlags & 2))
								midlet.unlockablesForm.append(Text.alwaysSpecialText);
							midlet.unlockablesForm.addCommand(midlet.okCommand);
							midlet.unlockablesForm.addCommand(midlet.backCommand);
							// The form shows at once, and the next pass moves to PHASE_FORM, which
							// stops canvas refreshes.
							midlet.unlockablesForm.setCommandListener(midlet.commandTarget);
							nextPhase = PHASE_FORM;
							midlet.phaseChangeRequested = true;
							midlet.display.setCurrent(midlet.unlockablesForm);
							break;
						case 6:
							nextPhase = PHASE_FORM;
							midlet.phaseChangeRequested = true;
							midlet.display.setCurrent(midlet.helpForm);
							break;
						case 7:
							nextPhase = PHASE_ABOUT_FORM;
							midlet.phaseChangeRequested = true;
							midlet.display.setCurrent(midlet.aboutForm);
							break;
						case 8:
							// Ends the run loop; run then destroys the MIDlet.
							midlet.stopped = true;
							midlet.exitRequested = true;
							break;
						}
						break;
					case PHASE_LOCATION_MENU:
						locationIndex = midlet.menuIndex;
						// Picks the last row whether College is locked or open: locked row 1 gives
						// 1 - 0 and open row 2 gives 2 - 1, both 1. Rows that give 0 or -1 start
						// the round at that location.
						if (midlet.menuIndex - (unlockFlags & 1) == 1) {
							nextPhase = PHASE_SKATER_MENU;
							midlet.phaseChangeRequested = true;
						} else {
							resetRound();
						}
						break;
					case PHASE_SKATER_MENU:
						if (midlet.menuIndex == 5) {
							nextPhase = PHASE_MAIN_MENU;
							midlet.phaseChangeRequested = true;
						} else {
							// Confirms the skater and moves on to the location menu.
							skaterIndex = midlet.menuIndex;
							nextPhase = PHASE_LOCATION_MENU;
							midlet.phaseChangeRequested = true;
							midlet.menuIndex = 0;
							spriteList.count = 0;
						}
						break;
					case PHASE_RECORDS:
						nextPhase = PHASE_MAIN_MENU;
						midlet.phaseChangeRequested = true;
						break;
					case PHASE_SINGLE_SESSION:
					case PHASE_FREE_SKATE:
					case PHASE_TRICK_CHALLENGE:
						if (roundState == 5) {
							// PHASE_UNLOADING has no case in the run loop, so the loop leaves the
							// sprites alone while they are released here. The reload through
							// PHASE_LOADING then saves the session.
							phase = PHASE_UNLOADING;
							midlet.repaintNeeded = false;
							unloadAssets();
							nextPhase = PHASE_LOADING;
							midlet.pendingSave = true;
						} else if (roundState == 0) {
							// Starts the round: the ramp is built from the shape sized in setup,
							// and the one-second round timer begins after 1 ms.
							roundState = 4;
							startPoint.x = startX;
							startPoint.y = startY;
							endPoint.x = endX;
							endPoint.y = endY;
							controlRight.x = startPoint.x + FixedPoint.toFixed(10);
							controlRight.y = controlY;
							controlLeft.x = endPoint.x - FixedPoint.toFixed(10);
							controlLeft.y = controlY;
							buildCurve(CURVE_POINTS);
							midlet.gameTimer = new Timer();
							midlet.timerTask = new TrickTimerTask();
							midlet.gameTimer.schedule(midlet.timerTask, 1L, 1000L);
						}
						break;
					case PHASE_PAUSE_MENU:
						switch (midlet.menuIndex) {
						case 0:
							// Continue shows the round sprites again: skater and status cells
							// first, then the meter of an active grind or lip, and the score icon
							// outside the tutorial. showSkater then leaves only the right skater
							// cell visible.
							spriteList.getCell(0).visible = true;
							spriteList.getCell(1).visible = true;
							spriteList.getCell(2).visible = true;
							spriteList.getCell(3).visible = true;
							spriteList.getCell(4).visible = false;
							if (midlet.activeSide == 1) {
								spriteList.getCell(5).visible = true;
								spriteList.getCell(6).visible = false;
							} else if (midlet.activeSide == 2) {
								spriteList.getCell(5).visible = false;
								spriteList.getCell(6).visible = true;
							}
							if (tutorialMode == false)
								spriteList.getCell(7).visible = true;
							showSkater(skaterSequence >= SEQUENCE_SPECIAL);
							// Phase is restored directly with no change requested, so the round's
							// setup block, which would reload images and reset the round, does not
							// run again.
							phase = savedPhase;
							midlet.phaseChanged = false;
							nextPhase = savedPhase;
							midlet.phaseChangeRequested = false;
							midlet.currentSprite = courseSprite;
							midlet.repaintNeeded = true;
							break;
						case 1:
							// Exiting from the pause menu drops the round and goes through
							// loading, which saves the records and rebuilds the menus.
							if (midlet.gameTimer != null) {
								midlet.timerTask.cancel();
								midlet.gameTimer.cancel();
								midlet.gameTimer = null;
								midlet.timerTask = null;
							}
							midlet.repaintNeeded = false;
							unloadAssets();
							nextPhase = PHASE_LOADING;
							midlet.pendingSave = true;
							break;
						}
						break;
					}
					break;
				case Canvas.KEY_NUM6:
					switch (phase) {
					case PHASE_RECORDS:
						if (midlet.menuIndex < 4)
							midlet.menuIndex++;
						else
							midlet.menuIndex = 0;
						midlet.repaintNeeded = true;
						break;
					case PHASE_SINGLE_SESSION:
					case PHASE_FREE_SKATE:
					case PHASE_TRICK_CHALLENGE:
						// Right also starts a round from setup. The break inside this branch means
						// that press does not set pendingAction.
						if (roundState == 0) {
							roundState = 4;
							startPoint.x = startX;
							startPoint.y = startY;
							endPoint.x = endX;
							endPoint.y = endY;
							controlRight.x = startPoint.x + FixedPoint.toFixed(10);
							controlRight.y = controlY;
							controlLeft.x = endPoint.x - FixedPoint.toFixed(10);
							controlLeft.y = controlY;
							buildCurve(CURVE_POINTS);
							midlet.gameTimer = new Timer();
							midlet.timerTask = new TrickTimerTask();
							midlet.gameTimer.schedule(midlet.timerTask, 1L, 1000L);
							break;
						}
						// While riding or in the air, right picks the third trick of a side.
						if (skaterSequence == SEQUENCE_RIDE)
							midlet.pendingAction = 2;
						break;
					}
					break;
				case Canvas.KEY_NUM7:
					switch (phase) {
					case PHASE_SINGLE_SESSION:
					case PHASE_FREE_SKATE:
					case PHASE_TRICK_CHALLENGE:
						// Raw 7 picks a lip trick on the ramp, started later at the launch, or an
						// air trick in the air (7 plus pendingAction), which starts at once.
						if (skaterSequence == SEQUENCE_RIDE) {
							chooseTrick(false);
							if (midlet.activeSide == 3)
								startTrick();
						}
						break;
					}
					break;
				case Canvas.KEY_NUM8:
					switch (phase) {
					case PHASE_MAIN_MENU:
						// Down wraps from Quit back to the first row.
						if (midlet.menuIndex < 8)
							midlet.menuIndex++;
						else
							midlet.menuIndex = 0;
						break;
					case PHASE_LOCATION_MENU:
						if ((unlockFlags & 1) == 0) {
							if (midlet.menuIndex < 1)
								midlet.menuIndex++;
							else
								midlet.menuIndex = 0;
						} else {
							if (midlet.menuIndex < 2)
								midlet.menuIndex++;
							else
								midlet.menuIndex = 0;
						}
						break;
					case PHASE_SKATER_MENU:
						if (midlet.menuIndex < 5)
							midlet.menuIndex++;
						else
							midlet.menuIndex = 0;
						break;
					case PHASE_SINGLE_SESSION:
					case PHASE_FREE_SKATE:
					case PHASE_TRICK_CHALLENGE:
						// In setup, down widens the ramp, the mirror of up, and going past startX
						// 8 resets all three values to the widest shape: 8, 111 and 153.
						if (roundState == 0) {
							startX -= 512;
							endX += 512;
							controlY += 499;
							if (startX < FixedPoint.toFixed(8)) {
								startX = FixedPoint.toFixed(8);
								endX = FixedPoint.toFixed(111);
								controlY = FixedPoint.toFixed(153);
							}
							int slope = FixedPoint.divide(FixedPoint.toFixed(-19), FixedPoint.toFixed(18));
							startY = FixedPoint.toFixed(93) + FixedPoint.multiply(startX - FixedPoint.toFixed(8), slope);
							int otherSlope = FixedPoint.divide(FixedPoint.toFixed(19), FixedPoint.toFixed(18));
							endY = FixedPoint.toFixed(93) + FixedPoint.multiply(endX - FixedPoint.toFixed(111), otherSlope);
							skaterX = startX;
							skaterY = startY;
						} else if (roundState == 1) {
							if (direction == 1) {
								endX += 512;
								if (endX > FixedPoint.toFixed(111))
									endX = FixedPoint.toFixed(111);
								controlY += 499;
								if (controlY > FixedPoint.toFixed(153))
									controlY = FixedPoint.toFixed(153);
								int slope = FixedPoint.divide(FixedPoint.toFixed(19), FixedPoint.toFixed(18));
								endY = FixedPoint.toFixed(93) + FixedPoint.multiply(endX - FixedPoint.toFixed(111), slope);
							} else {
								startX -= 512;
								if (startX < FixedPoint.toFixed(8))
									startX = FixedPoint.toFixed(8);
								controlY += 499;
								if (controlY > FixedPoint.toFixed(153))
									controlY = FixedPoint.toFixed(153);
								int slope = FixedPoint.divide(FixedPoint.toFixed(-19), FixedPoint.toFixed(18));
								startY = FixedPoint.toFixed(93) + FixedPoint.multiply(startX - FixedPoint.toFixed(8), slope);
							}
							startPoint.x = startX;
							startPoint.y = startY;
							endPoint.x = endX;
							endPoint.y = endY;
							controlRight.x = startPoint.x + FixedPoint.toFixed(10);
							controlRight.y = controlY;
							controlLeft.x = endPoint.x - FixedPoint.toFixed(10);
							controlLeft.y = controlY;
							buildCurve(CURVE_POINTS);
						} else if (roundState == 2 && skaterSequence == SEQUENCE_RIDE) {
							midlet.pendingAction = 3;
							chooseTrick(false);
							startTrick();
						}
						break;
					case PHASE_PAUSE_MENU:
						if (midlet.menuIndex < 1)
							midlet.menuIndex++;
						else
							midlet.menuIndex = 0;
						break;
					}
					break;
				case Canvas.KEY_NUM9:
					switch (phase) {
					case PHASE_SINGLE_SESSION:
					case PHASE_FREE_SKATE:
					case PHASE_TRICK_CHALLENGE:
						// Raw 4, mapped here, picks a grind on the ramp; it is ignored in the air.
						if (skaterSequence == SEQUENCE_RIDE && roundState != 2)
							chooseTrick(false);
						break;
					}
					break;
				}
			}
		}

		/**
		 * Picks the trick from the skater's position, offset by pendingAction 0 to 3. In the air
		 * (state 2) it is side 3 with tricks 7 to 10. Otherwise grindChosen picks a grind (side 1,
		 * tricks 1 to 4) or a lip trick (side 2, tricks 4 to 7). A special always becomes trick
		 * 11.
		 */
		protected void chooseTrick(boolean special) {
			// Example: after LEFT sets pendingAction to 1, raw 7 on the ramp picks trick 5 and raw
			// 4 picks trick 2.
			currentTrick = 0;
			if (roundState == 2) {
				midlet.activeSide = 3;
				currentTrick = 7 + midlet.pendingAction;
			} else {
				if (midlet.grindChosen == false) {
					midlet.activeSide = 2;
					currentTrick = 4 + midlet.pendingAction;
				} else {
					midlet.activeSide = 1;
					currentTrick = 1 + midlet.pendingAction;
				}
			}
			if (special == true)
				currentTrick = 11;
		}

		/**
		 * Banks the combo only when no trick is under way, then checks the single-session unlocks
		 * and score goals.
		 */
		protected void scoreCombo() {
			if (currentTrick == 0) {
				// Adds pendingPoints times the multiplier: 400 points with comboCount 5 adds 2000
				// >>> 1 = 1000.
				midlet.skaterScores[skaterIndex] += (midlet.pendingPoints * midlet.comboCount) >>> 1;
				// Five or more distinct tricks in one banked single-session combo unlock the
				// skater's special, shown through sickScoreText for 100 frames.
				if (phase == PHASE_SINGLE_SESSION && 0 == (unlockFlags & 1 << (skaterIndex + 2)) && countBits(midlet.trickMask) >= 5) {
					unlockFlags |= 1 << (skaterIndex + 2);
					midlet.repaintNeeded = true;
					midlet.sickScoreText = Text.specialUnlockedText;
					midlet.messageUntil = frameCount + 100;
				}
				midlet.pendingPoints = 0;
				midlet.comboCount = 0;
				midlet.trickMask = 0;
				if (phase == PHASE_SINGLE_SESSION) {
					// Each goal message is written to the first message line, so when several
					// goals are passed at once the last one checked is shown.
					if (midlet.skaterScores[skaterIndex] > midlet.highScore) {
						midlet.repaintNeeded = true;
						midlet.highScoreText = Text.highScoreMessage;
						midlet.highScore = 100000000;
						midlet.messageUntil = frameCount + 100;
						// Passing the first goal also sets bit 1 the first time.
						if (0 == (unlockFlags & 2)) {
							unlockFlags |= 2;
							midlet.proScoreText = Text.cheatUnlockedText;
						}
					}
					if (midlet.skaterScores[skaterIndex] > midlet.proScore) {
						midlet.repaintNeeded = true;
						midlet.highScoreText = Text.proScoreMessage;
						midlet.proScore = 100000000;
						midlet.messageUntil = frameCount + 100;
					}
					if (midlet.skaterScores[skaterIndex] > midlet.sickScore) {
						midlet.repaintNeeded = true;
						midlet.highScoreText = Text.sickScoreMessage;
						midlet.sickScore = 100000000;
						midlet.messageUntil = frameCount + 100;
						// Passing the top goal opens College.
						unlockFlags |= 1;
					}
				}
			}
		}

		/**
		 * Starts currentTrick, or with trick 0 only clears the caption. Either way lastTrick is
		 * recorded and, in a challenge, the trick is checked off.
		 */
		protected void startTrick() {
			if (currentTrick == 0)
				statusText = null;
			else if (midlet.pendingPoints > 0) {
				// A leading ".. + " shows that the trick joins a combo that already has points.
				statusText = new StringBuffer().append(".. + ").append(midlet.trickNames[currentTrick - 1]).toString();
			} else {
				statusText = midlet.trickNames[currentTrick - 1];
			}
			if (phase == PHASE_TRICK_CHALLENGE)
				checkOffTrick();
			midlet.lastTrick = currentTrick;
			if (currentTrick != 0) {
				skaterSequence = trickSequence(currentTrick);
				speedLevel = 0;
				// trickScore relies on lastTrick, set just above.
				midlet.pendingPoints += midlet.trickScore();
				// Trick 7 is tracked in bit 13 rather than bit 7; countBits still counts it as one
				// distinct trick.
				if (currentTrick == 7) {
					if ((midlet.trickMask & 8192) == 0) {
						midlet.trickMask |= 8192;
						midlet.comboCount += 2;
					} else {
						midlet.comboCount += 1;
					}
				} else if ((midlet.trickMask & 1 << currentTrick) == 0) {
					midlet.trickMask |= 1 << currentTrick;
					midlet.comboCount += 2;
				} else {
					midlet.comboCount += 1;
				}
				showSkater(skaterSequence >= SEQUENCE_SPECIAL);
				if (skaterSequence >= SEQUENCE_SPECIAL)
					midlet.specialAnimator.setSequence(skaterSequence - SEQUENCE_SPECIAL, false);
				else
					midlet.skaterAnimator.setSequence(skaterSequence, false);
				// A grind meter starts moving against the direction of travel, and a lip meter
				// starts moving down. Both get the slow start of 20 steps and begin from the
				// centre frame.
				if (midlet.activeSide == 1) {
					midlet.steerDirection = (direction == 1) ? (-1) : 1;
					midlet.steerTimer = 20;
					spriteList.getCell(5).visible = true;
					midlet.grindMeter.centerFrame();
				} else if (midlet.activeSide == 2) {
					midlet.steerDirection = -1;
					midlet.steerTimer = 20;
					spriteList.getCell(6).visible = true;
					midlet.lipMeter.centerFrame();
				}
			}
		}

		/**
		 * Builds the launch path at the right end of the ramp and switches to state 2 at its first
		 * sample.
		 */
		protected void launchRight() {
			Point temp = new Point();
			if (midlet.activeSide == 1) {
				int endYInt = FixedPoint.toInt(endPoint.y);
				hipPoint.x = endPoint.x;
				hipPoint.y = endPoint.y;
				// A grind slides to the farther end of the right lip line. Example: endY 89 gives
				// 14 > 4, so it goes to (92,75); endY 81 gives 6 < 12, so it goes to (111,93).
				if (endYInt - 75 > 93 - endYInt) {
					apexPoint.x = FixedPoint.toFixed(92);
					apexPoint.y = FixedPoint.toFixed(75);
					// sidePoint is the midpoint, so the quadratic path becomes a straight segment
					// covered at an even speed.
					sidePoint.x = apexPoint.x + FixedPoint.divide(hipPoint.x - apexPoint.x, FixedPoint.toFixed(2));
					sidePoint.y = apexPoint.y + FixedPoint.divide(hipPoint.y - apexPoint.y, FixedPoint.toFixed(2));
				} else {
					apexPoint.x = FixedPoint.toFixed(111);
					apexPoint.y = FixedPoint.toFixed(93);
					sidePoint.x = hipPoint.x + FixedPoint.divide(apexPoint.x - hipPoint.x, FixedPoint.toFixed(2));
					sidePoint.y = hipPoint.y + FixedPoint.divide(apexPoint.y - hipPoint.y, FixedPoint.toFixed(2));
				}
				// The swap makes the path start at the ramp end (apexPoint, t = 0) and finish at
				// the target (hipPoint, t = 1).
				temp.x = hipPoint.x;
				temp.y = hipPoint.y;
				hipPoint.x = apexPoint.x;
				hipPoint.y = apexPoint.y;
				apexPoint.x = temp.x;
				apexPoint.y = temp.y;
			} else {
				// A jump or lip trick starts and ends at the ramp end.
				hipPoint.x = endPoint.x;
				hipPoint.y = endPoint.y;
				apexPoint.x = endPoint.x;
				apexPoint.y = endPoint.y;
				sidePoint.x = apexPoint.x;
				sidePoint.y = apexPoint.y - FixedPoint.toFixed(15);
				// The control point sits 15 px above the lip plus a part that grows with moveStep,
				// so faster skaters jump higher. The path peaks at half that height, since at t =
				// 0.5 sidePoint carries half the weight.
				sidePoint.y -= FixedPoint.multiply(FixedPoint.toFixed(15), FixedPoint.multiply(moveStep, FixedPoint.HALF));
			}
			buildPath(CURVE_POINTS);
			roundState = 2;
			curvePos = 0;
		}

		/**
		 * Left-end counterpart of launchRight, aiming grinds along the left lip line at (27,75) or
		 * (8,93).
		 */
		protected void launchLeft() {
			Point temp = new Point();
			if (midlet.activeSide == 1) {
				int startYInt = FixedPoint.toInt(startPoint.y);
				hipPoint.x = startPoint.x;
				hipPoint.y = startPoint.y;
				// Same choice as on the right: a startY above 84 means the lower end is near, so
				// the grind goes to (27,75).
				if (startYInt - 75 > 93 - startYInt) {
					apexPoint.x = FixedPoint.toFixed(27);
					apexPoint.y = FixedPoint.toFixed(75);
					sidePoint.x = apexPoint.x - FixedPoint.divide(apexPoint.x - startPoint.x, FixedPoint.toFixed(2));
					sidePoint.y = apexPoint.y + FixedPoint.divide(startPoint.y - apexPoint.y, FixedPoint.toFixed(2));
				} else {
					apexPoint.x = FixedPoint.toFixed(8);
					apexPoint.y = FixedPoint.toFixed(93);
					sidePoint.x = startPoint.x - FixedPoint.divide(startPoint.x - apexPoint.x, FixedPoint.toFixed(2));
					sidePoint.y = startPoint.y + FixedPoint.divide(apexPoint.y - startPoint.y, FixedPoint.toFixed(2));
				}
				temp.x = hipPoint.x;
				temp.y = hipPoint.y;
				hipPoint.x = apexPoint.x;
				hipPoint.y = apexPoint.y;
				apexPoint.x = temp.x;
				apexPoint.y = temp.y;
			} else {
				hipPoint.x = startPoint.x;
				hipPoint.y = startPoint.y;
				apexPoint.x = startPoint.x;
				apexPoint.y = startPoint.y;
				sidePoint.x = hipPoint.x;
				sidePoint.y = hipPoint.y - FixedPoint.toFixed(15);
				sidePoint.y -= FixedPoint.multiply(FixedPoint.toFixed(15), FixedPoint.multiply(moveStep, FixedPoint.HALF));
			}
			buildPath(CURVE_POINTS);
			roundState = 2;
			curvePos = 0;
		}

		/**
		 * Resets the chosen skater's session results and the combo, sets the ramp to its narrowest
		 * shape, and requests the mode's round phase.
		 */
		protected void resetRound() {
			for (int i = 0; i < 4; ++i)
				trickSlots[i] = -1;
			trickSlotCount = 0;
			// The challenge goal is 11 tricks in the tutorial and 8 otherwise.
			if (tutorialMode)
				maxTrickCount = 11;
			else
				maxTrickCount = 8;
			skaterCounts[skaterIndex] = 0;
			midlet.skaterScores[skaterIndex] = 0;
			midlet.pendingPoints = 0;
			midlet.comboCount = 0;
			midlet.trickMask = 0;
			nextPhase = roundPhase;
			midlet.phaseChangeRequested = true;
			skaterSequence = SEQUENCE_SETUP;
			speedLevel = 0;
			direction = 1;
			// The skater starts on the left lip at (27,75), riding right toward the right lip at
			// (92,75).
			skaterX = FixedPoint.toFixed(27);
			skaterY = FixedPoint.toFixed(75);
			moveStep = baseStep;
			roundState = 0;
			midlet.activeSide = 0;
			currentTrick = 0;
			midlet.pendingAction = 0;
			statusText = null;
			startX = skaterX;
			startY = skaterY;
			endX = FixedPoint.toFixed(92);
			endY = skaterY;
			curveHeight = FixedPoint.toFixed(59);
			controlY = FixedPoint.toFixed(116);
			startPoint.x = skaterX;
			startPoint.y = skaterY;
			endPoint.x = endX;
			endPoint.y = endY;
			controlRight.x = startPoint.x + FixedPoint.toFixed(10);
			controlRight.y = controlY;
			controlLeft.x = endPoint.x - FixedPoint.toFixed(10);
			controlLeft.y = controlY;
			// The curve is ready before setup, so the skater has a ramp even before the shape is
			// changed.
			buildCurve(CURVE_POINTS);
		}

		/**
		 * Maps directional game actions to keypad codes (UP to 2, LEFT to 4, RIGHT to 6, DOWN to
		 * 8, FIRE to 5) and passes every other key to mapKeyCode. Every handler then switches on
		 * these codes.
		 */
		protected int mapGameAction(int keyCode) {
			int action = -1;
			// Raw 4 is the grind key, even on handsets that also report it as Left.
			switch (keyCode == Canvas.KEY_NUM4 ? 0 : getGameAction(keyCode)) {
			case Canvas.UP:
				action = Canvas.KEY_NUM2;
				break;
			case Canvas.LEFT:
				action = Canvas.KEY_NUM4;
				break;
			case Canvas.RIGHT:
				action = Canvas.KEY_NUM6;
				break;
			case Canvas.DOWN:
				action = Canvas.KEY_NUM8;
				break;
			case Canvas.FIRE:
				action = Canvas.KEY_NUM5;
				break;
			default:
				action = mapKeyCode(keyCode);
			}
			return action;
		}

		// Soft keys: -21 selects, -20 opens the pause menu in game or goes back elsewhere.
		protected int mapKeyCode(int keyCode) {
			int action = -1;
			switch (keyCode) {
			// Returns -1 for any code not listed, so unknown keys do nothing.
			case -21:
				action = Canvas.KEY_NUM5;
				break;
			case -20:
				switch (phase) {
				case PHASE_SINGLE_SESSION:
				case PHASE_FREE_SKATE:
				case PHASE_TRICK_CHALLENGE:
					// The pause menu opens only in a running round; -1 is returned so the key does
					// nothing else.
					if (roundState != 5) {
						savedPhase = phase;
						nextPhase = PHASE_PAUSE_MENU;
						midlet.phaseChangeRequested = true;
					}
					return action;
				default:
					action = Canvas.KEY_NUM0;
					return action;
				}
			case Canvas.KEY_STAR:
				action = Canvas.KEY_STAR;
				break;
			// Raw 4 and 7 choose the grind or lip side through grindChosen before they are mapped.
			case Canvas.KEY_NUM4:
				midlet.grindChosen = true;
				action = Canvas.KEY_NUM9;
				break;
			case Canvas.KEY_NUM7:
				midlet.grindChosen = false;
				action = Canvas.KEY_NUM7;
				break;
			}
			return action;
		}

		/**
		 * Only releasing the key recorded as held frees input, so a second key pressed and
		 * released meanwhile has no effect.
		 */
		protected void keyReleased(int keyCode) {
			if (keyCode == midlet.keyHeld)
				midlet.keyHeld = 0;
		}

		/**
		 * Hides the meter and plays the exit animation (trickSequence + 2) or the bail (sequence 2).
		 * State 3 then returns to riding.
		 */
		protected void endTrick(boolean bailed) {
			if (midlet.activeSide == 1) {
				spriteList.getCell(5).visible = false;
			} else if (midlet.activeSide == 2) {
				spriteList.getCell(6).visible = false;
			}
			if (bailed)
				skaterSequence = SEQUENCE_BAIL;
			else
				skaterSequence = trickSequence(currentTrick) + 2;
			// The exit animation is played by the animator that owns its index.
			speedLevel = 0;
			showSkater(skaterSequence >= SEQUENCE_SPECIAL);
			if (skaterSequence >= SEQUENCE_SPECIAL)
				midlet.specialAnimator.setSequence(skaterSequence - SEQUENCE_SPECIAL, false);
			else
				midlet.skaterAnimator.setSequence(skaterSequence, false);
			roundState = 3;
		}

		/**
		 * Rebuilds the ramp for the way back from where the launch path ended, then returns to
		 * riding with the trick cleared.
		 */
		protected void turnAround() {
			if (direction == 1) {
				endX = hipPoint.x;
				endY = hipPoint.y;
				// The left lip mirrors the right one: endX 100 gives startX 27 - 8 = 19.
				startX = FixedPoint.toFixed(27) - (endX - FixedPoint.toFixed(92));
				int slope = FixedPoint.divide(FixedPoint.toFixed(-19), FixedPoint.toFixed(18));
				startY = FixedPoint.toFixed(93) + FixedPoint.multiply(startX - FixedPoint.toFixed(8), slope);
				// After a grind or a grind attempt, the depth snaps to match the new end. An end
				// at x 92 gives the narrow 116, and an end at 111, with its mirror at 8, gives the
				// deep 153.
				if (midlet.activeSide == 1 || currentTrick == 1 || currentTrick == 2 || currentTrick == 3) {
					if (endX <= FixedPoint.toFixed(93))
						controlY = FixedPoint.toFixed(116);
					else
						controlY = FixedPoint.toFixed(153);
				}
				// Riding left starts from the last sample, point 21.
				curvePos = FixedPoint.toFixed(21);
				direction = 0;
			} else {
				startX = hipPoint.x;
				startY = hipPoint.y;
				endX = FixedPoint.toFixed(92) + (FixedPoint.toFixed(27) - startX);
				int slope = FixedPoint.divide(FixedPoint.toFixed(19), FixedPoint.toFixed(18));
				endY = FixedPoint.toFixed(93) + FixedPoint.multiply(endX - FixedPoint.toFixed(111), slope);
				if (midlet.activeSide == 1 || currentTrick == 1 || currentTrick == 2 || currentTrick == 3) {
					if (startX >= FixedPoint.toFixed(26))
						controlY = FixedPoint.toFixed(116);
					else
						controlY = FixedPoint.toFixed(153);
				}
				curvePos = 0;
				direction = 1;
			}
			startPoint.x = startX;
			startPoint.y = startY;
			endPoint.x = endX;
			endPoint.y = endY;
			controlRight.x = startPoint.x + FixedPoint.toFixed(10);
			controlRight.y = controlY;
			controlLeft.x = endPoint.x - FixedPoint.toFixed(10);
			controlLeft.y = controlY;
			buildCurve(CURVE_POINTS);
			moveStep = baseStep;
			skaterSequence = SEQUENCE_RIDE;
			speedLevel = 0;
			midlet.skaterAnimator.setSequence(skaterSequence, false);
			showSkater(false);
			// scoreCombo banks only while currentTrick is still 0, and currentTrick is cleared
			// just below. A combo is therefore scored on the first landing after a jump made with
			// no trick. Landings right after a trick leave the combo running.
			scoreCombo();
			roundState = 1;
			midlet.activeSide = 0;
			currentTrick = 0;
			midlet.pendingAction = 0;
			statusText = null;
		}

		/**
		 * Returns the animation sequence index for a trick. Sequence 0 is riding, 1 the setup pose
		 * and 2 the bail. Grind and lip tricks (1 to 6) sit 3 apart so that index + 1 is the hold,
		 * advanced in the run loop, and index + 2 is the exit used by endTrick. Indexes of 25 and
		 * up belong to specialAnimator, offset by 25.
		 */
		protected int trickSequence(int trick) {
			// Example: tailslide (2) starts at 6, holds at 7 and exits at 8. The special (11) maps
			// to 25, which specialAnimator plays as its sequence 0.
			int sequence = 0;
			switch (trick) {
			case 1:
				sequence = SEQUENCE_5050;
				break;
			case 2:
				sequence = SEQUENCE_TAILSLIDE;
				break;
			case 3:
				sequence = SEQUENCE_NOSESLIDE;
				break;
			case 4:
				sequence = SEQUENCE_HANDPLANT;
				break;
			case 5:
				sequence = SEQUENCE_DISASTER;
				break;
			case 6:
				sequence = SEQUENCE_NOSEPICK;
				break;
			case 7:
				sequence = SEQUENCE_TAILGRAB;
				break;
			case 8:
				sequence = SEQUENCE_MELON;
				break;
			case 9:
				sequence = SEQUENCE_INDY;
				break;
			case 10:
				sequence = SEQUENCE_360;
				break;
			case 11:
				sequence = SEQUENCE_SPECIAL;
				break;
			}
			return sequence;
		}

		/**
		 * Called when the setup animation ends.
		 */
		protected void startRiding() {
			roundState = 1;
			currentTrick = 0;
			moveStep = baseStep;
		}

		void refresh() {
			// serviceRepaints waits for paint to finish, so each loop pass and each load step is
			// on screen before the code goes on.
			repaint();
			serviceRepaints();
		}

		/**
		 * Advances the bar in 4 steps of 25%, or 5 steps of 20% when a save is due. Setting the
		 * phase to PHASE_LOADING makes paint show the loading screen.
		 */
		private void loadAssets() {
			int phaseCount;
			int index = 0;
			int stepPercent;

			if (midlet.pendingSave)
				phaseCount = 5;
			else
				phaseCount = 4;
			stepPercent = 100 / phaseCount;
			// Loading runs on the game thread, so the loop does nothing else until it returns.
			phase = PHASE_LOADING;
			midlet.currentSprite = null;
			System.gc();
			// The loading image is painted once while repaintNeeded is set. Later refreshes skip
			// the background, so the image can be dropped before the bar appears to free its
			// memory.
			midlet.currentSprite = new Cell("hs", 120, 138, true);
			spriteList.count = 0;
			midlet.repaintNeeded = true;
			System.gc();
			refresh();
			midlet.currentSprite = null;
			System.gc();
			midlet.progressBar = new ProgressBar(10, 153, 100, 4, 0);
			refresh();
			System.gc();
			midlet.progressBar.advance(stepPercent);
			refresh();
			if (midlet.pendingSave) {
				// Saving happens here, after the round images are gone, with its own bar step.
				midlet.saveRecords();
				midlet.pendingSave = false;
				midlet.progressBar.advance(stepPercent);
				refresh();
			}
			midlet.currentSprite = new Cell("ui", DESIGN_WIDTH, DESIGN_HEIGHT, true);
			System.gc();
			midlet.progressBar.advance(stepPercent);
			refresh();
			// Menu cursor image; cell 0 of every menu list uses it.
			labelSprite = new Cell("uib", CURSOR_WIDTH, 7, false);
			System.gc();
			midlet.progressBar.advance(stepPercent);
			refresh();
			// Skater card image, whose frames are indexed by skater.
			statusLeftSprite = new Cell("sc", 23, 24, false);
			System.gc();
			midlet.progressBar.fill();
			refresh();
			nextPhase = PHASE_MAIN_MENU;
			midlet.phaseChangeRequested = true;
			midlet.progressBar = null;
			System.gc();
		}

		/**
		 * Loads the course images under the loading screen in 15 steps of 6% (90%), then fills
		 * the bar. The phase is restored so the caller's round setup continues.
		 */
		private void loadLevelAssets() {
			// Runs from the round's setup block. While phase reads PHASE_LOADING, paint shows the
			// loading text and no phase case in keyPressed matches.
			int previousPhase = phase;
			phase = PHASE_LOADING;
			midlet.currentSprite = null;
			System.gc();
			midlet.currentSprite = new Cell("hs", 120, 138, true);
			spriteList.count = 0;
			midlet.repaintNeeded = true;
			System.gc();
			refresh();
			midlet.currentSprite = null;
			System.gc();
			midlet.progressBar = new ProgressBar(10, 153, 100, 4, 0);
			refresh();
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			// The skater frame images go into the same fields the menus use for the cursor;
			// loadAssets puts the menu images back.
			labelSprite = new Cell("tl", 25, 29, false);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			rightLabelSprite = new Cell("tr", 25, 29, false);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			if (locationIndex == 0)
				courseSprite = new Cell("alc", DESIGN_WIDTH, DESIGN_HEIGHT, true);
			else
				courseSprite = new Cell("cal", DESIGN_WIDTH, DESIGN_HEIGHT, true);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			// Special image names use the skater number from 1: skater 2 loads "ss3l" and "ss3r".
			String specialLeftName = new StringBuffer().append("ss").append(skaterIndex + 1).append("l").toString();
			String specialRightName = new StringBuffer().append("ss").append(skaterIndex + 1).append("r").toString();
			specialLeftSprite = new Cell(specialLeftName, Text.skaterSpriteWidths[skaterIndex], Text.skaterSpriteHeights[skaterIndex], false);
			System.gc();
			specialRightSprite = new Cell(specialRightName, Text.skaterSpriteWidths[skaterIndex], Text.skaterSpriteHeights[skaterIndex], false);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			midlet.specialAnimator.load(specialLeftName, specialLeftSprite);
			System.gc();
			midlet.specialAnimator.loadOther(specialRightName, specialRightSprite);
			specialLeftName = null;
			specialRightName = null;
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			verticalBarSprite = new Cell("vb", 9, 33, false);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			horizontalBarSprite = new Cell("hb", 34, 14, false);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			scoreIconSprite = new Cell("sc", 23, 24, false);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			statusLeftSprite = new Cell("hl", 66, 22, true);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			statusRightSprite = new Cell("hr", 66, 22, true);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			midlet.lipMeter.load("vb", verticalBarSprite);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			midlet.grindMeter.load("hb", horizontalBarSprite);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			midlet.skaterAnimator.load("tl", labelSprite);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			midlet.skaterAnimator.loadOther("tr", rightLabelSprite);
			System.gc();
			midlet.progressBar.advance(6);
			refresh();
			cursorSprite = new Cell("uib", CURSOR_WIDTH, 7, false);
			System.gc();
			midlet.progressBar.fill();
			refresh();
			midlet.progressBar = null;
			// The course image becomes the background for the round.
			midlet.currentSprite = courseSprite;
			layoutSprites();
			phase = previousPhase;
			System.gc();
		}

		// Sprite list slots: 0/1 skater, 2/3 status, 4 cursor, 5 horizontal bar, 6 vertical bar, 7 score icon, 8/9 special.
		private void layoutSprites() {
			// The order of the addCell calls fixes the slot numbers that showSkater, startTrick,
			// endTrick and the pause menu use.
			System.gc();
			spriteList.addCell(labelSprite, 0, 80, 0, false);
			midlet.skaterAnimator.setSprite(spriteList.getCell(0));
			spriteList.addCell(rightLabelSprite, 0, 80, 0, true);
			midlet.skaterAnimator.setOtherSprite(spriteList.getCell(1));
			spriteList.addCell(statusLeftSprite, 0, screenHeight - 22, 0, true);
			spriteList.addCell(statusRightSprite, screenWidth - 66, screenHeight - 22, 0, true);
			spriteList.addCell(cursorSprite, 2, 30 + 10 * midlet.menuIndex + 2, 0, false);
			spriteList.addCell(horizontalBarSprite, (screenWidth - 34) / 2, (screenHeight - 14) / 2, 0, false);
			midlet.grindMeter.setSprite(spriteList.getCell(5));
			spriteList.addCell(verticalBarSprite, (screenWidth - 9) / 2, (screenHeight - 33) / 2, 0, false);
			midlet.lipMeter.setSprite(spriteList.getCell(6));
			// In tutorial mode the score icon starts hidden.
			if (tutorialMode)
				spriteList.addCell(scoreIconSprite, 0, 0, skaterIndex, false);
			else
				spriteList.addCell(scoreIconSprite, 0, 0, skaterIndex, true);
			// The special sprites start hidden; showSkater shows one of them when a special plays.
			spriteList.addCell(specialLeftSprite, 0, 80, 0, false);
			midlet.specialAnimator.setSprite(spriteList.getCell(8));
			spriteList.addCell(specialRightSprite, 0, 80, 0, false);
			midlet.specialAnimator.setOtherSprite(spriteList.getCell(9));
		}

		/**
		 * Drops every round image and message so that gc can reclaim them before the menu images
		 * load.
		 */
		private void unloadAssets() {
			spriteList.reset();
			midlet.highScoreText = null;
			midlet.proScoreText = null;
			midlet.sickScoreText = null;
			scoreIconSprite = null;
			cursorSprite = null;
			statusLeftSprite = null;
			statusRightSprite = null;
			midlet.currentSprite = null;
			courseSprite = null;
			midlet.skaterAnimator.release();
			midlet.grindMeter.release();
			midlet.lipMeter.release();
			midlet.specialAnimator.release();
			rightLabelSprite = null;
			labelSprite = null;
			horizontalBarSprite = null;
			verticalBarSprite = null;
			specialLeftSprite = null;
			specialRightSprite = null;
			System.gc();
		}

		/**
		 * Shows only one of the four skater cells: cells 0 and 8 face left when direction is 0,
		 * and cells 1 and 9 when it is 1; special picks cell 8 or 9.
		 */
		private void showSkater(boolean special) {
			spriteList.getCell(0).visible = (special == false && direction == 0);
			spriteList.getCell(1).visible = (special == false && direction != 0);
			spriteList.getCell(8).visible = (special == true && direction == 0);
			spriteList.getCell(9).visible = (special == true && direction != 0);
		}

		/**
		 * Counts bits 0 to 30 of value; trickMask uses only bits 1 to 13.
		 */
		public int countBits(int value) {
			int count = 0;
			for (int bit = 0; bit < 31; ++bit) {
				if ((value & 1 << bit) != 0)
					count++;
			}
			return count;
		}
	}
}
