/*
 * Plays game sounds on a background thread. Other code sets MainCanvas.instance.soundCommand and
 * soundIndex and then calls signal(). run() takes the command: command 3 plays soundIndex when
 * sound is enabled in saveData[0] and the game is not paused, and command 5 stops the current
 * sound. Sounds load lazily from resources into PlayerWrappers. When no player can be made, a
 * sound falls back to Nokia tone data. init() must run first; until then preloadSounds and signal
 * do nothing.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.media.control.VolumeControl;

final class SoundPlayer extends Thread
{

	// per sound: resource path, content type, loop flag, priority (a lower value may interrupt a higher one), id
	Object[] soundTable = new Object[]{
		"/19", "audio/midi", new Integer(0), new Integer(0), new Integer(0), 		//0
		"/56", "audio/midi", new Integer(0), new Integer(1), new Integer(1), 		//1
		"/58", "audio/midi", new Integer(0), new Integer(2), new Integer(2), 		//2
		"/15", "audio/midi", new Integer(0), new Integer(3), new Integer(3), 		//3
		"/0",  "audio/amr",  new Integer(0), new Integer(10), new Integer(4), 	//4
		"/1",  "audio/amr",  new Integer(0), new Integer(12), new Integer(5), 	//5
		"/2",  "audio/amr",  new Integer(0), new Integer(11), new Integer(6), 	//6
		"/3",  "audio/amr",  new Integer(0), new Integer(19), new Integer(7), 	//7
		"/4",  "audio/amr",  new Integer(0), new Integer(20), new Integer(8), 	//8
		"/6",  "audio/amr",  new Integer(0), new Integer(17), new Integer(9), 	//9
		"/7",  "audio/amr",  new Integer(0), new Integer(16),new Integer(10),	//10
		"/9",  "audio/amr",  new Integer(0), new Integer(23),new Integer(11),	//11
		"/10", "audio/amr",  new Integer(0), new Integer(13),new Integer(12),	//12
		"/11", "audio/amr",  new Integer(0), new Integer(15),new Integer(13), 	//13
		"/12", "audio/amr",  new Integer(0), new Integer(14),new Integer(14), 	//14
		"/13", "audio/amr",  new Integer(0), new Integer(22),new Integer(15), 	//15
		"/57", "audio/amr",  new Integer(0), new Integer(21),new Integer(16), 	//16
		"/32", "audio/amr",  new Integer(0), new Integer(18),new Integer(17)		//17
	};


	/**
	 * Always this; used to start the thread and to wait and notify on it.
	 */
	volatile SoundPlayer self;
	/**
	 * Index of the sound playing, or -1 for none.
	 */
	volatile int current;
	/**
	 * Last index stopped, kept so its dropped player can be reloaded.
	 */
	volatile int previous;

	/**
	 * Set for an index once creating its media player fails.
	 */
	boolean[] useNokiaSound;
	Sound[] nokiaSounds;
	  
	boolean started = false;

	SoundPlayer() { self=this; }

		
	
	public final void init()
	{
		current = -1;
		previous = current;
		nextPlayTime = 0;

		// 18 slots, one per soundTable row; the fields of row i start at 5*i.
		players = new PlayerWrapper[17+1];
		nokiaSounds = new Sound[17+1];
		useNokiaSound = new boolean[17+1];
		
		// A value of -1 in soundCommand means no command is pending, and run() sleeps until signal() sees
		// a new one.
		MainCanvas.instance.soundCommand = -1;
		
		self.start();
		started=true;
	}

	public final void preloadSounds()
	{
		if (!started) return;
		
		System.gc();
		
		int i=0;
		while (i<17+1) {
			load(i);
			i++;
		}
	}


	/**
	 * While the clock is before this time, only a sound with a lower priority value can replace
	 * the current one; it is set 500 ms after each play.
	 */
	long nextPlayTime;
	
	private void load(int index)
	{
		// A sound that is already loaded returns at once, so callers can call load freely.
		if (players[index] != null
				|| nokiaSounds[index] != null
			 ) return;

		try {
			String path = (String)(soundTable[5*index]);
			if (path!="") {
				if (useNokiaSound[index]) {
					// The Nokia path reads tone data by index from the canvas, not from the table
					// path.
					byte[] data = MainCanvas.instance.readByteArray(index);
					if (data!=null && data.length>0) nokiaSounds[index] = new Sound(data, Sound.FORMAT_TONE);
				} else {
					players[index] = new PlayerWrapper(new Object().getClass().getResourceAsStream(path), (String)(soundTable[5*index+1]));

					if (players[index]==null||players[index].player==null) {
						// no media player for this sound: fall back to the Nokia sound API
						players[index]=null;
						useNokiaSound[index]=true;
						// The flag is now set, so this call takes the Nokia branch and recurses no
						// further.
						load(index);
					} else {
						players[index].realize();
						if (((Integer)(soundTable[5*index+2])).intValue() == 1) players[index].setLoopCount(-1);
						// Sets the volume to 75 on the 0–100 scale; a player without a
						// VolumeControl is ignored.
						try { ((VolumeControl)players[index].getControl("VolumeControl")).setLevel(75); } catch (Exception e) {}
					}
				}
			}
		} catch (Exception e) {}
		
		System.gc();
	}


	PlayerWrapper[] players;


	private void stopCurrent()
	{
		if (current==-1) return;

		if (useNokiaSound[current]){
			if (nokiaSounds[current] != null) {
				try { nokiaSounds[current].stop(); } catch (Exception e) {}
			}
		} else {
			// A media player is closed and dropped, so it must be loaded again before its next
			// play; a Nokia sound is only stopped and is kept.
			try { players[current].close(); } catch (Exception e) {}
			players[current] = null;
			System.gc();
		}

		previous=current;
		current=-1;

	}



	private void playSound(int index,int action)
	{

		try {
			load(index);
			if (action==3) {
			if (current != index) {  
				stopCurrent();

				if (index==previous) load(index);
			}

			if (useNokiaSound[index]){

				if (nokiaSounds[index] != null) {
					try {
						// Replaying the sound already playing stops it first.
						if (current==index) nokiaSounds[index].stop();
					}
					catch (Exception e) {}
					nokiaSounds[index].play(1); 
					// Gain 191 on the Nokia API's 0–255 scale.
					try { nokiaSounds[index].setGain(191); } catch (Exception e) {}
				}
			} else {

				players[index].start();
			} 
			
			// The stopped sound's player is reloaded now, so it is ready the next time it is asked
			// for.
			if (previous!=-1) load(previous);
			current=index;
			
			}
		} catch (Exception e) {}
	}


	/**
	 * Wakes run() only when a command is pending; notify needs this object's monitor.
	 */
	public final void signal() {
		if (!started) return;
		if (MainCanvas.instance.soundCommand != -1) {
			try {
				synchronized (this) {
					self.notify();
				}
			} catch (Exception e) {}
			Thread.yield();
		}
	}

	public final void run()
	{
		int command;
		while (true) {
			// The pending command is read and cleared under the canvas's lock, which playSound and
			// reset also write it under, so no command is lost between the two.
			synchronized (MainCanvas.instance) {
				command = MainCanvas.instance.soundCommand;
				MainCanvas.instance.soundCommand = -1;
			}

			// Example: sound 5 (priority 12) is playing and sound 4 (priority 10) is asked for
			// within 500 ms; 10 < 12, so it plays. Sound 7 (priority 19) asked for in that time is
			// dropped, and its command is still used up.
			if (!MainCanvas.instance.paused
					&& MainCanvas.instance.saveData[0] == 1
					&& command == 3
					&& MainCanvas.instance.soundIndex != -1
					&&
						(
							nextPlayTime < System.currentTimeMillis()
							|| current == -1 
							|| (((Integer)(soundTable[5*MainCanvas.instance.soundIndex+3])).intValue())<(((Integer)(soundTable[5*current+3])).intValue())
				  	) )
			{
			
				playSound(MainCanvas.instance.soundIndex, 3); 
				nextPlayTime=System.currentTimeMillis() + 500;
			}


			if (command == 5) {

				stopCurrent();
				// The stopped sound is reloaded unless the game is paused.
				if (previous != -1&&!MainCanvas.instance.paused) load(previous);

			}

			if (MainCanvas.instance.soundCommand == -1) {
				try {
					synchronized (this) {
						// The check is repeated under the same lock signal() notifies under, so a
						// command set after the first check either skips the wait or wakes it.
						if (MainCanvas.instance.soundCommand == -1) self.wait();
					}
				} catch (Exception e) {}
			}
		}
	}

}
