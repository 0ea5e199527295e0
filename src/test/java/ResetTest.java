import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reset progress from Options: records go back to their defaults and the record is saved. */
public class ResetTest {

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start("CTmidlet");
		Menus.toMainMenu();
	}

	@Test
	public void resetErasesRecordsAndSaves() throws Exception {
		MainCanvas c = MainCanvas.instance;
		c.saveData[5] = 40;
		c.saveData[35] = 1;
		c.saveData[58] = 3;
		Menus.choose(2);	// Options
		Menus.page(1);
		Menus.choose(2);	// Reset progress
		Menus.page(4);
		Menus.choose(c.currentItems - 2);	// Yes, under the wrapped question
		Menus.page(1);
		assertEquals(0, c.saveData[5]);
		assertEquals(0, c.saveData[35]);
		assertEquals(0, c.saveData[58]);
		byte[] record = Menus.savedRecord();
		assertEquals(0, record[5]);
		assertEquals(0, record[58]);
		assertEquals("the validity marker stays", 45, record[31]);
	}
}
