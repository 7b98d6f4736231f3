/*
 * Checks the rules of play directly on THPS4 and its helpers (Animator, FixedPoint,
 * TrickTimerTask, CellList), with the MIDlet started once and paused at the main menu. Tests write
 * THPS4's statics directly and its private instance fields through set, then call the method under
 * test and assert the result. Each test sets every field it reads, since earlier tests leave
 * theirs behind. Game.stop runs once after the whole class.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules that play rests on, run on the game's own classes while the host has paused the
 * MIDlet, so that its loop does not run between the steps.
 */
public class RulesTest {
	/**
	 * The menu's canvas, kept so tests can call scoreCombo on it.
	 */
	static THPS4.GameCanvas canvas;

	@BeforeClass
	public static void pauseAtTheMenu() {
		Game.startToMenu();
		canvas = (THPS4.GameCanvas) Game.current();
		// Stops the loop, so it cannot overwrite the fields the tests set between steps.
		MIDletBridge.getMIDletAccess(Game.midlet).pauseApp();
	}

	@AfterClass
	public static void stop() throws Exception {
		Game.stop();
	}

	/**
	 * Looks the field up only in the target's own class, not in a superclass. A missing name
	 * throws NoSuchFieldException.
	 */
	static void set(Object target, String name, int value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(target, value);
	}

	@Test
	public void animatorStepsTheShippedTracks() {
		// Direction 0 uses the first set and its left cell; direction 1, further down, switches to
		// the other.
		THPS4.direction = 0;
		Animator skater = new Animator();
		Cell left = new Cell();
		Cell right = new Cell();
		skater.load("tl", left);
		skater.loadOther("tr", right);
		// Riding: seven frames, reset to the middle, stopping at the last.
		skater.setSequence(0, false);
		// From the middle, index 3 of seven frames, three steps reach index 6, and the fourth step
		// reports the end.
		skater.centerFrame();
		for (int i = 0; i < 3; i++)
			assertTrue(skater.nextFrame());
		assertFalse(skater.nextFrame());
		skater.applyFrame(10, 20);
		assertEquals(10, left.x);
		assertEquals(29, left.height);
		// The other set and sprite face the other way.
		THPS4.direction = 1;
		// Sequence 24 with direction 1 shows the right cell and hides the left.
		skater.setSequence(24, false);
		skater.applyFrame(10, 20);
		assertTrue(right.visible);
		assertFalse(left.visible);

		Animator meter = new Animator();
		Cell bar = new Cell();
		meter.load("hb", bar);
		// When looping, stepping back never reports an end: the eighth step still returns true and
		// lands where x is 14. After setSequence with looping off, prevFrame returns false.
		meter.setSequence(0, true);
		meter.centerFrame();
		meter.applyFrame(0, 0);
		assertEquals(7, bar.x);
		for (int i = 0; i < 7; i++)
			assertTrue(meter.prevFrame());
		assertTrue(meter.prevFrame());
		meter.applyFrame(0, 0);
		assertEquals(14, bar.x);
		meter.setSequence(0, false);
		assertFalse(meter.prevFrame());

		Animator special = new Animator();
		special.load("ss4l", new Cell());
		special.setSequence(2, false);
		assertTrue(special.nextFrame());
	}

	@Test
	public void fixedPointArithmetic() {
		// The asserts fit one unit = 256: 1.5 times 2 is 768, or 3.0. toInt(-1) gives -1, rounding
		// down and not toward zero. roundToInt takes 384 (1.5) up to 2 and 383 down to 1.
		assertEquals(768, FixedPoint.multiply(384, 512));
		assertEquals(384, FixedPoint.divide(768, 512));
		assertEquals(-1, FixedPoint.toInt(-1));
		assertEquals(2, FixedPoint.roundToInt(384));
		assertEquals(1, FixedPoint.roundToInt(383));
		assertEquals(6, FixedPoint.multiplyDivide(4, 3, 2));
		assertEquals(5, FixedPoint.abs(-5));
	}

	@Test
	public void curveAndPathRunBetweenTheirEndPoints() {
		THPS4.startPoint.x = FixedPoint.toFixed(27);
		THPS4.startPoint.y = FixedPoint.toFixed(75);
		THPS4.endPoint.x = FixedPoint.toFixed(92);
		THPS4.endPoint.y = FixedPoint.toFixed(75);
		THPS4.controlRight.x = FixedPoint.toFixed(37);
		THPS4.controlRight.y = FixedPoint.toFixed(116);
		THPS4.controlLeft.x = FixedPoint.toFixed(82);
		THPS4.controlLeft.y = FixedPoint.toFixed(116);
		// The first sample equals the start point and sample 21, the last, equals the end point.
		// The middle sample is lower, with a larger y.
		THPS4.buildCurve(THPS4.CURVE_POINTS);
		assertEquals(THPS4.startPoint.x, THPS4.curvePoints[0].x);
		assertEquals(THPS4.startPoint.y, THPS4.curvePoints[0].y);
		assertEquals(THPS4.endPoint.x, THPS4.curvePoints[21].x);
		assertEquals(THPS4.endPoint.y, THPS4.curvePoints[21].y);
		assertTrue(THPS4.curvePoints[11].y > THPS4.startPoint.y);

		// A grind: from the takeoff (apex) straight to the coping (hip), the side point halfway.
		THPS4.apexPoint.x = FixedPoint.toFixed(92);
		THPS4.apexPoint.y = FixedPoint.toFixed(75);
		THPS4.hipPoint.x = FixedPoint.toFixed(111);
		THPS4.hipPoint.y = FixedPoint.toFixed(93);
		THPS4.sidePoint.x = (THPS4.apexPoint.x + THPS4.hipPoint.x) / 2;
		THPS4.sidePoint.y = (THPS4.apexPoint.y + THPS4.hipPoint.y) / 2;
		THPS4.buildPath(THPS4.CURVE_POINTS);
		assertEquals(THPS4.apexPoint.x, THPS4.curveSamples[0].x);
		assertEquals(THPS4.apexPoint.y, THPS4.curveSamples[0].y);
		// The path only has to come within one unit of the hip.
		assertEquals(THPS4.hipPoint.x, THPS4.curveSamples[21].x, FixedPoint.ONE);
		assertEquals(THPS4.hipPoint.y, THPS4.curveSamples[21].y, FixedPoint.ONE);
	}

	@Test
	public void repeatsOfOneTrickEarnLessAndGrindsAndSpecialsMore() throws Exception {
		THPS4 game = Game.midlet;
		// The same inputs give a smaller score on each call, so trickScore counts repeats as it
		// goes: 150, 112, 75, 37, then a floor of 15.
		int[] grind = { 150, 112, 75, 37, 15, 15 };
		THPS4.currentTrick = 1;
		set(game, "activeSide", 1);
		set(game, "lastTrick", 1);
		set(game, "previousTrick", 0);
		for (int points : grind)
			assertEquals(points, game.trickScore());
		set(game, "activeSide", 3);
		set(game, "lastTrick", 7);
		THPS4.currentTrick = 7;
		// A jump trick on side 3 is worth 100, and the special, trick 11, is worth 200.
		assertEquals(100, game.trickScore());
		set(game, "lastTrick", 11);
		THPS4.currentTrick = 11;
		assertEquals(200, game.trickScore());
	}

	@Test
	public void landingBanksPointsTimesTheMultiplierAndUnlocksTheGoals() throws Exception {
		THPS4 game = Game.midlet;
		int[] scores = (int[]) Game.field("skaterScores");
		THPS4.skaterIndex = 1;
		THPS4.unlockFlags = 0;
		THPS4.phase = THPS4.PHASE_SINGLE_SESSION;
		set(game, "highScore", THPS4.HIGH_SCORE_GOAL);
		set(game, "proScore", THPS4.PRO_SCORE_GOAL);
		set(game, "sickScore", THPS4.SICK_SCORE_GOAL);
		// A landing after a trick keeps the combo running.
		THPS4.currentTrick = 4;
		set(game, "pendingPoints", 300);
		set(game, "comboCount", 5);
		canvas.scoreCombo();
		assertEquals(0, scores[1]);
		// Five distinct tricks, x2.5, past the High Score.
		THPS4.currentTrick = 0;
		scores[1] = 4900;
		set(game, "trickMask", 2 | 4 | 8 | 16 | 8192);
		// 300 pending times comboCount 5 over 2 is 750, and 4900 plus 750 is 5650. That crosses
		// the High Score and unlocks bit 1 and bit 3 for skater 1.
		canvas.scoreCombo();
		assertEquals(5650, scores[1]);
		assertEquals(Text.highScoreMessage, Game.field("highScoreText"));
		assertEquals(Text.cheatUnlockedText, Game.field("proScoreText"));
		assertEquals(Text.specialUnlockedText, Game.field("sickScoreText"));
		assertEquals(2 | 1 << 3, THPS4.unlockFlags);
		// Banking resets the combo.
		assertEquals(0, Game.field("comboCount"));
		// Past the Sick Score: the second location.
		scores[1] = 20000;
		set(game, "pendingPoints", 10);
		set(game, "comboCount", 2);
		// A score past 20000 reaches the Sick Score and unlocks bit 0, College.
		canvas.scoreCombo();
		assertEquals(Text.sickScoreMessage, Game.field("highScoreText"));
		assertEquals(1, THPS4.unlockFlags & 1);
		// Outside a single session nothing is unlocked.
		THPS4.phase = THPS4.PHASE_FREE_SKATE;
		THPS4.skaterIndex = 2;
		set(game, "trickMask", 2 | 4 | 8 | 16 | 32);
		set(game, "pendingPoints", 100);
		set(game, "comboCount", 10);
		// 100 times 10 over 2 banks 500 onto skater 2's score of 0, but free skate sets no unlock
		// bit.
		canvas.scoreCombo();
		assertEquals(500, scores[2]);
		assertEquals(0, THPS4.unlockFlags & 1 << 4);
	}

	@Test
	public void aListedTrickIsCountedAndTheListMovesUp() {
		THPS4.skaterIndex = 0;
		THPS4.skaterCounts[0] = 0;
		THPS4.trickSlots = new int[] { 3, 5, 7, -1 };
		THPS4.trickSlotCount = 3;
		THPS4.currentTrick = 9;
		// Trick 9 is not in the list, so nothing changes. Trick 5 sits at index 1: it is removed,
		// 7 and -1 move up, the count drops to 2 and the skater's count rises.
		THPS4.checkOffTrick();
		assertArrayEquals(new int[] { 3, 5, 7, -1 }, THPS4.trickSlots);
		assertEquals(0, THPS4.skaterCounts[0]);
		THPS4.currentTrick = 5;
		THPS4.checkOffTrick();
		assertArrayEquals(new int[] { 3, 7, -1, -1 }, THPS4.trickSlots);
		assertEquals(2, THPS4.trickSlotCount);
		assertEquals(1, THPS4.skaterCounts[0]);
	}

	@Test
	public void sessionClockCountsDownAndAddsATrickEveryFiveSeconds() {
		THPS4.phase = THPS4.PHASE_TRICK_CHALLENGE;
		THPS4.roundState = 1;
		THPS4.tutorialMode = false;
		THPS4.roundTimeLeft = 120;
		THPS4.trickSlots = new int[] { -1, -1, -1, -1 };
		THPS4.trickSlotCount = 0;
		// run is called by hand, so no Timer is involved and each call is one tick.
		TrickTimerTask tick = new TrickTimerTask();
		for (int i = 0; i < 5; i++)
			tick.run();
		// Five ticks: 120 becomes 115, and one trick between 1 and 9 is added.
		assertEquals(115, THPS4.roundTimeLeft);
		assertEquals(1, THPS4.trickSlotCount);
		int first = THPS4.trickSlots[0];
		assertTrue(first >= 1 && first <= 9);
		for (int i = 0; i < 15; i++)
			tick.run();
		assertEquals(3, THPS4.trickSlotCount);
		// After twenty ticks there have been four additions, pushing the first trick down to index
		// 3, while trickSlotCount reads 3.
		assertEquals(first, THPS4.trickSlots[3]);
		THPS4.roundState = 5;
		tick.run();
		// In state 5, and outside a timed phase, a tick leaves the clock at 100.
		assertEquals(100, THPS4.roundTimeLeft);
		THPS4.phase = THPS4.PHASE_FREE_SKATE;
		THPS4.roundState = 1;
		tick.run();
		assertEquals(100, THPS4.roundTimeLeft);
	}

	@Test
	public void cellListCoversEveryOldPlaceBeforeDrawing() {
		Image background = Image.createImage(60, 10);
		fill(background, 0x0000ff);
		Cell red = new Cell();
		red.init(fill(Image.createImage(10, 10), 0xff0000), 0, 0, 10, 10, 0, true);
		Cell green = new Cell();
		green.init(fill(Image.createImage(10, 10), 0x00ff00), 0, 0, 10, 10, 0, true);
		CellList list = new CellList(2);
		list.addCell(red, 0, 0, 0, true);
		list.addCell(green, 20, 0, 0, true);
		Image screen = Image.createImage(60, 10);
		// The first draw paints red at 0 and green at 20 onto the blank screen.
		list.drawAll(screen.getGraphics(), background);
		// The first cell moves onto the second's old place, the second away.
		list.getCell(0).x = 20;
		list.getCell(1).x = 40;
		list.drawAll(screen.getGraphics(), background);
		// The old place of red is back to blue background, and red now covers green's old place.
		// drawAll must restore every old place before it draws any cell, or green's restore would
		// wipe red.
		assertEquals(0x0000ff, pixel(screen, 5));
		assertEquals(0xff0000, pixel(screen, 25));
		assertEquals(0x00ff00, pixel(screen, 45));
	}

	/**
	 * Returns the image so that fill can be nested in init.
	 */
	static Image fill(Image image, int color) {
		Graphics graphics = image.getGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		return image;
	}

	/**
	 * Reads one pixel from row 5 and drops the alpha byte.
	 */
	static int pixel(Image image, int x) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, 5, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
