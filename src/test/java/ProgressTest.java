import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The progress pages: a cup's results table and the trophy grid, drawn from saveData. */
public class ProgressTest {

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start("CTmidlet");
		Menus.toMainMenu();
	}

	@Test
	public void cupTableAndTrophyGridShow() throws Exception {
		MainCanvas c = MainCanvas.instance;
		c.saveData[5] = 40;	// a best time on level 0
		c.saveData[35] = 1;	// level 0 cleared
		Menus.choose(1);	// Progress
		Menus.page(17);
		Menus.choose(1);	// Silver Cup
		Menus.page(14);
		assertEquals(1, c.saveData[68]);
		EmulatorHarness.savePng(new File("target/shots/cup.png"));
		Menus.press(Menus.BACK);
		Menus.page(17);
		Menus.choose(4);	// Trophies
		Menus.page(19);
		EmulatorHarness.savePng(new File("target/shots/trophies.png"));
		Menus.press(Menus.BACK);
		Menus.page(17);
		// the level details with the best time: Play, Single race, a car, then the level page
		Menus.press(Menus.BACK);
		Menus.page(0);
		Menus.choose(0);	// Play
		Menus.page(2);
		Menus.choose(1);	// Single race (Continue is hidden: no championship runs)
		Menus.page(10);
		Menus.press(Menus.SELECT);
		Menus.page(12);
		assertEquals(0, c.saveData[67]);
		EmulatorHarness.savePng(new File("target/shots/level.png"));
	}
}
