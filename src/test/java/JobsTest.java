import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class JobsTest {
	@After
	public void tearDown() throws Exception {
		Game.stop();
	}

	@Test
	public void startShowsTheSplashScreensAndLoadsTheMainMenu() {
		Game.start();
		assertEquals(THPS4.PHASE_0, THPS4.phase);
		Game.startToMenu();
	}

	@Test
	public void aboutFormShowsTheSuiteVersionAndDoneReturns() {
		Game.startToMenu();
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		Game.waitFor("the About form", () -> Game.current() instanceof Form);
		Form form = (Form) Game.current();
		assertEquals("About", form.getTitle());
		assertEquals("1.0.0", ((javax.microedition.lcdui.StringItem) form.get(1)).getText());
		Game.command("Done");
		Game.inPhase(THPS4.PHASE_3);
		Game.waitFor("the canvas", () -> Game.current() instanceof THPS4.GameCanvas);
	}
}
