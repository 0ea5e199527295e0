/*
 * Plays the host's lifecycle calls on the running MIDlet through its MIDletAccess, then checks
 * MainCanvas's fields, the threads found by threadIn and the level the DeviceControl stub last
 * recorded. NAME_ASCENDING runs the pause test before the destroy test, which ends the MIDlet, so
 * no test can follow it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DeviceControl;

/** The host's calls: pauseApp and startApp hold and resume the loop; destroyApp ends it, the lights and the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostTest {

	/**
	 * Taken once after start and shared by both tests.
	 */
	static MIDletAccess host;

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start("CTmidlet");
		Menus.toMainMenu();
		host = MIDletBridge.getMIDletAccess();
	}

	@Test
	public void pauseAppHoldsTheLoopAndStartAppResumesIt() throws Exception {
		MainCanvas c = MainCanvas.instance;
		host.pauseApp();
		assertTrue(c.paused);
		Menus.press(Menus.DOWN);
		// The main menu opens with the cursor on 0, so a DOWN that was taken would have moved it
		// to 1.
		assertEquals("no key is taken while paused", 0, c.cursorIndex);
		// Paused, the loop thread still sits in runGameLoop, so pausing idles it rather than
		// ending it.
		assertTrue("the loop idles", EmulatorHarness.threadIn("MainCanvas", "runGameLoop"));
		host.startApp();
		assertFalse(c.paused);
		Menus.press(Menus.DOWN);
		assertEquals(1, c.cursorIndex);
	}

	@Test
	public void quitByDestroyAppEndsTheLoopTheLightsAndTheMidlet() throws Exception {
		assertEquals("lights on while running", 100, DeviceControl.lights);
		host.destroyApp(true);
		// Polls for up to 5 s, because the MIDlet's thread may still be leaving run after
		// destroyApp returns.
		EmulatorHarness.waitFor(() -> !EmulatorHarness.threadIn("CTmidlet", "run"), 5000);
		assertFalse(EmulatorHarness.threadIn("MainCanvas", "runGameLoop"));
		// The stub keeps only the last level asked for, so 0 shows that the last setLights call
		// turned the lights off.
		assertEquals("lights off", 0, DeviceControl.lights);
		assertFalse("destroyed: the emulator's launcher runs", MIDletBridge.getCurrentMIDlet() instanceof CTmidlet);
	}
}
