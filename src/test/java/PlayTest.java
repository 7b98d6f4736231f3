/*
 * Plays the MIDlet end to end through Game's helpers. Each test starts it under MicroEmulator,
 * presses keys or picks soft-key commands, then waits on THPS4's static fields, private fields
 * read by reflection, the record store or screen pixels. THPS4's statics and the emulator carry
 * over between tests, so tearDown stops the MIDlet and cancels its session timer before the next
 * start. A single wait gives up after 20 seconds, and the rule below bounds a whole test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * One test for each part of the game a player uses, played through the MIDlet as MicroEmulator
 * runs it.
 */
public class PlayTest {
	/**
	 * Covers the start, every key press and every wait, so a test that chains several slow waits
	 * can run out here before any single wait fails.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(90);

	@After
	public void tearDown() throws Exception {
		// Returns at once if no test started the MIDlet. When a test has already quit it, the
		// pause and destroy are skipped but the timer is still cancelled.
		Game.stop();
	}

	@Test
	public void startShowsTheSplashScreensAndLoadsTheMainMenu() {
		Game.start();
		// 100 frames at a handset's pace: some seconds.
		Game.sleep(1500);
		// The title is still up after the wait, so it does not move on without a key.
		assertEquals(THPS4.PHASE_TITLE, THPS4.phase);
		// The handset's select key, which it reports as Fire, skips a splash as the soft key does.
		Game.press(Game.FIRE);
		// A fixed sleep and not inPhase, so the exact phase can be checked: Fire moved one splash
		// on and not two.
		Game.sleep(1000);
		assertEquals(THPS4.PHASE_SPLASH, THPS4.phase);
		Game.press(Game.SELECT);
		Game.inPhase(THPS4.PHASE_MAIN_MENU);
		assertTrue(Game.current() instanceof THPS4.GameCanvas);
	}

	@Test
	public void mainMenuWrapsAndSelectOpensTheRow() {
		Game.startToMenu();
		Game.press(Game.UP);
		// Up from row 0 wraps to the last row, index 8. Three Downs then go 8 to 0 to 1 to 2.
		assertEquals(8, Game.field("menuIndex"));
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(2, Game.field("menuIndex"));
		Game.press(Game.SELECT);
		Game.inPhase(THPS4.PHASE_SKATER_MENU);
		// Row 2 is free skate, which round(2, ...) uses below. roundPhase holds the chosen mode
		// while the skater menu runs.
		assertEquals(THPS4.PHASE_FREE_SKATE, THPS4.roundPhase);
	}

	@Test
	public void tutorialIsAnUntimedChallengeWithKeyHints() {
		Game.startToMenu();
		// Row 0 with the first skater gives the tutorial, which runs as a trick challenge with
		// tutorialMode set.
		Game.round(0, 0);
		assertEquals(THPS4.PHASE_TRICK_CHALLENGE, THPS4.phase);
		assertTrue(THPS4.tutorialMode);
		assertEquals(11, THPS4.maxTrickCount);
		Game.ride();
		Game.waitFor("a listed trick", () -> THPS4.trickSlotCount > 0);
		// The tutorial clock sits below -1, apart from free skate's -1, and the round never
		// reaches state 5, the time-up state the single-session test waits for.
		assertTrue(THPS4.roundTimeLeft < -1);
		assertNotEquals(5, THPS4.roundState);
		// A red level of 32 or less in the 20 by 10 band at the canvas's top left means dark hint
		// pixels are drawn there.
		Game.waitFor("the hints drawn from the left edge", () -> Game.darkest(0, 0, 20, 10) <= 32);
	}

	@Test
	public void singleSessionScoresReachesAGoalAndEndsAtTimeUp() throws Exception {
		Game.startToMenu();
		Game.round(1, 0);
		assertEquals(THPS4.PHASE_SINGLE_SESSION, THPS4.phase);
		assertEquals(120, THPS4.roundTimeLeft);
		assertEquals("High Score: 5000", Game.field("highScoreText"));
		Game.ride();
		((int[]) Game.field("skaterScores"))[0] = 5000;
		Game.perform(1);
		Game.waitFor("the combo banked", () -> Game.score() > 5000);
		assertEquals(Text.highScoreMessage, Game.field("highScoreText"));
		assertEquals(2, THPS4.unlockFlags & 2);
		// A clock of 1 reaches time-up within a tick instead of 120 seconds.
		THPS4.roundTimeLeft = 1;
		Game.waitFor("the session over", () -> THPS4.roundState == 5);
		Game.press(Game.SELECT);
		Game.inPhase(THPS4.PHASE_MAIN_MENU);
		// Leaving the session with select stores its score as the first skater's best.
		assertTrue(THPS4.bestScores[0] > 5000);
	}

	@Test
	public void freeSkateIsUntimedWithNoGoals() {
		Game.startToMenu();
		Game.round(2, 0);
		assertEquals(THPS4.PHASE_FREE_SKATE, THPS4.phase);
		assertNull(Game.field("highScoreText"));
		Game.ride();
		// Time enough for a timed clock to move. Here it stays at -1 and no trick is listed.
		Game.sleep(2500);
		assertEquals(-1, THPS4.roundTimeLeft);
		assertEquals(0, THPS4.trickSlotCount);
	}

	@Test
	public void trickChallengeListsTricksAndCountsTheOnesDone() {
		Game.startToMenu();
		Game.round(3, 0);
		assertEquals(THPS4.PHASE_TRICK_CHALLENGE, THPS4.phase);
		assertFalse(THPS4.tutorialMode);
		assertEquals(8, THPS4.maxTrickCount);
		Game.ride();
		Game.waitFor("a listed trick", () -> THPS4.trickSlotCount > 0);
		// The first listed trick comes only after the clock has run for a while, so by then the
		// time has dropped below 120.
		assertTrue(THPS4.roundTimeLeft < 120);
		// The listed number, 1 to 9, is turned into its keys by perform.
		Game.perform(THPS4.trickSlots[0]);
		Game.waitFor("the trick counted", () -> THPS4.skaterCounts[0] == 1);
	}

	@Test
	public void skaterSelectSetsTheSkaterAndMainMenuGoesBack() {
		Game.startToMenu();
		Game.press(Game.SELECT);
		Game.inPhase(THPS4.PHASE_SKATER_MENU);
		// Up from the first skater row reaches the row that leads back to the main menu.
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		Game.inPhase(THPS4.PHASE_MAIN_MENU);
		// Row 1 with the fourth skater. The checks that follow are that skater's step and the name
		// in trick slot 10.
		Game.round(1, 3);
		assertEquals(3, THPS4.skaterIndex);
		assertEquals(192, THPS4.baseStep);
		assertEquals(Text.crookedGrindName, ((String[]) Game.field("trickNames"))[10]);
	}

	@Test
	public void locationSelectGreysLockedCollegeAndLeadsWhereItsLabelsSay() {
		Game.startToMenu();
		Game.press(Game.SELECT);
		Game.inPhase(THPS4.PHASE_SKATER_MENU);
		Game.press(Game.SELECT);
		Game.inPhase(THPS4.PHASE_LOCATION_MENU);
		// The short College label in grey on the row at 68, the longer Skater Menu in black at 83.
		assertEquals(64, Game.darkest(6, 68, 60, 11));
		assertEquals(120, Game.darkest(46, 68, 20, 11));
		assertEquals(0, Game.darkest(46, 83, 20, 11));
		// While College is locked, one Down and select end in the skater menu. With bit 1 of
		// unlockFlags set, the same keys start a round at location 1.
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.inPhase(THPS4.PHASE_SKATER_MENU);
		THPS4.unlockFlags |= 1;
		Game.press(Game.SELECT);
		Game.inPhase(THPS4.PHASE_LOCATION_MENU);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		// The mode is still row 0's from the first select, so the round is a trick challenge.
		Game.waitFor("the round", () -> THPS4.phase == THPS4.PHASE_TRICK_CHALLENGE);
		assertEquals(1, THPS4.locationIndex);
	}

	@Test
	public void ridingARoundDoesTricksOnTheRampAndInTheAirBailsAndScoresCombos() {
		Game.startToMenu();
		Game.round(2, 0);
		// At the ramp set-up, Down lowers startX and Up restores it, and Right starts the ride
		// just as select does in Game.ride.
		int narrow = THPS4.startX;
		Game.press(Game.DOWN);
		assertTrue(THPS4.startX < narrow);
		Game.press(Game.UP);
		assertEquals(narrow, THPS4.startX);
		Game.press(Game.RIGHT);
		Game.waitFor("riding", () -> THPS4.roundState == 1);
		// Trick 7 is Trick in a plain jump, and currentTrick shows it straight after the press.
		Game.perform(7);
		assertEquals(7, THPS4.currentTrick);
		// Trick 2 is Left then Grind early on the ramp.
		Game.perform(2);
		Game.waitFor("the grind", () -> THPS4.roundState == 2);
		assertEquals(2, THPS4.currentTrick);
		// Toward the bailing end, the travel direction's, then back.
		int meterX = THPS4.spriteList.getCell(5).x;
		int sign = THPS4.direction == 1 ? 1 : -1;
		Game.press(sign > 0 ? Game.RIGHT : Game.LEFT);
		Game.waitFor("the meter steered", () -> (THPS4.spriteList.getCell(5).x - meterX) * sign > 1);
		Game.press(sign > 0 ? Game.LEFT : Game.RIGHT);
		Game.waitFor("the landing", () -> THPS4.roundState == 1);
		// After the landing the two tricks leave a combo count of 4. The banked score is then
		// twice the pending points, which fits points times comboCount over 2.
		assertEquals(4, Game.field("comboCount"));
		int points = (Integer) Game.field("pendingPoints");
		Game.waitFor("the combo banked", () -> Game.score() > 0);
		assertEquals(points * 2, Game.score());
		Game.perform(4);
		Game.waitFor("the lip trick", () -> THPS4.roundState == 2);
		// Up during the lip trick makes the skater bail, and the bail clears the pending points.
		Game.press(Game.UP);
		Game.waitFor("the bail", () -> THPS4.skaterSequence == THPS4.SEQUENCE_BAIL);
		assertEquals(0, Game.field("pendingPoints"));
		Game.waitFor("riding again", () -> THPS4.roundState == 1);
	}

	@Test
	public void specialNeedsItsUnlockAndItsSide() {
		Game.startToMenu();
		Game.round(2, 3);
		Game.ride();
		// Before the unlock, Special alone starts nothing.
		Game.press(Game.SPECIAL);
		assertEquals(0, THPS4.currentTrick);
		// Crooked Grind: once unlocked, a grind special, cancelled on the lip.
		THPS4.unlockFlags |= 1 << (3 + 2);
		Game.waitFor("the start of a ride", () -> THPS4.roundState == 1 && THPS4.speedLevel <= 2);
		// Even once unlocked, Special does nothing until Grind has picked the side. After Grind it
		// gives trick 11.
		Game.press(Game.SPECIAL);
		assertEquals(0, THPS4.currentTrick);
		Game.press(Game.GRIND);
		Game.press(Game.SPECIAL);
		assertEquals(11, THPS4.currentTrick);
		Game.waitFor("the special", () -> THPS4.roundState == 2);
		assertTrue(THPS4.skaterSequence >= THPS4.SEQUENCE_SPECIAL);
		// One of the two cells, 8 or 9, shows during the special.
		assertTrue(THPS4.spriteList.getCell(8).visible || THPS4.spriteList.getCell(9).visible);
		Game.waitFor("the landing", () -> THPS4.roundState == 1);
		// At least the 200 that RulesTest gets from trickScore for trick 11.
		assertTrue((Integer) Game.field("pendingPoints") >= 200);
	}

	@Test
	public void pauseMenuContinuesTheRoundAndExitSaves() throws Exception {
		Game.startToMenu();
		Game.round(1, 0);
		Game.ride();
		Game.press(Game.BACK);
		Game.inPhase(THPS4.PHASE_PAUSE_MENU);
		int time = THPS4.roundTimeLeft;
		Game.sleep(1500);
		// While the pause menu is up, the clock holds for 1.5 seconds.
		assertEquals(time, THPS4.roundTimeLeft);
		// The first pause row continues the round, and the second exits to the main menu.
		Game.press(Game.SELECT);
		assertEquals(THPS4.PHASE_SINGLE_SESSION, THPS4.phase);
		Game.waitFor("the clock again", () -> THPS4.roundTimeLeft < time);
		Game.press(Game.BACK);
		Game.inPhase(THPS4.PHASE_PAUSE_MENU);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.inPhase(THPS4.PHASE_MAIN_MENU);
		// Exiting saved the eleven records into the store named by the game title.
		assertEquals(11, RecordStore.openRecordStore(Text.gameTitle, false).getNumRecords());
	}

	@Test
	public void recordsShowEachSkatersBestAndBackReturns() throws Exception {
		Game.start();
		// The store is filled before the menu loads it. The third record, id 3, holds the bytes 0,
		// 0, 0, 99, which come back as bestScores[2] = 99.
		RecordStore store = RecordStore.openRecordStore(Text.gameTitle, true);
		for (int i = 1; i <= 11; i++)
			store.addRecord(new byte[] { 0, 0, 0, (byte) (i == 3 ? 99 : 0) }, 0, 4);
		Game.toMenu();
		for (int i = 0; i < 4; i++)
			Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.inPhase(THPS4.PHASE_RECORDS);
		// Left from skater 0 wraps to 4. Three Rights then go 4 to 0 to 1 to 2.
		Game.press(Game.LEFT);
		assertEquals(4, Game.field("menuIndex"));
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(2, Game.field("menuIndex"));
		assertEquals(99, THPS4.bestScores[2]);
		Game.press(Game.BACK);
		Game.inPhase(THPS4.PHASE_MAIN_MENU);
	}

	@Test
	public void unlockablesFormShowsTheUnlocksAndTheCheatCode() {
		Game.startToMenu();
		// College, the specials, and bit 4, which the form shows as skaterNames[2]. The texts join
		// in that order and end with the cheat code.
		THPS4.unlockFlags = 1 | 2 | 1 << 4;
		for (int i = 0; i < 5; i++)
			Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitFor("the form", () -> Game.current() instanceof Form);
		Form form = (Form) Game.current();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < form.size(); i++)
			text.append(((StringItem) form.get(i)).getText());
		assertEquals(Text.collegeUnlockedText + Text.specialsUnlockedText + Text.skaterNames[2] + Text.cheatCodeText
				+ Text.alwaysSpecialText, text.toString());
		Game.command("Back");
		Game.inPhase(THPS4.PHASE_MAIN_MENU);
	}

	@Test
	public void helpFormOpensAndDoneReturns() {
		Game.startToMenu();
		for (int i = 0; i < 6; i++)
			Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitFor("the form", () -> Game.current() instanceof Form);
		assertEquals(Text.helpLabel, ((Form) Game.current()).getTitle());
		Game.command("Done");
		Game.inPhase(THPS4.PHASE_MAIN_MENU);
		assertTrue(Game.current() instanceof THPS4.GameCanvas);
	}

	@Test
	public void aboutFormShowsTheSuiteVersionAndDoneReturns() {
		Game.startToMenu();
		// Two Ups from row 0 wrap to row 7, the About form. A single Up, as in the quit tests,
		// reaches row 8.
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		Game.waitFor("the form", () -> Game.current() instanceof Form);
		Form form = (Form) Game.current();
		assertEquals(Text.aboutLabel, form.getTitle());
		assertEquals("1.0.0", ((StringItem) form.get(1)).getText());
		Game.command("Done");
		Game.inPhase(THPS4.PHASE_MAIN_MENU);
	}

	@Test
	public void quitSavesTheRecordsAndEndsTheMidlet() throws Exception {
		Game.startToMenu();
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		// Passes once the bridge's current MIDlet is no longer this one.
		Game.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
		assertEquals(11, RecordStore.openRecordStore(Text.gameTitle, false).getNumRecords());
	}

	@Test
	public void recordsAreReadBackAtTheNextStart() {
		Game.startToMenu();
		THPS4.bestScores[1] = 777;
		THPS4.bestCounts[4] = 6;
		THPS4.unlockFlags = 1;
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		Game.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
		// The same emulator, with the same record store, starts the MIDlet again.
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Game.waitFor("a new start", () -> MIDletBridge.getCurrentMIDlet() instanceof THPS4);
		Game.midlet = (THPS4) MIDletBridge.getCurrentMIDlet();
		// The fields are static, so the 0 shows the new start clears the flags. The saved values
		// return once the menu is reached.
		assertEquals(0, THPS4.unlockFlags);
		Game.toMenu();
		assertEquals(777, THPS4.bestScores[1]);
		assertEquals(6, THPS4.bestCounts[4]);
		assertEquals(1, THPS4.unlockFlags);
	}

	@Test
	public void hostPauseStopsTheLoopAndTheClockAndResumeRestartsThem() throws Exception {
		Game.startToMenu();
		Game.round(1, 0);
		Game.ride();
		// A host pause drops both the game thread and the timer. Over 1.5 seconds neither the
		// clock nor curvePos moves, and the records are saved.
		MIDletBridge.getMIDletAccess(Game.midlet).pauseApp();
		assertNull(Game.field("gameThread"));
		assertNull(Game.field("gameTimer"));
		int time = THPS4.roundTimeLeft;
		int position = THPS4.curvePos;
		Game.sleep(1500);
		assertEquals(time, THPS4.roundTimeLeft);
		assertEquals(position, THPS4.curvePos);
		assertEquals(11, RecordStore.openRecordStore(Text.gameTitle, false).getNumRecords());
		// startApp brings back both the clock and the ride.
		MIDletBridge.getMIDletAccess(Game.midlet).startApp();
		Game.waitFor("the clock again", () -> THPS4.roundTimeLeft < time);
		assertNotEquals(position, THPS4.curvePos);
	}
}
