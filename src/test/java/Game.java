import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

/**
 * Runs THPS4 as its host does: MicroEmulator starts the MIDlet with the project's handset profile
 * and suite descriptor, the test presses the handset's keys and waits for what the game shows.
 */
class Game {
	static final int SELECT = -21;
	static final int BACK = -20;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int GRIND = '4';
	static final int TRICK = '7';
	static final int SPECIAL = '*';

	static THPS4 midlet;

	static void start() {
		Headless.main(new String[] { "--appclassloader", "system", "--device", "handset/device.xml",
				"--propertiesjad", "target/Program.jad", "THPS4" });
		waitFor("the game's canvas", () -> current() instanceof THPS4.GameCanvas);
		midlet = (THPS4) MIDletBridge.getCurrentMIDlet();
	}

	static void startToMenu() {
		start();
		toMenu();
	}

	/** Skips both splash screens with select and waits for the main menu. */
	static void toMenu() {
		inPhase(THPS4.PHASE_TITLE);
		press(SELECT);
		inPhase(THPS4.PHASE_SPLASH);
		press(SELECT);
		inPhase(THPS4.PHASE_MAIN_MENU);
	}

	/** From the main menu: the row's mode, the skater and the location, up to the ramp set-up. */
	static void round(int row, int skater) {
		for (int i = 0; i < row; i++)
			press(DOWN);
		press(SELECT);
		inPhase(THPS4.PHASE_SKATER_MENU);
		for (int i = 0; i < skater; i++)
			press(DOWN);
		press(SELECT);
		inPhase(THPS4.PHASE_LOCATION_MENU);
		press(SELECT);
		waitFor("the ramp set-up", () -> THPS4.phase >= THPS4.PHASE_SINGLE_SESSION && THPS4.phase <= THPS4.PHASE_TRICK_CHALLENGE && THPS4.roundState == 0 && THPS4.spriteList.count == 10);
		settle();
	}

	/** Starts the ride and waits until the skater rides the ramp. */
	static void ride() {
		press(SELECT);
		waitFor("riding", () -> THPS4.roundState == 1);
	}

	/**
	 * Does trick 1 to 10 as a player would: Left or Right picks the second or third of each
	 * three, Grind (1 to 3) or Trick (4 to 6) early on the ramp, Trick in a plain jump (7 to 9),
	 * and Up in a plain jump for 10.
	 */
	static void perform(int trick) {
		boolean air = trick >= 7;
		waitFor(air ? "a plain jump" : "the start of a ride", () -> THPS4.currentTrick == 0 && THPS4.skaterSequence == THPS4.SEQUENCE_RIDE
				&& (air ? THPS4.roundState == 2 : THPS4.roundState == 1 && THPS4.speedLevel <= 2));
		if (trick == 10) {
			press(UP);
			return;
		}
		if ((trick - 1) % 3 == 1)
			press(LEFT);
		else if ((trick - 1) % 3 == 2)
			press(RIGHT);
		press(trick <= 3 ? GRIND : TRICK);
	}

	static int score() {
		return ((int[]) field("skaterScores"))[THPS4.skaterIndex];
	}

	/** The darkest red level in a band of the handset's screen, canvas coordinates. */
	static int darkest(int x, int y, int width, int height) {
		Rectangle paintable = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
		MutableImage screen = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
		int[] pixels = new int[width * height];
		screen.getRGB(pixels, 0, width, paintable.x + x, paintable.y + y, width, height);
		int darkest = 255;
		for (int pixel : pixels)
			darkest = Math.min(darkest, (pixel >> 16) & 0xff);
		return darkest;
	}

	static Displayable current() {
		MIDlet current = MIDletBridge.getCurrentMIDlet();
		return current == null ? null : Display.getDisplay(current).getCurrent();
	}

	static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		settle();
	}

	/** Chooses a command of the current screen, as the handset's soft key under its label does. */
	static void command(String label) {
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (Object ui : access.getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				access.commandAction(command, access.getCurrent());
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** Waits for the phase and for its set-up, which runs in the frame after the switch. */
	static void inPhase(int phase) {
		waitFor("phase " + phase, () -> THPS4.phase == phase);
		settle();
	}

	/** Two frames of the game loop. */
	static void settle() {
		sleep(150);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException exception) {
			throw new RuntimeException(exception);
		}
	}

	static Object field(String name) {
		try {
			Field field = THPS4.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(midlet);
		} catch (ReflectiveOperationException exception) {
			throw new RuntimeException(exception);
		}
	}

	/** Ends the MIDlet as the host does, and the session timer that a round left running. */
	static void stop() throws Exception {
		if (midlet == null)
			return;
		// Paused first, so that no frame is drawn while destroyApp drops the images.
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			MIDletBridge.getMIDletAccess(midlet).pauseApp();
			settle();
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
		Timer timer = (Timer) field("gameTimer");
		if (timer != null)
			timer.cancel();
		midlet = null;
	}
}
