// Stand-in for the Nokia UI API (which no registry serves), written from the program's calls.
// The backlight is a device: this only records the level last asked for.
package com.nokia.mid.ui;

public class DeviceControl {

	public static int lights = -1;

	public static void setLights(int num, int level) {
		lights = level;
	}
}
