/*
 * Drives a fixed 176×204 game screen from a loop that run() executes. Each pass reads the keys,
 * advances whichever of states 2, 3 or 4 is active, manages vibration timing, requests a repaint
 * and waits for paint() to clear needsRepaint, then waits for the next frame slot. Key callbacks
 * set bits in flags under the canvas lock, and pollKeys() takes a per-frame snapshot of them.
 * hideNotify() and showNotify() toggle blocked, which pauses updates and drawing. setState() runs
 * the transition work between states and shows a bottom loading bar that paint() draws last.
 * init() must finish before the loop or any callback does real work.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas {

    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 204;

    /**
     * Most of these fields are not read anywhere in this class.
     */
    int cursorRow;
    int showDebugInfo;
    ResourceBuffer buffer = new ResourceBuffer();
    int currentFontStyle;
    int bitmapLineHeight;
    int bitmapBaseline;
    int color;
    int currentOutlineColor;
    int offsetX;
    int offsetY;
    short[][] frameRefs;
    Image[][] imageCache;
    int leftSoftKey;
    int rightSoftKey;
    int softKeyPage;
    int softKeyPaletteRow;
    int softKeyFrameBase;
    int softKeyOffsetY;
    int[] softKeyFrames;
    int drawFlags;
    int entryTotal;
    int textLineCount;
    int currentEntryExtra;
    int screenId;
    int screenToken;
    short[] entryWidths;

    boolean quitRequested;

    public static GameCanvas instance;

    CTmidlet midlet;
    Display display;
    /**
     * quitting, needsRepaint and blocked are shared between the loop thread and the event thread,
     * so they are volatile.
     */
    volatile boolean quitting;
    volatile boolean needsRepaint;
    volatile boolean forceRedraw;
    volatile boolean actionQueued;
    volatile boolean blocked;
    boolean initPending;
    /**
     * Counts down once per paint, and each of those paints redraws the whole scene.
     */
    volatile int flashFrames;
    int state;
    Random random;
    int vibrateMs;
    /**
     * Set to Long.MAX_VALUE once vibration has been stopped, so the loop calls vibrate(0) only
     * once.
     */
    long vibrateEndTime;
    /**
     * clipW and clipH act as right and bottom edges: paint() passes clipW - clipX and clipH -
     * clipY as the clip size.
     */
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    long timerEnd;
    boolean ready;
    int frameTick;
    // Time of the next frame in milliseconds shifted left by 16 bits
    long nextFrameTime;
    byte[] saveData;
    /**
     * flags[0] holds held-key bits, flags[1] holds press-event bits and flags[2] holds release
     * bits. Key callbacks write them and pollKeys() consumes them.
     */
    int[] flags;
    int keyState;
    int keyEvents;
    long loadingNextTime;
    int loadingOffset;
    boolean loadingVisible;
    boolean loadingDone;

    /**
     * Leaving state 2 or state 4 shows the loading bar and discards pending input. Entering state
     * 5 makes run() stop at its next pass. state is written last, so every check above still sees
     * the old state.
     */
    private void setState(int newState) {
        if (state == 2) {
            startLoading();
            keyState = 0;
            keyEvents = 0;
            showLoadingScreen();
        }
        // This sound call is made only on the move from state 3 to state 4.
        if (state == 3 && newState == 4)
            toggleSound(1, new Integer(0x1f));
        if (state == 4)
        {
            startLoading();
            keyState = 0;
            keyEvents = 0;
            releaseResources();
        }
        if (newState == 2)
        {
            if (state == 3)
                startLoading();
            enterScene(2);
            updateState();
            for (int i = 0; i < flags.length; i++)
                flags[i] = 0;
            reset();
        }
        if (newState == 3)
        {
            // How state 3 is entered depends on where the game came from: it comes straight from
            // state 2, or a quit was requested, or neither.
            if (state == 2)
                resetToState(2);
            else
                if(quitRequested)
                    resetToState(3);
                else
                {
                    resetToState(0);
                    reset();
                }
        }
        if (newState == 4)
        {
            updateFrame();
            for (int i = 0; i < flags.length; i++)
                flags[i] = 0;
            reset();
        }
        if (newState == 5)
            quitting = true;
        state = newState;
    }

    /**
     * Key callbacks and paint() do nothing until init() clears initPending. The -1 values on the
     * next lines mark "none".
     */
    GameCanvas(CTmidlet midlet) {
        instance = this;

        softKeyPage = -1;
        softKeyPaletteRow = -1;
        softKeyFrameBase = -1;

        softKeyOffsetY = 0;
        softKeyFrames = new int[] { -1, 0, 1, 2, 3, 4, 0, 6, 7 };

        saveData = new byte[72];
        flags = new int[5];
        this.midlet = midlet;
        display = Display.getDisplay(midlet);

        needsRepaint = false;
        forceRedraw = false;
        flashFrames = 0;
        actionQueued = false;
        quitting = false;
        blocked = false;
        initPending = true;
    }

    /**
     * Runs only once, on the loop thread, and returns true either way. It sets state directly
     * rather than calling setState(), so no transition work runs.
     */
    private boolean init() {
        if (initPending) {
            System.gc();
            clipX = 0;
            clipY = 0;
            clipW = SCREEN_WIDTH;
            clipH = SCREEN_HEIGHT;
            setSoftKeyGraphics(0, 0, 0, 0);
            setSoftKeys(softKeyFrames[0], softKeyFrames[0]);
            resetLoading();

            ready = true;
            random = new Random();

            loadSettings();
            // Settings without the marker are overwritten with the current saveData.
            if (!hasValidSave())
                writeDefaultSettings();

            buffer.open();
            // saveData[3] records that a language has been chosen and saveData[2] holds its index.
            // The first time the midlet reports a language other than -1, that language is stored
            // and saved.
            if (instance.saveData[3] == 0 && midlet.getLanguage() != -1) {
                instance.saveData[3] = 1;
                instance.saveData[2] = (byte)midlet.getLanguage();
                writeRecord("S", saveData, 61);
            }
            if (instance.saveData[3] == 0)
                loadStrings(0);
            else
                loadStrings(instance.saveData[2]);
            buffer.close();

            nextFrameTime = System.currentTimeMillis() << 16;
            frameTick = 0;
            
            // initPending is cleared only after the display is set, so input and painting can't
            // see a half-built state.
            allocateTables(7, 7);
            enterScene(0);
            state = 2;
            reset();

            display.setCurrent(this);

            setFullScreenMode(true);
            System.gc();
            initPending = false;
        }
        return true;
    }

    public final void run() {
        if (!init())
            return;
        do {
            if (quitting)
                break;
            pollKeys();
            if (!blocked) {
                if (state == 3)
                    updateTick();
                if (state == 4)
                    updateFrame();
                if (state == 2)
                    updateState();
            }
            // A new request restarts vibration. Otherwise, once the end time has passed, vibration
            // is switched off a single time.
            if (vibrateMs != 0) {
                try {
                    synchronized(this) {
                        display.vibrate(0);
                        display.vibrate(vibrateMs);
                    }
                } catch(Exception e) { }
                vibrateEndTime = System.currentTimeMillis() + vibrateMs;
                vibrateMs = 0;
            }
            else if (System.currentTimeMillis() >= vibrateEndTime) {
                try {
                    synchronized(this) {
                        display.vibrate(0);
                    }
                } catch(Exception e) { }
                vibrateEndTime = java.lang.Long.MAX_VALUE;
            }
            buffer.update();
            if (!blocked) {
                // Repaint handshake: the loop yields until paint() resets needsRepaint, or until
                // the canvas is hidden so the loop doesn't spin forever.
                instance.needsRepaint = true;
                instance.repaint(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {}
                do
                    Thread.yield();
                while (instance.needsRepaint && !instance.blocked);
            } else {
                try {
                    Thread.sleep(66L);
                } catch(Exception e) { }
            }
            frameTick++;
            if (!ready && System.currentTimeMillis() >= timerEnd)
                ready = true;
            // Times are in 16.16 fixed point. For example, if the loop is 10 ms late, halfLate
            // becomes 5 ms and the next slot is now + 5 + 66 = 71 ms. Half the lateness is capped
            // at 33 ms (0x210000).
            long now;
            do {
                Thread.yield();
                now = System.currentTimeMillis() << 16;
            } while (nextFrameTime > now);
            long halfLate;
            if ((halfLate = now - nextFrameTime >> 1) > 0x210000L)
                halfLate = 0x210000L;
            nextFrameTime = halfLate + now + 0x420000L;
        } while (true);
        // These clean-up steps run only after quitting breaks the loop.
        stopVibration();
        stopAll();
        buffer.data = null;
        buffer = null;
        setFullScreenMode(false);
    }

    protected final void paint(Graphics graphics) {
        // With the init values 0, 0, 176, 204 the clip covers the whole game area.
        graphics.setClip(clipX, clipY, clipW - clipX, clipH - clipY);
        // When needsRepaint is false, as during loading-bar repaints, only the black margins and
        // the loading bar are drawn.
        if (!initPending) {
            if (flashFrames > 0) {
                flashFrames--;
                needsRepaint = true;
                forceRedraw = true;
            }
            if (needsRepaint)
            {
                switch (state)
                {
                    case 2:
                        paintState(graphics);
                        break;

                    case 3:
                        drawResultScreen(graphics);
                        break;

                    case 4:
                        paintScreen(graphics);
                        break;
                }
                drawSoftKeys(graphics);
            }
        }
        // On displays larger than 176×204, the area outside the game is filled black.
        if (getWidth() > SCREEN_WIDTH)
        {
            graphics.setColor(0);
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.fillRect(SCREEN_WIDTH, 0, getWidth() - SCREEN_WIDTH, getHeight());
        }
        if (getHeight() > SCREEN_HEIGHT)
        {
            graphics.setColor(0);
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.fillRect(0, SCREEN_HEIGHT, getWidth(), getHeight() - SCREEN_HEIGHT);
        }
        if (loadingVisible)
            drawLoadingBar(graphics);
        // Clearing this flag releases the loop waiting in run().
        needsRepaint = false;
        forceRedraw = false;
    }

    /**
     * Runs on the event thread and is synchronized with pollKeys(). Sound, vibration and every key
     * bit are cleared, so no key stays held after the pause.
     */
    protected final synchronized void hideNotify() {
        if (blocked || quitting || initPending)
            return;
        blocked = true;
        System.gc();
        stopAll();
        stopVibration();
        keyState = 0;
        keyEvents = 0;
        for (int i = 0; i < flags.length; i++)
            flags[i] = 0;
        if (!quitting)
            actionQueued = true;
    }

    protected final synchronized void showNotify() {
        if (!blocked || quitting || initPending)
            return;
        blocked = false;
        System.gc();
        // The next 3 paints redraw fully, and frame pacing restarts from now rather than from
        // before the pause.
        flashFrames = 3;
        nextFrameTime = System.currentTimeMillis() << 16;
    }

    /**
     * Copies the key bits once per frame. Events for keys still held are dropped from flags[1],
     * and released keys leave flags[0].
     */
    private void pollKeys() {
        synchronized (this) {
            keyEvents = flags[1];
            keyState = flags[0];
            flags[1] &= ~flags[0];
            flags[0] &= ~flags[2];
            flags[2] = 0;
        }
        if (blocked) {
            keyState = 0;
            keyEvents = 0;
        }
        // Opposite directions cancel out. For example, keyState 0b1101 becomes 0b0001.
        if ((keyState & 0xc) == 12)
            keyState &= 0xfffffff3;
        if ((keyState & 3) == 3)
            keyState &= 0xfffffffc;
    }

    protected final void keyPressed(int code) {
        if (blocked || quitting || initPending) {
            return;
        }
        // Negative key codes are made positive before their bits are set.
        if (code < 0)
            code = -code;
        setBitFlags(code, 0);
    }

    protected final void keyReleased(int code)
    {
        if (blocked || quitting || initPending)
            return;
        if (code < 0)
            code = -code;
        setBitFlags(code, 2);
    }

    private void setTimer(int delay)
    {
        // ready stays false until run() sees that timerEnd has passed.
        timerEnd = System.currentTimeMillis() + delay;
        ready = false;
    }
    
    private void setVibration(int ms)
    {
        // Vibration happens only when saveData[1] is nonzero. Requests are clamped to 66..9999 ms,
        // so a request of 20 ms becomes 66 ms.
        if(saveData[1] != 0)
        {

            if(ms > 9999)
                ms = 9999;
            if(ms < 66)
                ms = 66;
            vibrateMs = ms;
        }
    }

    private void stopVibration() {
        try {
            synchronized(this) {
                display.vibrate(0);
            }
        } catch(Exception e) { }
        // An end time of 0 means the loop's next pass calls vibrate(0) once more and then parks
        // the end time at MAX_VALUE.
        vibrateMs = 0;
        vibrateEndTime = 0;
    }

    private void resetLoading()
    {
        loadingNextTime = 0;
        loadingOffset = 0;
        loadingVisible = false;
        loadingDone = false;
    }

    /**
     * The bar's animation state resets only if the bar wasn't already showing, so back-to-back
     * transitions keep it moving.
     */
    private void startLoading()
    {
        setSoftKeys(softKeyFrames[0], softKeyFrames[0]);
        if (!loadingVisible)
            resetLoading();
        loadingVisible = true;
        updateLoading();
    }

    private void reset() {
        resetLoading();
    }

    /**
     * Draws a bordered 176×7 strip at y 197. Stripes 5 px wide, spaced every 6 px, fill a 52-px
     * window that starts at loadingOffset + 2. rest ends up as the width of the last stripe drawn,
     * and it decides how much of that stripe is continued at the left edge.
     */
    private void drawLoadingBar(Graphics graphics) {
        int rest = 0;
        int offX = 0;
        graphics.setClip(0, 197, 0xb0, 7);
        graphics.setColor(0);
        graphics.fillRect(0, 197, 0xb0, 7);
        if (!loadingDone) {
            graphics.setColor(0x3c3c5a);
            graphics.fillRect(0, 197, 0xb0, 7);
            graphics.setColor(0);
            graphics.fillRect(1, 198, 0xae, 5);
            int off_loop;
            int rest_loop;

            int stripe_count;
            if (loadingOffset + 52 > SCREEN_WIDTH)
                stripe_count = SCREEN_WIDTH - loadingOffset;
            else
                stripe_count = 52;
            for (off_loop = 0; off_loop < stripe_count; off_loop += 6) {
                int offX2;
                if ((offX2 = 2 + off_loop + loadingOffset) + 5 > SCREEN_WIDTH)
                    rest = 5 - ((offX2 + 5) - SCREEN_WIDTH);
                else
                    rest = 5;
                graphics.setColor(0xf0e090);
                drawStripedBar(graphics, 0 + offX2, 199, rest, 3);
            }
            // Stripes that run past the right edge wrap around to the left
            rest_loop = (loadingOffset + 52) - SCREEN_WIDTH;
            // For example, with loadingOffset 132 the last stripe gets width 0. A full stripe is
            // then drawn at x 2, and the remaining 3 px of the window add one more stripe at x 8.
            if (rest < 5) {
                drawStripedBar(graphics, 2, 199, 5 - rest, 3);
                rest_loop -= 5 - rest;
                offX = 0 + (5 - rest + 1);
            }
            for (off_loop = 0; off_loop < rest_loop; off_loop += 6) {
                drawStripedBar(graphics, 2 + off_loop + offX, 199, 5, 3);
            }

        }
    }

    /**
     * Draws three horizontal bands of different colours. The last band takes the remainder of h,
     * so h 7 splits into 2, 2 and 3 px.
     */
    private static void drawStripedBar(Graphics graphics, int x, int y, int w, int h) {
        if (w < 0 || h < 0) {
            return;
        }
        int third = h / 3;
        graphics.setColor(0xf0e090);
        graphics.fillRect(x, y, w, third);
        y += third;
        graphics.setColor(0xf0c040);
        graphics.fillRect(x, y, w, third);
        y += third;
        graphics.setColor(0xf09020);
        graphics.fillRect(x, y, w, h - (third + third));
    }

    private void updateLoading()
    {
        // Runs at most once every 200 ms. needsRepaint is cleared so that paint() redraws only the
        // bar. The window moves 12 px each time and wraps back to 12: 168 becomes 180, which is
        // 176 or more, so it resets to 12.
        if(loadingVisible && !quitting && loadingNextTime < System.currentTimeMillis())
        {
            loadingNextTime = System.currentTimeMillis() + 200L;
            instance.needsRepaint = false;
            repaint(0, 197, 0xb0, 7);
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
            loadingOffset += 12;
            if(loadingOffset >= SCREEN_WIDTH)
                loadingOffset = 12;
        }
    }

    // The save is valid when bytes 31..34 hold the expected little-endian marker
    private boolean hasValidSave()
    {
        // Each byte is masked with 0xff so that negative bytes don't sign-extend over the higher
        // bytes.
        if((saveData[31] & 0xff | ((saveData[32] & 0xff) << 8) | ((saveData[33] & 0xff) << 16) | ((saveData[34] & 0xff) << 24)) == 0x4741b4b2)
        {
            return true;
        }
        return false;
    }

}
