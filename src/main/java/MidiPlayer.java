import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayer extends Thread {
    
    /**
     * Four entries per sound, 18 sounds in all; the row layout does not match the index grouping,
     * only the flat position counts.
     */
    Object[] table = {
        /* [i * 4 + 0] : Nom de fichier son (MIDI) si "" alors aucun fichier.
           [i * 4 + 1] : Type de son (MIDI) "audio/midi".
           [i * 4 + 2] : exécution en boucle (entier 0:pas de boucle; 1:boucle)
           [i * 4 + 3] : Prioritée de l'audio (entier : petit = + prioritaire).
         */
"/13"            , "audio/midi", new Integer(0), new Integer( 0),""             ,null          ,null           ,null           ,
"/37"            , "audio/midi", new Integer(0), new Integer( 2),"/9"           ,"audio/midi"  ,new Integer(0) ,new Integer(3) , ""            , null          , null   , null,
"/0"             , "audio/midi", new Integer(0), new Integer(12),"/1"           ,"audio/midi"  ,new Integer(0) ,new Integer( 11) , ""           , null          , null   , null,
""               , null        , null          , null           ,
"/3"             , "audio/midi", new Integer(0), new Integer(17),"/4"           ,"audio/midi"  ,new Integer(0) ,new Integer(16) , ""            , null          , null   , null,
""               , null        , null          , null           ,
"/6"             , "audio/midi", new Integer(0), new Integer(15),"/7"           ,"audio/midi"  ,new Integer(0) ,new Integer( 14) , ""           , null          , null   , null,
""               , null        , null          , null           , ""            , null         , null         , null
    };
    
    volatile MidiPlayer worker;
    volatile int playing; /* Lecteur en cours d'utilisation, si =-1 alors aucun. */
    volatile int lastPlayed; /* Lecteur précédemment utilisé, si =-1 alors aucun. */
    Player[] players; /* Les lecteurs. */
    long nextAllowed; /* Heure de lecture autorisé (démarrage en différé). */

    boolean ready=false;

    MidiPlayer() {
        this.worker = this;
    }

    public final void init() {
        this.playing = -1;
        this.lastPlayed = this.playing;
        this.nextAllowed = 0;
        // One slot per sound in table; indexes in MainCanvas.instance.soundIndex must stay below 18.
        this.players = new Player[18];
        // Resets the shared command slot so the worker does not replay a stale request at start.
        MainCanvas.instance.soundCommand = -1;
        this.worker.start();
        ready = true;
    }

    public final void loadAll() {
        if (!ready)
          return;

        System.gc();
        
        for (int i = 0; i < 18; ++i) {
            this.realizePlayer(i);
        }
    }

    private void realizePlayer(final int i) {
        if (this.players[i] == null) {
            try {
                // Reference comparison against the literal; only an interned empty string skips
                // the sound.
                if (this.table[i * 4 + 0] != "") {
                    (this.players[i] = Manager.createPlayer(new Object().getClass().getResourceAsStream((String) this.table[i * 4 + 0]), (String) this.table[i * 4 + 1])).realize();
                    if (((Integer) this.table[i * 4 + 2]).intValue() == 1) {
                        // A loop count of -1 repeats the sound until it is stopped.
                        this.players[i].setLoopCount(-1);
                    }
                }
            } catch (Exception ex) {
            }
            System.gc();
        }
    }

    private void closeCurrent() {
        if (this.playing != -1) {
            try {
                this.players[this.playing].close();
            } catch (Exception ex) {
            }
            // Closed players cannot restart, so the slot is nulled and rebuilt later by
            // realizePlayer.
            this.players[this.playing] = null;
            System.gc();

            //Memorisation du player precedent.
            this.lastPlayed = this.playing;

            this.playing = -1;
        }
    }

    private void play(final int index, final int command) {
        try {
            this.realizePlayer(index);
            if (command == 3) {
                if (this.playing != index) {
                    this.closeCurrent();
                    // closeCurrent may just have closed this sound's own player, so it is recreated before
                    // start.
                    if (index == this.lastPlayed) {
                        this.realizePlayer(index);
                    }
                }
                this.players[index].start();
                // Re-realizes the previously closed sound ahead of time so it can start without
                // loading delay.
                if (this.lastPlayed != -1) {
                    this.realizePlayer(this.lastPlayed);
                }
                this.playing = index;
            }
        } catch (Exception ex) {
        }
    }

    public final void wake() {
    	if (!ready)
    		return;
    	
        // Only a pending command wakes the worker; -1 means nothing to do.
        if (MainCanvas.instance.soundCommand != -1) {
            try {
                synchronized(this) {
                    this.worker.notify();
                }
            } catch (Exception ex) {
            }
            Thread.yield();
        }
    }

    public final void run() {
        while (true) {
        	
            final int command;
            synchronized (MainCanvas.instance) {
                // Capture de la commande en cours.
                command = MainCanvas.instance.soundCommand;

                // Mise à jour de l'état (on signale que l'on
                // est en train de traiter cette commande).
                MainCanvas.instance.soundCommand = -1;
            }
            
            // Command 3 plays sound soundIndex when allowed, and replaces a running sound only after
            // 500 ms have passed or when soundIndex has a smaller priority number (an empty slot has
            // none).
            if (!MainCanvas.instance.paused && MainCanvas.instance.saveData[0] == 1 && command == 3 && MainCanvas.instance.soundIndex != -1 && (this.nextAllowed < System.currentTimeMillis() || this.playing == -1 || this.table[MainCanvas.instance.soundIndex * 4 + 3] != null && ((Integer) this.table[MainCanvas.instance.soundIndex * 4 + 3]).intValue() < ((Integer) this.table[this.playing * 4 + 3]).intValue())) {
                this.play(MainCanvas.instance.soundIndex, 3);
                this.nextAllowed = System.currentTimeMillis() + 500;
            }
            // Command 5 stops the current sound and prepares the last one again for quick restart.
            if (command == 5) {
                this.closeCurrent();
                if (this.lastPlayed != -1 && !MainCanvas.instance.paused) {
                    this.realizePlayer(this.lastPlayed);
                }
            }
            // Skips waiting when a new command arrived during processing, since its notify may
            // already have been missed.
            if (MainCanvas.instance.soundCommand == -1) {
                try {
                    synchronized (this) {
                        if (MainCanvas.instance.soundCommand == -1) this.worker.wait();
                    }
                } catch (Exception ex2) {
                }
            }
        }
    }
}
