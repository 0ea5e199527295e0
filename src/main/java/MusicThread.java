/*
 * Plays background music on its own thread, driven by request codes that MainCanvas.instance
 * leaves in soundCommand and soundIndex. init must run first: it empties the player table, clears
 * any request and starts the thread, and until then preload and wake return at once. wake notifies
 * the waiting thread; run takes the pending request under the canvas lock, plays or stops a track,
 * then waits again. Players are built lazily from trackTable rows, and a closed track is rebuilt
 * at once so it is ready when next asked for.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MusicThread extends Thread
{
    /*
    Class representing music thread for the game.
    */
    
    //trackTable: filename, mime type, loop flag, priority
    Object[] trackTable=new Object[]{
                                        "/7", "audio/midi", new Integer(0), new Integer(0),
                                        "/43", "audio/midi", new Integer(0), new Integer(1),
                                        "/44", "audio/midi", new Integer(0), new Integer(2),
                                        "/3", "audio/midi", new Integer(0), new Integer(3),
                                        //more music files here
                                        "", null, null, null,
                                        "", null, null, null,
                                        "", null, null, null,
                                        "", null, null, null,
                                        "", null, null, null,
                                        "", null, null, null,
                                        "", null, null, null,
                                        "", null, null, null,
                                        "", null, null, null,
                                        "", null, null, null,
                                        "", null, null, null,
                                        "", null, null, null,
                                        "", null, null, null,
                                        "", null, null, null
                                        
                                  };
  
    /**
     * Eighteen rows of TRACK_SIZE entries, matching the table; the last fourteen rows have an
     * empty name and never get a player.
     */
    final static int TRACK_COUNT = 18;
    final static int TRACK_SIZE = 4;
    
    /**
     * Milliseconds a started track is protected from being replaced, unless the new request has a
     * lower priority value.
     */
    final static int SWITCH_DELAY = 500;
    
    volatile MusicThread worker;//------------------ the thread that gets started and notified

    
    volatile int currentTrack;
    /**
     * Index of the track most recently closed by stopCurrent; its player is rebuilt because a
     * closed Player cannot be started again.
     */
    volatile int lastTrack;
    
    Player[] players;
    long nextSwitchTime;
    
    boolean started=false;
    
    MusicThread()
    {
        // The thread that init starts is this object itself.
        worker = this;
    }
    
    public final void init()
    {
        currentTrack = -1;
        
        lastTrack = currentTrack;
        nextSwitchTime = 0L;
        
        players = new Player[TRACK_COUNT];
        
        // Clearing the request before the thread starts keeps run from acting on a stale command.
        MainCanvas.instance.soundCommand = -1;
        worker.start();
        started=true;
    }
    
    public final void preload()
    {
        if(!started) return;
        
        synchronized(this)
        {
            System.gc();
            try{Thread.sleep(0L);}catch(Exception e){}
        }
        for(int i = 0; i < TRACK_COUNT; i++)
    		loadPlayer(i);
    }
    
    private void loadPlayer(int i)
    {
        // A row that already has a player is left as it is, so repeated calls cost nothing.
        if(players[i] != null) return;

        try
        {
            if(trackTable[i*TRACK_SIZE+0] != "")
            {
                players[i] = Manager.createPlayer(new Object().getClass().getResourceAsStream((String)trackTable[i*TRACK_SIZE+0]), (String)trackTable[i*TRACK_SIZE+1]);
                players[i].realize();

                // A loop flag of 1 makes the track repeat forever; every row shown uses 0, so each
                // track plays once.
                if(((Integer)trackTable[i*TRACK_SIZE+2]).intValue() == 1)
                    players[i].setLoopCount(-1);

                // If setting the volume fails, the player stays usable at its default level.
                try
                {
                	((VolumeControl)players[i].getControl("VolumeControl")).setLevel(75);
                }catch(Exception e){}                
            }
        }catch(Exception e){}

        synchronized(this)
        {
            System.gc();
            try{Thread.sleep(0L);}catch(Exception e){}
        }
    }
    
    private void stopCurrent()
    {
            if(currentTrack != -1)
            {
                try
                {
                    // Closing frees the player; the slot is set to null so loadPlayer will build a
                    // fresh one.
                    players[currentTrack].close();
                }catch(Exception e){}
                players[currentTrack] = null;
                
                System.gc();
                
                lastTrack = currentTrack;
                currentTrack = -1;
            }
    }
    
    private void playTrack(int i, int command)
    {
        try
        {
            loadPlayer(i);// if requested sound was closed and not loaded already
            // Only command 3 plays; any other value leaves playback untouched.
            if(command == 3)
            {
                if(this.currentTrack != i)
                {
                    stopCurrent();

                    if(i == lastTrack)// reload the requested track if it was the one last closed
                        loadPlayer(i);
                }

                players[i].start();

                // The track just closed is rebuilt straight away so switching back to it later
                // needs no load.
                if(lastTrack != -1)
                    loadPlayer(lastTrack);

                currentTrack = i;
            }
        }catch(Exception e){}

    }
    
    public final void wake()//-------------- wakes the music thread when a request is pending
    {
        if(!started) return;
        
        if(MainCanvas.instance.soundCommand != -1)
        {
            try
            {
                synchronized(this)
                {
                    worker.notify();
                }
            }catch(Exception e){}
            Thread.yield();
        }
    }
    
    public final void run()
    {
        while(true)
        {
            // Reading then resetting to -1 means each request is acted on once; both happen under
            // the canvas's lock, which the requests are written under.
            int request;
            synchronized(MainCanvas.instance)
            {
                request = MainCanvas.instance.soundCommand;
                MainCanvas.instance.soundCommand = -1;
            }

            // Play requests count only while the canvas is not paused and saveData[0] is 1;
            // otherwise they are dropped, since the request was already reset.
            if(!MainCanvas.instance.paused && MainCanvas.instance.saveData[0] == 1)
            {
                //play track
                if(request == 3)
                    if(MainCanvas.instance.soundIndex != -1)
                        if(nextSwitchTime < System.currentTimeMillis() || currentTrack == -1 || ((Integer)trackTable[MainCanvas.instance.soundIndex*TRACK_SIZE+3]).intValue() < ((Integer)trackTable[this.currentTrack*TRACK_SIZE+3]).intValue())
                        {
                            // A switch happens once SWITCH_DELAY has passed, when nothing plays,
                            // or when the new track's priority value is lower. With track 2
                            // (priority 2) started 100 ms ago, a request for track 0 (priority 0)
                            // plays at once, while one for track 3 (priority 3) is dropped.
                            playTrack(MainCanvas.instance.soundIndex, 3);
                            nextSwitchTime = System.currentTimeMillis() + SWITCH_DELAY;
                        }
            }
            
            // Stopping ignores the pause and saveData checks, but the closed track is reloaded
            // only while not paused.
            if(request == 5)
            {
                stopCurrent();

                if(lastTrack != -1&& !MainCanvas.instance.paused)
                    loadPlayer(lastTrack);
            }

            if(MainCanvas.instance.soundCommand == -1)
                try
                {
                    synchronized(this)
                    {
                        // The request is checked again while holding the lock that wake takes to
                        // notify, so a request posted before the wait begins is not slept through.
                        if(MainCanvas.instance.soundCommand == -1) worker.wait();
                    }
                }catch(Exception e){}
        }
    }
}
