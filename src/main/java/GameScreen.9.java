/*
 * Runs a game drawn into a fixed 208×208 area on a full-screen canvas, with runGameLoop as the
 * driver. Each pass samples the key bits gathered by the key callbacks, steps the logic of the
 * current state (2, 3 or 4), asks for a repaint and yields until paint has run, then waits for a
 * frame deadline of roughly 66 ms. State changes go through changeState, which tears down the old
 * state before setting up the new one. hideNotify and showNotify pause and resume the loop, and a
 * moving loading strip is drawn along the bottom while recordMatched is true.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen
extends FullCanvas
{
    int viewX;
    int viewY;
    int boardX;
    int boardY;
    int gridOffX;
    int gridOffY;
    int cursorIndex;
    int animStep;
    int bonusCount;
    short[][][] tileTables;
    Image[][] spriteImages;
    int pageEntryId;
    int overlayRow;
    int focusIndex;
    int hoverIndex;
    int menuOffset;
    int[] cursorMoves;
    int cursorByte;
    int boardByte;
    int menuSpeed;
    int selectedItem;
    int scrollOffset;
    int itemCount;
    boolean gameInProgress;
    int byffX;
    int byffY;
    int byffXO;
    int byffYO;
    boolean timerExpired;
    int current;
    long flashPhase;
    int flashTick;
    boolean flashActive;

    SoundPlayer controller;
    Random random;
    int frameCount;
    long lastTime;
    short[] highScores;

    byte[] saveData;
    public static GameScreen instance = null;
    CTmidlet midlet;
    Display display;
    volatile boolean isQuitting;
    volatile boolean isStarted;
    volatile boolean forceRedraw;

    volatile boolean actionPressed;

    volatile boolean paused;
    boolean initializing;
    volatile int fadeTicks;
    int state;

    boolean recordMatched;

    long menuEnterTime;
    int flagBits[];

    int keyState;

    /**
     * The old value stays in state until the last line, so each block can compare it with
     * newState. Leaving state 2 or 4 turns the loading strip on and clears input before teardown.
     * Entering 4, or entering 3 with no game in progress, calls resetLoadState, which hides the
     * strip once setup has finished.
     */
    private void changeState(int newState)
    {
        if(state == 2)
        {
            beginLoading();
            keyState = 0;
            current = 0;
            unloadTitle();
        }
        if(state == 3 && newState == 4)
        {
            // This runs only on the move from 3 to 4, before any setup for state 4.
            postEvent(1, new Integer(31));
        }
        if(state == 4)
        {
            beginLoading();
            keyState = 0;
            current = 0;
            endGame();
        }
        if(newState == 2)
        {
            if(state == 3)
            {
                beginLoading();
            }
            setScreenState(2);
            updateState();
            // Wiping every key bit drops presses made during the switch, so they do not leak into
            // the new state.
            for(int i = 0; i < flagBits.length; i++)
            {
                flagBits[i] = 0;
            }
            resetLoadState();
        }
        if(newState == 3)
        {
            // The menu mode depends on where control came from: 2 when arriving from state 2, 3
            // while a game is still in progress, and 0 otherwise.
            if(state == 2)
            {
                enterMenu(2);
            } else
            if(gameInProgress)
            {
                enterMenu(3);
            } else
            {
                enterMenu(0);
                resetLoadState();
            }
        }
        if(newState == 4)
        {
            updateGame();
            for(int i = 0; i < flagBits.length; i++)
            {
                flagBits[i] = 0;
            }
            resetLoadState();
        }
        if(newState == 5)
        {
            // This only raises the flag; runGameLoop sees it at the top of its next pass and runs
            // the shutdown steps.
            isQuitting = true;
        }
        state = newState;
    }

    GameScreen(CTmidlet midlet)
    {   saveData = new byte[72];
        flagBits = new int[5];
        controller = new SoundPlayer();
        focusIndex = -1;
        hoverIndex = -1;
        menuOffset = 0;
        // Index 0 holds -1, which initialize and beginLoading pass to setMenuRows for both rows.
        cursorMoves = (new int[] {
                -1, 0, 1, 2, 3, 4, 0, 6, 7
            });
        instance = this;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        isStarted = false;
        forceRedraw = false;
        fadeTicks = 0;
        actionPressed = false;
        isQuitting = false;
        paused = false;
        initializing = true;
        if(!initialize())
        {
            instance = null;
            return;
        } else
        {
            return;
        }
    }

    private boolean initialize()
    {
        // The initializing flag guards this, so the second call from runGameLoop returns at once
        // after the constructor has done the work.
        if(!initializing)
        {
            return true;
        }
        System.gc();
        byffX = 0;
        byffY = 0;
        byffXO = 208;
        byffYO = 208;
        setHighlight(0, 0, 0, 0);
        setMenuRows(cursorMoves[0], cursorMoves[0]);
        resetTimers();
        timerExpired = true;
        random = new Random();
        loadMainData();
        loadSettings();
        // A save that fails the marker check is replaced by defaults before the locale bytes are
        // read below.
        if(hasValidSave() == false)
        {
            saveDefaults();
        }
        controller.init();
        // Store the midlet's locale choice once, on first run
        if(instance.saveData[3] == 0 && midlet.getLocaleIndex() != -1)
        {
            // Byte 2 keeps the index and byte 3 marks it as set, so later starts skip this block
            // and load strings from byte 2.
            instance.saveData[3] = 1;
            instance.saveData[2] = (byte)midlet.getLocaleIndex();
            writeRecord("S", saveData, 61);
        }
        if(instance.saveData[3] == 0)
        {
            loadStrings(0);
        } else
        {
            loadStrings(instance.saveData[2]);
        }
        controller.preloadSounds();
        lastTime = System.currentTimeMillis() << 16;
        frameCount = 0;
        allocateTables(10, 7);
        setScreenState(0);
        // State is set directly rather than through changeState, so no teardown or setup runs for
        // this first state.
        state = 2;
        resetLoadState();
        display.setCurrent(this);
        try
        {
            DeviceControl.setLights(0, 100);
        }
        catch(Exception exception2) { }
        System.gc();
        initializing = false;
        return true;
    }

    public final void runGameLoop()
    {
        if(!initialize())
        {
            return;
        }
        while(!isQuitting)
        {
            // Input is sampled once per frame before any logic, so every update in that frame sees
            // the same keyState and current.
            updateKeys();
            if(!paused)
            {
                if(state == 3)
                {
                    tick();
                }
                if(state == 4)
                {
                	updateGame();
                }
                if(state == 2)
                {
                    updateState();
                }
            }
            controller.signal();
            if(!paused)
            {
                // paint clears isStarted when it finishes, and the loop yields until then or until
                // a pause, so logic never runs more than one frame ahead of drawing.
                instance.isStarted = true;
                instance.repaint(0, 0, 208, 208);
                try
                {
                    Thread.sleep(1L);
                }
                catch(Exception exception1) { }
                do
                {
                    Thread.yield();
                } while(instance.isStarted && !instance.paused);
            } else
            {
                // While paused, no logic or drawing runs and the loop idles in 66 ms sleeps.
                try
                {
                    Thread.sleep(66L);
                }
                catch(Exception exception2) { }
            }
            frameCount++;
            if(!timerExpired && System.currentTimeMillis() >= menuEnterTime)
            {
                timerExpired = true;
            }
            // Times are in milliseconds shifted left by 16; each frame lasts about 66 ms
            long now;
            do
            {
                Thread.yield();
                now = System.currentTimeMillis() << 16;
            } while(lastTime > now);
            long l;
            // l is half of how far now has passed the deadline, capped at 0x210000 (33 ms). For
            // example, 10 ms late gives l = 5 ms and a next deadline of now + 71 ms, while 100 ms
            // late hits the cap and gives now + 99 ms. The wait loop exits only once now reaches
            // lastTime, so l is never negative.
            if((l = now - lastTime >> 1) > 0x210000L)
            {
                l = 0x210000L;
            }
            lastTime = l + now + 0x420000L;
        }
        reset();
        controller.self = null;
        controller = null;
        try
        {
            DeviceControl.setLights(0, 0);
        }
        catch(Exception exception3) { }
    }
    
    protected final void paint(Graphics g)
    {
        g.setClip(byffX, byffY, byffXO - byffX, byffYO - byffY);
        if(!initializing)
        {
            // After a resume, fadeTicks forces this many full paints even when the loop did not
            // request them.
            if(fadeTicks > 0)
            {
                fadeTicks--;
                isStarted = true;
                forceRedraw = true;
            }
            // State drawing happens only for repaints the loop requested or fadeTicks forced;
            // other repaints refresh just the borders and the loading strip.
            if(isStarted)
            {
                switch(state)
                {
                case 2:
                    paintScreen(g);
                    break;

                case 3:
                    drawScreen(g);
                    break;

                case 4:
                    drawScene(g);
                    break;
                }
                drawHighlights(g);
            }
        }
        // On screens wider or taller than 208 pixels, the spare area is filled black, and the clip
        // is widened first because the earlier clip stops at 208.
        if(getWidth() > 208)
        {
            g.setColor(0);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(208, 0, getWidth() - 208, getHeight());
        }
        if(getHeight() > 208)
        {
            g.setColor(0);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 208, getWidth(), getHeight() - 208);
        }
        if(recordMatched)
        {
            drawProgressBar(g);
        }
        // Clearing isStarted releases the yield loop in runGameLoop.
        isStarted = false;
        forceRedraw = false;
    }

    protected final synchronized void hideNotify()
    {
        if(paused || isQuitting || initializing)
        {
            return;
        }
        paused = true;
        System.gc();
        // Held and pending key bits are wiped so no key stays stuck down after the screen returns.
        reset();
        keyState = 0;
        current = 0;
        for(int i = 0; i < flagBits.length; i++)
        {
            flagBits[i] = 0;
        }
        if(!isQuitting)
        {
            actionPressed = true;
        }
    }

    protected final synchronized void showNotify()
    {
        if(!paused || isQuitting || initializing)
        {
            return;
        }
        paused = false;
        System.gc();
        // Three forced paints redraw the whole screen, and lastTime restarts so the hidden time is
        // not counted as lateness.
        fadeTicks = 3;
        lastTime = System.currentTimeMillis() << 16;
    }

    private void updateKeys()
    {
        synchronized(this)
        {
            current = flagBits[1];
            keyState = flagBits[0];
            // current takes flagBits[1] and keyState takes flagBits[0]. Bits of [1] still set in
            // [0] are then dropped. Bits of [2] are removed from [0] only after keyState has
            // copied it, so a bit set in both [0] and [2] is reported in one frame.
            flagBits[1] &= ~flagBits[0];
            flagBits[0] &= ~flagBits[2];
            flagBits[2] = 0;
        }
        if(paused)
        {
            keyState = 0;
            current = 0;
        }
        // Opposite directions pressed together cancel out
        if((keyState & 0xc) == 12)
        {
            // -13 is ~12 and -4 is ~3, so both bits of an opposing pair are cleared together.
            keyState &= -13;
        }
        if((keyState & 3) == 3)
        {
            keyState &= -4;
        }
    }

    protected final void keyPressed(int i)
    {
        if(paused || isQuitting || initializing)
        {
            return;
        } else
        {
            // The callbacks only pass the key code to setFlags with slot 0 or 2; logic reads the
            // result later through updateKeys on the loop thread.
            setFlags(i, 0);
            return;
        }
    }

    protected final void keyReleased(int i)
    {
        if(paused || isQuitting || initializing)
        {
            return;
        } else
        {
            setFlags(i, 2);
            return;
        }
    }

    private void startTimer(int delay)
    {
        // timerExpired stays false until runGameLoop sees the clock pass menuEnterTime. The delay
        // is in plain milliseconds, unlike lastTime.
        menuEnterTime = System.currentTimeMillis() + delay;
        timerExpired = false;
    }

    private void resetTimers()
    {
        flashPhase = 0L;
        flashTick = 0;
        recordMatched = false;
        flashActive = false;
    }

    private void beginLoading()
    {
        setMenuRows(cursorMoves[0], cursorMoves[0]);
        // Timers reset only when the strip was not already showing, so a repeated call keeps the
        // block where it is.
        if(!recordMatched)
        {
            resetTimers();
        }
        recordMatched = true;
        advanceProgress();
    }

    private void resetLoadState()
    {
    	resetTimers();
    }

    private void drawProgressBar(Graphics g)
    {
        g.setClip(0, 201, 208, 7);
        g.setColor(0);
        g.fillRect(0, 201, 208, 7);
        if(!flashActive)
        {
            g.setColor(0x3c3c5a);
            g.fillRect(0, 201, 208, 7);
            g.setColor(0);
            g.fillRect(1, 202, 206, 5);
            int i = 0;
            int j;
            // The block is 62 pixels wide, starts at flashTick+2, and is drawn as 5-pixel segments
            // every 6 pixels, with j keeping it on screen. With flashTick at 196, j is 12, and
            // segments start at 198 (width 5) and 204 (width 4, since 209 passes 208), which
            // leaves i at 4.
            if(flashTick + 62 > 208)
            {
                j = 208 - flashTick;
            } else
            {
                j = 62;
            }
            for(int k = 0; k < j; k += 6)
            {
                int i1;
                if((i1 = 2 + k + flashTick) + 5 > 208)
                {
                    i = 5 - (i1 + 5 - 208);
                } else
                {
                    i = 5;
                }
                g.setColor(0xf0e090);
                drawBevelRect(g, 0 + i1, 203, i, 3);
            }

            // The part of the moving block past the right edge wraps to the left
            int l = (flashTick + 62) - 208;
            // Continuing with flashTick at 196: l is 50, and because i is 4, a 1-pixel piece goes
            // at x 2, l drops to 49 and j1 becomes 2, then full segments follow from x 4 every 6
            // pixels. Below a flashTick of 146, l is negative and nothing wraps.
            int j1 = 0;
            if(i < 5)
            {
                drawBevelRect(g, 2, 203, 5 - i, 3);
                l -= 5 - i;
                j1 = 0 + (5 - i + 1);
            }
            for(int k1 = 0; k1 < l; k1 += 6)
            {
                drawBevelRect(g, 2 + k1 + j1, 203, 5, 3);
            }

        }
    }

    private static void drawBevelRect(Graphics g, int i, int j, int k, int l)
    {
        if(k < 0 || l < 0)
        {
            return;
        }
        // The height is split into three bands of l/3, from light to dark, with the last band
        // taking the remainder; l of 3 gives 1,1,1 and l of 5 gives 1,1,3.
        int i1 = l / 3;
        g.setColor(0xf0e090);
        g.fillRect(i, j, k, i1);
        j += i1;
        g.setColor(0xf0c040);
        g.fillRect(i, j, k, i1);
        j += i1;
        g.setColor(0xf09020);
        g.fillRect(i, j, k, l - (i1 + i1));
    }
    
    private void advanceProgress()
    {
        if(!recordMatched || isQuitting)
        {
            return;
        }
        // Calls are throttled to at most one step every 200 ms, however often this is called.
        if(flashPhase >= System.currentTimeMillis())
        {
            return;
        }
        flashPhase = System.currentTimeMillis() + 200L;
        // Only the strip is repainted; with isStarted false, paint skips state drawing and redraws
        // just the borders and the strip.
        instance.isStarted = false;
        repaint(0, 201, 208, 7);
        try
        {
            Thread.sleep(1L);
        }
        catch(Exception _ex) { }
        // flashTick moves 14 pixels per step and wraps to 14 when it reaches 208, so after the
        // first step it cycles 14, 28, …, 196.
        flashTick += 14;
        if(flashTick >= 208)
        {
            flashTick = 14;
        }
    }

    // A save is valid when bytes 31..34 hold the little-endian marker value
    private boolean hasValidSave()
    {
        int i;
        // Masking each byte with 0xff stops negative bytes from sign-extending into the higher
        // bits of the assembled value.
        if((i = (saveData[31] & 0xff) | ((saveData[32] & 0xff) << 8) | ((saveData[33] & 0xff) << 16) | ((saveData[34] & 0xff) << 24)) == 1195488557)
        {
            return true;
        }
        return false;
    }

}
