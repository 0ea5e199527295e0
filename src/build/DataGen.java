import java.io.File;

/** Writes resources into the folder named by its argument. */
public class DataGen {
	public static void main(String[] args) throws Exception {
		new File(args[0]).mkdirs();
	}
}
