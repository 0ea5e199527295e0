/*
 * Runs a full-screen canvas that handles what happens after a run and moves between runs, keeping
 * all progress in the 72-byte saveData array. registerKey turns raw key codes into action bits.
 * changeState resets the screen and enters a mode. setMode works out that mode's results, writes
 * them into saveData and saves the record. update is polled, acts on the bits in keyState, and can
 * re-enter setMode or leave through setScreen. Index 67 of saveData selects the per-entry slots at
 * 5+ and 35+ and the row of the time-threshold table, and index 65 picks which result rules apply.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends FullCanvas {
    int screenWidth;
    int screenHeight;
    short frameIndex = 0;
    Font fontSmall;
    int frames;
    int clockTick;
    int optionRow;
    int focusIndex;
    short[][] spriteFrames;
    int optionCount;
    int pageEntryId = -1;
    int menuOffset = 0;
    /**
     * Row values handed to setMenuRows. Index 0 is -1 and is used wherever a row is left empty,
     * and index 8 holds 7 and is used only by the confirm branch in update that goes to screen 4.
     */
    int[] cursorMoves = {-1, 0, 1, 2, 3, 4, 0, 6, 7};
    int overlayRow;
    int optionCursorY;
    int textureScrollY;
    int bonusCount;
    int progress;
    boolean bonusCollected;
    int elapsedTicks;
    boolean levelFailed;
    int medalRank;
    int resultCounter;
    int mode;
    int elapsedSeconds;
    boolean newHighScore;
    boolean newBestTime;
    boolean scoreTooLow;
    /**
     * Cleared by changeState and set once by update after the mode-2 load chain runs, so that
     * chain happens once per entry into mode 2.
     */
    boolean initialized;
    String statusText;
    String[] statusLines;
    public static GameScreen instance = null;
    volatile boolean actionPressed;
    Random random;
    /**
     * Persistent progress bytes. Multi-byte totals are stored little-endian in pairs, such as
     * 27/28 and 29/30.
     */
    byte[] saveData = new byte[72];
    /**
     * Three consecutive slots per registration: registerKey sets the bit in slot and slot+1 and
     * clears it in slot+2, so slot must be at most 2 for this 5-element array.
     */
    int[] keyBits = new int[5];
    /**
     * Tested in update against 0x50000010 (codes -5, -6 and 35/42/53) for confirm and against
     * 0x20000000 (code -7) for the other exit.
     */
    int keyState;

    // Maps a key code to its action bit and records it in the key state slots starting at slot.
    private void registerKey(int keyCode, int slot) {
        int bit;
        switch (keyCode) {
            case -7:
                bit = 536870912;
                break;
            case -6:
                bit = 268435456;
                break;
            case -5:
                bit = 1073741824;
                break;
            case -4:
            case 54:
                bit = 8;
                break;
            case -3:
            case 52:
                bit = 4;
                break;
            case -2:
            case 56:
                bit = 2;
                break;
            case -1:
            case 50:
                bit = 1;
                break;
            case 35:
            case 42:
            case 53:
                bit = 16;
                break;
            case 48:
                bit = 32;
                break;
            case 49:
            case 55:
                bit = 4096;
                break;
            case 51:
            case 57:
                bit = 8192;
                break;
            default:
                return;
        }
        // Locked because key events arrive on a different thread from the one that reads keyBits.
        synchronized (this) {
            keyBits[slot] |= bit;
            keyBits[slot + 1] |= bit;
            keyBits[slot + 2] &= ~bit;
        }
    }

    /**
     * Draws the outer shape in borderColor and then the fill inset by border on every side. For
     * example x=0, width=20, border=2 gives a fill from x=2 with width 16, and arcs shrink by 2.
     * With border 0 only the fill is drawn.
     */
    private static void fillBorderedRoundRect(Graphics graphics, int x, int y, int width, int height, int borderColor,
            int fillColor, int border, int arcWidth, int arcHeight) {
        if (border > 0) {
            graphics.setColor(borderColor);
            graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x + border, y + border, width - border * 2, height - border * 2, arcWidth - border,
                arcHeight - border);
    }

    /**
     * Clears initialized so the next update in mode 2 redoes the load chain. For state 3, a set
     * flag 59 is moved into flag 60 before setMode reads it.
     */
    private void changeState(int state) {
        reset();
        if (state == 3) {
            processItems(0, new Integer(26));
            if (instance.saveData[59] != 0) {
                instance.saveData[59] = 0;
                instance.saveData[60] = 1;
            }
        } else {
            loadFrames("/24", 2, 432);
            processItems(0, new Integer(25));
        }
        applyFont(null, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
        menuOffset = 0;
        scoreTooLow = false;
        initialized = false;
        setMode(state);
    }

    /**
     * Modes 2, 0 and 1 each prepare their own text and menu rows. Mode 3 returns before
     * saveRecord, so only the other modes persist saveData.
     */
    private void setMode(int mode) {
        this.mode = mode;
        if (this.mode == 2) {
            setMenuRows(cursorMoves[0], cursorMoves[0]);
            reset();
            statusText = "";
            if (instance.saveData[59] == 0 && instance.saveData[65] != 3) {
                if (instance.saveData[65] == 2) {
                    statusText = getText(98);
                } else {
                    // Masking with 0x7fffffff makes the random value non-negative, so the text id
                    // falls in 84..97.
                    statusText = getText(84 + (random.nextInt() & 0x7fffffff) % 14);
                }
            } else {
                // Keeps the real entry index in slot 70 while slot 67 is forced to 20. Mode 0
                // copies it back when flag 59 is set.
                instance.saveData[70] = instance.saveData[67];
                instance.saveData[67] = 20;
                statusText = getText(130);
            }
        }
        if (this.mode == 0) {
            int textId;
            if (instance.saveData[59] != 0) {
                instance.saveData[60] = 1;
                instance.saveData[67] = instance.saveData[70];
                setMenuRows(cursorMoves[1], cursorMoves[2]);
                playSound(2);
                textId = 129;
            } else {
                if (!levelFailed) {
                    playSound(2);
                } else {
                    playSound(3);
                }
                if (instance.saveData[65] == 2 && 50 > instance.saveData[69]) {
                    scoreTooLow = true;
                }
                resultCounter = 0;
                medalRank = -1;
                // ticks to seconds, rounded, at 15 ticks per second
                elapsedSeconds = 69905 * elapsedTicks + 524288 >> 20;
                newBestTime = false;
                if (!levelFailed) {
                    // a/60*60 + a%60 equals a for any int in Java, so each test is simply
                    // elapsedSeconds against thresholds 0, 1 and 2 of the current row. If all
                    // three fail, medalRank stays -1.
                    if (elapsedSeconds <= ((int[][]) gameModes[57][2])[instance.saveData[67]][0] / 60 * 60
                            + ((int[][]) gameModes[57][2])[instance.saveData[67]][0] % 60) {
                        medalRank = 0;
                    } else if (elapsedSeconds <= ((int[][]) gameModes[57][2])[instance.saveData[67]][1] / 60 * 60
                            + ((int[][]) gameModes[57][2])[instance.saveData[67]][1] % 60) {
                        medalRank = 1;
                    } else if (elapsedSeconds <= ((int[][]) gameModes[57][2])[instance.saveData[67]][2] / 60 * 60
                            + ((int[][]) gameModes[57][2])[instance.saveData[67]][2] % 60) {
                        medalRank = 2;
                    }
                    // The stored best time is read as an unsigned byte, and 0 counts as no time
                    // yet, so any finish records. Only the low 8 bits of elapsedSeconds are kept.
                    if (elapsedSeconds < (saveData[5 + instance.saveData[67]] & 0xff) / 60 * 60
                            + (saveData[5 + instance.saveData[67]] & 0xff) % 60
                            || (saveData[5 + instance.saveData[67]] & 0xff) / 60 * 60
                                    + (saveData[5 + instance.saveData[67]] & 0xff) % 60 == 0) {
                        saveData[5 + instance.saveData[67]] = (byte) elapsedSeconds;
                        newBestTime = true;
                    }
                    // Adds the run to the 16-bit total in slots 27/28 and moves slot 4 to the next
                    // entry, raising the maximum in slot 58. This only happens under rule 0 with a
                    // medal.
                    if (instance.saveData[65] == 0 && medalRank >= 0) {
                        short totalTime;
                        int newTotal = (totalTime = (short) ((short) (instance.saveData[27] & 0xff)
                                | (short) ((instance.saveData[28] & 0xff) << 8))) + elapsedSeconds;
                        instance.saveData[27] = (byte) (newTotal & 0xff);
                        instance.saveData[28] = (byte) (newTotal >> 8 & 0xff);
                        instance.saveData[4] = (byte) (instance.saveData[67] + 1);
                        if (instance.saveData[4] > instance.saveData[58]) {
                            instance.saveData[58] = instance.saveData[4];
                        }
                    }
                }
                newHighScore = false;
                if (!levelFailed) {
                    // Slot 35+entry packs the score shifted left by one, with bit 0 as a separate
                    // flag. The comparison uses the stored value shifted right, and the write
                    // keeps the old bit 0.
                    newHighScore = instance.saveData[69] > saveData[35 + instance.saveData[67]] >> 1;
                    if (newHighScore) {
                        byte shiftedScore;
                        byte packed = (byte) ((shiftedScore = (byte) (instance.saveData[69] << 1))
                                | (byte) (saveData[35 + instance.saveData[67]] & 1));
                        instance.saveData[35 + instance.saveData[67]] = packed;
                    }
                }
                // Bit 0 is only ever set here, and only on a successful run outside rule 2. Once
                // set it stays set, and the text choice below checks either source.
                bonusCollected = bonusCollected && !levelFailed && instance.saveData[65] != 2;
                if (bonusCollected) {
                    saveData[35 + instance.saveData[67]] |= 1;
                }
                if (instance.saveData[65] == 2) {
                    if (levelFailed) {
                        if (progress >= 650) {
                            textId = 105;
                        } else {
                            textId = 104;
                        }
                    } else if (instance.saveData[69] < 50) {
                        textId = 103;
                    } else {
                        textId = 115;
                    }
                } else {
                    textId = 101;
                    if (levelFailed) {
                        if (progress >= 650) {
                            textId = 102;
                        }
                    } else if (!bonusCollected && (saveData[35 + instance.saveData[67]] & 1) == 0) {
                        textId = 100;
                    } else if (instance.saveData[69] < 10) {
                        textId = 99;
                    }
                }
                // After a medal on entry 14 or later under rule 0, the second row is -1, and
                // update ignores the code -7 exit in exactly this case.
                if (instance.saveData[65] == 0 && instance.saveData[67] >= 14 && medalRank >= 0) {
                    setMenuRows(cursorMoves[1], cursorMoves[0]);
                } else {
                    setMenuRows(cursorMoves[1], cursorMoves[2]);
                }
            }
            // Wrapping width is 208 pixels less the width of "@".
            statusLines = wrapText(getText(textId), 208 - textWidth("@"), 4);
        }
        if (this.mode == 1) {
            setMenuRows(cursorMoves[1], cursorMoves[0]);
        }
        if (this.mode == 3) {
            setMenuRows(cursorMoves[0], cursorMoves[0]);
            return;
        }
        saveRecord("S", saveData, 61);
    }

    private void update() {
        // The load chain runs on the first poll after entering mode 2. It then returns without
        // reading keys, so a held key does not act in the same frame.
        if (mode == 2 && !initialized) {
            startLoading();
            initGame();
            prepareLevel();
            setMenuRows(cursorMoves[1], cursorMoves[0]);
            initialized = true;
            return;
        }
        if (mode == 3) {
            setScreen(2);
            return;
        }
        // Confirm handling. In mode 2 it clears pending input and switches to screen 4 with
        // menuOffset -18.
        if ((keyState & 0x50000010) != 0) {
            if (mode == 2 && initialized) {
                setMenuRows(cursorMoves[8], cursorMoves[0]);
                keyState = 0;
                actionPressed = false;
                setScreen(4);
                menuOffset = -18;
                return;
            }
            if (mode == 1) {
                // Compares the totals as signed 16-bit values. Slot 29/30 takes 27/28 when it is
                // smaller or still zero, and then the run fields 4, 27, 28 and 57 are cleared.
                if ((short) ((short) (instance.saveData[27] & 0xff) | (short) ((instance.saveData[28] & 0xff) << 8))
                        < (short) ((short) (instance.saveData[29] & 0xff) | (short) ((instance.saveData[30] & 0xff) << 8))
                        || (short) ((short) (instance.saveData[29] & 0xff)
                                | (short) ((instance.saveData[30] & 0xff) << 8)) == 0) {
                    instance.saveData[29] = (byte) ((short) ((short) (instance.saveData[27] & 0xff)
                            | (short) ((instance.saveData[28] & 0xff) << 8)) & 0xff);
                    instance.saveData[30] = (byte) ((short) ((short) (instance.saveData[27] & 0xff)
                            | (short) ((instance.saveData[28] & 0xff) << 8)) >> 8 & 0xff);
                }
                instance.saveData[4] = 0;
                instance.saveData[27] = 0;
                instance.saveData[28] = 0;
                instance.saveData[57] = 0;
                setScreen(2);
                return;
            }
            if (mode == 0) {
                if (instance.saveData[59] == 0 && instance.saveData[65] != 3) {
                    // Success advances slot 67 and starts the next entry. After entry 14 under
                    // rule 0 it goes to mode 1, and under rules other than 0 it leaves for screen
                    // 2. Failure, no medal or a score that is too low replays the same entry.
                    if (!levelFailed && medalRank >= 0 && !scoreTooLow) {
                        if (instance.saveData[65] == 0 && instance.saveData[67] == 14) {
                            mode = 1;
                            setMode(1);
                        } else {
                            if (instance.saveData[65] != 0) {
                                setScreen(2);
                                return;
                            }
                            instance.saveData[67]++;
                            setMode(2);
                        }
                    } else {
                        setMode(2);
                    }
                } else {
                    instance.saveData[59] = 0;
                    reset();
                    if (instance.saveData[65] == 3) {
                        setScreen(2);
                        return;
                    }
                    setMode(2);
                }
            }
        }
        // Runs after the confirm branch, so it sees any mode that branch just set.
        if ((keyState & 0x20000000) != 0 && mode == 0) {
            if (instance.saveData[65] == 0 && instance.saveData[67] >= 14 && medalRank >= 0
                    && instance.saveData[59] == 0) {
                return;
            }
            if (instance.saveData[59] != 0) {
                instance.saveData[59] = 0;
            }
            setScreen(2);
        }
    }
}
