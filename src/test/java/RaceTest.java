import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

/** A single race on level 0, from the menu: countdown, keys, pause, the finish and its records, and a race left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

	static final int LEFT = 52, RIGHT = 54, BRAKE = 48, PAUSE = -6;

	static MainCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start("CTmidlet");
		Menus.toMainMenu();
		c = MainCanvas.instance;
		// a player past the first (tutorial) race, which flag 59 would run instead of level 0
		c.saveData[59] = 0;
		c.saveData[60] = 1;
	}

	static void hold(int key, long millis) throws Exception {
		EmulatorHarness.display().keyPressed(key);
		Thread.sleep(millis);
		EmulatorHarness.display().keyReleased(key);
	}

	@Test
	public void a_countdownThenSteeringBrakeAndTheRoadEdge() throws Exception {
		Menus.startRace();
		assertEquals(0, c.saveData[67]);
		assertTrue("the countdown holds the car", c.introStage < 5 && c.trackPosition == 0);
		EmulatorHarness.waitFor(() -> c.isBossFight && c.playerSpeed > 2000, 10000);
		int pos = c.playerPos;
		hold(LEFT, 400);
		assertTrue("left steers left", c.playerPos < pos - 2000);
		pos = c.playerPos;
		hold(RIGHT, 800);
		assertTrue("right steers right", c.playerPos > pos + 2000);
		int fps = c.playerSpeed;
		hold(BRAKE, 600);
		assertTrue("the brake slows the car", c.playerSpeed < fps - 500);
		hold(LEFT, 3000);
		assertTrue("the road edge damages the car", c.damageLevel > 0);
		EmulatorHarness.savePng(new File("target/shots/race.png"));
	}

	@Test
	public void b_pauseMenuAndHiddenScreenFreezeTheRace() throws Exception {
		EmulatorHarness.key(PAUSE);
		EmulatorHarness.waitFor(() -> c.inMenu, 2000);
		int drawY = c.trackPosition;
		Thread.sleep(500);
		assertEquals("paused, the car stands", drawY, c.trackPosition);
		EmulatorHarness.savePng(new File("target/shots/pause.png"));
		EmulatorHarness.key(Menus.SELECT);	// the selected item: continue
		EmulatorHarness.waitFor(() -> !c.inMenu, 2000);
		EmulatorHarness.waitFor(() -> c.trackPosition > drawY, 2000);
		c.hideNotify();
		assertTrue(c.paused);
		int hidden = c.trackPosition;
		Thread.sleep(300);
		assertEquals(hidden, c.trackPosition);
		c.showNotify();
		EmulatorHarness.waitFor(() -> c.inMenu, 2000);	// back from hiding, the race waits in its menu
		EmulatorHarness.key(Menus.SELECT);
		EmulatorHarness.waitFor(() -> c.trackPosition > hidden, 2000);
	}

	/** Drives to the results as a player keeping to the centre does; true if a boost was fired. */
	static boolean driveToFinish() throws Exception {
		int held = 0;
		boolean boosted = false;
		long end = System.currentTimeMillis() + 150000;
		while (c.state == 4 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			if (c.unlockShown)
				EmulatorHarness.key(Menus.SELECT);	// a hint: seen
			else if (c.itemCount > 0 && c.itemType == 12 && !boosted)
				EmulatorHarness.key(Menus.SELECT);	// fire the boost picked up
			boosted |= c.boostTimer > 0;
			int want = c.playerPos > 6000 ? LEFT : c.playerPos < -6000 ? RIGHT : 0;
			if (want != held) {
				if (held != 0)
					EmulatorHarness.display().keyReleased(held);
				if (want != 0)
					EmulatorHarness.display().keyPressed(want);
				held = want;
			}
		}
		if (held != 0)
			EmulatorHarness.display().keyReleased(held);
		EmulatorHarness.waitFor(() -> c.state == 3 && c.mode == 0, 5000);
		return boosted;
	}

	@Test
	public void c_finishedRaceIsRankedAndRecorded() throws Exception {
		assertTrue("the boost picked up and fired", driveToFinish());
		assertTrue(c.finished);
		assertFalse(c.levelFailed);
		int seconds = c.elapsedSeconds;
		assertEquals("gold within the level's first limit", 0, c.medalRank);
		assertEquals("best time", seconds, c.saveData[5] & 0xff);
		assertTrue("coins picked up", c.saveData[69] > 0);
		assertEquals("best coin count", c.saveData[69], c.saveData[35] >> 1);
		assertArrayEquals(Arrays.copyOf(c.saveData, 61), Menus.savedRecord());
		EmulatorHarness.savePng(new File("target/shots/results.png"));
		Menus.press(Menus.SELECT);
		Menus.page(0);	// a single race goes back to the menu
	}

	@Test
	public void d_leavingARaceRecordsNothing() throws Exception {
		byte best = c.saveData[5];
		Menus.startRace();
		EmulatorHarness.waitFor(() -> c.isBossFight, 10000);
		EmulatorHarness.key(PAUSE);
		EmulatorHarness.waitFor(() -> c.inMenu, 2000);
		Menus.press(Menus.DOWN);	// from continue to the last item: leave
		Menus.press(Menus.SELECT);
		Menus.press(Menus.DOWN);	// yes
		Menus.press(Menus.SELECT);
		Menus.page(0);
		assertEquals(best, c.saveData[5]);
		assertEquals(best, Menus.savedRecord()[5]);
	}

	@Test
	public void e_recordsSurviveARestart() throws Exception {
		byte best = c.saveData[5], coins = c.saveData[35];
		Menus.choose(5);	// Exit: the player ends the program
		Menus.page(6);
		EmulatorHarness.key(Menus.SELECT);	// yes
		EmulatorHarness.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5000);
		// the host starts the MIDlet again, as its launcher does, with the same record stores
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		EmulatorHarness.waitFor(() -> MainCanvas.instance != null && MainCanvas.instance != c, 10000);
		c = MainCanvas.instance;
		Menus.toMainMenu();
		assertEquals(best, c.saveData[5]);
		assertEquals(coins, c.saveData[35]);
		Menus.choose(1);	// Progress
		Menus.page(17);
		Menus.choose(0);	// the first cup: levels 0 and 1
		Menus.page(14);
		EmulatorHarness.savePng(new File("target/shots/restart-cup.png"));
	}

	@Test
	public void f_aBestOf64CoinsOrMoreStaysAgainstAPoorerRun() throws Exception {
		Menus.press(Menus.BACK);
		Menus.page(17);
		Menus.press(Menus.BACK);
		Menus.page(0);
		c.saveData[59] = 0;
		c.saveData[60] = 1;
		c.saveData[35] = (byte) (100 << 1);	// 100 coins, as a challenge can hold
		Menus.startRace();
		assertEquals(0, c.saveData[67]);
		driveToFinish();
		assertFalse(c.levelFailed);
		assertFalse(c.newHighScore);
		assertEquals(100, (c.saveData[35] & 0xff) >> 1);
	}
}
