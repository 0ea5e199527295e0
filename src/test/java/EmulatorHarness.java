import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator without a window, in this JVM, so a test can read the program's
 * static state. One MIDlet per JVM: surefire gives each test class its own.
 */
final class EmulatorHarness {

	static final int WIDTH = Integer.getInteger("device.width", 208);
	static final int HEIGHT = Integer.getInteger("device.height", 208);

	private EmulatorHarness() {
	}

	/** Starts the MIDlet on a thread of its own and waits until it shows a Displayable. */
	static void start(String midlet) throws InterruptedException {
		start(midlet, null);
	}

	/** The same, with the properties of a JAD file for the MIDlet's getAppProperty. */
	static void start(String midlet, File jad) throws InterruptedException {
		System.setProperty("java.awt.headless", "true");
		List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "" + WIDTH, "" + HEIGHT, midlet));
		if (jad != null)
			args.addAll(Arrays.asList("--propertiesjad", jad.getPath()));
		Thread emulator = new Thread(() -> Headless.main(args.toArray(new String[0])), "emulator");
		emulator.setDaemon(true);
		emulator.start();
		waitFor(() -> current() != null, 20000);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	/** Presses and releases a key, through the emulator's event queue as its keypad does. */
	static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	/** What the emulator's screen shows now. */
	static BufferedImage screen() {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return image == null ? null : (BufferedImage) image.getImage();
	}

	static void savePng(File file) throws IOException {
		file.getParentFile().mkdirs();
		ImageIO.write(screen(), "png", file);
	}

	/** Whether a live thread is running inside the given method now. */
	static boolean threadIn(String className, String method) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals(className) && frame.getMethodName().equals(method))
					return true;
		return false;
	}

	interface Condition {
		boolean holds();
	}

	/** Polls every 20 ms; fails the test after timeoutMillis. */
	static void waitFor(Condition condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + timeoutMillis + " ms");
			Thread.sleep(20);
		}
	}
}
