/*
 * Starts the MIDlet with de as the device locale and checks that its canvas becomes current, its
 * thread runs and the language is chosen and saved. languageIndexRules changes the locale property
 * but puts de back in finally, so the other tests see de whichever order they run in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		// Set before start, so the first start picks its language from it.
		System.setProperty("microedition.locale", "de");	// the device locale, a system property on a phone
		EmulatorHarness.start("CTmidlet");
	}

	@Test
	public void canvasIsShownAndItsLoopRuns() throws Exception {
		assertNotNull(MainCanvas.instance);
		// Polls for up to 5 s, since the canvas may become current after start returns.
		EmulatorHarness.waitFor(() -> EmulatorHarness.current() == MainCanvas.instance, 5000);
		assertTrue("no thread in CTmidlet.run", EmulatorHarness.threadIn("CTmidlet", "run"));
	}

	@Test
	public void splashThenMainMenuInTheDeviceLanguage() throws Exception {
		MainCanvas c = MainCanvas.instance;
		Menus.toMainMenu();
		assertEquals("de is language 2", 2, c.saveData[2]);
		assertEquals(1, c.saveData[3]);
		// The record read from store S shows that the choice was written, not only held in
		// saveData.
		byte[] record = Menus.savedRecord();
		assertEquals("saved for later starts", 2, record[2]);
		assertEquals(1, record[3]);
	}

	@Test
	public void languageIndexRules() {
		String[] locales = {"pt", "de", "en", "xx", ""};
		int[] expected = {5, 2, 0, 6, -1};	// "xx": none matches, languages.length; "": no locale
		try {
			for (int i = 0; i < locales.length; i++) {
				System.setProperty("microedition.locale", locales[i]);
				// The call reads the property afresh each time, so each setProperty above changes
				// its result.
				assertEquals(locales[i], expected[i], CTmidlet.midp.getLanguageIndex());
			}
		} finally {
			System.setProperty("microedition.locale", "de");
		}
	}
}
