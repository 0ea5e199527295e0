import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start("CTmidlet");
	}

	@Test
	public void canvasIsShownAndItsLoopRuns() throws Exception {
		assertNotNull(MainCanvas.instance);
		EmulatorHarness.waitFor(() -> EmulatorHarness.current() == MainCanvas.instance, 5000);
		assertTrue("no thread in CTmidlet.run", EmulatorHarness.threadIn("CTmidlet", "run"));
	}
}
