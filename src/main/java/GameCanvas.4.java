/*
 * Drives a script-defined menu system and holds the state of one race session on a single canvas.
 * loadScreen finds a screen block in commandScript, rebuilds the entry arrays through addEntry,
 * lays out rows and picks the initial selection. runScript interprets conditional opcodes over
 * saveData and may write to it. resetGame sets up per-race fields from saveData[67] and resource
 * table 39, and releaseResources drops what it loaded. Shared state includes saveData, the
 * callStack with stackDepth as its pointer, and the entry counters entryTotal and textLineCount,
 * which several methods move in step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers such as clearState and the layout code reach the live object through instance, so
 * it must be assigned before they run.
 */
final class GameCanvas extends Canvas {

    int selectedIndex;
    int lastIconIndex;
    int[][] textOffsets = null;
    Font font;
    int trailerIndex;
    int digitCount;
    int activeRow;
    int cnt;
    int fadeCounter;
    int timeCounter;
    short[][][] frameData;
    int[][][] frameTable;
    short[][] frameOffsets;
    int leftSoftKey;
    int rightSoftKey;
    /**
     * The value -1 in these three fields means no soft-key page, palette or palette row.
     */
    int softKeyPage = -1;
    int softKeyPalette = -1;
    int softKeyPaletteRow = -1;
    int[] commandScript;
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
    int dirtyFlags;
    int pendingTarget;
    int stackDrop;
    int firstVisible;
    int pageSize;
    int levelIndex;
    int rowCount;
    int keyCode;
    int animFrame;
    int animPhase;
    int animStep;
    int transitionSteps;
    Image headerImage;
    int speed;
    int hitY;
    int dragStartX;
    int dragStartY;
    int dragOffset;
    int boostTimer;
    int dragActive;
    boolean airborne;
    boolean autoSteer;
    int knockbackTicks;
    int knockbackAnim;
    int recoveryTicks;
    int blinkTimer;
    boolean crashed;
    boolean finishSeen;
    int frameStep;
    int heat;
    int lastSunAngle;
    int boostTicks;
    int brakeTicks;
    int coinTimer;
    int itemTicks;
    byte difficulty;
    byte itemCount;
    boolean bonusFlag;
    int cameraX;
    int cameraY;
    int fxIndex;
    short[] fxTable;
    int carFrame;
    int carY;
    int carX;
    /**
     * Read in triples indexed by effectId*3, giving nine effect kinds; queueParticle only checks
     * whether the first value of a triple is 1.
     */
    int[] fxKindTable = {0, 26, 7, 0, 25, 7, 1, 10, 1, 1, 13, 1, 1, 9, 1, 1, 20, 1, 1, 8, 1, 1, 14, 4, 1, 6, 5};
    int[] ambientRoute;
    int ambientTimer;
    int ambientPos;
    int[] ambientRouteB;
    int ambientTimerB;
    int ambientPosB;
    int obstacleHead;
    int obstacleCount;
    int[] objectSlots;
    Image backgroundImage;
    Image skyImage;
    int skyStep;
    int horizonHeight;
    int groundY;
    int playerX;
    int playerY;
    int gravity;
    int[] laneOffsets;
    int jumpTime;
    int fallTime;
    int trackPosX;
    int heightAccum;
    int travelDistance;
    int prevTravelDistance;
    int targetY;
    int verticalVelocity;
    int camX;
    int smoothedPitch;
    int trackPos;
    int hullStrength;
    int shieldTime;
    int curveSmooth;
    int fireDelay;
    int scale;
    boolean bgScrollActive;
    boolean trackBusy;
    boolean helpShown;
    boolean introShown;
    int sampleRemain;
    int sampleCarry;
    int sampleCursor;
    int musicPos;
    int endX;
    int endY;
    int noteDur;
    int progressMark;
    int finishLine;
    int unitsLeft;
    int unitsKilled;
    int reserve;
    int rankIndex;
    int prevLevel;
    int level;
    int coinCount;
    int coinBonus;
    int accentCount;
    int[][] statTable;
    int[][] itemTable;
    int itemCursor;
    int lastItem;
    short[] iconData;
    int[] dirtyCache;
    boolean fullRedraw;
    int[][] colorA;
    int[][] colorB;
    int[] flagBits;
    int barX;
    int bestTime;
    int pulseMax;
    int pulseLimit;
    int bestCount;
    int progressScale;
    String bestTimeText;
    String bestCountText;
    boolean busy;
    int blinkCounter;
    int introStage;
    int introTicks;
    boolean hasControl;
    boolean inMenu;
    boolean quitRequested;
    boolean gameOverActive;
    int gameOverStage;
    int bonusCounter;
    int anchorIndex;
    int maxScroll;
    int bonusGoal;
    int targetScore;
    boolean finished;
    boolean finishedGoal;
    boolean pauseHeld;
    boolean tipShowing;
    int lastSelected;
    boolean[] itemEnabled;
    public static GameCanvas instance = null;
    /**
     * Indices used here include 4–30, 35–58, 60–67 and 69; runScript persists only the first 61
     * bytes when it writes one of them.
     */
    byte[] saveData = new byte[72];

    private void drawSelectionMarks(Graphics graphics, int optionCount, int selectionIndex, int leftHint, int rightHint) {
        // Each half of an 88-pixel span is split into optionCount slots, and optionCount 0 throws
        // ArithmeticException. For example, with 2 options slotWidth is 44 and the 11-pixel mark
        // is inset by (44-11)>>1 = 16. At selection 0 the left mark sits at x 16 and the right one
        // at 88+44+16 = 148, mirrored from the other side.
        int slotWidth = 88 / optionCount;
        if (leftHint != -1) {
            drawFrame(graphics, slotWidth * selectionIndex + (slotWidth - 11 >> 1), 191, 327680 | 0 + leftHint, 0, instance.frameTable[5][0]);
        }
        if (rightHint != -1) {
            drawFrame(graphics, 88 + (slotWidth * (optionCount - 1 - selectionIndex) + (slotWidth - 11 >> 1)), 191, 327680 | 0 + rightHint, 0, instance.frameTable[5][0]);
        }
    }

    /**
     * Inserisce un valore sullo stack.
     *
     * @param value valore da inserire.
     */
    private void pushValue(int value) {
        // stackDepth is a post-incremented stack pointer to the next free slot. It is the same
        // stack that loadScreen pushes and pops with control 1 and 2.
        callStack[this.stackDepth++] = value;
    }

    /**
     * Carica nuova schermata.
     *
     * @param param   schermata da caricare.
     * @param control tipo di salto da eseguire.
     */
    private void loadScreen(int param, int control) {
        // Resets entryTotal and textLineCount to zero, which addEntry relies on when it numbers new
        // rows.
        clearEntries();
        synchronized (this) {
            System.gc();
            try {
                Thread.sleep(0L);
            } catch (Exception _ex) {
            }
        }
        // Control 0 empties the stack. Control 1 stores the current selection and pushes the
        // current screen with the top bit set. Control 2 stores the selection and replaces param
        // with the popped screen. For example, moving from screen 5 with control 1 pushes
        // 0x80000005, and a later control 2 returns there.
        switch (control) {
            case 0:
                stackDepth = 0;
                break;
            case 1:
                savedValues[screenId] = selectedEntry;
                callStack[stackDepth++] = screenId | 0x80000000;
                break;
            case 2:
                savedValues[screenId] = selectedEntry;
                param = callStack[--stackDepth];
                break;
        }
        int i = 0;
        // A linear search leaves i just past the matching token. If param is absent, i equals the
        // array length and the next read throws ArrayIndexOutOfBoundsException.
        while (i < commandScript.length && commandScript[i++] != param) {
            ;
        }
        // In the header word, bits 0–15 hold drawFlags, bits 16–19 a menu control value and bits
        // 20 and up a saveData index.
        int screenFlags = commandScript[i++];
        drawFlags = (screenFlags & 0xffff) >> 0;
        if ((drawFlags & 0x2000) != 0) {
            applyFont(null, 64, 0x80000000, -2147483631, 0, 13421772);
        } else {
            applyFont(null, 64, 0, -2147483631, 0xffffff, 13421772);
        }
        // addEntry increments transitionSteps for every entry while animPhase is nonzero, so these
        // are reset first.
        transitionSteps = 4;
        animPhase = 1;
        animStep = 4;
        int entry;
        // Entries run until -1, and the low 10 bits are the type. addEntry may lower entryTotal
        // for a hidden entry or raise it for extra wrapped lines. The increment that follows
        // leaves a hidden entry's slot reusable, and three wrapped lines occupying three slots.
        while ((entry = commandScript[i++]) != -1) {
            entryTypes[entryTotal] = (short) (entry & 0x3ff);
            entryFlags[entryTotal] = 0;
            addEntry(entryTotal, entry);
            entryTotal++;
        }
        // The top bit is stripped so a popped id and a plain id index the same savedValues slot;
        // screenToken keeps the raw value.
        screenId = param & 0x7fffffff;
        screenToken = param;
        scrollPosition = 0;
        selectedEntry = 0;
        firstVisible = 0;
        // Rows fit in 180 pixels minus the header image, with a pitch of 1.125 times the font
        // height. For example, font 16 gives a pitch of 18, and a 30-pixel header gives 150/18 = 8
        // rows.
        pageSize = (180 - ((Image) resourceTable[35][2]).getHeight()) / ((instance.getFontHeight() * 288 >> 8));
        if ((drawFlags & 9) != 0) {
            int row;
            if ((drawFlags & 1) != 0 && entryTotal > pageSize) {
                transitionSteps -= entryTotal - pageSize;
            }
            // This centres the list below the header. With a 30-pixel header, pitch 18 and 4 rows:
            // 30 + ((204-30-25-64) >> 1) = 30 + 42 = 72.
            scrollPosition = ((Image) resourceTable[35][2]).getHeight() + (204 - ((Image) resourceTable[35][2]).getHeight() - 24 - 1 - ((instance.getFontHeight() * 288 >> 8) - 2) * entryTotal >> 1);
            for (row = 0; row < entryTotal; row++) {
                // With flag 8, all rows except the last two are spaced at 0.75 times the font
                // height rounded, plus 4 (16 for font 16). The last two rows follow at pitch minus
                // 2.
                if ((drawFlags & 8) != 0) {
                    int activeRow = entryTotal - 2;
                    if (row >= activeRow) {
                        entryY[row] = (short) (((instance.getFontHeight() * 192 + 128 >> 8) + 4) * activeRow);
                        entryY[row] += (short) (((instance.getFontHeight() * 288 >> 8) - 2) * (row - activeRow));
                    } else {
                        entryY[row] = (short) (((instance.getFontHeight() * 192 + 128 >> 8) + 4) * row);
                    }
                } else {
                    entryY[row] = (short) (((instance.getFontHeight() * 288 >> 8) - 2) * row);
                }
            }
            // Picks the initial selection. Value 15 restores the saved selection for this screen,
            // 14 reads saveData at the index given by the bits above 19, and any other value is
            // itself the row index.
            int menuControl = (screenFlags & 0xf0000) >> 16;
            if ((drawFlags & 1) != 0) {
                if (menuControl == 15) {
                    selectedEntry = savedValues[screenId];
                } else if (menuControl == 14 || menuControl == 14) {
                    int b = (screenFlags & 0xf00000) >> 20;
                    if (menuControl == 14) {
                        b = screenFlags >> 20;
                    }
                    selectedEntry = saveData[b];
                } else {
                    selectedEntry = (screenFlags & 0xf0000) >> 16;
                }
                // Centres the selection in the visible page, clamped to the ends. For example,
                // with pageSize 8, 12 rows and selection 10: 10-4 = 6, clamped to 12-8 = 4.
                if (entryTotal > pageSize) {
                    firstVisible = selectedEntry - (pageSize >> 1);
                    if (firstVisible < 0) {
                        firstVisible = 0;
                    }
                    if (firstVisible > entryTotal - pageSize) {
                        firstVisible = entryTotal - pageSize;
                    }
                }
            }
            // Flag 8 always starts on the first of the last two rows, overriding the choice above.
            if ((drawFlags & 8) != 0) {
                selectedEntry = entryTotal - 2;
            }
            setEntryFlag(1, selectedEntry);
        }
        // For text screens shorter than one page, the lines are centred by half the spare rows.
        // With font 16, 11 rows fit; 5 lines give (11-5) >> 1 = 3.
        if ((drawFlags & 2) != 0 && textLineCount < 180 / (instance.getFontHeight() * 256 >> 8)) {
            scrollPosition = 180 / (instance.getFontHeight() * 256 >> 8) - textLineCount >> 1;
        }
        if ((drawFlags & 0x80) != 0) {
            animFrame = 0;
        }
        if ((drawFlags & 64) != 0) {
            applyMode(1);
        }
        if ((drawFlags & 4) != 0) {
            clearBuffers();
        }
        if ((drawFlags & 4) != 0) {
            updateSoftKeys();
        }
        // Setting all 16 low dirty bits forces a full redraw of the rebuilt screen.
        dirtyFlags |= 0xffff;
        synchronized (this) {
            System.gc();
            try {
                Thread.sleep(0L);
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Rimuove tutte le voci dallo schermo.
     */
    private void clearEntries() {
        // Only types, flags and texts are cleared; widths and y positions are overwritten when
        // entries are added again.
        while (entryTotal > 0) {
            entryTotal--;
            entryTypes[entryTotal] = 0;
            entryFlags[entryTotal] = 0;
            entryTexts[entryTotal] = null;
        }
        textLineCount = 0;
    }

    /**
     * Aggiunge una nuova voce sullo schermo.
     *
     * @param entryIndex indice della voce nell'array.
     * @param entry      voce da aggiungere.
     */
    private void addEntry(int entryIndex, int entry) {
        // Bits 10–18 hold the string id, bits 19–25 a parameter and bits 26–28 a kind, masked by
        // 7<<26.
        int str = (entry & 0x7fc00) >> 10;
        int par = (entry & 0x3f80000) >> 19;
        // Kind 1 entries are shown only when saveData[61+par] is nonzero. Otherwise the count is
        // lowered so the caller's increment reuses the slot.
        if ((entry & 469762048) == 67108864 && saveData[61 + par] == 0) {
            entryTotal--;
            return;
        }
        // Text screens wrap the string into lines, each taking its own slot at entryTotal rather
        // than entryIndex. The y position is the line number times the font height, plus half the
        // pixels left over from 180, plus half a row. For font 16 that is 16*line + 2 + 8. The
        // final decrement offsets the caller's increment.
        if ((drawFlags & 14) != 0) {
            int maxWidth = 149 - (17 - getStringWidth("Mi")) - ((instance.getFontHeight() * 288 >> 8) - 2);
            if ((drawFlags & 2) != 0 || (drawFlags & 256) != 0) {
                maxWidth = 168;
            }
            String[] strings = wrapText(getString(str), maxWidth, 2);
            int i = 0;
            while (i < strings.length) {
                entryTexts[entryTotal] = strings[i];
                entryWidths[entryTotal] = (short) entryX(entryTexts[entryTotal]);
                entryY[entryTotal] = (short) (textLineCount * (instance.getFontHeight() * 256 >> 8) + (180 - 180 / (instance.getFontHeight() * 256 >> 8) * (instance.getFontHeight() * 256 >> 8)) / 2 + (instance.getFontHeight() * 256 >> 8) / 2);
                if ((drawFlags & 4096) != 0) {
                    entryY[entryTotal] += ((Image) resourceTable[35][2]).getHeight() >> 1;
                }
                entryTotal++;
                textLineCount++;
                i++;
            }
            entryTotal--;
        }
        // Kind 2 appends option label string 22+saveData[par], so value 1 shows string 23. Kind 3
        // appends the stored number, and other kinds show the plain string.
        if ((drawFlags & 1) != 0) {
            switch (entry & 469762048) {
                case 134217728:
                    entryTexts[entryIndex] = new StringBuffer().append(getString(str)).append("  ").append(getString(22 + saveData[par])).toString();
                    break;
                case 201326592:
                    entryTexts[entryIndex] = new StringBuffer().append(getString(str)).append("  ").append(Integer.toString(saveData[par])).toString();
                    break;
                default:
                    entryTexts[entryIndex] = getString(str);
                    break;
            }
            entryWidths[entryIndex] = (short) entryX(entryTexts[entryIndex]);
        }
        if ((drawFlags & 9) != 0 && animPhase != 0) {
            transitionSteps++;
        }
        dirtyFlags |= 0xffff;
    }

    /**
     * Calcola la X di partenza del testo in base all'allineamento della schermata.
     *
     * @param str testo della voce.
     */
    private int entryX(String str) {
        // Flag 256 centres the text in 176 pixels (width 60 starts at 58), flag 512 left-aligns it
        // at 4, and otherwise it is right-aligned to end at 172.
        if ((drawFlags & 256) != 0) {
            return 176 - getStringWidth(str) >> 1;
        }
        if ((drawFlags & 512) != 0) {
            return 4;
        }
        return 172 - getStringWidth(str);
    }

    /**
     * Esegue il programma di script.
     *
     * @param token  identificatore del blocco da eseguire.
     * @param script programma da cui leggere le istruzioni.
     */
    private byte runScript(int token, int[] script) {
        // Scans for the token and then executes words until -1. The top nibble is the opcode, bits
        // 12–23 are cmdPar, the low 12 bits are extMask and the low 28 bits are cmd. The result is
        // -1 if the token is absent, otherwise next (0 or 1). The flags array limits condition
        // nesting to 10 levels.
        int sp = 0;
        boolean[] flags = new boolean[10];
        for (int j = 0; j < 10; j++) {
            flags[j] = true;
        }
        boolean fp = true;
        int next = 0;
        int i = 0;
        while (i < script.length) {
            if (script[i] == token) {
                while (script[i] != -1) {
                    int cmd = script[i] & 0xfffffff;
                    int cmdPar = (script[i] & 0xfff000) >> 12;
                    int extMask = script[i] & 0xfff;
                    int op;
                    // Opcodes 1, 2 and 3 form if, else and endif. Opcode 1 saves the outer state
                    // and, only when that is true, tests saveData[cmdPar] against the low byte;
                    // 0x10003005 is true when saveData[3] is 5. Opcode 2 flips the state only
                    // inside a true outer block, and opcode 3 restores it.
                    switch (op = script[i] & 0xf0000000) {
                        case 268435456:
                            flags[sp++] = fp;
                            if (fp) {
                                fp = saveData[cmdPar] == (byte) (extMask & 0xff);
                            }
                            break;
                        case 536870912:
                            if (flags[sp - 1]) {
                                fp = !fp;
                            }
                            break;
                        case 805306368:
                            sp--;
                            fp = flags[sp];
                            break;
                    }
                    // Opcode 8 returns to the previous screen. Opcode 9 sets stackDrop. Opcode 10
                    // re-adds the selected entry with cmd moved into the entry fields. Opcodes
                    // 11–13 call mode, buffer and vibration routines. Opcode 4 returns at once.
                    // Opcode 5 stores a byte. Opcode 6 copies saveData[extMask] into
                    // saveData[cmdPar]. Opcode 7 sets a pending screen with the top bit and makes
                    // the result 1.
                    if (fp) {
                        switch (op) {
                            case -2147483648:
                                loadScreen(0, 2);
                                break;
                            case -1879048192:
                                stackDrop = cmd;
                                break;
                            case -1610612736:
                                addEntry(selectedEntry, cmd << 10);
                                break;
                            case -1342177280:
                                applyMode(0);
                                break;
                            case -1073741824:
                                clearBuffers();
                                break;
                            case -805306368:
                                setVibration(500);
                                break;
                            case 1073741824:
                                return (byte) next;
                            case 1342177280:
                                saveData[cmdPar] = (byte) (extMask & 0xff);
                                // Only bytes below 61 are written to record "S"; higher indices
                                // change in memory only.
                                if (cmdPar < 61) {
                                    writeRecord("S", saveData, 61);
                                }
                                break;
                            case 1610612736:
                                saveData[cmdPar] = saveData[extMask];
                                break;
                            case 1879048192:
                                pendingTarget = 0x80000000 | cmdPar;
                                next = 1;
                                break;
                        }
                    }
                    i++;
                }
                return (byte) next;
            }
            i++;
        }
        return -1;
    }

    /**
     * Imposta o rimuove il flag di selezione della voce indicata.
     *
     * @param op  0 per rimuovere il flag, 1 per impostarlo.
     * @param index indice della voce.
     */
    private void setEntryFlag(int op, int index) {
        // -129 is ~0x80, so only the selection bit changes. An op other than 0 or 1 does nothing.
        if (op == 0) {
            entryFlags[index] &= -129;
            dirtyFlags |= 0xffff;
            return;
        }
        if (op == 1) {
            entryFlags[index] |= 0x80;
            dirtyFlags |= 0xffff;
            return;
        }
    }

    /**
     * Azzera una parte dei dati salvati.
     */
    private static void clearState() {
        // Reached through instance because the method is static. Bytes 0–3, 26, 31–34, 56 and 59
        // onward are left untouched.
        instance.saveData[4] = 0;
        byte i = 0;
        while (i < 21) {
            instance.saveData[5 + i] = 0;
            instance.saveData[35 + i] = 0;
            i++;
        }
        instance.saveData[27] = 0;
        instance.saveData[28] = 0;
        instance.saveData[29] = 0;
        instance.saveData[30] = 0;
        instance.saveData[57] = 0;
        instance.saveData[58] = 0;
    }

    /**
     * Calcola il numero di righe e il codice del tasto in base all'opzione salvata.
     */
    private void updateSoftKeys() {
        // Each mode counts the rows the clips for levelIndex can fill and picks a start key, where
        // 48 is '0' and 49+clipIndex is a digit from '1'. Values of saveData[62] other than 1–3
        // leave rowCount at 0 and keyCode unchanged.
        this.rowCount = 0;
        if (saveData[62] == 2) {
            if (CTmidlet.soundClips[this.levelIndex] != null) {
                this.rowCount++;
                this.keyCode = 48;
            }
            // In mode 2 a music clip sets the key only when no sound clip exists, and -1 marks
            // that neither clip exists.
            if (CTmidlet.musicClips[this.levelIndex] != null) {
                this.rowCount++;
                if (CTmidlet.soundClips[this.levelIndex] == null) {
                    this.keyCode = 49 + CTmidlet.clipIndex[this.levelIndex];
                }
            }
            if (this.rowCount == 0) {
                this.keyCode = -1;
            }
        }
        if (saveData[62] == 3) {
            if (CTmidlet.soundClips[this.levelIndex] != null) {
                this.rowCount = 2;
                this.keyCode = 48;
            } else {
                this.rowCount = 1;
                this.keyCode = 49 + CTmidlet.clipIndex[this.levelIndex];
            }
        }
        if (saveData[62] == 1) {
            this.rowCount = 1;
            this.keyCode = 49 + CTmidlet.clipIndex[this.levelIndex];
        }
    }

    /**
     * Carica le risorse grafiche della configurazione indicata.
     */
    private void loadItemGraphics(int config) {
        // rowTable[config] is read in order through cursor i: two palette pairs, player x and y,
        // background and sky resource indices, then finishLine. The layout of each row must match
        // this order of nine values.
        int i = 0;
        for (int j = 0; j < 2; j++) {
            loadPalette("/12", (Integer) GameCanvas.this.rowTable[config][i++], (Integer) GameCanvas.this.rowTable[config][i++]);
        }
        // These tables are run before resource 40+config is read. releaseResources later undoes
        // table 4+config.
        runTable(0, new Integer(4 + config));
        runTable(0, new Integer(3));
        iconData = (short[]) resourceTable[40 + config][2];
        playerX = (Integer) GameCanvas.this.rowTable[config][i++];
        playerY = (Integer) GameCanvas.this.rowTable[config][i++];
        synchronized (this) {
            System.gc();
            try {
                Thread.sleep(0L);
            } catch (Exception _ex) {
            }
        }
        backgroundImage = (Image) resourceTable[((Integer) GameCanvas.this.rowTable[config][i++]).intValue()][2];
        skyImage = (Image) resourceTable[((Integer) GameCanvas.this.rowTable[config][i++]).intValue()][2];
        // The sky image's width and height become skyStep and horizonHeight; resetGame derives
        // scale from skyStep.
        skyStep = skyImage.getWidth();
        horizonHeight = skyImage.getHeight();
        headerImage = (Image) resourceTable[4][2];
        finishLine = (Integer) GameCanvas.this.rowTable[config][i];
    }

    /**
     * Accoda un effetto nella tabella degli effetti.
     */
    private void queueParticle(int effectId, int life, int startX, int startY) {
        // 0x7ffff is the value resetGame stores to mean no car position, so no effect is queued
        // until one is set.
        if (carFrame == 524287 || carY == 524287) {
            return;
        }
        int t = 50;
        // The ring holds 50 slots of 6 shorts, with id -1 marking a free slot. The search advances
        // at most 49 slots; if none is free, the slot it stops on is overwritten.
        while (fxTable[fxIndex + 0] != -1 && --t > 0) {
            fxIndex += 6;
            if (fxIndex >= 300) {
                fxIndex = 0;
            }
        }
        fxTable[fxIndex + 0] = (short) effectId;
        // Positions are taken from the 8-bit fixed-point trackPosX and travelDistance.
        fxTable[fxIndex + 1] = (short) (trackPosX >> 8);
        fxTable[fxIndex + 2] = (short) (travelDistance >> 8);
        fxTable[fxIndex + 3] = (short) life;
        fxTable[fxIndex + 4] = (short) startX;
        fxTable[fxIndex + 5] = (short) startY;
        // Effects whose kind value is 1, such as id 2 where fxKindTable[6] is 1, are placed at the
        // car instead, 15 pixels above carY.
        if (fxKindTable[effectId * 3] + 0 == 1) {
            fxTable[fxIndex + 1] = (short) carX;
            fxTable[fxIndex + 2] = (short) (carY - 15);
        }
    }

    /**
     * Formatta un numero come stringa.
     *
     * @param time       valore da formattare.
     * @param padded     se vero riempie a sinistra fino a width caratteri.
     * @param zeroPadded se vero il riempimento usa zeri invece di spazi.
     * @param asMinutes  se vero formatta il valore in secondi come minuti:secondi.
     * @param width      lunghezza minima della stringa riempita.
     */
    private static String formatTime(int time, boolean padded, boolean zeroPadded, boolean asMinutes, int width) {
        String ret;
        String s;
        if (asMinutes) {
            // Seconds below 10 get a leading zero. The loop below turns every apostrophe,
            // including the two after the seconds, into ':'.
            s = new StringBuffer().append(time / 60).append("'").append(Integer.toString(time % 60).length() == 1 ? "0" : "").append(time % 60).append("''").toString();
            ret = "";
            int i = 0;
            while (i < s.length()) {
                char c;
                if ((c = s.charAt(i)) == '\'') {
                    ret = new StringBuffer().append(ret).append(':').toString();
                } else {
                    ret = new StringBuffer().append(ret).append(c).toString();
                }
                i++;
            }
        } else {
            // Padding adds spaces or zeros on the left until width is reached; 7 with width 3 and
            // zeros gives "007", and longer values are left as they are.
            ret = new StringBuffer().append("").append(time).toString();
            if (padded) {
                String space = " ";
                if (zeroPadded) {
                    space = "0";
                }
                while (ret.length() < width) {
                    ret = new StringBuffer().append(space).append(ret).toString();
                }
            }
        }
        return ret;
    }

    private void drawTimeText(Graphics graphics, int value, int altValue, int x, int y, int digits, int spacing) {
        // Both values are zero-padded to digits characters, so 42 with 4 digits becomes "0042".
        drawNumberText(graphics, formatTime(value, true, true, false, digits), formatTime(altValue, true, true, false, digits), x, y, spacing, false);
    }

    private void drawNumberText(Graphics graphics, String text, String altText, int x, int y, int spacing, boolean large) {
        int digitAdvance;
        int firstFrame;
        if (large) {
            firstFrame = 26;
            digitAdvance = 5;
        } else {
            firstFrame = 16;
            digitAdvance = 8;
        }
        int cursorX = x;
        for (int index = 0; index < text.length(); index++) {
            // A space gives -16 and is skipped but still advances the full digit width. A ':'
            // gives 10, draws frame firstFrame+10 and advances only spacing+2. For "1:05" small
            // with spacing 1, characters land at x, x+9, x+12 and x+21.
            int digit = text.charAt(index) - 48;
            if (index < altText.length()) altText.charAt(index);
            if (digit != -16) {
                drawFrame(graphics, cursorX, y, 327680 | (firstFrame + digit), 0, (instance.frameTable[5][2]));
            }
            if (digit < 10) {
                cursorX += spacing + digitAdvance;
            } else {
                cursorX += spacing + 2;
            }
        }
    }

    /**
     * Inizializza con i default il resto delle variabili.
     */
    private void resetGame() {
        inMenu = false;
        quitRequested = false;
        // resetSession and loadItemGraphics must run before the scale and progressScale lines
        // below, which read skyStep and finishLine.
        resetSession();
        loadItemGraphics(instance.saveData[67]);
        gameOverActive = false;
        speed = 0;
        hitY = 0;
        dragStartX = 0;
        dragStartY = 0;
        dragOffset = 0;
        boostTimer = 0;
        dragActive = 0;
        airborne = false;
        autoSteer = false;
        knockbackTicks = 0;
        knockbackAnim = 0;
        recoveryTicks = 0;
        blinkTimer = 0;
        crashed = false;
        finishSeen = false;
        trackPos = 17;
        frameStep = 1;
        // frameStep becomes 1 << 10 = 1024.
        frameStep <<= 10;
        lastSunAngle = -1;
        heat = 0;
        itemTicks = 0;
        coinTimer = 0;
        brakeTicks = 0;
        boostTicks = 0;
        instance.saveData[69] = 0;
        difficulty = 0;
        itemCount = 0;
        bonusFlag = false;
        cameraX = -1;
        cameraY = 0;
        bonusGoal = 0;
        maxScroll = 0;
        // Row saveData[67] of table 39 gives maxScroll (column 0 times 15), bonusGoal (column 2
        // times 15) and the base targetScore.
        maxScroll = ((int[][]) resourceTable[39][2])[instance.saveData[67]][0] * 15;
        bonusGoal = ((int[][]) resourceTable[39][2])[instance.saveData[67]][2] * 15;
        targetScore = ((int[][]) resourceTable[39][2])[instance.saveData[67]][2];
        // A nonzero saved value for this course at saveData[5+course] replaces the target when it
        // is smaller.
        if (instance.saveData[5 + instance.saveData[67]] != 0 && instance.saveData[5 + instance.saveData[67]] < targetScore) {
            targetScore = instance.saveData[5 + instance.saveData[67]];
        }
        if (instance.saveData[65] == 2) {
            bonusCounter = maxScroll;
        } else {
            bonusCounter = 0;
        }
        pauseHeld = false;
        finishedGoal = false;
        finished = false;
        anchorIndex = 0;
        gameOverStage = 0;
        blinkCounter = 0;
        introStage = 0;
        introTicks = 0;
        hasControl = false;
        applyFont(null, 64, 0, -2147483631, 0, 13421772);
        statTable = new int[256][4];
        itemTable = new int[79][2];
        groundY = 186;
        // 262144 is 2^18, so this is skyStep << 4; a width of 176 gives 2816.
        scale = (skyStep << 22) / 262144;
        musicPos = 0;
        endX = 0;
        trackBusy = false;
        helpShown = false;
        introShown = false;
        unitsLeft = 0;
        unitsKilled = 0;
        reserve = 0;
        sampleCarry = 0;
        rankIndex = 0;
        prevLevel = 0;
        level = 0;
        coinCount = 0;
        coinBonus = 0;
        bgScrollActive = true;
        fireDelay = 0;
        trackPosX = 0;
        heightAccum = 0;
        travelDistance = 0;
        targetY = 0;
        verticalVelocity = 0;
        prevTravelDistance = 0;
        smoothedPitch = 0;
        shieldTime = 0;
        curveSmooth = 0;
        camX = trackPosX;
        itemCursor = 0;
        endY = 0;
        noteDur = 0;
        progressMark = 0;
        hullStrength = 0;
        jumpTime = 0;
        fallTime = 0;
        laneOffsets = new int[2];
        for (int l = 0; l < 2; l++) {
            // The two lanes start at 5 and 89.
            laneOffsets[l] = l * 84 + 5;
        }
        accentCount = 0;
        gravity = 256;
        sampleRemain = 256;
        // hullStrength was zeroed above, so sampleCursor starts at 0.
        sampleCursor = hullStrength;
        lastItem = -1;
        obstacleHead = 0;
        obstacleCount = 0;
        // 512 object slots of 6 ints each, where id -1 marks a free slot.
        objectSlots = new int[3072];
        for (int slot = 0; slot < 3072; slot += 6) {
            objectSlots[slot + 0] = -1;
        }
        ambientRoute = trackData[1];
        ambientPos = 0;
        ambientTimer = 0;
        ambientRouteB = trackData[1];
        // The second route starts halfway through in whole 4-int records; a length of 40 gives 10
        // records, so it starts at 5 records, position 20.
        ambientPosB = (ambientRouteB.length / 4 >> 1) * 4;
        ambientTimerB = 0;
        fxIndex = 0;
        carFrame = 0x7ffff;
        carY = 0x7ffff;
        // 50 effect slots, all marked free by the loop that follows.
        fxTable = new short[300];
        short objectId = 0;
        while (objectId < 50) {
            fxTable[objectId * 6 + 0] = -1;
            objectId++;
        }
        dirtyCache = new int[5];
        fullRedraw = true;
        int i = 0;
        while (i < dirtyCache.length) {
            // -1 matches no cached value, so every cached region is drawn on the first frame.
            dirtyCache[i] = -1;
            i++;
        }
        int[] idx1 = instance.frameTable[5][1];
        int[] idx2 = instance.frameTable[5][2];
        colorA = new int[4][3];
        colorB = new int[4][3];
        flagBits = new int[idx1.length];
        // Entries 1–4 of the two colour lists are split into red, green and blue, so 0x336699
        // gives 51, 102, 153. flagBits copies only entries 0–4, and its remaining elements stay 0.
        for (int j = 1; j < 5; j++) {
            int r = (idx1[j] & 16711680) >> 16;
            int g = (idx1[j] & 65280) >> 8;
            int b = (idx1[j] & 255) >> 0;
            colorB[j - 1][0] = r;
            colorB[j - 1][1] = g;
            colorB[j - 1][2] = b;
            r = (idx2[j] & 16711680) >> 16;
            g = (idx2[j] & 65280) >> 8;
            b = (idx2[j] & 255) >> 0;
            colorA[j - 1][0] = r;
            colorA[j - 1][1] = g;
            colorA[j - 1][2] = b;
            flagBits[j] = idx1[j];
        }
        flagBits[0] = idx1[0];
        barX = -1;
        bestTime = 999;
        pulseMax = 0;
        pulseLimit = -1;
        bestCount = 0;
        bestTimeText = "999999";
        bestCountText = "999";
        // Maps the course length onto 2^24; finishLine 4096 gives 4096, and a finishLine of 0
        // throws ArithmeticException.
        progressScale = 0x1000000 / finishLine;
        tipShowing = false;
        itemEnabled = new boolean[12];
        boolean flag = false;
        // Mode 3 in saveData[65] disables all 12 items; otherwise they are enabled only when
        // saveData[60] is nonzero.
        if (instance.saveData[65] == 3) {
            flag = false;
        } else if (instance.saveData[60] != 0) {
            flag = true;
        }
        i = 0;
        while (i < 12) {
            itemEnabled[i] = flag;
            i++;
        }
        lastSelected = -1;
        reset();
        // Set again after reset() so the first frame is drawn in full whatever reset changed.
        fullRedraw = true;
    }

    private void releaseResources() {
        busy = false;
        headerImage = null;
        iconData = null;
        fxTable = null;
        objectSlots = null;
        backgroundImage = null;
        laneOffsets = null;
        skyImage = null;
        statTable = null;
        // Undoes table 4+course run by loadItemGraphics, so it must be called while saveData[67]
        // still holds the course that was loaded.
        runTable(1, new Integer(4 + instance.saveData[67]));
    }
}
