/*
 * Runs the game's menu screens and draws their sprites. updateState reads key bits for the current
 * scene and changes the selection, the scroll position and bytes in saveData. paintState repaints
 * only the layers flagged in dirtyFlags. Sprites go through drawComposite, which walks a part list
 * and passes each part to drawFrame; drawFrame either blits a cached Image or expands packed 2-bit
 * or 4-bit palette indices through decodeTile. cacheImages turns packed frames into cached Images
 * ahead of time, so later draws take the fast path. Scenes move from 0 to 1 to 2 through
 * enterScene, and scene 2 builds the entry arrays and save state that updateState and paintState
 * then share.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas {
    int gameExit;
    int rendering;
    Buffer buffer = new Buffer();
    int[] sineTable;
    DataInputStream dataStream;
    short textCount = 0;
    Font font;
    int currentFontFace;
    int currentFontSize;
    int currentFontStyle;
    int bitmapLineHeight;
    int bitmapBaseline;
    int color;
    int currentOutlineColor;
    /**
     * Indexed [attribute][page][frame]: drawFrame reads attribute 0 as width, 1 as height, 2 as x
     * offset and 3 as y offset.
     */
    short[][][] frameData;
    int[][][] frameTable;
    short[][] frameStarts;
    /**
     * Per page and composite, the low 12 bits give the start index into frameData2 and the high 4
     * bits give the number of parts, so a composite holds at most 15 parts.
     */
    short[][] frameRefs;
    /**
     * Flat per-page part list read by drawComposite from the start index packed in frameRefs.
     */
    short[][] frameData2;
    /**
     * A value of 0 means imageCache already holds a ready Image for the frame; 2 or 4 tells
     * decodeTile to expand frameCells as 2-bit or 4-bit indices.
     */
    byte[][] frameFlags;
    /**
     * Packed palette indices per frame; cacheImages sets an entry to null once it has been turned
     * into an Image.
     */
    short[][][] frameCells;
    Image[][] imageCache;
    /**
     * leftSoftKey and rightSoftKey are frame offsets drawn at the left and right of the bottom bar
     * by drawSoftKeys; a negative value hides that mark.
     */
    int leftSoftKey;
    int rightSoftKey;
    int softKeyPage = -1;
    int softKeyPalette = -1;
    int softKeyPaletteRow = -1;
    int softKeyFrameBase = -1;
    int softKeyOffsetY = 0;
    /**
     * Maps the small codes chosen in paintState to frame offsets: code 0 gives -1 (hidden), 1
     * gives 0, 2 gives 1 and 3 gives 2.
     */
    int[] softKeyFrames = {-1, 0, 1, 2, 3, 4, 0, 6, 7};
    int[] optionData;
    int[] commandScript;
    /**
     * Bits seen in use here: 1 paged list, 8 list limited to its last two entries, 2 scrolling
     * text, 4 level selection, 0x10/0x20/0x40/0x80 setting pickers, 0x4000 select key active,
     * 0x8000 back key active.
     */
    int drawFlags;
    int entryTotal;
    int textLineCount;
    int screenId;
    int screenToken;
    int selectedEntry;
    int[] savedValues;
    int[] callStack;
    int stackDepth;
    int scrollPosition;
    short[] entryWidths;
    short[] entryY;
    short[] entryFlags;
    short[] entryTypes;
    String[] entryTexts;
    /**
     * Layer bits read by paintState: 1 background and banner, 4 screen body, 2 overlays; 0xFFFF
     * marks every layer.
     */
    int dirtyFlags;
    boolean active;
    boolean begun;
    boolean loaded;
    int startScreen;
    int pendingTarget;
    int stackDrop;
    int firstVisible;
    int pageSize;
    boolean menuPending;
    int levelIndex;
    int selectedRow;
    int rowCount;
    int keyCode;
    int sceneId;
    short[][] itemRegions;
    int animFrame;
    int animPhase;
    int pendingKeyEvents;
    int pendingKeyState;
    int animStep;
    /**
     * Frames left in the leaving transition; updateState takes no input while it is above zero.
     */
    int transitionSteps;
    int bannerY;
    public static GameCanvas instance = null;
    CTmidlet midlet;
    /**
     * Declared volatile so that writes from other threads are seen by the update and paint code.
     */
    volatile boolean forceRedraw;
    volatile boolean actionQueued;
    volatile boolean blocked;
    /**
     * drawFrame compares clipW and clipH against positions, so they act as exclusive right and
     * bottom edges rather than as sizes.
     */
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    boolean ready;
    /**
     * Fixed 72-byte settings block; this code uses bytes 2, 3, 58, 62, 64 to 68 and 71.
     */
    byte[] saveData = new byte[72];
    int keyState;
    int keyEvents;

    /**
     * Draws every part of a composite at an offset from (x, y), taking each part's frame id from
     * frameData2 and passing the palette set on unchanged.
     */
    private void drawComposite(Graphics g, int x, int y, int p_index, int p_flags, int[] p_palettes) {
        // Packed as page in the high 16 bits and component in the low 16; for example 0x50003 is
        // page 5, component 3.
        int page = p_index >> 16;
        int component = p_index & 0xFFFF;
        // For example, an entry of 0x3010 gives start 16 and count 3, so parts are read at indexes
        // 16, 20 and 24.
        int start = frameRefs[page][component] & 0x0FFF;
        int count = (frameRefs[page][component] & 0xF000) >> 12;
        int trans = 0;
        boolean mirror = false;
        // Flag 0x40000 selects transform 2, the horizontal mirror in the MIDP Sprite constants
        // that drawRegion accepts.
        if ((p_flags & 0x40000) != 0) {
            trans = 2;
            mirror = true;
        }

        // each part is stored as x, y, frame id and one unused entry
        while (count > 0) {
            count--;
            short frameId = frameData2[page][start + 2];
            int xPos = frameData2[page][start + 0];
            short yPos = frameData2[page][start + 1];

            // Mirrors the part about the composite origin. drawFrame later adds the x offset back,
            // so the part covers from -(xPos + offset + width) to -(xPos + offset), which is the
            // reflection of its unmirrored span.
            if (mirror) {
                xPos = -xPos + (-frameData[0][page][frameId] - frameData[2][page][frameId] - frameData[2][page][frameId]);
            }

            drawFrame(g, x + xPos, y + yPos, frameId | page << 16, trans, p_palettes);
            // Each part takes four shorts, so the cursor moves by 4.
            start += 4;
        }
    }

    /**
     * Draws one frame, taking the cheapest path that works: a cached Image, an RGB Image when a
     * transform or a screen edge needs one, or drawRGB straight from the decoded buffer.
     */
    private void drawFrame(Graphics g, int x, int y, int c_index, int trans, int[] p_palettes) {
        final int page = c_index >> 16;
        final int component = c_index & 0xFFFF;
        // Each frame carries its own draw offset, which is added before any bounds test.
        x += frameData[2][page][component];
        y += frameData[3][page][component];

        // Don't bother drawing the clipped out image.
        if (x >= clipW || y >= clipH || x + frameData[0][page][component] <= clipX
                || y + frameData[1][page][component] <= clipY) {
            return;
        }

        // A flag of 0 means the frame was already cached, so it needs no decoding.
        if (frameFlags[page][component] == 0) {
            g.drawRegion(imageCache[page][component], 0, 0, frameData[0][page][component], frameData[1][page][component],
                    trans, x, y, 0);
            return;
        }
        // The 32 extra slots give headroom, because the expanders write whole shorts (4 or 8
        // pixels each) even when width times height is not a multiple of that.
        int[] rgb = new int[frameData[0][page][component] * frameData[1][page][component] + 32];

        // drawRGB cannot apply a transform, so mirrored frames are wrapped in an Image and drawn
        // with drawRegion.
        if (trans != 0) {
            g.drawRegion(Image.createRGBImage(decodeTile(page, component, p_palettes, rgb), frameData[0][page][component],
                    frameData[1][page][component], true),
                    0, 0, frameData[0][page][component], frameData[1][page][component],
                    trans,
                    x, y, 0);
            return;
        }

        // skip images lying fully off screen
        if ((x + frameData[0][page][component]) <= 0 || x >= 176) return;
        if ((y + frameData[1][page][component]) <= 0 || y >= 204) return;

        // partly off screen: drawRGB is not used for those
        if (x < 0 || x + frameData[0][page][component] >= 176
                || y < 0 || y + frameData[1][page][component] >= 204) {
            g.drawRegion(Image.createRGBImage(decodeTile(page, component, p_palettes, rgb), frameData[0][page][component],
                    frameData[1][page][component], true),
                    0, 0, frameData[0][page][component], frameData[1][page][component],
                    trans,
                    x, y, 0);
            return;
        }
        // Only untransformed frames lying wholly inside the 176x204 area get here; the scan length
        // equals the frame width, and alpha is processed so that transparent palette entries stay
        // clear.
        g.drawRGB(decodeTile(page, component, p_palettes, rgb), 0,
                frameData[0][page][component],
                x, y,
                frameData[0][page][component], frameData[1][page][component],
                true);
    }

    /**
     * Fills rgb in place and returns it for flags 2 and 4; any other flag gives null.
     */
    private int[] decodeTile(int page, int component, int[] palettes, int[] rgb) {
        switch (frameFlags[page][component]) {
            case 2:
                expandBits(rgb, frameCells[page][component], palettes);
                return rgb;
            case 4:
                expandNibbles(rgb, frameCells[page][component], palettes);
                return rgb;
            default:
                return null;
        }
    }

    // four 4-bit palette indices per short
    private static void expandNibbles(int[] rgb, short[] data, int[] palette) {
        int src = 0;
        int dst = 0;
        int length;
        // The guard stops the do-while from reading data[0] when the array is empty.
        if ((length = data.length) != 0) {
            do {
                short temp = data[src++];
                // The low nibble comes first: the short 0x4321 yields palette[1], palette[2],
                // palette[3], palette[4].
                rgb[dst++] = palette[temp & 15];
                rgb[dst++] = palette[(temp >> 4) & 15];
                rgb[dst++] = palette[(temp >> 8) & 15];
                rgb[dst++] = palette[(temp >> 12) & 15];
            } while (--length != 0);
        }
    }

    // eight 2-bit palette indices per short
    private static void expandBits(int[] rgb, short[] data, int[] palette) {
        int src = 0;
        int dst = 0;
        int length;
        // Empty data writes nothing, because the guard skips the do-while.
        if ((length = data.length) != 0) {
            do {
                short temp = data[src++];
                // The lowest bit pair comes first: 0x00E4 yields palette[0], [1], [2], [3] and
                // then four more palette[0].
                rgb[dst++] = palette[temp & 3];
                rgb[dst++] = palette[(temp >> 2) & 3];
                rgb[dst++] = palette[(temp >> 4) & 3];
                rgb[dst++] = palette[(temp >> 6) & 3];
                rgb[dst++] = palette[(temp >> 8) & 3];
                rgb[dst++] = palette[(temp >> 10) & 3];
                rgb[dst++] = palette[(temp >> 12) & 3];
                rgb[dst++] = palette[(temp >> 14) & 3];
            } while (--length != 0);
        }
    }

    /**
     * Turns p_size consecutive packed frames, starting at the component packed in id, into cached
     * Images, working from the last one back.
     */
    private void cacheImages(int id, int p_size, int[] palettes) {
        int page = id >> 16;
        int component = id & 0xFFFF;

        int i = p_size;
        // For example, component 10 with p_size 3 processes frames 12, 11 and 10 in that order.
        int frame = component + (p_size - 1);

        while (i != 0) {
            // Collects garbage and yields before each frame, so the buffers of the last decode can
            // be reclaimed before a new one is allocated.
            synchronized (this) {
                System.gc();
                try { Thread.sleep(0); } catch (Exception e) {}
            }
            i--;
            // Frames that are already cached or have no packed data are skipped, but they still
            // count toward p_size.
            if (frameFlags[page][frame] != 0 && frameCells[page][frame] != null) {
                int[] rgb = new int[frameData[0][page][frame] * frameData[1][page][frame] + 32];
                rgb = decodeTile(page, frame, palettes, rgb);

                imageCache[page][frame] = Image.createRGBImage(rgb, frameData[0][page][frame],
                        frameData[1][page][frame], true);
                // Dropping the packed cells and setting the flag to 0 sends later drawFrame calls
                // down the cached path and frees the packed data.
                frameCells[page][frame] = null;
                frameFlags[page][frame] = 0;
            }
            frame--;
            // Called once per frame slot, including skipped ones, so progress always advances
            // p_size times.
            updateLoading();
        }

        synchronized (this) {
            System.gc();
            try { Thread.sleep(0); } catch (Exception e) {}
        }
    }

    /**
     * Records which page, palette and base frame drawSoftKeys uses, and hides both marks until
     * setSoftKeys sets them.
     */
    private void setSoftKeyGraphics(final int page, final int palette, final int paletteRow, final int frameBase) {
        leftSoftKey = -1;
        rightSoftKey = -1;
        softKeyPage = page;
        softKeyPalette = palette;
        softKeyPaletteRow = paletteRow;
        softKeyFrameBase = frameBase;
    }

    /**
     * right is drawn at the right (x 150) and left at the left (x 1).
     */
    private void setSoftKeys(final int right, final int left) {
        rightSoftKey = right;
        leftSoftKey = left;
    }

    /**
     * Draws frame softKeyFrameBase + mark on page softKeyPage with palette
     * frameTable[softKeyPalette][softKeyPaletteRow], at y 179 + softKeyOffsetY. After
     * setSoftKeyGraphics(5, 5, 0, 0), a mark of 1 draws packed index 0x50001.
     */
    private void drawSoftKeys(final Graphics g) {
        if (!ready) {
            return;
        }
        if (leftSoftKey >= 0) drawFrame(g, 1, 179 + softKeyOffsetY, softKeyPage << 16 | (softKeyFrameBase + leftSoftKey), 0, instance.frameTable[softKeyPalette][softKeyPaletteRow]);
        if (rightSoftKey >= 0) drawFrame(g, 150, 179 + softKeyOffsetY, softKeyPage << 16 | (softKeyFrameBase + rightSoftKey), 0, instance.frameTable[softKeyPalette][softKeyPaletteRow]);
    }

    private void loadTables() {
        commandScript = loadIntArray(25);
        optionData = loadIntArray(26);
    }

    /**
     * Changes scene and clears dirtyFlags, active and begun, so nothing is painted until
     * updateState runs again.
     */
    private void enterScene(final int scene) {
        sceneId = scene;
        dirtyFlags = 0;
        active = false;
        begun = false;
        switch (sceneId) {
            case 0:
                runTable(0, new Integer(0));
                setTimer(3000);
                return;
            case 1:
                runTable(0, new Integer(1));
                menuPending = true;
                return;
            case 2:
                runTable(1, new Integer(30));
                runTable(1, new Integer(27));
                loadPalette("/12", 5, 144);
                loadPalette("/12", 2, 432);
                loadPalette("/12", 3, 288);
                runTable(0, new Integer(2));
                setSoftKeyGraphics(5, 5, 0, 0);
                // Entry arrays are fixed at 100 slots; entries past that would not fit.
                entryWidths = new short[100];
                entryY = new short[100];
                entryFlags = new short[100];
                entryTypes = new short[100];
                entryTexts = new String[100];
                textLineCount = 0;
                entryTotal = 0;
                itemRegions = loadShortMatrix(27);
                softKeyOffsetY = 0;
                callStack = new int[30];

                // loaded makes the store open and savedValues allocation happen only on the first
                // entry to scene 2.
                if (!loaded) {
                    savedValues = new int[20];
                    midlet.openStore();
                    saveData[62] = (byte) midlet.readCode();
                }

                loadTables();
                loaded = true;
                startScreen = Integer.MIN_VALUE;

                // startScreen stays MIN_VALUE unless one of the saved bytes is zero; byte 3 is
                // checked later, so its target wins when both are zero.
                if (saveData[71] == 0) startScreen = -2147483637;
                stackDepth = 0;
                if (saveData[3] == 0) {
                    pushValue(-2147483637);
                    startScreen = -2147483643;
                }

                // The default target loads with mode 0, any other target with mode -1.
                if (startScreen == Integer.MIN_VALUE) {
                    loadScreen(Integer.MIN_VALUE, 0);
                } else {
                    loadScreen(startScreen, -1);
                }

                synchronized (this) {
                    System.gc();
                    try { Thread.sleep(0); } catch (Exception e) {}
                }
                return;
            default:
                return;
        }
    }

    /**
     * softKeyFrames[0] is -1, so both soft-key marks are hidden, and clearing active makes
     * paintState skip the scene.
     */
    private void showLoadingScreen() {
        runTable(1, new Integer(29));
        setSoftKeys(softKeyFrames[0], softKeyFrames[0]);
        active = false;
        synchronized (this) {
            System.gc();
            try { Thread.sleep(0); } catch (Exception e) {}
        }
    }

    /**
     * Sets active so paintState draws. Scenes 0 and 1 move on as soon as ready is set; scene 2
     * handles one round of input per call.
     */
    private void updateState() {
        active = true;
        switch (sceneId) {
            case 0:
                begun = true;
                if (ready) {
                    setTimer(500);
                    enterScene(1);
                    return;
                }
                break;
            case 1:
                begun = true;
                if (ready) {
                    setTimer(3000);
                    enterScene(2);
                    return;
                }
                break;
            case 2:
                if (!ready) {
                    return;
                }
                // First update after entering scene 2: clears stale input, shows page 0 when
                // stackDepth is 0 or startScreen is still the default, and returns without handling
                // keys.
                if (!begun) {
                    actionQueued = false;
                    begun = true;
                    keyState = 0;
                    keyEvents = 0;
                    if (stackDepth == 0 || (stackDepth != 0 && startScreen == Integer.MIN_VALUE)) {
                        showPage(0);
                    }

                    if (ready && menuPending) {
                        runTable(1, new Integer(28));
                        menuPending = false;
                    }
                    return;
                }
                // A queued action waits while blocked is set; flag 0x40 screens go to page 1,
                // other screens to page 0 unless level selection is active.
                if (actionQueued && !blocked) {
                    if ((drawFlags & 0x40) != 0) {
                        showPage(1);
                    } else if ((drawFlags & 4) == 0) {
                        showPage(0);
                    }
                    actionQueued = false;
                }

                // input is ignored while a transition is running
                if (transitionSteps <= 0) {
                    // Once a transition has finished, the keys stored when it started are replayed
                    // as if they were pressed now.
                    if (pendingKeyEvents != 0) keyEvents = pendingKeyEvents;
                    if (pendingKeyState != 0) keyState = pendingKeyState;

                    // list navigation
                    if ((drawFlags & 9) != 0) {
                        int min = 0;
                        // Flag 8 limits the cursor to the last two entries, so it wraps between
                        // entryTotal-2 and entryTotal-1.
                        if ((drawFlags & 8) != 0) {
                            min = entryTotal - 2;
                        }

                        if ((keyEvents & 2) != 0) {
                            setEntryFlag(0, selectedEntry);
                            selectedEntry++;
                            if (selectedEntry >= entryTotal)
                                selectedEntry = min;
                            setEntryFlag(1, selectedEntry);
                            // Keeps the cursor near the middle of the page. With pageSize 5 and 10
                            // items, moving down advances firstVisible only when the cursor
                            // reaches 3 to 7, so it stops at 5 = entryTotal - pageSize.
                            if ((drawFlags & 1) != 0 && entryTotal > pageSize) {
                                if (selectedEntry > (pageSize >> 1) && selectedEntry < entryTotal - (pageSize >> 1) + ((pageSize & 0x1) == 1 ? 0 : 1)) {
                                    ++firstVisible;
                                }
                                if (selectedEntry == min) {
                                    firstVisible = 0;
                                }
                            }
                        }
                        if ((keyEvents & 1) != 0) {
                            setEntryFlag(0, selectedEntry);
                            selectedEntry--;
                            if (selectedEntry < min)
                                selectedEntry = entryTotal - 1;
                            setEntryFlag(1, selectedEntry);
                            if ((drawFlags & 1) != 0 && entryTotal > pageSize) {
                                // Moving up pulls the page back once the cursor is less than half
                                // a page below firstVisible; wrapping to the last item jumps to
                                // the final page.
                                if (selectedEntry >= (pageSize >> 1) && selectedEntry - firstVisible < (pageSize >> 1)) {
                                    --firstVisible;
                                }
                                if (selectedEntry == entryTotal - 1) {
                                    firstVisible = entryTotal - pageSize;
                                }
                            }
                        }
                    }

                    // text scrolling
                    if ((drawFlags & 2) != 0) {
                        // The lower limit is textLineCount minus the number of font-height rows
                        // that fit in 180 pixels, negated. For example, 20 with a 15-pixel font
                        // gives 20 - 12, so the limit is -8.
                        if ((keyEvents & 2) != 0 && scrollPosition > -(textLineCount - 180 / (instance.getFontHeight() * 256 >> 8))) {
                            scrollPosition--;
                            dirtyFlags |= 0xFFFF;
                        }
                        if ((keyEvents & 1) != 0 && scrollPosition < 0) {
                            scrollPosition++;
                            dirtyFlags |= 0xFFFF;
                        }
                    }

                    if ((drawFlags & 0x10) != 0) {
                        if ((keyEvents & 4) != 0) {
                            // Adding 4 - 1 keeps the modulo non-negative, so 0 wraps to 3.
                            instance.saveData[66] = (byte) ((instance.saveData[66] + 4 - 1) % 4);
                            dirtyFlags |= 0xFFFF;
                        }
                        if ((keyEvents & 8) != 0) {
                            instance.saveData[66] = (byte) ((instance.saveData[66] + 1) % 4);
                            dirtyFlags |= 0xFFFF;
                        }
                    }

                    if ((drawFlags & 0x20) != 0) {
                        // Reacts to any of the four direction bits 1, 2, 4 or 8.
                        if ((keyEvents & 5) != 0 || (keyEvents & 0xA) != 0) {
                            // v is read before saveData[67] changes; left and right step it
                            // through 0 to 3 with wrap and map it through the int array at
                            // resources[37][2].
                            int v = (Integer) menuTable[instance.saveData[67]][9];
                            int max = 15;
                            int min = 0;
                            // When saveData[65] is 2 the range is 15 to 19 instead of 0 to 14.
                            if (instance.saveData[65] == 2) {
                                max += 5;
                                min += 15;
                            }

                            if ((keyEvents & 1) != 0) {
                                instance.saveData[67]--;
                                if (instance.saveData[67] < min) {
                                    instance.saveData[67] = (byte) (max - 1);
                                }
                            }
                            if ((keyEvents & 2) != 0) {
                                instance.saveData[67]++;
                                if (instance.saveData[67] >= max) {
                                    instance.saveData[67] = (byte) min;
                                }
                            }

                            if (instance.saveData[65] != 2) {
                                if ((keyEvents & 4) != 0) {
                                    if (--v < 0) {
                                        v = 3;
                                    }
                                    instance.saveData[67] = (byte) ((int[]) resources[37][2])[v];
                                }
                                if ((keyEvents & 8) != 0) {
                                    if (++v >= 4) {
                                        v = 0;
                                    }
                                    instance.saveData[67] = (byte) ((int[]) resources[37][2])[v];
                                }
                            }
                            dirtyFlags |= 0xFFFF;
                        }

                        // Outside mode 2, a confirm is ignored while saveData[67] is above
                        // saveData[58], so the select handling below never runs.
                        if ((keyEvents & 0x50000010) != 0 && instance.saveData[65] != 2
                                && instance.saveData[67] > instance.saveData[58]) {
                            return;
                        }
                    }

                    if ((drawFlags & 0x40) != 0) {
                        if ((keyEvents & 4) != 0) {
                            instance.saveData[68]--;
                            if (instance.saveData[68] < 0)
                                instance.saveData[68] = 3;
                            dirtyFlags |= 0xFFFF;
                        }
                        if ((keyEvents & 8) != 0) {
                            instance.saveData[68]++;
                            if (instance.saveData[68] > 3)
                                instance.saveData[68] = 0;
                            dirtyFlags |= 0xFFFF;
                        }
                    }

                    // Like the 0x40 picker, but changing the choice resets animFrame; up and down
                    // move animFrame, floored at 0 with no upper bound here.
                    if ((drawFlags & 0x80) != 0) {
                        if ((keyEvents & 4) != 0) {
                            instance.saveData[68]--;
                            if (instance.saveData[68] < 0)
                                instance.saveData[68] = 3;
                            animFrame = 0;
                            dirtyFlags |= 0xFFFF;
                        }
                        if ((keyEvents & 8) != 0) {
                            instance.saveData[68]++;
                            if (instance.saveData[68] >= 4) {
                                instance.saveData[68] = 0;
                            }
                            animFrame = 0;
                            dirtyFlags |= 0xFFFF;
                        }
                        if ((keyEvents & 1) != 0) {
                            animFrame--;
                            if (animFrame < 0) {
                                animFrame = 0;
                            }
                            dirtyFlags |= 0xFFFF;
                        }
                        if ((keyEvents & 2) != 0) {
                            animFrame++;
                            dirtyFlags |= 0xFFFF;
                        }
                    }

                    // level selection
                    if ((drawFlags & 4) != 0) {
                        if ((keyEvents & 4) != 0) {
                            levelIndex--;
                            selectedRow = 0;
                            if (levelIndex < 0) {
                                levelIndex = CTmidlet.levels.length - 1;
                            }
                            updateSoftKeys();
                            dirtyFlags |= 0xFFFF;
                        }
                        if ((keyEvents & 8) != 0) {
                            levelIndex++;
                            selectedRow = 0;
                            if (levelIndex > CTmidlet.levels.length - 1) {
                                levelIndex = 0;
                            }
                            updateSoftKeys();
                            dirtyFlags |= 0xFFFF;
                        }
                        // Row keys are ignored unless there is more than one row.
                        if ((keyEvents & 1) != 0 && rowCount > 1) {
                            selectedRow--;
                            if (selectedRow < 0) {
                                selectedRow = rowCount - 1;
                            }
                            dirtyFlags |= 0xFFFF;
                        }
                        if ((keyEvents & 2) != 0 && rowCount > 1) {
                            selectedRow++;
                            if (selectedRow >= rowCount) {
                                selectedRow = 0;
                            }
                            dirtyFlags |= 0xFFFF;
                        }
                        if (rowCount == 0 && (drawFlags & 0x4000) != 0 && (keyEvents & 0x50000010) != 0) {
                            return;
                        }
                    }

                    // start the leaving transition and replay the key once it has finished
                    if (((drawFlags & 0x8000) != 0 && (keyEvents & 0x20000000) != 0 || (drawFlags & 0x4000) != 0 && (keyEvents & 0x50000010) != 0)
                            && (screenId != 1 || screenId == 1 && (keyEvents & 0x20000000) != 0 || screenId == 1 && selectedEntry == entryTotal - 1)) {
                        // First pass: start the transition, store the keys and return. After the
                        // replay, the stored keys are cleared and handling goes on below.
                        if (pendingKeyEvents == 0 && pendingKeyState == 0) {
                            // Flag 0x10 screens skip the 4-step banner slide.
                            if ((drawFlags & 0x10) == 0) {
                                transitionSteps = 4;
                                animPhase = 2;
                                animStep = 4;
                            }

                            // One step per list item, reduced to pageSize for paged lists. For
                            // example, 10 items and pageSize 5 give 4 + 10 - 5 = 9 steps.
                            if ((drawFlags & 9) != 0) {
                                for (int u = 0; u < entryTotal; u++) {
                                    transitionSteps++;
                                }
                                if ((drawFlags & 1) != 0 && entryTotal > pageSize) {
                                    transitionSteps -= (entryTotal - pageSize);
                                }
                            } else {
                                transitionSteps += 3;
                            }

                            pendingKeyEvents = keyEvents;
                            pendingKeyState = keyState;
                            return;
                        }
                        pendingKeyEvents = 0;
                        pendingKeyState = 0;
                    }

                    if ((drawFlags & 0x4000) != 0 && (keyEvents & 0x50000010) != 0) {
                        if (screenId == 17) {
                            saveData[68] = (byte) selectedEntry;
                        }
                        // Cleared first, so the switch below never acts on a value left from an
                        // earlier selection.
                        saveData[64] = 0;
                        int selected = selectedEntry;
                        // A result of 1 moves to pendingTarget and takes stackDrop off stackDepth,
                        // clamped at 0, then clears stackDrop so it is applied only once.
                        if (executeOption(entryTypes[selectedEntry], optionData) == 1) {
                            loadScreen(pendingTarget, 1);
                            if (stackDrop != 0) {
                                stackDepth -= stackDrop;
                                if (stackDepth < 0) {
                                    stackDepth = 0;
                                }
                                stackDrop = 0;
                            }
                            return;
                        }
                        switch (saveData[64]) {
                            case 2:
                                // Keeps the low 4 bits of the chosen index and sets byte 3 before
                                // writing the record and reloading the strings.
                                instance.saveData[2] = (byte) (selected & 0xF);
                                saveData[3] = 1;
                                writeRecord("S", saveData, 61);
                                startLoading();
                                loadStrings(instance.saveData[2]);
                                reset();
                                loadScreen(screenToken, -1);
                                return;
                            case 5:
                                CTmidlet.url = "http://" + CTmidlet.urls[levelIndex];
                                // On row 0 the backup entry is preferred when one exists.
                                if (selectedRow == 0 && CTmidlet.backupUrls[levelIndex] != null) {
                                    CTmidlet.url = "http://" + CTmidlet.backupUrls[levelIndex];
                                }
                                requestPlatformService(5);
                                return;
                            case 6:
                                CTmidlet.url = null;
                                requestPlatformService(5);
                                return;
                            case 8:
                                resetState();
                                loadScreen(screenToken, -1);
                                return;
                            case 9:
                                requestPlatformService(4);
                                return;
                            case 10:
                                requestPlatformService(3);
                                return;
                            case 11:
                                // 48 is Canvas.KEY_NUM0.
                                if (selectedRow == 0 && keyCode == 48) {
                                    if (CTmidlet.backupUrls[levelIndex] != null) {
                                        loadScreen(-2147483641, 1);
                                        return;
                                    }
                                    loadScreen(-2147483635, 1);
                                    return;
                                }
                                if (CTmidlet.urls[levelIndex] != null) {
                                    loadScreen(-2147483641, 1);
                                    return;
                                }
                                loadScreen(-2147483635, 1);
                                return;
                            default:
                                break;
                        }
                    }

                    // Back key. Without saved byte 3 it clears the url and requests service 5;
                    // otherwise it resets the picker pages and returns to target 0 with mode 2
                    // when stackDepth is set.
                    if ((drawFlags & 0x8000) != 0 && (keyEvents & 0x20000000) != 0) {
                        if (saveData[3] == 0) {
                            CTmidlet.url = null;
                            requestPlatformService(5);
                            return;
                        }

                        if (screenId == 19) {
                            saveData[68] = 4;
                        }
                        if ((drawFlags & 0x40) != 0) {
                            showPage(0);
                        }
                        if ((drawFlags & 4) != 0) {
                            showPage(0);
                            levelIndex = 0;
                            selectedRow = 0;
                        }
                        if (stackDepth != 0) {
                            loadScreen(0, 2);
                            return;
                        }
                        loadScreen(-2147483642, 1);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current scene. Scene 2 draws only the layers flagged in dirtyFlags, or every layer
     * while animPhase is nonzero; the transition counters step down once per call.
     */
    private void paintState(final Graphics g) {
        if (!active) {
            // Even while inactive, the image at resources[13] is shown when not ready and
            // menuPending is set.
            if (!ready && menuPending) {
                g.drawImage((Image) resources[13][2], 0, 0, 0);
            }
            return;
        }

        if (begun) {
            g.setClip(0, 0, 176, 204);

            switch (sceneId) {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 204);
                    g.drawImage((Image) resources[5][2], 0, 0, 0);
                    break;
                case 1:
                    g.drawImage((Image) resources[13][2], 0, 0, 0);
                    break;
                case 2: {
                    if (!ready) {
                        g.setColor(12692068);
                        g.fillRect(0, 0, 176, 204);
                        g.drawImage((Image) resources[9][2], 0, 0, 0);
                        g.drawImage((Image) resources[35][2], (176 - ((Image) resources[35][2]).getWidth()) >> 1, 0 + bannerY, 0);
                        break;
                    }
                    if (forceRedraw) {
                        dirtyFlags = 0xFFFF;
                    }
                    // True unless both stackDepth and saved byte 3 are nonzero; it picks back-mark
                    // code 3 instead of 2.
                    boolean transitionFree = (stackDepth != 0 && saveData[3] != 0) ? false : true;
                    g.setClip(0, 0, 176, 204);

                    // background and banner
                    if ((dirtyFlags & 1) == 1 || animPhase != 0) {
                        dirtyFlags &= ~1;
                        g.setColor(12692068);
                        g.fillRect(0, 0, 176, 204);

                        if (screenId == 19) {
                            g.drawImage((Image) resources[34][2], 0, 0, 0);
                        } else {
                            g.drawImage((Image) resources[9][2], 0, 0, 0);
                        }

                        // The banner slides over 4 steps as animStep counts down. With flag 0x1000
                        // and a 40-pixel banner it moves from -30 to -20 to -10 to 0; otherwise it
                        // moves from -10 to -30 and then above the top.
                        if (animStep != -1 && animPhase == 1) {
                            if ((drawFlags & 0x1000) != 0) {
                                if (bannerY != 0) {
                                    bannerY = 0 - ((Image) resources[35][2]).getHeight() * animStep / 4;
                                }
                            } else if (bannerY != ((Image) resources[35][2]).getHeight()) {
                                // Flag 0x800 puts the banner fully above the top at once.
                                if ((drawFlags & 0x800) != 0) {
                                    bannerY = 0 - ((Image) resources[35][2]).getHeight();
                                } else if ((drawFlags & 0x1000) != 0 || bannerY != 0 - ((Image) resources[35][2]).getHeight()) {
                                    bannerY = 0 - ((Image) resources[35][2]).getHeight()
                                            + ((Image) resources[35][2]).getHeight() * animStep / 4;
                                }
                            }
                        }
                        g.drawImage((Image) resources[35][2], (176 - ((Image) resources[35][2]).getWidth()) >> 1, 0 + bannerY, 0);
                    }

                    if ((dirtyFlags & 4) == 4 || animPhase != 0) {
                        dirtyFlags &= ~4;
                        drawScreen(g);
                    }

                    // Overlays are skipped unless layer bit 2 is set or a transition is running.
                    if ((dirtyFlags & 2) != 2 && animPhase == 0) {
                        break;
                    }
                    dirtyFlags &= ~2;
                    int draw1 = 0;
                    int draw2 = 0;

                    // scroll arrows
                    if ((drawFlags & 2) != 0) {
                        if (scrollPosition < 0) {
                            // Packed page 5 frames 4 and 3: the first shows when content lies
                            // above, the second while scrolling can still go further down, using
                            // the same limit as updateState.
                            drawFrame(g, 77, 191, 327684, 0, instance.frameTable[5][0]);
                        }
                        if (scrollPosition > -(textLineCount - 180 / (instance.getFontHeight() * 256 >> 8))) {
                            drawFrame(g, 88, 191, 327683, 0, instance.frameTable[5][0]);
                        }
                    }

                    if ((drawFlags & 0x4000) != 0) {
                        // The select mark is hidden on a level screen that has no rows.
                        if ((drawFlags & 4) != 0 && rowCount == 0) {
                            draw1 = 0;
                        } else {
                            draw1 = 1;
                        }
                    }
                    if ((drawFlags & 0x8000) != 0) {
                        draw2 = 2;
                        if (transitionFree) {
                            draw2 = 3;
                        }
                    }
                    // draw1 becomes the right mark and draw2 the left mark through softKeyFrames.
                    setSoftKeys(softKeyFrames[draw1], softKeyFrames[draw2]);

                    if ((drawFlags & 9) != 0) {
                        drawSelectionMarks(g, 7, 6, 4, 3);
                    }
                    break;
                }
                default:
                    break;
            }

            // Counters step down once per paint, so transition length is counted in paints;
            // transitionSteps reaching -1 ends animPhase and gives input back to updateState.
            if (transitionSteps > -1) {
                transitionSteps--;
            }
            if (animStep > -1) {
                animStep--;
            }
            if (transitionSteps == -1) {
                animPhase = 0;
            }
        }
    }
}
