import javax.microedition.rms.RecordStore;

/** Drives MainCanvas's menus with keys, as a player does, and waits for them to settle. */
final class Menus {

	static final int UP = 50, DOWN = 56, SELECT = 53, BACK = -7;

	private Menus() {
	}

	/** From the start: past the splash, the intro and the sound question, to the main menu. */
	static void toMainMenu() throws Exception {
		EmulatorHarness.waitFor(() -> MainCanvas.instance.screenState == 2 && MainCanvas.instance.active, 15000);
		idle();
		if (MainCanvas.instance.pageEntryId == 11)
			press(SELECT);
		page(0);
	}

	/** Waits until no slide, scroll or queued key is in progress. */
	static void idle() throws Exception {
		MainCanvas c = MainCanvas.instance;
		int quiet = 0;
		long end = System.currentTimeMillis() + 8000;
		while (quiet < 4 && System.currentTimeMillis() < end) {
			Thread.sleep(70);
			quiet = c.animTimer <= 0 && c.queuedKeyState == 0 && c.transitionType == 0 ? quiet + 1 : 0;
		}
		Thread.sleep(150);
	}

	static void press(int code) throws Exception {
		EmulatorHarness.key(code);
		Thread.sleep(150);
		idle();
	}

	/** Moves the cursor to item index on the current page, then selects it. */
	static void choose(int index) throws Exception {
		for (int tries = 0; MainCanvas.instance.cursorIndex != index; tries++) {
			if (tries == 10)
				throw new AssertionError("cursor " + MainCanvas.instance.cursorIndex + " never reached " + index);
			press(MainCanvas.instance.cursorIndex < index ? DOWN : UP);
		}
		press(SELECT);
	}

	/** Play, Single race, a car, the level shown, then past the level's intro screen to the countdown. */
	static void startRace() throws Exception {
		MainCanvas c = MainCanvas.instance;
		choose(0);
		page(2);
		choose(1);
		page(10);
		press(SELECT);
		page(12);
		EmulatorHarness.key(SELECT);
		EmulatorHarness.waitFor(() -> c.state == 3 && c.initialized, 10000);
		Thread.sleep(300);
		EmulatorHarness.key(SELECT);
		EmulatorHarness.waitFor(() -> c.state == 4, 10000);
	}

	/** The record that MainCanvas saves its settings and progress in: record 1 of store S. */
	static byte[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("S", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	static void page(int id) throws Exception {
		EmulatorHarness.waitFor(() -> MainCanvas.instance.state == 2 && MainCanvas.instance.pageEntryId == id, 10000);
		idle();
	}
}
