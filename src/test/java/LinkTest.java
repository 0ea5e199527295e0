/*
 * Starts the MIDlet with the properties of products.jad and a German device locale, and records
 * every message the emulator raises. It then checks what CTmidlet parsed from the JAD, steps to
 * the second product, confirms its link and waits for the MIDlet to end. The order of the two
 * tests does not matter: the second only calls the static parseProductsRow, so it needs no running
 * canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Product links from the JAD (src/test/resources/products.jad): the list, the menu page, the link opened on leaving. */
public class LinkTest {

	static final int LEFT = 52, RIGHT = 54;
	/** What the emulator was told: Headless shows a platformRequest as an info message. */
	static final List<String> messages = new Vector<>();

	@BeforeClass
	public static void start() throws Exception {
		// Set before start so that the MIDlet sees de as the device locale, which the Force-Locale
		// assertion below then shows being overridden.
		System.setProperty("microedition.locale", "de");
		// Registered before start, so no message raised while the MIDlet starts is lost.
		Message.addListener((level, title, text, thrown) -> messages.add(text));
		EmulatorHarness.start("CTmidlet", new File("src/test/resources/products.jad"));
		Menus.toMainMenu();
	}

	@Test
	public void chosenLinkIsOpenedOnLeaving() throws Exception {
		MainCanvas c = MainCanvas.instance;
		assertEquals("Force-Locale pt-BR beats the device's de", 5, c.saveData[2]);
		assertArrayEquals("XYZ is no known code", new String[] {"PRO", "LOG"}, CTmidlet.products);
		assertArrayEquals(new int[] {1, 3}, CTmidlet.productTypes);
		assertEquals("MG_Impl wap", 2, c.saveData[62]);
		Menus.choose(5);	// More games, shown while saveData[62] is set
		Menus.page(3);
		assertEquals("PRO: the buy link's icon", 47, c.iconId);
		// RIGHT moves from the first product, PRO, to the second, LOG, in the order of
		// CTmidlet.products.
		Menus.press(RIGHT);
		EmulatorHarness.savePng(new File("target/shots/product.png"));
		assertEquals("LOG: a catalogue link only, the icon of its type", 48 + 3, c.iconId);
		Menus.press(Menus.SELECT);
		Menus.page(7);	// open the link?
		// Yes and No are the last two items, so currentItems - 2 is Yes.
		Menus.choose(c.currentItems - 2);	// Yes
		assertEquals("http://catalogue.example/log", CTmidlet.uri);
		// The link is opened on leaving, so the message is looked for only after no thread remains
		// in CTmidlet.run.
		EmulatorHarness.waitFor(() -> !EmulatorHarness.threadIn("CTmidlet", "run"), 10000);
		assertTrue("platformRequest", messages.contains(
				"MIDlet requests that the device handle the following URL: http://catalogue.example/log"));
		assertFalse("destroyed: the emulator's launcher runs", MIDletBridge.getCurrentMIDlet() instanceof CTmidlet);
	}

	@Test
	public void productsRowKeepsKnownCodesInOrder() {
		// Known codes keep the row's order, LOG before PRO, and XYZ is dropped.
		assertArrayEquals(new String[] {"LOG", "PRO"}, CTmidlet.parseProductsRow("LOG,XYZ,PRO"));
		assertArrayEquals(new String[] {"BRN", "F08"}, CTmidlet.parseProductsRow("BRN,F08"));
		assertArrayEquals("the last cell, with no comma after it", new String[] {"F08"}, CTmidlet.parseProductsRow("XYZ,F08"));
		assertEquals("unknown codes only: an empty list", 0, CTmidlet.parseProductsRow("XYZ").length);
		// An empty or null row gives null, while a row of unknown codes only gives an empty array.
		assertNull(CTmidlet.parseProductsRow(""));
		assertNull(CTmidlet.parseProductsRow(null));
	}
}
