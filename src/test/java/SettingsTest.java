import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A setting chosen in the menus changes saveData and is written to record store S. */
public class SettingsTest {

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start("CTmidlet");
		Menus.toMainMenu();
	}

	@Test
	public void languageChosenInOptionsIsSaved() throws Exception {
		MainCanvas c = MainCanvas.instance;
		assertEquals("the device locale (en) picked English on the first start", 0, c.saveData[2]);
		Menus.choose(2);	// Options
		Menus.page(1);
		Menus.choose(1);	// Language
		Menus.page(5);
		Menus.choose(2);	// Deutsch
		Menus.page(1);
		assertEquals(2, c.saveData[2]);
		assertEquals("the record holds the language", 2, Menus.savedRecord()[2]);
		// the sound switch on the same page toggles byte 0
		int sound = c.saveData[0];
		Menus.choose(0);
		assertEquals(1 - sound, c.saveData[0]);
	}
}
