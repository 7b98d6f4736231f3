/**
 * Holds the program's fixed text and tuning numbers as static fields and has no logic: menu and
 * screen labels, trick names with their key hints, per-level and per-skater tables, session
 * messages, and help and credit texts. The int fields are final compile-time constants, which Java
 * copies into the classes that use them, so changing one needs those classes rebuilt. The String
 * fields are not final and can be reassigned while the program runs.
 */
class Text
{
    public static String gameTitle = "THPS4";

    public final static int maxTrickSlots = 9;
    public final static int levelCount = 5;

    public final static int scoreLimit = 100;
    public final static int comboLimit = 100;

    public final static int menuTop = 138;
    public final static int menuSpacing = 10;

    public final static int listWidth = 153;
    public final static int barWidth = 100;

    /**
     * Equal to keyGrind and to the 4 shown in the grind hints and help text; each is a separate
     * literal, so changing the key means changing all of them.
     */
    public final static int grindButton = 4;

    public final static int stateIdle = 0;
    public final static int modeSingle = 0;
    public final static int gamePhase = 2;
    public final static int phaseResults = 6;

    /**
     * More repeated values: menuStep equals menuSpacing at 10, and iconHeight equals iconSize at
     * 27, again as separate literals that change independently.
     */
    public final static int menuRowHeight = 30;
    public final static int lineHeight = 58;
    public final static int keyGrind = 4;
    public final static int menuStep = 10;
    public final static int fontBaseline = 46;
    public final static int screenHalf = 128;
    public final static int iconSize = 27;
    public final static int iconY = 38;
    public final static int iconHeight = 27;
    public final static int iconSpacing = 28;
    public final static int titleY = 52;

    /**
     * The menu and title labels are single-line, with no newlines, unlike the help and credit
     * texts.
     */
    public static String loadingText = "Loading...";
    public static String singleSessionLabel = "Single Session";
    public static String freeSkateLabel = "Free Skate";
    public static String trickChallengeLabel = "Trick Challenge";
    public static String tutorialLabel = "Tutorial";
    public static String recordsLabel = "Records";
    public static String unlockablesLabel = "Unlockables";
    public static String helpLabel = "Help";
    public static String aboutLabel = "About";
    public static String quitLabel = "Quit";

    public static String selectLocationLabel = "Select Location";
    public static String selectSkaterLabel = "Select Skater";

    public static String currentRecordsLabel = "< Current Records >";
    public static String highestScoreLabel = "Highest Score";
    public static String mostLabel = "Most";
    public static String tricksLinkedLabel = "Tricks Linked";

    /**
     * Five names, the same count as levelCount and as each per-skater array, so one skater index
     * fits all of them.
     */
    public static String[] skaterNames =
    {
        "Tony Hawk",
        "Bob Burnquist",
        "Steve Caballero",
        "Kareem Campbell",
        "Rune Glifberg"
    };

    public static String mainMenuLabel = "Main Menu";
    public static String alcatrazLabel = "Alcatraz";
    public static String collegeLabel = "College";
    public static String skaterMenuLabel = "Skater Menu";
    public static String pauseMenuLabel = "Pause Menu";
    public static String continueGameLabel = "Continue Game";
    public static String exitGameLabel = "Exit Game";

    /**
     * Each hint reads type, trick name, then keys: a lone digit is that key alone, and a leading <
     * or > followed by a comma is a direction pressed first, as tricksHelpText describes with Left
     * or Right before the grind or trick key.
     */
    public static String grind5050Hint = "GRIND 50-50 4";
    public static String grindTailslideHint = "GRIND Tailslide <, 4";
    public static String grindNoseslideHint = "GRIND Noseslide >, 4";
    public static String lipHandplantHint = "LIP Handplant 7";
    public static String lipDisasterHint = "LIP Disaster <, 7";
    public static String lipNosepickHint = "LIP Nosepick >, 7";
    public static String airTailgrabHint = "AIR Tailgrab 7";
    public static String airMelonHint = "AIR Melon <, 7";
    public static String airIndyHint = "AIR Indy >, 7";

    /**
     * The first nine names follow the hints in the same order, three each for grind, lip and air;
     * the last six have no hint.
     */
    public static String trick5050Name = "50-50";
    public static String tailslideName = "Tailslide";
    public static String noseslideName = "Noseslide";
    public static String handplantName = "Handplant";
    public static String disasterName = "Disaster";
    public static String nosepickName = "Nosepick";
    public static String tailgrabName = "Tailgrab";
    public static String melonName = "Melon";
    public static String indyName = "Indy";
    public static String spin360Name = "360";
    public static String indy900Name = "Indy 900";
    public static String rocketAirName = "Rocket Air";
    public static String japanAirName = "1Ft. Japan";
    public static String crookedGrindName = "Crooked Grind";
    public static String backflipName = "Backflip";

    public static String emptyText = "";

    /**
     * Parallel tables with one entry per level, five to match levelCount; reading index 1 across
     * gives at most 3 tricks, 24 seconds and a target score of 17.
     */
    public static final int[] levelMaxTricks = { 3, 3, 3, 1, 3 };
    public static final int[] levelTimeSeconds = { 23, 24, 24, 20, 20 };
    public static final int[] levelTargetScores = { 20, 17, 18, 26, 19 };

    /**
     * Indexed by skater. The side (1 grind, 2 lip, 3 air) on which each skater's special may be
     * done, and the frame size of the special strips.
     */
    public static final int[] specialTrickSides = { 3, 3, 3, 1, 3 };
    public static final int[] skaterSpriteWidths = { 25, 25, 25, 25, 25 };
    public static final int[] skaterSpriteHeights = { 29, 29, 29, 29, 29 };

    public static String sessionOverText = "Session Over";
    public static String pressRightSoftkeyText = "Press Right Softkey";
    public static String cheatUnlockedText = "Cheat unlocked";
    /**
     * These two open and close with a newline, as the help and credit texts do, so joining them in
     * order puts each on its own line.
     */
    public static String specialsLockedText = "\nSpecials all locked\n";
    public static String specialsUnlockedText = "\nSpecials unlocked:\n";
    public static String specialUnlockedText = "Special unlocked";
    public static String secondLevelLockedText = "2nd Level: locked\n";
    public static String collegeUnlockedText = "College unlocked!\n";
    public static String cheatCodeText = "\nCheat code:";
    public static String highScoreMessage = "Got High Score!";
    public static String proScoreMessage = "Got Pro Score!";
    public static String sickScoreMessage = "Got Sick Score!";
    public static String alwaysSpecialText = "Always Special - doasuper (Cheat Code for use in THPS4 on Next Gen Console systems.)";
    public static String timeLabel = "Time";
    public static String scoreLabel = "Score";
    /**
     * The number is part of each label, not appended at runtime, so a speed outside 6 to 10 has no
     * label here.
     */
    public static String speed6Label = "Speed: 6";
    public static String speed7Label = "Speed: 7";
    public static String speed8Label = "Speed: 8";
    public static String speed9Label = "Speed: 9";
    public static String speed10Label = "Speed: 10";

    /**
     * Spaced 32 apart from 192 to 320, so pathXn equals 192 + 32 × (n − 1).
     */
    public final static int pathX1 = 192;
    public final static int pathX2 = 224;
    public final static int pathX3 = 256;
    public final static int pathX4 = 288;
    public final static int pathX5 = 320;

    /**
     * Starts with a space so it can follow a trick name directly: melonName + spinSuffix gives
     * "Melon + 180".
     */
    public static String spinSuffix = " + 180";

    /**
     * Each later section opens with \n and the one before it ends with one, so joining the help
     * texts in order leaves a blank line between sections.
     */
    public static String movementHelpText = "Movement:\nPress Up and Down to move within ramp.\n";
    public static String tricksHelpText = "\nTricks:\nGrind ramp's edge by pressing 'Grind' (4) on the ramp.\n\nAir trick by pressing the 'Trick' (7) in the air.\n\nLip trick by pressing 'Trick' (7) on the ramp.\n\nDo alternate tricks by pressing Left or Right on the D-Pad before a grind, lip or air trick.\n\nLink up trick combos by performing consecutive tricks and not bailing.\n";
    public static String specialsHelpText = "\nSpecials:\nUse the (*) button to do special tricks.\n\nUnlock the specials by performing a combo with 5+ unique tricks in Single Session mode.\n";
    public static String singleSessionHelpText = "\nSingle Session:\nComplete level objectives. Beat High Scores to unlock the next level.\n";
    public static String trickChallengeHelpText = "\nTrick Challenge:\nTricks appear on screen. They are cleared as you perform them.\n";
    public static String versionLabel = "Version: ";
    /**
     * The credit and legal paragraphs each open with a newline like the help texts, so they stack
     * as separate blocks when joined; customerServiceText alone has no trailing newline.
     */
    public static String publishersText = "\nCo-Published by:\nNorthwind Distribution, Ltd. and Bluefield Wireless Corp.\n";
    public static String developersText = "\nDeveloped by:\nLakeside Studio\nAlex Reed\nSam Porter\nJordan Blake\nCasey Moore\nTaylor Quinn\nMorgan Hale\n";
    public static String copyrightText = "\n\u00a9 2002 Northwind, Ltd. and its affiliates. All rights reserved. Published and distributed by Northwind Distribution, Ltd. Northwind is a registered trademark and Northwind O2, Tony Hawk's Pro Skater and Pro Skater are trademarks of Northwind, Ltd. and its affiliates. All rights reserved. Tony Hawk is a trademark of Tony Hawk.\n";
    public static String trademarkNoticeText = "\nBluefield and Bluefield Wireless are trademarks of Bluefield Wireless Corp.\n";
    public static String customerServiceText = "\nCustomer Service:\nSend email to help@bluefield.example";

    public static String doneLabel = "Done";
    public static String backLabel = "Back";
}
