/*
 * A full-screen canvas that holds menu state and game state in one shared instance. openPage finds
 * a page record in labelIndices and lets layoutItem build its labels. layoutItem wraps text and
 * appends setting values from saveData, and alignOffset places each label. enemyList, with depth
 * coins2, is a stack of parent pages, and bonusList remembers each page's cursor. runCommands runs
 * packed command words with nested if/else blocks that can navigate, edit or persist saveData, or
 * arm activeSlot. initGame resets play state and loads stage resources through loadLevel;
 * releaseResources drops them again.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends FullCanvas {
    int boardWidth;
    int boardHeight;
    short phase = 0;
    int[][] grid = null;
    Font font;
    int drawableX;
    int drawableY;
    int capacityY;
    int autoScrollY;
    int lastKey2;
    int scrollOffset;
    /**
     * Frame tables indexed as [5][0..2]; drawSpriteChunk receives them, and initGame splits
     * entries 1 to 4 of [5][1] and [5][2] into 4-bit parts.
     */
    short[][][] spriteFrames;
    short[][] frameData;
    int holdTicks;
    int stateB1 = -1;
    int stateB2 = -1;
    int stateB3 = -1;
    int stateB4 = -1;
    int baseY4 = 0;
    /**
     * Flat page table: a page id, then a header word, then item words up to a -1 terminator.
     */
    int[] labelIndices;
    /**
     * Low 16 bits of the current page header: 1 and 8 make a selectable list, 2 and 4 wrap text,
     * 256 centres labels, 512 left-aligns them, 4096 pushes text below the title image, 8192 picks
     * the other applyFont colours.
     */
    int menuFlags;
    /**
     * Number of filled slots in durations, itemFlags, itemLabels, itemX and itemY.
     */
    int currentItems;
    int lineCount;
    int pageEntryId;
    int bonusCount;
    int cursorIndex;
    /**
     * Cursor position remembered per page id, written whenever openPage leaves a page by push or
     * pop.
     */
    int[] bonusList;
    /**
     * Page stack used by openPage and pushValue; coins2 is its depth and the next free index.
     */
    int[] enemyList;
    int coins2;
    int baseY;
    short[] itemX;
    short[] itemY;
    short[] itemFlags;
    short[] durations;
    String[] itemLabels;
    int dirtyFlags2;
    int activeSlot;
    int bonusScore;
    int comboCount;
    int maxCombo;
    int stageIndex;
    int bossHp;
    int iconId;
    int scrollPos;
    int animDirection;
    int animFrames;
    int animTimer;
    Image bannerImage;
    int fps;
    int frameCount;
    int lastFrameTime;
    int elapsed;
    int counterC;
    int blinkTimer;
    int blinkPhase;
    boolean airborne;
    boolean autoSteer;
    int animFrame;
    int animStep2;
    int animStep;
    int animDelay;
    boolean crashed;
    boolean crashSoundPlayed;
    int angle;
    int clockTick;
    int posX;
    int dirY;
    int offsetIndex;
    int scoreFlashB;
    int flashTicks;
    byte medalTier;
    byte ammo2;
    boolean dragging;
    int lastSelection;
    int menuCount;
    int effectIndex;
    /**
     * 50 effect slots of 6 shorts each; a slot is free while its first short is -1.
     */
    short[] effects;
    int coins;
    int inventoryCount;
    int carX;
	/**
	 * Read in triples by mode * 3; when the first value of a triple is 1, queueSprite places the
	 * effect at carX instead of the player position.
	 */
	int[] effectTable = new int[] {0, 26, 7, 0, 25, 7, 1, 10, 1, 1, 13, 1, 1, 9, 1, 1, 20, 1, 1, 8, 1, 1, 14, 4, 1, 6, 5};
    int[] enemyStates;
    int enemyCount;
    int leftSpawnIndex;
    int[] particleX;
    int particleCount;
    int particleTimer;
    int fadeA;
    int activeObjects;
    /**
     * 512 records of 6 ints; initGame marks each record's first int with -1.
     */
    int[] actorState;
    Image backBuffer;
    Image frontBuffer;
    int clipX;
    int clipY;
    int clipH;
    int backgroundId;
    int backgroundVariant;
    int scaleFactor;
    int[] laneOffsets;
    int laneCount;
    int laneIndex;
    int playerPos;
    int altitude;
    int drawY;
    int drawW;
    int drawH;
    int peakSpeed;
    int cameraX;
    int cameraY;
    int layoutMode;
    int alpha;
    int blendMode;
    int curveOffset;
    int shakeTimer;
    int curveScale;
    boolean isDirty;
    boolean audioActive;
    boolean audioRunning;
    boolean audioNotEnd;
    int samplesLeft;
    int fallDelay;
    int baseLevel;
    int bounceX;
    int bounceY;
    int commandTime;
    int commandDelay;
    int comboCount2;
    int checksum;
    int bufferLength;
    int noteValue;
    int noteLength;
    int chunkSize;
    int chunkCount;
    int nextFreq;
    int packetLen;
    int errorCode;
    int blockSize;
    int[][] audioBuffer;
    int[][] colorTable;
    int noteDuration;
    int lastPalette;
    short[] gammaTable;
    int[] dirtyFlags;
    boolean forceRedraw2;
    int[][] cellGroups;
    int[][] cellShades;
    short[] cellPalette;
    int bestIndex;
    int bestTime;
    int bestScore;
    int bestRow;
    int bestCount;
    int pauseMenuIndex;
    String lastScoreText;
    String lastCoinsText;
    boolean initialized3;
    int blinkPhase2;
    int introStage;
    int introTimer;
	boolean isBossFight;
    boolean exitRequested;
    boolean restartRequested;
	boolean finishing;
	int dialogMode;
    int displayScore;
	int comboTimer;
	int goalWidth;
    int blinkTicks;
    int blinkRate;
    boolean isBlinking;
    boolean lost;
    boolean aiActive;
	boolean finished;
    int dialogIndex;
    boolean[] boolFlags;
	/**
	 * Set elsewhere; the static helpers and many methods reach saveData and spriteFrames through
	 * it, so it must be assigned before they run.
	 */
	public static GameScreen instance = null;
    /**
     * Bytes 0 to 60 are persisted as record "S" by runCommands; from 61 on are per-item switches,
     * and bytes 62, 65 and 67 select icon mode, play mode and stage.
     */
    byte[] saveData = new byte[72];

    // Draws the left and right marker sprites of an item in a row of totalItems.
    private void drawMarkers(Graphics g, int totalItems, int itemIndex, int itemFx, int itemFz) {
        // Splits the 104-pixel half into totalItems cells, so totalItems must be positive. The
        // left marker is centred in cell itemIndex, and the right one is mirrored from x = 104.
        // For 4 items at index 1, itemWidth is 26, left x is 26 + 7 = 33 and right x is 104 + 52 +
        // 7 = 163.
        int itemWidth = 104 / totalItems;
        
        // -1 means no marker for that side.
        if (itemFx != -1) {
            drawSpriteChunk(g, itemWidth * itemIndex + (itemWidth - 11 >> 1), 195 + baseY4, 0x80000 | itemFx, 0, instance.spriteFrames[5][0]);
        }

        if (itemFz != -1) {
            drawSpriteChunk(g, 104 + (itemWidth * (totalItems - 1 - itemIndex) + (itemWidth - 11 >> 1)), 195 + baseY4, 0x80000 | itemFz, 0, instance.spriteFrames[5][0]);
        }

    }

    private void pushValue(int data) {
        // Pushes onto the same stack openPage uses, so the next openPage in mode 2 returns this
        // value as the target.
        enemyList[coins2++] = data;

    }

    /* Opens menu page targetId. Mode 0 clears the page stack, mode 1 pushes
     * the current page, mode 2 returns to the page on top of the stack. */
    private void openPage(int targetId, int mode) {	 		
        // Items of the old page must be cleared first, because layoutItem appends from
        // currentItems.
        clearItems(); 
        switch (mode) {
            case 0: 
                coins2 = 0;
            break;
            case 1: 
               bonusList[pageEntryId] = cursorIndex;
                // The top bit is set on pushed ids; it is masked off again when pageEntryId is
                // taken from a popped value.
                enemyList[coins2++] = pageEntryId | 0x80000000;
            break;
            case 2: 
              bonusList[pageEntryId] = cursorIndex; 
                // In mode 2 the popped entry replaces the targetId argument.
                targetId = enemyList[--coins2];                
            break;
            default:
            break;
        }
		int pos = 0;
        // Linear search; pos ends one past the matching id, so the header word follows. If no id
        // matches, pos equals the table length and the next read throws.
        while (pos < labelIndices.length && labelIndices[pos++] != targetId) {
        }
		
		int recPageEntryId = labelIndices[pos++];
		
        menuFlags = (recPageEntryId & 65535) >> 0;
        
		if ((menuFlags & 8192) != 0) {
          applyFont(null, 64, 0x80000000, 0x80000011, 0, 0xCCCCCC);
        }else {
          applyFont(null, 64, 0, 0x80000011, 0xFFFFFF, 0xCCCCCC);
        }
		
        // Starts the entry animation at 4; layoutItem adds one for every list item while
        // animDirection is nonzero.
        animTimer = 4;
        animDirection = 1;
        animFrames = 4;

        int recPageEntry2;
		
        while ((recPageEntry2 = labelIndices[pos++]) != -1) {
            // Bits 0 to 9 of the item word give its duration.
            durations[currentItems] = (short) (recPageEntry2 & 1023);
            itemFlags[currentItems] = 0;
			
            // layoutItem may drop the item by decrementing currentItems, or add extra wrapped
            // lines, so this increment keeps the count right in both cases.
            layoutItem(currentItems, recPageEntry2);
            currentItems++;
            
        }
        pageEntryId = targetId & 2147483647;
        // Unlike pageEntryId, bonusCount keeps the top bit of a popped entry.
        bonusCount = targetId;
        baseY = 0;
        cursorIndex = 0;
        comboCount = 0;
        // Visible rows: space below the title image divided by a row of 1.25 font heights. With a
        // 16-pixel font and a 44-pixel title, 140 / 20 gives 7 rows.
        maxCombo = (184 - ((Image)spriteDefs[35][2]).getHeight()) / (instance.getFontHeight() * 320 >> 8);
        if ((menuFlags & 9) != 0) {
            if ((menuFlags & 1) != 0 && currentItems > maxCombo) {
                // Lists longer than the visible rows start the animation lower by the overflow.
                animTimer -= currentItems - maxCombo;
            }
            
            // Centre the list vertically below the title image.
            baseY = ((Image)spriteDefs[35][2]).getHeight() + (208 - ((Image)spriteDefs[35][2]).getHeight() - 24 - 1 - ((instance.getFontHeight() * 320 >> 8) - 2) * currentItems >> 1);

            for (int i = 0; i < currentItems; i++) {
                if ((menuFlags & 8) != 0) {
                    // The last two items use the wider spacing.
                    int labelShift = currentItems - 2;
                    if (i >= labelShift) {
                        // Rows before the last two are 0.75 font height, rounded, plus 4. A
                        // 16-pixel font gives 12 + 4 = 16; the last two then follow at the normal
                        // 18-pixel step.
                        itemY[i] = (short) (((instance.getFontHeight() * 192 + 128 >> 8) + 4) * labelShift);
                        itemY[i] += (short) (((instance.getFontHeight() * 320 >> 8) - 2) * (i - labelShift));
                    } else {
                        itemY[i] = (short) (((instance.getFontHeight() * 192 + 128 >> 8) + 4) * i);
                    }
                } else {
                    itemY[i] = (short) (((instance.getFontHeight() * 320 >> 8) - 2) * i);
                }
            }

            // Bits 16 to 19 of the header choose how the initial cursor is found.
            int preciousType = (recPageEntryId & 983040) >> 16;

            if ((menuFlags & 1) != 0) {
                // 15 restores the remembered cursor, 14 reads it from saveData.
                if (preciousType == 15) {
                    cursorIndex = bonusList[pageEntryId];
                }
                else if (preciousType == 14 || preciousType == 14) {
                    int idx2 = (recPageEntryId & 15728640) >> 20;
                   
                    if (preciousType == 14) {
                        idx2 = (recPageEntryId >> 20);
                    }
                    cursorIndex = saveData[idx2];
                }
                else {
                    // Any other value in those bits is itself the cursor index.
                    cursorIndex = (recPageEntryId & 983040) >> 16;
                }
                // Scroll so that the cursor is in the middle of the visible items.
                if (currentItems > maxCombo) {
                    // Clamped so the window never passes either end. With 10 items, 7 rows and the
                    // cursor at 8, 8 - 3 = 5 is cut to 3.
                    comboCount = cursorIndex - (maxCombo >> 1);
				
                    if (comboCount < 0) {
						comboCount = 0;
					}
                    if (comboCount > currentItems - maxCombo) {
						comboCount = currentItems - maxCombo;
					}
                }
            }
            if ((menuFlags & 8) != 0) {
                // Pages with flag 8 always start on the first of their last two items.
                cursorIndex = currentItems - 2;
            }
			setItemFlag(1, cursorIndex);
        }
        // Text pages shorter than the screen are centred, with baseY counted in lines. For 11 rows
        // and 5 lines, baseY is 3.
        if ((menuFlags & 2) != 0 && lineCount < 184 / (instance.getFontHeight() * 256 >> 8)) {
            baseY = (184 / (instance.getFontHeight() * 256 >> 8) - lineCount >> 1);
        }
        if ((menuFlags & 128) != 0) {
            scrollPos = 0;
        }
        if ((menuFlags & 64) != 0) {
            setMode(1);
        }
        if ((menuFlags & 4) != 0) {
            reset();
        }
        if ((menuFlags & 4) != 0) {
			updateIconState();
        }
        
        // Setting all 16 low bits marks every region for redraw.
        dirtyFlags2 = (dirtyFlags2 | 65535);
    }

    private void clearItems() {
        // Walks down from the last slot so each used entry is reset and currentItems ends at 0.
        while (currentItems > 0) {
            currentItems--;
            durations[currentItems] = 0;
            itemFlags[currentItems] = 0;
			itemLabels[currentItems] = null;
        }
        lineCount = 0;
    }

    /* Sets up the label of one menu entry; entries whose switch byte in
     * saveData is 0 are dropped. */
    private void layoutItem(int targetId, int recPageEntry) {
        // Bits 10 to 18 hold the label string index and bits 19 to 25 hold a saveData index.
        int labelIndex = (recPageEntry & 523264) >> 10;
        int labelNum = (recPageEntry & 66584576) >> 19;
		// Kind 0x4000000 in bits 26 to 28 marks a switchable item; a zero switch byte at 61 +
		// labelNum hides it.
		if ((recPageEntry & 469762048) == 67108864 && saveData[61 + labelNum] == 0) {
			// Cancels the increment openPage makes after this call, so the slot is reused by the
			// next item.
			currentItems--;
            return;
		}
        if ((menuFlags & 14) != 0) {
            int width = 176 - (20 - getStringWidth("Mi")) - ((instance.getFontHeight() * 320 >> 8) - 2);
            if ((menuFlags & 2) != 0 || (menuFlags & 256) != 0) {
                width = 200;
            }
            // Each wrapped line takes its own slot and row.
            String[] lines = wrapText(getString(labelIndex), width, 4);
            for (int j = 0; j < lines.length; j++) {
                itemLabels[currentItems] = lines[j];
                itemX[currentItems] = (short) alignOffset(itemLabels[currentItems]);
                // Row y is the line times the font height, plus half the space left under whole
                // rows, plus half a row. With a 16-pixel font, 184 holds 11 rows with 8 pixels
                // over, so y = lineCount * 16 + 4 + 8.
                itemY[currentItems] = (short) (lineCount * (instance.getFontHeight() * 256 >> 8) + (184 - 184 / (instance.getFontHeight() * 256 >> 8) * (instance.getFontHeight() * 256 >> 8)) / 2 + (instance.getFontHeight() * 256 >> 8) / 2);
                if ((menuFlags & 4096) != 0) {
                    itemY[currentItems] += ((Image)spriteDefs[35][2]).getHeight() >> 1;
                }
                currentItems++;
                lineCount++;
            }
            // The caller adds one per item, so this leaves a net of lines - 1 extra slots.
            currentItems--;
        }
        if ((menuFlags & 1) != 0) {
            // Kind 0x8000000 appends the string at 21 plus the saved value, and kind 0xC000000
            // appends the saved value as a number.
            switch (recPageEntry & 469762048) {
				case 134217728:
                    itemLabels[targetId] = getString(labelIndex) + "  " + getString(21 + saveData[labelNum]);
                    break;
                case 201326592:
                    itemLabels[targetId] = getString(labelIndex) + "  " + Integer.toString(saveData[labelNum]);
                    break;
				default:
					itemLabels[targetId] = getString(labelIndex);
                    break;
            }
			// List labels are written into slot targetId rather than currentItems, which lets
			// runCommands relabel the cursor item in place.
			itemX[targetId] = (short) alignOffset(itemLabels[targetId]);
        }

        if ((menuFlags & 9) != 0 && animDirection != 0) {
            animTimer++;
        }
        dirtyFlags2 = (dirtyFlags2 | 65535);
    }

    private int alignOffset(String label) {
        if ((menuFlags & 256) != 0) {
            // Centres the label in a 208-pixel width; the default branch right-aligns it so it
            // ends at x = 204.
            return (208 - getStringWidth(label) >> 1);
        } else if ((menuFlags & 512) != 0) {
            return (4);
        } else {
            return 204 - getStringWidth(label);
        }
    }

    /* Runs the command list that starts with the value pageEntryId in dataStatic.
     * Returns -1 if there is no such list. */
    private byte runCommands(int pageEntryId, int[] dataStatic) {
        // Saved conditions of the enclosing blocks.
        boolean[] stack = new boolean[10];
        // Nesting depth is bounded by the 10 saved conditions.
        int stackPtr = 0;
        for (int i = 0; i < 10; i++) {
            stack[i] = true;
        }
		boolean flag = true;
        byte temp = 0;
        for (int i = 0; i < dataStatic.length; i++) {
            // The list starts at the first word equal to the id, and only that first match runs.
            if (dataStatic[i] == pageEntryId) {
                for (; dataStatic[i] != -1; i++) {
                    // The top 4 bits are the opcode; paramJ and paramK split the low 24 bits into
                    // a 12-bit index and a 12-bit value.
                    int paramI = (dataStatic[i] & 268435455); // 0x0fffffff
                    int paramJ = (dataStatic[i] & 16773120) >> 12; // 0x00fff000
                    int paramK = (dataStatic[i] & 4095); // 0x00000fff
                    int command = dataStatic[i] & -268435456; // 0xf0000000
                    switch (command) {
                        // if saveData[paramJ] == paramK
                        case 268435456:
                            stack[stackPtr++] = flag;
                            if (flag) {
							 // A nested if inside a false block stays false without testing its
							 // condition.
							 flag = saveData[paramJ] == (byte) (paramK & 255);
                            }
						 break;
                        // else
                        case 536870912:
                            // else flips the condition only when the enclosing block was active.
                            if (stack[stackPtr - 1]) {
							 flag = !flag;
                            }
							break;
                        // end if
                        case 805306368:
                            stackPtr--;
                            flag = stack[stackPtr];
						break;
                        default:
                        break;
                    }
                    // Opcodes 1 to 3 also pass through here but match no case, so they only steer
                    // the condition.
                    if (flag) {
                        switch (command) {
						case -2147483648: // 0x80000000
                            openPage(0, 2);
						break;
                        case -1879048192: // 0x90000000
                            bonusScore = paramI;
						break;
                        case -1610612736: // 0xa0000000
                            // Shifting paramI by 10 puts it in the label-index bits that
                            // layoutItem decodes.
                            layoutItem(cursorIndex, paramI << 10);
						break;
                        case -1342177280: // 0xb0000000
                            setMode(0);
						break;
                        case -1073741824: // 0xc0000000
                            reset();
						break;
						case 1073741824: // 0x40000000
                            // Ends the list early, returning 1 only if an activeSlot command
                            // already ran.
                            return (byte) temp;
                        case 1342177280: // 0x50000000
                            saveData[paramJ] = ((byte) (paramK & 255));
                            // Only the first 61 bytes are persisted, so writes to the switch bytes
                            // and above stay in memory.
                            if (paramJ < 61)
							 writeRecord("S", saveData, 61);
						break;
                        case 1610612736: // 0x60000000
                            saveData[paramJ] = (saveData[paramK]);
						break;
                            case 1879048192: // 0x70000000
                                // The top bit is set on the stored slot, and the method then
                                // returns 1 instead of 0.
                                activeSlot = (paramJ | -2147483648);
                                temp = 1;
						break;
                        default:
                        break;
                    }
                    }

                }
                // Returns 0 or 1 after the first matching list; -1 is returned only when no word
                // matches.
                return temp;                
            }
        }       
        return -1;
    }

    private void setItemFlag(int state, int itemIndex) {
        // Bit 128 of itemFlags marks the highlighted item; states other than 0 and 1 are ignored.
        if (state == 0) {
          itemFlags[itemIndex] &=  ~128;
          dirtyFlags2 |= 65535;
            return;
		}
        if (state == 1) {
          itemFlags[itemIndex] |=  128;
          dirtyFlags2 |= 65535;
            return;
		}
    }

    private static void resetState() {
        // Static and acts through instance. It zeroes byte 4, bytes 5 to 25 and 35 to 55, bytes 27
        // to 30, and bytes 57 and 58.
        instance.saveData[4] = 0;
        for (byte valId = 0; valId < 21; valId++) {
            instance.saveData[5 + valId] = (0);
            instance.saveData[35 + valId] = (0);

        }
        instance.saveData[27] = 0;
        instance.saveData[28] = 0;
        instance.saveData[29] = 0;
        instance.saveData[30] = 0;
        instance.saveData[57] = 0;
        instance.saveData[58] = 0;

    }

    private void updateIconState() {
      // saveData[62] selects the rule. In mode 2, bossHp counts the stage's non-null buy and
      // catalog entries, and iconId is 47 when a buy entry exists, otherwise 48 plus the product
      // kind, otherwise -1. Any other mode leaves iconId unchanged.
      bossHp = 0;
        if (saveData[62] == 2) {
          if (CTmidlet.buyUrls[stageIndex] != null) {
            bossHp++;
          iconId = 47;
          }
          if (CTmidlet.catalogUrls[stageIndex] != null) {
            bossHp++;
            if ( CTmidlet.buyUrls[stageIndex] == null) {
              iconId = 48 + CTmidlet.productKinds[stageIndex];
            }
          }
          if ( bossHp == 0) {
          iconId = -1;
          }
        }
        if (saveData[62] == 3) {
          if (CTmidlet.buyUrls[stageIndex] != null) {
            bossHp = 2;
          iconId = 47;
          }else {
            bossHp = 1;
            iconId = 48 + CTmidlet.productKinds[stageIndex];
          }
        }
        if (saveData[62] == 1) {
          bossHp = 1;
          iconId = 48 + CTmidlet.productKinds[stageIndex];
        }

    }

    private void loadLevel(int stageIndex) {
        // itemDefs[stageIndex] is read in order: four frame bounds, the background id and variant,
        // two sprite indices, then the checksum, nine entries in all.
        int id = 0;
        for (int spriteIndex = 0; spriteIndex < 2; spriteIndex++) {
            loadFrames("/24", (((Integer)itemDefs[stageIndex][id++]).intValue()), (((Integer)itemDefs[stageIndex][id++]).intValue()));
        }
        // Groups opened here are closed again by processItems(1, ...) in releaseResources.
        processItems(0, new Integer(4 + stageIndex));
        processItems(0, new Integer(3));

        gammaTable = ((short[])spriteDefs[58 + stageIndex][2]);
        backgroundId = (((Integer)itemDefs[stageIndex][id++]).intValue());
          
        backgroundVariant = (((Integer)itemDefs[stageIndex][id++]).intValue());
          
        // Asks for a collection before the stage images are referenced.
        System.gc();
        backBuffer = ((Image)spriteDefs[(((Integer)itemDefs[stageIndex][id++]).intValue())][2]);
        frontBuffer = ((Image)spriteDefs[(((Integer)itemDefs[stageIndex][id++]).intValue())][2]);
        // clipX must be set here, because initGame derives curveScale from it.
        clipX = frontBuffer.getWidth();
        clipY = frontBuffer.getHeight();
        bannerImage = (Image)spriteDefs[4][2];
		checksum = ((Integer)itemDefs[stageIndex][id]).intValue();
    }

    // Stores an effect in the first free slot of effects (6 shorts per slot).
    private void queueSprite(int mode, int restrict, int speed, int dimming) {
      // initGame gives both fields this value, so no effect is queued until they are changed.
      if ( coins == 524287 || inventoryCount == 524287) {
			return;
		}
        int slot = 50;
        // Advances at most 49 slots, wrapping at 300. If all slots are busy, the slot where the
        // search stopped is overwritten.
        while (effects[effectIndex + 0] != -1 && --slot > 0) {
          effectIndex += 6;
            if (effectIndex >= 300) {
				effectIndex = 0;
			}
        }
        effects[effectIndex + 0] = ((short) mode);
        // playerPos and drawY are scaled by 256, so shifting by 8 gives whole pixels.
        effects[effectIndex + 1] = (short) ( (playerPos >> 8));
        effects[effectIndex + 2] = (short) ( (drawY >> 8));
        effects[effectIndex + 3] = (short) restrict;
        effects[effectIndex + 4] = (short) speed;
        effects[effectIndex + 5] = (short) dimming;
        if (effectTable[mode * 3] + 0 == 1) {
            effects[effectIndex + 1] = (short) carX;
            effects[effectIndex + 2] = (short) (inventoryCount - 15);
        }
    }

    /* Formats num as m:ss:: when forceMinutes is set, otherwise as a number
     * padded to minMembers characters when firstIndex is set. */
    private static String formatTime(int num, boolean firstIndex, boolean useZeros, boolean forceMinutes, int minMembers) {
	   String dataText;
        int dataStatic = num;
        if (forceMinutes) {
            String time = "";
            int j = 60;
            // Builds minutes'seconds'' with seconds padded to two digits. For 125, this gives
            // "2'05''", which the loop turns into "2:05::".
            time = time + ((dataStatic / j) + "'" + (Integer.toString( (dataStatic % j)).length() == 1 ? "0" : "") + (dataStatic % j) + "''");
            // Replace every apostrophe with a colon.
            String temp = "";
            for (int i = 0; i < time.length(); i++) {
                char tempEl;
                if ((tempEl =  (time.charAt(i))) == '\'') {
                    temp = (temp + ':');
				} else {
                    temp = temp + (tempEl);
                }

            }
            dataText = (temp);
        } else {
            // Without forceMinutes, padding to minMembers happens only when firstIndex is set,
            // with spaces or zeros; 7 with 3 members and zeros becomes "007".
            dataText = ("" + (dataStatic));
            if (firstIndex) {
                String extraSign = " ";
                if (useZeros) {
					extraSign = "0";
				}
                while (dataText.length() < minMembers) {
                    dataText = (extraSign + dataText);
                }

            }
        }
        return dataText;
    }

    private void drawNumber(Graphics gra, int number, int maxValue, int n3, int n4, int n5, int n6) {
        // Both values are zero-padded to n5 characters and drawn with the digit sprites starting
        // at 16 and 8-pixel spacing.
        drawTextPair(gra, formatTime(number, true, true, false, n5), formatTime(maxValue, true, true, false, n5), n3, n4, n6, false);
    }

    // Draws text1 with the digit sprites; spaces are skipped.
    private void drawTextPair(Graphics gc, String text1, String text2, int x, int y, int wideness, boolean draw) {
     int fontType;
     int charSpace;
        if (draw) {
            // draw = true selects digit sprites starting at 26 with 5-pixel spacing.
            fontType = 26; charSpace = 5;
        } else {
            fontType = 16; charSpace = 8;
        }
        int oX = x;
        for (int i = 0; i < text1.length(); i++) {
            // Sprite offset from '0'; a space gives -16 and is not drawn, but it still advances x.
            int numIndex = (text1.charAt(i)) - 48;
            text2.charAt(i);
            if (numIndex != -16) {
                drawSpriteChunk(gc, oX, y, 0x80000 | fontType + numIndex, 0, instance.spriteFrames[5][2]);
            }
            // Digits advance by wideness + charSpace; any character above '9' advances only by
            // wideness + 2. With wideness 2 and draw false, "07" at x = 10 puts sprite 16 at 10
            // and sprite 23 at 20.
            if (numIndex < 10) {
                oX += wideness + charSpace;
            }
            else {
                oX += wideness + 2;
            }
        }
    }

    private void initGame() {
        exitRequested = false;
        restartRequested = false;
        loadTable();
        // Must run before clipX and checksum are used later in this method.
        loadLevel(instance.saveData[67]);
        finishing = false;
        fps = (frameCount = (lastFrameTime = (elapsed = (counterC = (blinkTimer = (blinkPhase = 0))))));
		airborne = false;
		autoSteer = false;
        animFrame = (animStep2 = (animStep = (animDelay = 0)));
        crashed = false;
        crashSoundPlayed = false;
        layoutMode = 17;
       angle = 1;
        angle <<= 10;
        posX = -1;
        clockTick = 0;
        flashTicks = (scoreFlashB = 0);
        offsetIndex = 0;
        dirY = 0;
        instance.saveData[69] = 0;

        medalTier = 0;
        ammo2 = 0;
        dragging = false;
        lastSelection = -1;
        menuCount = 0;
        blinkTicks = 0;
        goalWidth = 0;
        // Row saveData[67] of spriteDefs[57] gives columns 0 and 2, each scaled by 15.
        goalWidth = ((int[][])spriteDefs[57][2])[instance.saveData[67]][0] * 15;
        blinkTicks = ((int[][])spriteDefs[57][2])[(instance.saveData[67])][2] * 15;
        blinkRate = ((int[][])spriteDefs[57][2])[instance.saveData[67]][2];
        // A nonzero saved value at 5 + stage lowers blinkRate when it is smaller than the table
        // value.
        if (instance.saveData[5+instance.saveData[67]] != 0 && instance.saveData[5+instance.saveData[67]] < blinkRate) {
            blinkRate = instance.saveData[5+instance.saveData[67]];
        }
        if ( instance.saveData[65] == 2) {
            displayScore = goalWidth;
        } else {
            displayScore = 0;
        }
        aiActive = false;
        lost = false;
        isBlinking = (false);
        
        comboTimer = 0;
     
        dialogMode = 0;
        blinkPhase2 = introStage = introTimer = 0;
        isBossFight = false;
        applyFont(null, 64, 0, 0x80000011, 0, 0xCCCCCC);
        audioBuffer = new int[256][4];
        colorTable = new int[79][2];
        clipH = 190;
        // Equivalent to clipX * 16; a 176-pixel front buffer gives 2816.
        curveScale = (clipX << 22) / 262144;

        bounceX = (bounceY = 0);
        audioActive = false;
        audioRunning = false;
        audioNotEnd = false;
        bufferLength = (noteValue = (noteLength = (fallDelay = (chunkSize = (chunkCount = (nextFreq = (packetLen = (errorCode = 0))))))));
        isDirty = true;
        shakeTimer = (playerPos = (altitude = (drawY = (drawH = (peakSpeed = (drawW = (cameraY = (blendMode = (curveOffset = 0)))))))));
        cameraX = (playerPos);
        noteDuration = (commandTime = (commandDelay = (comboCount2 = (alpha = 0))));
        
        laneCount = 0;
        laneIndex = 0;
        laneOffsets = new int[2];
        for (int i = 0; i < 2; i++) {
            // Gives offsets 5 and 89.
            laneOffsets[i] = i * 84 + 5;
        }

        blockSize = 0;
        scaleFactor = 256;
        samplesLeft = 256; 
        baseLevel = (alpha);

        lastPalette = -1;
        fadeA = 0;
        activeObjects = 0;
        actorState = new int[3072];
        for (int i = 0; i < 3072; i += 6) {
            actorState[i + 0] = -1;
        }
        
        enemyStates = stageDefs[1];
        leftSpawnIndex = 0;
        enemyCount = 0;
        particleX = stageDefs[1];
        // Starts at the middle 4-int record: a table of 40 ints holds 10 records, so the index is
        // 5 * 4 = 20.
        particleTimer = (particleX.length / 4 >> 1) * 4;
        particleCount = 0;

        effectIndex = 0;
        coins = 524287;
        inventoryCount = 524287;
        effects = new short[300];
        for (int i = 0; i < 50; i++) {
            effects[i * 6 + 0] = -1;
        }
        
        dirtyFlags = new int[5];
        forceRedraw2 = true;
        for ( int i = 0; i < dirtyFlags.length; i++) {
            // -1 sets every bit, so every region is drawn on the first frame.
            dirtyFlags[i] = -1;
        }
            short[] ary2a = instance.spriteFrames[5][1];
            short[] ary2b = instance.spriteFrames[5][2];

            cellGroups = new int[4][3];
            cellShades = new int[4][3];
            cellPalette = new short[(ary2a.length)];
            // Split entries 1..4 into their three 4-bit parts.
            for (int i = 1; i < 5; i++) {
                // Each entry holds three 4-bit fields; 0x123 yields 1, 2 and 3. Only entries 0 to
                // 4 are copied into cellPalette.
                int ary2af = (ary2a[i] & 3840) >> 8;
                int ary2as = (ary2a[i] & 240) >> 4;
                int ary2at = (ary2a[i] & 15) >> 0;
                
                cellShades[i - 1][0] = ary2af;
                cellShades[i - 1][1] = ary2as;
                cellShades[i - 1][2] = ary2at;
                int clutbfrom = (ary2b[i] & 3840) >> 8;
                int clutbspace = (ary2b[i] & 240) >> 4;
                int clutbto = (ary2b[i] & 15) >> 0;
                
                cellGroups[i-1][0] = clutbfrom;
                cellGroups[i-1][1] = clutbspace;
                cellGroups[i-1][2] = clutbto;

                cellPalette[i] = ary2a[i];
            }
            cellPalette[0] = ary2a[0];
            
        bestIndex = -1;
        bestTime = 999;
        bestScore = 0;
        bestRow = -1;
        bestCount = 0;
        lastScoreText = "999999";
        lastCoinsText = "999";
        // checksum comes from loadLevel and must be nonzero; 4096 would give 4096 here.
        pauseMenuIndex = (16777216 / checksum);
      finished = false;
        boolFlags = new boolean[12];
      // The flags are true only when saveData[60] is nonzero and saveData[65] is not 3.
      boolean boolFlags2 = false;
        if ( instance.saveData[65] == 3) {
          boolFlags2 = false;
        }
        else if ( instance.saveData[60] != 0) {
        boolFlags2 = true;
        }
        for (int i = 0; i < 12; i++) {
            boolFlags[i] = boolFlags2;
        }
        dialogIndex = -1;
        resetLoadState();
         // Set again after resetLoadState so the next paint is a full redraw.
         forceRedraw2 = true;
    }

    private void releaseResources() { 
        initialized3 = false;
        // Dropping these references lets the stage images and tables be collected.
        bannerImage = null;
        gammaTable = null;
        effects = null;
        actorState = null;
        backBuffer = null;        
        laneOffsets = null;
        frontBuffer = null;
            audioBuffer = null;
    // Uses saveData[67] to name the group loadLevel opened, so that byte must still hold the
    // loaded stage.
    processItems(1, new Integer(4 + instance.saveData[67]));
    
    }
}
