import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu navigation from the MIDlet's start: pages, the page stack, the cursor kept per page. */
public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start("CTmidlet");
		Menus.toMainMenu();
	}

	@Test
	public void navigatesPagesAndKeepsTheCursorPerPage() throws Exception {
		MainCanvas c = MainCanvas.instance;
		// back on the main menu asks to quit; No returns to it
		Menus.press(Menus.BACK);
		Menus.page(6);
		Menus.choose(c.currentItems - 1);	// No
		Menus.page(0);
		// Options is the third item; its page is pushed on the stack
		Menus.choose(2);
		Menus.page(1);
		assertEquals(1, c.pageStackDepth);
		Menus.press(Menus.DOWN);
		Menus.press(Menus.DOWN);
		assertEquals(2, c.cursorIndex);
		// back pops the page; the main menu's cursor is where it was
		Menus.press(Menus.BACK);
		Menus.page(0);
		assertEquals(0, c.pageStackDepth);
		assertEquals(2, c.cursorIndex);
		// and Options opens again with its own cursor kept
		Menus.press(Menus.SELECT);
		Menus.page(1);
		assertEquals(2, c.cursorIndex);
		Menus.press(Menus.DOWN);
		assertEquals(3, c.cursorIndex);
		Menus.press(Menus.DOWN);
		assertEquals("past the last item the cursor wraps to the first", 0, c.cursorIndex);
	}
}
