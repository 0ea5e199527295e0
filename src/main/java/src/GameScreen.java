/*
 * Drives a canvas screen through three states and draws each one. setScreenState stores the state
 * in ammo and sets up that state. updateState advances it on each tick, using delayElapsed and the
 * key bits in keyState. paintScreen draws the frame that matches. Sprites are stored per group as
 * chunks: a chunk is either a prebuilt Image or packed 2- or 4-bit palette indices that are
 * expanded to ARGB4444 when drawn. In state 2, the bits of animFrame2 choose which input handlers
 * run. animTimer, animDirection and animFrames are shared by updateState and paintScreen to run
 * slide transitions, and a confirm or back key waits in queuedInputA/queuedInputB until the
 * transition ends.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Nokia FullCanvas subclass. Several methods reach their data through the static instance field
 * rather than through this, so that field must point at the object in use.
 */
final class GameScreen extends FullCanvas
{
    int scrollOffset;

    int baseY;

    SoundPlayer controller = new SoundPlayer();

    /**
     * Read nowhere in this class.
     */
    int[] sineTable;

    DataInputStream dataStream;

    byte[] dataBuffer = new byte[27685];

    String[] resourcePaths =
    {
        "/50", "/51", "/49", "/52", "/53", "/54"
    };

    int[][] grid = (int[][])null;

    int cursorX;

    int cursorY;

    int boardWidth;

    int boardHeight;

    int lastKey;

    int frameTick;

    /**
     * Four planes indexed [plane][group][item]: plane 0 is chunk width, 1 is height, 2 is the x
     * offset and 3 the y offset added to the draw position in drawSpriteChunk.
     */
    short[][][] tileData;

    short[][][] spriteFrames;

    short[][] tileMap;

    /**
     * Per group and entry, the low 12 bits give an offset into frameCoords and bits 12 to 15 give
     * how many chunks drawSpriteFrames draws.
     */
    short[][] colData;

    /**
     * Four shorts per placed chunk. drawSpriteFrames reads the first three as dx, dy and chunk
     * index, then steps over all four.
     */
    short[][] frameCoords;

    /**
     * Bit depth of each chunk. 0 means chunkImages holds a ready Image. 2 or 4 means chunkPixels
     * holds packed palette indices that unpackChunk expands.
     */
    byte[][] byteRows;

    short[][][] chunkPixels;

    Image[][] chunkImages;

    /**
     * Row added to hoverIndex for the left highlight. A negative value hides it in drawHighlights.
     * lastKey2 does the same for the right highlight.
     */
    int overlayRow;

    int lastKey2;

    int focusIndex = -1;

    int highlightY = -1;

    int focusIndex2 = -1;

    int hoverIndex = -1;

    /**
     * Vertical slide, in pixels, applied to the highlight and arrow sprites. paintScreen
     * recomputes it on every paint of state 2 from the transition counters.
     */
    int menuOffset = 0;

    /**
     * paintScreen indexes this with rowIndex and colIndex to choose rows for setMenuRows. Entry 0
     * is -1, so index 0 hides that highlight.
     */
    int[] cursorMoves =
    {
        -1, 0, 1, 2, 3, 4, 0, 6, 7
    };

    int[] menuCodes;

    int[] labelIndices;

    /**
     * Feature bits of the current page. Each bit turns on one input block in updateState: 9 list
     * cursor, 2 scrolling, 0x10 rotation, 0x20 picker, 0x40/0x80 saveData[68] cycling, 4 level
     * browsing, 0x4000 confirm, 0x8000 back.
     */
    int animFrame2;

    /**
     * Number of entries in the current list. The cursor wraps inside it.
     */
    int boardX;

    int boardY;

    int pageEntryId;

    int bonusCount;

    int cursorIndex;

    int[] bonusList;

    int[] enemyList;

    int coins2;

    /**
     * Scroll position. It is 0 or negative, and its lower bound comes from boardY and the font
     * height.
     */
    int baseY2;

    /**
     * Dirty bits for paintScreen: bit 1 repaints the background and banner, bit 4 calls
     * paintScreen2, bit 2 redraws arrows and highlights. Setting 65535 marks all of them.
     */
    int dirtyFlags2;

    short[] highScores;

    short[] itemY;

    short[] itemFlags;

    short[] durations;

    String[] itemLabels;

    boolean isPaused;

    boolean active;

    boolean initialized2;

    int pendingCommand;

    int activeSlot;

    int bonusScore;

    /**
     * First visible list entry when the list is longer than maxCombo entries. It keeps the cursor
     * near the middle of the visible window.
     */
    int comboCount;

    int maxCombo;

    boolean introShown;

    int levelIndex;

    int fadeLevel;

    int bossHp;

    int iconId;

    int ammo;

    int scrollPos;

    /**
     * Kind of transition running: 1 slides the menu in, 2 slides it out, 3 and 4 are set by
     * rotation. 0 means none; paintScreen clears it once animTimer reaches -1.
     */
    int animDirection;

    /**
     * Key bits saved when a confirm or back press started the closing transition. updateState
     * replays them once animTimer has run out.
     */
    int queuedInputA;

    int queuedInputB;

    int animFrames;

    /**
     * Paints left in the current transition. updateState ignores input while it is above 0.
     */
    int animTimer;

    int bannerOffset;

    int previousDir;

    short[][] barSegments;

    public static GameScreen instance = null;

    CTmidlet midlet;

    volatile boolean forceRedraw;

    volatile boolean actionPressed;

    volatile boolean paused;

    /**
     * clipX2, clipY2, clipRight and clipBottom bound the area drawSpriteChunk draws into. Chunks
     * entirely outside it are skipped.
     */
    int clipX2;

    int clipY2;

    int clipRight;

    int clipBottom;

    boolean delayElapsed;

    /**
     * Persistent settings as bytes. writeRecord is passed this array with a length of 61. Indices
     * 64 to 68 hold page results and selections.
     */
    byte[] saveData = new byte[72];

    int heldKeys;

    /**
     * Key bits for the current tick: bit 1 steps back and bit 2 forward in lists, bits 4 and 8
     * step sideways values, and 0x50000010 and 0x20000000 are the confirm and back masks.
     */
    int keyState;

    /**
     * Draws a multi-chunk sprite. packed holds the group in its high 16 bits and the entry in its
     * low 16. Example: colData 0x3010 gives offset 16 and count 3, so chunks are read from
     * frameCoords 16, 20 and 24.
     */
    private void drawSpriteFrames(Graphics graphics, int x, int y, int packed, int flags, short[] buf)
    {
        int group = packed >> 16;
        int item = packed & 65535;
        int offset = colData[group][item] & 4095;
        int count = (colData[group][item] & 61440) >> 12;
        int extraFlags = 0;
        int mirror = 0;
        // Flag bit 0x40000 asks for a mirrored sprite. Each chunk then gets 8192, the
        // DirectGraphics horizontal flip, and its x is reflected about x.
        if((flags & 262144) != 0)
        {
            extraFlags = 8192;
            mirror = 1;
        }
        while(count > 0)
        {
            count--;
            short index = frameCoords[group][offset + 2];
            int dx = frameCoords[group][offset + 0];
            short dy = frameCoords[group][offset + 1];
            if(mirror != 0)
                dx = -dx + (-tileData[0][group][index] - tileData[2][group][index] - tileData[2][group][index]);
            drawSpriteChunk(graphics, x + dx, y + dy, (int)index | group << 16, extraFlags, buf);
            offset += 4;
        }
    }

    /**
     * Draws one chunk at (x, y) plus its stored offset. buf is the palette for packed chunks, and
     * flags are DirectGraphics manipulation bits.
     */
    private void drawSpriteChunk(Graphics graphics, int x, int y, int packed, int flags, short[] buf)
    {
        int group = packed >> 16;
        int item = packed & 65535;
        int left = x + tileData[2][group][item];
        int top = y + tileData[3][group][item];
        // skip chunks lying completely outside the clip area
        if(left >= clipRight || top >= clipBottom || left + tileData[0][group][item] <= clipX2 || top + tileData[1][group][item] <= clipY2)
            return;
        // Prebuilt Images use the plain drawImage unless a flip or rotation is requested, which
        // needs DirectGraphics.
        if(byteRows[group][item] == 0)
        {
            if(flags != 0)
                DirectUtils.getDirectGraphics(graphics).drawImage(chunkImages[group][item], left, top, 0, flags);
            else
                graphics.drawImage(chunkImages[group][item], left, top, 0);
        } else
        {
            // A new pixel buffer is allocated on every draw, with 16 spare entries beyond
            // width*height. drawPixels then draws it as ARGB4444 (format 4444) with transparency.
            short[] pixels = new short[tileData[0][group][item] * tileData[1][group][item] + 16];
            DirectUtils.getDirectGraphics(graphics).drawPixels(unpackChunk(group, item, buf, pixels), true, 0, (int)tileData[0][group][item], left, top, (int)tileData[0][group][item], (int)tileData[1][group][item], flags, 4444);
        }
    }

    /**
     * Expands chunk (group, item) into out through the palette buf and returns out. Any bit depth
     * other than 2 or 4 returns null.
     */
    private short[] unpackChunk(int group, int item, short buf[], short out[])
    {
        switch(byteRows[group][item])
        {
        default:
            return null;

        case 2: // '\002'
            unpack2bitPixels(out, chunkPixels[group][item], buf);
            break;

        case 4: // '\004'
            unpack4bitPixels(out, chunkPixels[group][item], buf);
            break;
        }
        return out;
    }

    // each short holds four 4-bit palette indices
    private static void unpack4bitPixels(short dest[], short src[], short palette[])
    {
        int srcIndex = 0;
        int destIndex = 0;
        int length;
        if((length = src.length) != 0)
        {
            do
            {
                short packed = src[srcIndex++];
                dest[destIndex++] = palette[packed & 15];
                dest[destIndex++] = palette[packed >> 4 & 15];
                dest[destIndex++] = palette[packed >> 8 & 15];
                dest[destIndex++] = palette[packed >> 12 & 15];
            } while(--length != 0);
        }
    }

    // each short holds eight 2-bit palette indices
    private static void unpack2bitPixels(short dest[], short src[], short palette[])
    {
        int srcIndex = 0;
        int destIndex = 0;
        int length;
        if((length = src.length) != 0)
        {
            do
            {
                short packed = src[srcIndex++];
                dest[destIndex++] = palette[packed & 3];
                dest[destIndex++] = palette[packed >> 2 & 3];
                dest[destIndex++] = palette[packed >> 4 & 3];
                dest[destIndex++] = palette[packed >> 6 & 3];
                dest[destIndex++] = palette[packed >> 8 & 3];
                dest[destIndex++] = palette[packed >> 10 & 3];
                dest[destIndex++] = palette[packed >> 12 & 3];
                dest[destIndex++] = palette[packed >> 14 & 3];
            } while(--length != 0);
        }
    }

    /**
     * Turns count packed chunks, starting at entry item, into Images ahead of time, walking from
     * the last entry back to the first. Example: item 10, count 3 handles 12, 11, 10.
     */
    private void buildChunkImages(int packed, int count, short[] buf)
    {
        int group = packed >> 16;
        int item = packed & 65535;
        int index = item + count;
        while(count != 0)
        {
            // Runs a collection before each conversion, because each one allocates two full-size
            // pixel arrays.
            System.gc();
            count--;
            index--;
            if(byteRows[group][index] != 0 && chunkPixels[group][index] != null)
            {
                short buf2[] = unpackChunk(group, index, buf, new short[tileData[0][group][index] * tileData[1][group][index] + 16]);
                int argb[] = new int[tileData[0][group][index] * tileData[1][group][index]];
                // expand ARGB4444 pixels to ARGB8888
                for(int k = 0; k < argb.length; k++)
                    argb[k] = (buf2[k] & 0xf000) << 16 | (buf2[k] & 0xf00) << 12 | (buf2[k] & 0xf0) << 8 | (buf2[k] & 0xf) << 4;

                chunkImages[group][index] = Image.createRGBImage(argb, tileData[0][group][index], tileData[1][group][index], true);
                // Dropping the packed data and setting the depth to 0 makes drawSpriteChunk use
                // the Image path for this chunk from now on.
                chunkPixels[group][index] = null;
                byteRows[group][index] = 0;
            }
            // Called once per entry, including entries that were already Images and so were
            // skipped.
            advanceProgress();
        }
    }

    /**
     * Sets the sprite group, palette source and base row for the highlights, and hides both until
     * setMenuRows gives them rows.
     */
    private void setHighlight(int focus, int highlight, int focus2, int hover)
    {
        overlayRow = -1;
        lastKey2 = -1;
        focusIndex = focus;
        highlightY = highlight;
        focusIndex2 = focus2;
        hoverIndex = hover;
    }

    private void setMenuRows(int row, int keyRow)
    {
        overlayRow = row;
        lastKey2 = keyRow;
    }

    /**
     * Draws the left highlight at x 1 and the right one at x 182, lowered by menuOffset. Nothing
     * is drawn until delayElapsed is set.
     */
    private void drawHighlights(Graphics graphics)
    {
        if(!delayElapsed)
            return;
        if(overlayRow >= 0)
        {
            graphics.setClip(0, 0, 208, 208);
            // The + binds tighter than |, so the entry is hoverIndex + overlayRow within group
            // focusIndex.
            drawSpriteChunk(graphics, 1, 183 + menuOffset, focusIndex << 16 | hoverIndex + overlayRow, 0, instance.spriteFrames[highlightY][focusIndex2]);
        }
        if(lastKey2 >= 0)
            drawSpriteChunk(graphics, 182, 183 + menuOffset, focusIndex << 16 | hoverIndex + lastKey2, 0, instance.spriteFrames[highlightY][focusIndex2]);
    }

    private void loadMenuData()
    {
        labelIndices = readIntArray(43);
        menuCodes = readIntArray(44);
    }

    /**
     * Clearing isPaused and active means paintScreen draws nothing new until updateState has run
     * again for the new state.
     */
    private void setScreenState(int state)
    {
        ammo = state;
        dirtyFlags2 = 0;
        isPaused = false;
        active = false;
        switch(ammo)
        {
        default:
            break;

        case 0: // '\0'
            // State 0 waits 3000 before updateState moves on to state 1.
            processItems(0, new Integer(0));
            setResumeDelay(3000);
            break;

        case 1: // '\001'
            processItems(0, new Integer(1));
            introShown = true;
            break;

        case 2: // '\002'
            processItems(1, new Integer(30));
            processItems(1, new Integer(27));
            loadFrames("/24", 5, 144);
            loadFrames("/24", 2, 432);
            loadFrames("/24", 3, 288);
            processItems(0, new Integer(2));
            setHighlight(8, 5, 0, 0);
            highScores = new short[100];
            itemY = new short[100];
            itemFlags = new short[100];
            durations = new short[100];
            itemLabels = new String[100];
            boardY = 0;
            boardX = 0;
            barSegments = readShortMatrix(45);
            menuOffset = 0;
            enemyList = new int[30];
            // bonusList and the product info are set up only on the first entry into state 2. The
            // per-page arrays above are rebuilt on every entry.
            if(!initialized2)
            {
                bonusList = new int[20];
                midlet.loadProductInfo();
                saveData[62] = (byte)midlet.getImplMode();
            }
            loadMenuData();
            initialized2 = true;
            // Picks the first page. The default is 0x80000000; saveData[71] == 0 picks 0x8000000B;
            // saveData[3] == 0 pushes 0x8000000B and opens 0x80000005 first.
            pendingCommand = 0x80000000;
            if(saveData[71] == 0)
                pendingCommand = 0x8000000B;
            coins2 = 0;
            if(saveData[3] == 0)
            {
                pushValue(0x8000000B);
                pendingCommand = 0x80000005;
            }
            if(pendingCommand == 0x80000000)
                openPage(0x80000000, 0);
            else
                openPage(pendingCommand, -1);
            System.gc();
            break;
        }
    }

    /**
     * Hides both highlights through cursorMoves[0], which is -1, and clears isPaused so
     * paintScreen stops at its first check.
     */
    private void resetSelection()
    {
        processItems(1, new Integer(29));
        setMenuRows(cursorMoves[0], cursorMoves[0]);
        isPaused = false;
        System.gc();
    }

    /**
     * Called once per tick. Setting isPaused lets paintScreen draw. States 0 and 1 move on to the
     * next state only after delayElapsed.
     */
    private void updateState()
    {
        isPaused = true;
        switch(ammo)
        {
        case 0: // '\0'
            active = true;
            if(delayElapsed)
            {
                setResumeDelay(500);
                setScreenState(1);
                return;
            } else
            {
                return;
            }

        case 1: // '\001'
            active = true;
            if(delayElapsed)
            {
                setResumeDelay(3000);
                setScreenState(2);
                return;
            } else
            {
                return;
            }

        case 2: // '\002'
            if(!delayElapsed)
                return;
            // The first tick after the delay in state 2 only resets keys and mode, then returns,
            // so a key held through the intro is not acted on.
            if(!active)
            {
                actionPressed = false;
                active = true;
                heldKeys = 0;
                keyState = 0;
                if(coins2 == 0 || coins2 != 0 && pendingCommand == 0x80000000)
                    setMode(0);
                if(delayElapsed && introShown)
                {
                    processItems(1, new Integer(28));
                    introShown = false;
                }
                return;
            }
            if(actionPressed && !paused)
            {
                // When the action flag is raised outside pause, the mode is chosen by page bits:
                // 0x40 pages get setMode(1), and pages without bit 4 get setMode(0).
                if((animFrame2 & 0x40) != 0)
                {
                    setMode(1);
                } else
                {
                    if((animFrame2 & 4) == 0)
                        setMode(0);
                }
                actionPressed = false;
            }
            // input is ignored while a transition is running
            if(animTimer > 0)
                break;
            // Replays the keys stored before the closing transition, so the same press is handled
            // again below.
            if(queuedInputA != 0)
                keyState = queuedInputA;
            if(queuedInputB != 0)
                heldKeys = queuedInputB;
            // List cursor with wraparound. Bit 8 limits the range to the last two entries: with
            // boardX 5, the cursor cycles 3, 4, 3.
            if((animFrame2 & 9) != 0)
            {
                int first = 0;
                if((animFrame2 & 8) != 0)
                    first = boardX - 2;
                if((keyState & 2) != 0)
                {
                    setItemFlag(0, cursorIndex);
                    cursorIndex++;
                    if(cursorIndex >= boardX)
                        cursorIndex = first;
                    setItemFlag(1, cursorIndex);
                    // Moving forward scrolls the window while the cursor is past its middle.
                    // Example: boardX 10, maxCombo 4 increments comboCount for cursors 3 to 8.
                    // Wrapping to the first entry resets it to 0.
                    if((animFrame2 & 1) != 0 && boardX > maxCombo)
                    {
                        if(cursorIndex > maxCombo >> 1 && cursorIndex < boardX - (maxCombo >> 1) + ((maxCombo & 1) != 1 ? 1 : 0))
                            comboCount++;
                        if(cursorIndex == first)
                            comboCount = 0;
                    }
                }
                if((keyState & 1) != 0)
                {
                    setItemFlag(0, cursorIndex);
                    cursorIndex--;
                    if(cursorIndex < first)
                        cursorIndex = boardX - 1;
                    setItemFlag(1, cursorIndex);
                    if((animFrame2 & 1) != 0 && boardX > maxCombo)
                    {
                        // Moving back scrolls the window up while the cursor is above the middle.
                        // Wrapping to the last entry shows the final window: boardX 10, maxCombo 4
                        // gives comboCount 6.
                        if(cursorIndex >= maxCombo >> 1 && cursorIndex - comboCount < maxCombo >> 1)
                            comboCount--;
                        if(cursorIndex == boardX - 1)
                            comboCount = boardX - maxCombo;
                    }
                }
            }
            if((animFrame2 & 2) != 0)
            {
                // The lower limit is -(boardY - 184 / font height). Example: boardY 20 and font
                // height 16 give -(20 - 11) = -9. The *256>>8 leaves a non-negative height
                // unchanged.
                if((keyState & 2) != 0 && baseY2 > -(boardY - 184 / (instance.getFontHeight() * 256 >> 8)))
                {
                    baseY2--;
                    dirtyFlags2 |= 65535;
                }
                if((keyState & 1) != 0 && baseY2 < 0)
                {
                    baseY2++;
                    dirtyFlags2 |= 65535;
                }
            }
            if((animFrame2 & 0x10) != 0)
            {
                if((keyState & 4) != 0)
                {
                    // Rotation cycles saveData[66] through 0 to 3, where (x+3)%4 steps back with
                    // wraparound. The old value stays in previousDir for the four-paint
                    // transition.
                    previousDir = instance.saveData[66];
                    animTimer = 4;
                    animDirection = 4;
                    animFrames = 4;
                    instance.saveData[66] = (byte)((instance.saveData[66] + 4 - 1) % 4);
                    dirtyFlags2 |= 65535;
                }
                if((keyState & 8) != 0)
                {
                    previousDir = instance.saveData[66];
                    animTimer = 4;
                    animDirection = 3;
                    animFrames = 4;
                    instance.saveData[66] = (byte)((instance.saveData[66] + 1) % 4);
                    dirtyFlags2 |= 65535;
                }
            }
            if((animFrame2 & 0x20) != 0)
            {
                if((keyState & 5) != 0 || (keyState & 0xa) != 0)
                {
                    // Column 0 to 3 of the current pick, read from itemDefs entry 9. Sideways keys
                    // map the stepped column through the table in spriteDefs[55][2].
                    int intValue = ((Integer)itemDefs[instance.saveData[67]][9]).intValue();
                    int count = 15;
                    int base = 0;
                    // The pick normally ranges over 0 to 14. When saveData[65] is 2 it ranges over
                    // 15 to 19 and the sideways keys do nothing.
                    if(instance.saveData[65] == 2)
                    {
                        count += 5;
                        base += 15;
                    }
                    if((keyState & 1) != 0)
                    {
                        instance.saveData[67]--;
                        if(instance.saveData[67] < base)
                            instance.saveData[67] = (byte)(count - 1);
                    }
                    if((keyState & 2) != 0)
                    {
                        instance.saveData[67]++;
                        if(instance.saveData[67] >= count)
                            instance.saveData[67] = (byte)base;
                    }
                    if(instance.saveData[65] != 2)
                    {
                        if((keyState & 4) != 0)
                        {
                            if(--intValue < 0)
                                intValue = 3;
                            instance.saveData[67] = (byte)((int[])spriteDefs[55][2])[intValue];
                        }
                        if((keyState & 8) != 0)
                        {
                            if(++intValue >= 4)
                                intValue = 0;
                            instance.saveData[67] = (byte)((int[])spriteDefs[55][2])[intValue];
                        }
                    }
                    dirtyFlags2 |= 65535;
                }
                // Confirm does nothing while the pick is above saveData[58], except when
                // saveData[65] is 2.
                if((keyState & 0x50000010) != 0 && instance.saveData[65] != 2 && instance.saveData[67] > instance.saveData[58])
                    return;
            }
            if((animFrame2 & 0x40) != 0)
            {
                if((keyState & 4) != 0)
                {
                    instance.saveData[68]--;
                    if(instance.saveData[68] < 0)
                        instance.saveData[68] = 3;
                    dirtyFlags2 |= 65535;
                }
                if((keyState & 8) != 0)
                {
                    instance.saveData[68]++;
                    if(instance.saveData[68] > 3)
                        instance.saveData[68] = 0;
                    dirtyFlags2 |= 65535;
                }
            }
            // Like the 0x40 block, but a change of saveData[68] also returns scrollPos to 0.
            // scrollPos has no upper bound here.
            if((animFrame2 & 0x80) != 0)
            {
                if((keyState & 4) != 0)
                {
                    instance.saveData[68]--;
                    if(instance.saveData[68] < 0)
                        instance.saveData[68] = 3;
                    scrollPos = 0;
                    dirtyFlags2 |= 65535;
                }
                if((keyState & 8) != 0)
                {
                    instance.saveData[68]++;
                    if(instance.saveData[68] >= 4)
                        instance.saveData[68] = 0;
                    scrollPos = 0;
                    dirtyFlags2 |= 65535;
                }
                if((keyState & 1) != 0)
                {
                    scrollPos--;
                    if(scrollPos < 0)
                        scrollPos = 0;
                    dirtyFlags2 |= 65535;
                }
                if((keyState & 2) != 0)
                {
                    scrollPos++;
                    dirtyFlags2 |= 65535;
                }
            }
            // Level browsing wraps levelIndex over CTmidlet.productCodes and resets fadeLevel.
            // fadeLevel only cycles when bossHp is above 1.
            if((animFrame2 & 4) != 0)
            {
                if((keyState & 4) != 0)
                {
                    levelIndex--;
                    fadeLevel = 0;
                    if(levelIndex < 0)
                        levelIndex = CTmidlet.productCodes.length - 1;
                    updateIconState();
                    dirtyFlags2 |= 65535;
                }
                if((keyState & 8) != 0)
                {
                    levelIndex++;
                    fadeLevel = 0;
                    if(levelIndex > CTmidlet.productCodes.length - 1)
                        levelIndex = 0;
                    updateIconState();
                    dirtyFlags2 |= 65535;
                }
                if((keyState & 1) != 0 && bossHp > 1)
                {
                    fadeLevel--;
                    if(fadeLevel < 0)
                        fadeLevel = bossHp - 1;
                    dirtyFlags2 |= 65535;
                }
                if((keyState & 2) != 0 && bossHp > 1)
                {
                    fadeLevel++;
                    if(fadeLevel >= bossHp)
                        fadeLevel = 0;
                    dirtyFlags2 |= 65535;
                }
                // With no entries in bossHp, confirm on this page is ignored.
                if(bossHp == 0 && (animFrame2 & 0x4000) != 0 && (keyState & 0x50000010) != 0)
                    return;
            }
            // a confirm or back press first plays the closing transition, then is replayed
            if((((animFrame2 & 0x8000) != 0 && (keyState & 0x20000000) != 0) || ((animFrame2 & 0x4000) != 0 && (keyState & 0x50000010) != 0)) && (pageEntryId != 1 || pageEntryId == 1 && (keyState & 0x20000000) != 0 || pageEntryId == 1 && cursorIndex == boardX - 1))
            {
                // A second pass with queued keys clears the queue and falls through to the
                // handlers below. The first pass starts the closing slide.
                if(queuedInputA != 0 || queuedInputB != 0)
                {
                    queuedInputA = 0;
                    queuedInputB = 0;
                } else
                {
                    animTimer = 4;
                    animDirection = 2;
                    animFrames = 4;
                    // List pages stretch the transition by one paint per visible entry. Example:
                    // boardX 10, maxCombo 4 gives 4 + 10 - 6 = 8. Other pages get 7.
                    if((animFrame2 & 9) != 0)
                    {
                        for(int step = 0; step < boardX; step++)
                            animTimer++;

                        if((animFrame2 & 1) != 0 && boardX > maxCombo)
                            animTimer -= boardX - maxCombo;
                    } else
                    {
                        animTimer += 3;
                    }
                    queuedInputA = keyState;
                    queuedInputB = heldKeys;
                    return;
                }
            }
            // Confirm runs the command list of the chosen entry. A result of 1 opens activeSlot
            // and charges bonusScore, never letting coins2 drop below 0. Any other result leaves
            // saveData[64] to pick an action.
            if((animFrame2 & 0x4000) != 0 && (keyState & 0x50000010) != 0)
            {
                if(pageEntryId == 17)
                    saveData[68] = (byte)cursorIndex;
                saveData[64] = 0;
                int slot = cursorIndex;
                byte result;
                if((result = runCommands(durations[cursorIndex], menuCodes)) == 1)
                {
                    openPage(activeSlot, 1);
                    if(bonusScore != 0)
                    {
                        coins2 -= bonusScore;
                        if(coins2 < 0)
                            coins2 = 0;
                        bonusScore = 0;
                    }
                    return;
                }
                switch(saveData[64])
                {
                case 2: // '\002'
                    // Stores the low four bits of the chosen slot and marks saveData[3] before the
                    // settings are written, then loads and opens the entry page.
                    instance.saveData[2] = (byte)(slot & 0xf);
                    saveData[3] = 1;
                    writeRecord("S", saveData, 61);
                    startLoading();
                    loadStrings(instance.saveData[2]);
                    resetLoadState();
                    openPage(bonusCount, -1);
                    return;

                case 5: // '\005'
                    // Builds the address from catalogUrls with a scheme prefix. When fadeLevel is
                    // 0 and a buyUrls entry exists, that entry is used instead.
                    CTmidlet.platformUrl = new StringBuffer().append("http://").append(CTmidlet.catalogUrls[levelIndex]).toString();
                    if(fadeLevel == 0 && CTmidlet.buyUrls[levelIndex] != null)
                        CTmidlet.platformUrl = new StringBuffer().append("http://").append(CTmidlet.buyUrls[levelIndex]).toString();
                    changeState(5);
                    return;

                case 6: // '\006'
                    CTmidlet.platformUrl = null;
                    changeState(5);
                    return;

                case 8: // '\b'
                    resetState();
                    openPage(bonusCount, -1);
                    return;

                case 9: // '\t'
                    changeState(4);
                    return;

                case 10: // '\n'
                    changeState(3);
                    return;

                default:
                    break;

                case 11: // '\013'
                    // Opens 0x80000007 when the address that case 5 would use exists, otherwise
                    // 0x8000000D.
                    if(fadeLevel == 0 && iconId == 47)
                    {
                        if(CTmidlet.buyUrls[levelIndex] != null)
                            openPage(0x80000007, 1);
                        else
                            openPage(0x8000000D, 1);
                    } else
                    if(CTmidlet.catalogUrls[levelIndex] != null)
                        openPage(0x80000007, 1);
                    else
                        openPage(0x8000000D, 1);
                    return;
                }
            }
            // From here on, only the back key on an 0x8000 page is handled.
            if((animFrame2 & 0x8000) == 0 || (keyState & 0x20000000) == 0)
                return;
            // With saveData[3] still 0 there is nothing to go back to, so back leaves through
            // changeState(5) with no address.
            if(saveData[3] == 0)
            {
                CTmidlet.platformUrl = null;
                changeState(5);
                return;
            }
            // Sets saveData[68] to 4, a value outside the 0 to 3 range that the 0x40 and 0x80
            // blocks cycle through.
            if(pageEntryId == 19)
                saveData[68] = 4;
            if((animFrame2 & 0x40) != 0)
                setMode(0);
            if((animFrame2 & 4) != 0)
            {
                setMode(0);
                levelIndex = 0;
                fadeLevel = 0;
            }
            // Back returns to page 0 when coins2 is nonzero, otherwise to page 0x80000006.
            if(coins2 != 0)
                openPage(0, 2);
            else
                openPage(0x80000006, 1);
            return;

        default:
            return;
        }
    }

    private void paintScreen(Graphics graphics)
    {
        // Until updateState has run, the only thing that may be drawn is the intro image, while
        // the delay is still pending.
        if(!isPaused)
        {
            if(!delayElapsed && introShown)
                graphics.drawImage((Image)spriteDefs[13][2], 0, 0, 0);
            return;
        }
        if(!active)
            return;
        graphics.setClip(0, 0, 208, 208);
        switch(ammo)
        {
        default:
            break;

        case 0: // '\0'
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            graphics.drawImage((Image)spriteDefs[5][2], 0, 0, 0);
            break;

        case 1: // '\001'
            graphics.drawImage((Image)spriteDefs[13][2], 0, 0, 0);
            break;

        case 2: // '\002'
            // Before the delay, state 2 shows the background with the banner centred horizontally
            // and moved by bannerOffset.
            if(!delayElapsed)
            {
                graphics.setColor(0xc1aa64);
                graphics.fillRect(0, 0, 208, 208);
                graphics.drawImage((Image)spriteDefs[9][2], 0, 0, 0);
                graphics.drawImage((Image)spriteDefs[35][2], 208 - ((Image)spriteDefs[35][2]).getWidth() >> 1, 0 + bannerOffset, 0);
                break;
            }
            if(forceRedraw)
                dirtyFlags2 = 65535;
            // 1 when there are no coins or no saved slot. It switches the right highlight to
            // cursorMoves[3].
            int mode = coins2 == 0 || saveData[3] == 0 ? 1 : 0;
            graphics.setClip(0, 0, 208, 208);
            if((dirtyFlags2 & 1) == 1 || animDirection != 0)
            {
                // & -2 clears only bit 1. Any running transition still forces this repaint on
                // every paint.
                dirtyFlags2 &= -2;
                graphics.setColor(0xc1aa64);
                graphics.fillRect(0, 0, 208, 208);
                if(pageEntryId == 19)
                    graphics.drawImage((Image)spriteDefs[34][2], 0, 0, 0);
                else
                    graphics.drawImage((Image)spriteDefs[9][2], 0, 0, 0);
                // On slide-in, bannerOffset = -h + h*frames/4 moves the banner up out of view as
                // frames count down from 4 to 0. Example: h 40, frames 2 gives -20. Pages with
                // 0x1000 use -h*frames/4 instead, bringing the banner down into place; 0x800 hides
                // it at once.
                if(animFrames != -1 && animDirection == 1)
                    if((animFrame2 & 0x1000) != 0)
                    {
                        if(bannerOffset != 0)
                            bannerOffset = 0 - ((Image)spriteDefs[35][2]).getHeight() * animFrames / 4;
                    } else
                    if(bannerOffset != ((Image)spriteDefs[35][2]).getHeight())
                        if((animFrame2 & 0x800) != 0)
                            bannerOffset = 0 - ((Image)spriteDefs[35][2]).getHeight();
                        else
                        if((animFrame2 & 0x1000) != 0 || bannerOffset != 0 - ((Image)spriteDefs[35][2]).getHeight())
                            bannerOffset = 0 - ((Image)spriteDefs[35][2]).getHeight() + ((Image)spriteDefs[35][2]).getHeight() * animFrames / 4;
                graphics.drawImage((Image)spriteDefs[35][2], 208 - ((Image)spriteDefs[35][2]).getWidth() >> 1, 0 + bannerOffset, 0);
            }
            menuOffset = 0;
            if(animDirection != 0)
            {
                // Slide-in lowers the rows by 24*frames/4, so 24 at frames 4 and 0 at frames 0.
                // Slide-out rises from 0 to 24. The clamp catches frames -1, where slide-in would
                // give -6.
                if(animDirection == 1)
                    menuOffset = 24 * animFrames / 4;
                else
                if(animDirection == 2)
                    menuOffset = 24 - 24 * animFrames / 4;
                if(menuOffset < 0)
                    menuOffset = 0;
            }
            if((dirtyFlags2 & 4) == 4 || animDirection != 0)
            {
                dirtyFlags2 &= -5;
                paintScreen2(graphics);
            }
            if((dirtyFlags2 & 2) != 2 && animDirection == 0)
                break;
            dirtyFlags2 &= -3;
            int rowIndex = 0;
            int colIndex = 0;
            if((animFrame2 & 2) != 0)
            {
                // Arrows show only when there is more to scroll. 524292 unpacks to group 8, entry
                // 4, and 524291 to group 8, entry 3.
                if(baseY2 < 0)
                    drawSpriteChunk(graphics, 93, 195 + menuOffset, 524292, 0, instance.spriteFrames[5][0]);
                if(baseY2 > -(boardY - 184 / (instance.getFontHeight() * 256 >> 8)))
                    drawSpriteChunk(graphics, 104, 195 + menuOffset, 524291, 0, instance.spriteFrames[5][0]);
            }
            // cursorMoves maps rowIndex 0 to -1 (hidden) and 1 to 0. colIndex 2 or 3 gives rows 1
            // or 2.
            if((animFrame2 & 0x4000) != 0)
                if((animFrame2 & 4) != 0 && bossHp == 0)
                    rowIndex = 0;
                else
                    rowIndex = 1;
            if((animFrame2 & 0x8000) != 0)
            {
                colIndex = 2;
                if(mode != 0)
                    colIndex = 3;
            }
            setMenuRows(cursorMoves[rowIndex], cursorMoves[colIndex]);
            if((animFrame2 & 9) != 0)
                drawMenuList(graphics, 7, 6, 4, 3);
            break;
        }
        // The counters tick once per paint and stop at -1. animDirection clears one paint after
        // updateState begins accepting input again.
        if(animTimer > -1)
            animTimer--;
        if(animFrames > -1)
            animFrames--;
        if(animTimer == -1)
            animDirection = 0;
    }
}
