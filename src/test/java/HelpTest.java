/*
 * Drives the running MIDlet from its main menu into the Help and About pages with Menus's key
 * presses, reading MainCanvas's fields to check wrapping and the page stack, then calls the
 * private wrapText directly. The BeforeClass start must finish first, since both tests use
 * MainCanvas.instance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help and About show their texts, wrapped to the screen; back returns to the main menu. */
public class HelpTest {

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start("CTmidlet");
		Menus.toMainMenu();
	}

	@Test
	public void helpAndAboutShowWrappedTexts() throws Exception {
		MainCanvas c = MainCanvas.instance;
		Menus.choose(3);	// Help
		Menus.page(8);
		// lineCount above 4 means the help text was broken into several lines.
		assertTrue("the help text wraps into several lines", c.lineCount > 4);
		for (int i = 0; i < 12; i++)
			Menus.press(Menus.DOWN);
		Menus.press(Menus.BACK);
		Menus.page(0);
		Menus.choose(4);	// About
		Menus.page(9);
		assertTrue(c.lineCount > 1);
		Menus.press(Menus.BACK);
		Menus.page(0);
		// Depth 0 shows that Help and About were each popped on BACK rather than left stacked.
		assertEquals(0, c.pageStackDepth);
	}

	@Test
	public void aWordWiderThanTheBoxGetsALineOfItsOwn() throws Exception {
		// wrapText is private, so it is reached by reflection, and setAccessible lets invoke call
		// it.
		Method wrapText = MainCanvas.class.getDeclaredMethod("wrapText", String.class, int.class, int.class);
		wrapText.setAccessible(true);
		// A fresh char array holds 60 NULs, and replacing them yields a 60-letter word.
		String wide = new String(new char[60]).replace('\0', 'x');
		// The wide word must stand whole on a line of its own, neither split nor joined to "ab cd"
		// or "ef".
		assertArrayEquals(new String[] {"ab cd", wide, "ef"},
				(String[]) wrapText.invoke(MainCanvas.instance, "ab cd " + wide + " ef", 100, 4));
	}
}
