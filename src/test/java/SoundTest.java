import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The program's sound requests reach SoundPlayer: MIDI through a Player of the emulator's MMAPI,
 * AMR (which the emulator cannot play) through the Nokia tone fallback; priorities; stop on pause.
 */
public class SoundTest {

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start("CTmidlet");
		Menus.toMainMenu();	// "Enable sound?": Yes
	}

	@Test
	public void menuMusicCountdownPrioritiesAndPause() throws Exception {
		MainCanvas c = MainCanvas.instance;
		SoundPlayer s = c.soundPlayer;
		assertEquals("sound on", 1, c.saveData[0]);
		EmulatorHarness.waitFor(() -> s.current == 0, 5000);	// the menu music, /19
		assertEquals(Player.STARTED, ((PlayerWrapper) s.players[0]).player.getState());
		Menus.startRace();	// the countdown, 4, 5, then 6 at the start
		EmulatorHarness.waitFor(() -> s.current == 6, 10000);
		assertTrue("AMR: no player, the tone API plays it", s.useNokiaSound[6] && s.nokiaSounds[6].playing);
		assertEquals(191, s.nokiaSounds[6].gain);
		assertEquals("the countdown played first", 191, s.nokiaSounds[5].gain);
		// within 500 ms of a start only a lower priority number cuts in: 11 (23) not, 4 (10) over 6 (11)
		request(c, 11);
		Thread.sleep(150);
		assertEquals(6, s.current);
		request(c, 4);
		EmulatorHarness.waitFor(() -> s.current == 4, 2000);
		assertFalse(s.nokiaSounds[6].playing);
		MIDletBridge.getMIDletAccess().pauseApp();
		EmulatorHarness.waitFor(() -> s.current == -1, 2000);
		assertFalse("stopped on pause", s.nokiaSounds[4].playing);
		MIDletBridge.getMIDletAccess().startApp();
	}

	/** A request as MainCanvas.playSound makes it; the loop signals SoundPlayer every frame. */
	static void request(MainCanvas c, int sound) {
		c.soundIndex = sound;
		c.soundCommand = 3;
	}
}
