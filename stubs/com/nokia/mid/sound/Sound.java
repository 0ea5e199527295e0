// Stand-in for the Nokia UI API (which no registry serves), written from the program's calls.
// The speaker is a device: this plays nothing and only records its state.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	public boolean playing;
	public int gain = -1;

	public Sound(byte[] data, int type) {
	}

	public void play(int loops) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}
}
