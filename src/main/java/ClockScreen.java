/*
 * Drives the result screens shown after a level, the splash and table-driven menu screens, message
 * popups and the root menu, all through the shared byte array GameHolder.engine.state. enterScreen
 * and setMode score a run, update best times, counts and totals, and save bytes 0..60 through
 * writeRecord; update then reacts to keys and paint draws the current mode. setScreen, handleInput
 * and paintMenu walk menuTable: openMenu builds rows with addItem, runScript executes the
 * scriptTable entry of a confirmed item, and a stack of menu keys drives going back. initPopup,
 * updatePopup and paintPopup show one popup at a time, and the static updateRoot and paintRoot run
 * the root menu from engine.menuState. Animation counters advance in the paint methods, so the
 * input handlers wait on them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Time and count screens (modes 0..3), menus driven by menuTable and scriptTable, message
 * popups and the root menu. All of them share GameHolder.engine.state, whose bytes 0..60 are saved
 * as record "S".
 */
final class ClockScreen {

    /**
     * Index of the first medal threshold the run's time met, 0..2, or -1 when none was met; set in
     * setMode mode 0 and read by update and paint.
     */
    int medalIndex;
    /**
     * Paint-frame counter cycling 0..14; values below 7 show the number, the rest show the record
     * label while a line blinks.
     */
    int blinkTicks;
    /**
     * Current result-screen mode 0..3; setMode and update switch on it and paint draws one layout
     * per value.
     */
    int mode;
    /**
     * Run time in whole seconds, derived from engine.seed in setMode mode 0.
     */
    int seconds;
    /**
     * True when the run's count beat the stored best count for the level, which makes paint blink
     * the count line.
     */
    boolean countSet;
    /**
     * True when setMode stored a new best time, which makes paint blink the time line.
     */
    boolean timeSet;
    /**
     * Set in mode 0 when state[65] is 2 and the count stayed below 50; it keeps update from
     * advancing and makes paint show string 84.
     */
    boolean skipped;
    /**
     * False until the first update in mode 2 has flushed and unlocked the engine; after that a
     * confirm key leaves the screen.
     */
    boolean finished;
    /**
     * Text wrapped and drawn by paint in mode 2, chosen in setMode.
     */
    String label;
    /**
     * Wrapped message lines drawn by paint in mode 0 when no hint is shown.
     */
    String[] lines;
    /**
     * Word table loaded as table 44; runScript searches it for an item code and executes the words
     * after it.
     */
    int[] scriptTable;
    /**
     * Word table loaded as table 43; openMenu scans it for a menu key and reads the entry word and
     * item codes after it.
     */
    int[] menuTable;
    /**
     * Low 16 bits of the open menu's entry word; each bit enables one input behaviour in
     * handleInput and one drawing block in paintList, so both sides must agree when a bit is
     * added.
     */
    int styleFlags;
    /**
     * Number of rows in the item arrays; addItem can lower it for hidden items or raise it when
     * wrapped text adds lines.
     */
    int itemCount;
    /**
     * Number of wrapped text lines added for text pages; bounds scrollOffset in handleInput and is
     * reset by clearItems.
     */
    int contentHeight;
    /**
     * Open menu key with bit 31 cleared; it indexes savedCursors, which has 20 entries, so menu
     * keys must stay below 20.
     */
    int menuId;
    /**
     * Open menu key as stored in menuTable, with bit 31; actions 2 and 8 reopen it to rebuild the
     * same menu.
     */
    int returnId;
    /**
     * Index of the highlighted row; runScript also passes it to addItem as the target slot.
     */
    int cursor;
    /**
     * Per-menu cursor kept when a menu is left and read back when an entry word's cursor mode is
     * 15; allocated once, on the first setScreen(2).
     */
    int[] savedCursors;
    /**
     * Menu keys to return to, 30 deep, allocated anew on each setScreen(2); handleInput pops it
     * through openMenu(0, 2).
     */
    int[] returnStack;
    /**
     * Number of entries in returnStack; zero makes paintMenu and handleInput treat the open menu
     * as the root.
     */
    int stackTop;
    /**
     * For row lists the pixel top of the first row, set in openMenu; for text pages a line offset
     * that is 0 or negative when scrolled, or positive to centre short text.
     */
    int scrollOffset;
    /**
     * Per-row x position from alignedX, shifted during slides; 100 entries allocated in
     * setScreen(2).
     */
    short[] itemX;
    /**
     * Per-row y: line centres for text pages, or offsets added to scrollOffset for row lists.
     */
    short[] itemY;
    /**
     * Per-row flags; bit 0x80 marks the highlighted row and is set and cleared by
     * setItemHighlight.
     */
    short[] itemFlags;
    /**
     * Low 10 bits of each menuTable item code, passed to runScript to find the item's script.
     */
    short[] itemCodes;
    /**
     * Per-row display text; an empty string draws no row box.
     */
    String[] itemTexts;
    /**
     * Bits 1, 2 and 4 request background, soft-key and list repaints in paintMenu; most changes OR
     * in 0xffff to request all of them.
     */
    int dirtyFlag;
    /**
     * Set by handleInput and cleared by setScreen and startGame; while it is false paintMenu draws
     * at most the splash image.
     */
    boolean active;
    /**
     * False until the first handleInput of a screen; in kind 2 that first pass only clears keys,
     * so a key held on entry does nothing.
     */
    boolean ready;
    /**
     * Set after the first setScreen(2) so savedCursors and state[62] are kept on later visits.
     */
    boolean initialized;
    /**
     * Menu key opened by setScreen(2); the value Integer.MIN_VALUE also makes handleInput call
     * setPhase(0) when the stack is not empty.
     */
    int startMenu;
    /**
     * Menu key with bit 31, set by script opcode 7 and opened by handleInput when runScript
     * returns 1.
     */
    int jumpMenu;
    /**
     * Number of extra return-stack entries dropped after a script jump, set by opcode 9.
     */
    int extraPops;
    /**
     * Index of the first row shown in a windowed list, one with style bit 1 and more rows than
     * fit.
     */
    int firstVisible;
    /**
     * Rows that fit between the panel image and the bottom, computed in openMenu.
     */
    int visibleCount;
    /**
     * Set in setScreen(1) and cleared once kind 2 becomes ready; while set, paintMenu shows image
     * 13 before the screen is active, and item 28 is added at that moment.
     */
    boolean introShown;
    /**
     * Index into the CTmidlet.products, uris, cataloguris and productTypes arrays shown on product
     * pages (style bit 4).
     */
    int selectedSlot;
    /**
     * Selected sub-option of the current slot, 0..subCount-1.
     */
    int subIndex;
    /**
     * Sub-options for the current slot, 0..2, set by updateSubmenu.
     */
    int subCount;
    /**
     * String key of the first sub-option: 48, 49 plus the product type, or -1 when there is none.
     */
    int subLabelKey;
    /**
     * Screen kind 0..2 chosen by setScreen; handleInput and paintMenu switch on it.
     */
    int screenKind;
    /**
     * Per-level rectangle lists loaded as grid 45, four shorts x, y, width and height per
     * rectangle, drawn in the level preview.
     */
    short[][] itemRects;
    /**
     * String keys for the four level groups, indexed by itemData[level][9] or state[68].
     */
    static int[] labelKeys = {63, 64, 65, 66};
    /**
     * First visible hint line for style bit 0x80; paintList clamps it to the wrapped text.
     */
    int scrollPos;
    /**
     * Slide direction: 0 none, 1 slide in, 2 slide out, 3 and 4 the two row-picker directions;
     * paintMenu returns it to 0 when slideTicks reaches -1.
     */
    int animDir;
    /**
     * Keys captured when a slide-out starts, replayed by handleInput once slideTicks reaches 0.
     */
    int savedKeys;
    int savedPrevKeys;
    /**
     * Counts 4 down to -1 over paint frames; most slide offsets scale with it.
     */
    int animTicks;
    /**
     * Counts down over paint frames to -1; handleInput ignores keys while it is above 0.
     */
    int slideTicks;
    /**
     * Vertical offset of the panel image resources[35] during a slide-in.
     */
    int panelY;
    /**
     * Extra y offset for text-page lines while sliding, 0..208.
     */
    int offsetY;
    /**
     * Value state[66] had before the last row-picker change, drawn in the outgoing slot.
     */
    int savedRow;
    /**
     * Offsets of the row-picker background, slots and tab strip, recomputed on each animated paint
     * from animTicks.
     */
    int slideX;
    int slotSlideX;
    int tabSlideY;
    /**
     * Offsets of the level-picker preview, left panel and title band, recomputed on each animated
     * paint from animTicks.
     */
    int panelSlide;
    int panelX;
    int titleSlideY;
    /**
     * True while a popup is showing; updatePopup then consumes keys instead of the game.
     */
    boolean popupOpen;
    /**
     * Index 0..11 of the popup to show, or -1 when none is chosen.
     */
    int popupIndex;
    /**
     * Twelve triples: a key into engine.glyphMap[9] for the popup's icon, the string key of its
     * text, and a value passed to drawBackdrop when the popup is painted.
     */
    int[] popupSpec = {18, 119, 262144, 16, 120, 0, 17, 121, 0, 19, 122, 0, 10, 123, 0, 13, 124, 0, 9, 125, 0, 20, 126, 0, 8,
            127, 0, 24, 128, 0, 6, 129, 0, 11, 130, 0};
    /**
     * Per-popup index into engine.textCodes[6], used for the popup's icon.
     */
    int[] popupIcons = {9, 9, 9, 9, 1, 1, 1, 1, 1, 4, 5, 7};
    /**
     * Per-popup flag; a popup whose flag is set is never opened again.
     */
    boolean[] popupDone;
    /**
     * Popup text wrapped to 153 px when the popup opens.
     */
    String[] popupLines;

    /**
     * Restores the first-launch contents: zeros every state byte, writes fixed values into bytes
     * 31..34, sets bytes 1 and 59 to 1, then persists the 61 saved bytes so the next load finds a
     * record.
     */
    final void resetRecords() {
        // clear everything
        for (int i = 0; i < GameHolder.engine.state.length; i++) {
            GameHolder.engine.state[i] = 0;
        }
        GameHolder.engine.state[31] = -120;
        GameHolder.engine.state[32] = -79;
        GameHolder.engine.state[33] = 65;
        GameHolder.engine.state[34] = 71;
        // updateRoot toggles state[1] and picks label 77 or 78 from it, so it starts in the set
        // state.
        GameHolder.engine.state[1] = 1;
        // state[59] at 1 makes setMode, update and paint take their state[59] branches until
        // update or enterScreen(3) clears it.
        GameHolder.engine.state[59] = 1;

        // save immediately
        writeRecord("S", GameHolder.engine.state, 61);
    }

    /**
     * Fills state from record "S", or resets it when there is no record or reading fails, then
     * zeros bytes 61 onward and byte 0; byte 0 is saved with the rest but always starts at 0 after
     * a load.
     */
    final void ensureRecords() {
        // try to load save, reset when there is none
        if (!readRecord("S", GameHolder.engine.state)) {
            resetRecords();
        }

        // clear the part that is not saved
        for (int i = 61; i < GameHolder.engine.state.length; i++) GameHolder.engine.state[i] = 0;

        GameHolder.engine.state[0] = 0;
    }

    /**
     * Copies record 1 of the named store into buffer and reports success; an empty store or any
     * exception, including a record longer than buffer, gives false, and the store is closed on
     * every path.
     */
    private static boolean readRecord(String id, byte[] buffer) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(id, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            // Record id 1 is the first record added to a store, the one writeRecord creates.
            store.getRecord(1, buffer, 0);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e2) {}
            return false;
        }
        return true;
    }

    /**
     * Saves the first length bytes of buffer as record 1, adding it when the store is empty and
     * overwriting it otherwise; failures are swallowed and the caller is not told.
     */
    static void writeRecord(String id, byte[] buffer, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(id, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, length);
            }
            else {
                store.setRecord(1, buffer, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e2) {}
        }
    }

    /**
     * Resets the engine and shows one result mode: mode 3 adds item 26 and moves a set state[59]
     * to state[60], other modes call loadRecord("/24", 2, 432) and add item 25; skipped and
     * finished are cleared before setMode computes the mode's data.
     */
    final void enterScreen(int newMode) {
        GameHolder.engine.reset();
        if (newMode == 3) {
            GameHolder.engine.addItem(0, new Integer(26));
            // Moving the flag from byte 59 to byte 60 makes initPopup mark every popup done
            // afterwards, unless state[65] is 3.
            if (GameHolder.engine.state[59] != 0) {
                GameHolder.engine.state[59] = 0;
                GameHolder.engine.state[60] = 1;
            }
        } else {
            GameHolder.engine.loadRecord("/24", 2, 432);
            GameHolder.engine.addItem(0, new Integer(25));
        }
        GameHolder.engine.drawBackdrop(null, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
        // pixelShift 0 puts the soft-key sprites at their resting y; paintArrows and others add it
        // to 195.
        GameHolder.engine.pixelShift = 0;
        skipped = false;
        finished = false;
        setMode(newMode);
    }

    /**
     * Enters newMode and precomputes what paint needs: mode 2 picks label, mode 0 scores the run,
     * updates records and picks a message, modes 1 and 3 only set the soft keys; every mode except
     * 3 then saves.
     */
    private void setMode(int newMode) {
        mode = newMode;
        // Mode 2 resets the engine and sets its text before the first update runs.
        if (mode == 2) {
            GameHolder.engine.setAnim(GameHolder.engine.anims[0], GameHolder.engine.anims[0]);
            GameHolder.engine.reset();
            label = "";
            // Normal play gets a level label; with state[59] set or state[65] 3 the current level
            // is parked in state[70], state[67] becomes 20 and label 133 is used, and mode 0 later
            // restores the level from state[70].
            if (GameHolder.engine.state[59] == 0 && GameHolder.engine.state[65] != 3) {
                if (GameHolder.engine.state[65] == 2) {
                    label = GameHolder.engine.getString(101);
                } else {
                    // Picks one of the fourteen strings 87..100; masking the sign bit keeps the
                    // remainder non-negative, so a nextInt of 30 gives 30 % 14 = 2 and key 89, and
                    // negative draws become large positive values first.
                    label = GameHolder.engine.getString(87 + (GameHolder.engine.random.nextInt() & 0x7fffffff) % 14);
                }
            } else {
                GameHolder.engine.state[70] = GameHolder.engine.state[67];
                GameHolder.engine.state[67] = 20;
                label = GameHolder.engine.getString(133);
            }
        }
        // Mode 0 scores the finished run; with state[59] set it restores the parked level, sets
        // state[60] and shows message 132, otherwise it computes time, medal, records and the
        // message key.
        if (mode == 0) {
            int messageKey;
            if (GameHolder.engine.state[59] != 0) {
                GameHolder.engine.state[60] = 1;
                GameHolder.engine.state[67] = GameHolder.engine.state[70];
                GameHolder.engine.setAnim(GameHolder.engine.anims[1], GameHolder.engine.anims[2]);
                GameHolder.engine.setPhase(2);
                messageKey = 132;
            } else {
                if (!GameHolder.engine.altMode) {
                    GameHolder.engine.setPhase(2);
                } else {
                    GameHolder.engine.setPhase(3);
                }
                if (GameHolder.engine.state[65] == 2 && 50 > GameHolder.engine.state[69]) {
                    skipped = true;
                }
                blinkTicks = 0;
                medalIndex = -1;
                // seconds = (69905 * seed + 524288) >> 20, which is seed / 15 rounded to nearest
                // since 69905 * 15 = 2^20 - 1 and 524288 is half of 2^20; seed 300 gives 21495788
                // >> 20 = 20.
                seconds = 69905 * GameHolder.engine.seed + 524288 >> 20;
                timeSet = false;
                if (!GameHolder.engine.altMode) {
                    // x / 60 * 60 + x % 60 equals x for non-negative values, so this compares
                    // seconds with the level's three thresholds in order. medalIndex is the first
                    // threshold met, or -1 when the time is slower than all three.
                    if (seconds <= ((int[][]) GameHolder.engine.resources[57][2])[GameHolder.engine.state[67]][0] / 60 * 60 + ((int[][]) GameHolder.engine.resources[57][2])[GameHolder.engine.state[67]][0] % 60) {
                        medalIndex = 0;
                    } else if (seconds <= ((int[][]) GameHolder.engine.resources[57][2])[GameHolder.engine.state[67]][1] / 60 * 60 + ((int[][]) GameHolder.engine.resources[57][2])[GameHolder.engine.state[67]][1] % 60) {
                        medalIndex = 1;
                    } else if (seconds <= ((int[][]) GameHolder.engine.resources[57][2])[GameHolder.engine.state[67]][2] / 60 * 60 + ((int[][]) GameHolder.engine.resources[57][2])[GameHolder.engine.state[67]][2] % 60) {
                        medalIndex = 2;
                    }
                    // state[5 + level] holds the best time as an unsigned byte, with 0 meaning
                    // none. A new time is stored when it is faster or when none exists, 255 at
                    // most.
                    if (seconds < (GameHolder.engine.state[5 + GameHolder.engine.state[67]] & 0xff) / 60 * 60 + (GameHolder.engine.state[5 + GameHolder.engine.state[67]] & 0xff) % 60 || (GameHolder.engine.state[5 + GameHolder.engine.state[67]] & 0xff) / 60 * 60 + (GameHolder.engine.state[5 + GameHolder.engine.state[67]] & 0xff) % 60 == 0) {
                        GameHolder.engine.state[5 + GameHolder.engine.state[67]] = (byte) Math.min(seconds, 255);
                        timeSet = true;
                    }
                    // Only state[65] 0 with a medal adds the time to the 16-bit total kept in
                    // bytes 27 (low) and 28 (high); a total of 300, stored as 44 and 1, plus 20
                    // seconds becomes 320, stored as 64 and 1.
                    if (GameHolder.engine.state[65] == 0 && medalIndex >= 0) {
                        int sum = (short) ((short) (GameHolder.engine.state[27] & 0xff) | (short) ((GameHolder.engine.state[28] & 0xff) << 8)) + seconds;
                        GameHolder.engine.state[27] = (byte) (sum & 0xff);
                        GameHolder.engine.state[28] = (byte) (sum >> 8 & 0xff);
                        // state[4] becomes the next level number and state[58] keeps the highest
                        // reached, which the level picker and group table use to lock and unlock
                        // levels.
                        GameHolder.engine.state[4] = (byte) (GameHolder.engine.state[67] + 1);
                        if (GameHolder.engine.state[4] > GameHolder.engine.state[58]) {
                            GameHolder.engine.state[58] = GameHolder.engine.state[4];
                        }
                    }
                }
                countSet = false;
                if (!GameHolder.engine.altMode) {
                    // state[35 + level] packs the best count in bits 1..7 and a flag in bit 0; a
                    // larger new count is stored with the flag kept, so stored 11 (count 5, flag
                    // 1) and a count of 7 become 15.
                    countSet = GameHolder.engine.state[69] > (GameHolder.engine.state[35 + GameHolder.engine.state[67]] & 0xff) >> 1;
                    if (countSet) {
                        byte packed = (byte) ((byte) (GameHolder.engine.state[69] << 1) | (byte) (GameHolder.engine.state[35 + GameHolder.engine.state[67]] & 1));
                        GameHolder.engine.state[35 + GameHolder.engine.state[67]] = packed;
                    }
                }
                // hasHint survives only outside altMode and state[65] 2; when it does, bit 0 of
                // the level's count byte is set, which the level picker and hint grid read.
                GameHolder.engine.hasHint = GameHolder.engine.hasHint && !GameHolder.engine.altMode && GameHolder.engine.state[65] != 2;
                if (GameHolder.engine.hasHint) {
                    GameHolder.engine.state[35 + GameHolder.engine.state[67]] |= 1;
                }
                // Message key: state[65] 2 uses 107 or 108 by engine.clock in altMode, or 106 or
                // 118 by whether 50 was reached; otherwise 104 by default, 105 for a clock of 650
                // or more in altMode, 103 when the level's flag bit is clear, and 102 below a
                // count of 10.
                if (GameHolder.engine.state[65] == 2) {
                    if (GameHolder.engine.altMode) {
                        if (GameHolder.engine.clock >= 650) {
                            messageKey = 108;
                        } else {
                            messageKey = 107;
                        }
                    } else if (GameHolder.engine.state[69] < 50) {
                        messageKey = 106;
                    } else {
                        messageKey = 118;
                    }
                } else {
                    messageKey = 104;
                    if (GameHolder.engine.altMode) {
                        if (GameHolder.engine.clock >= 650) {
                            messageKey = 105;
                        }
                    } else if (!GameHolder.engine.hasHint && (GameHolder.engine.state[35 + GameHolder.engine.state[67]] & 1) == 0) {
                        messageKey = 103;
                    } else if (GameHolder.engine.state[69] < 10) {
                        messageKey = 102;
                    }
                }
                // After a medal on a level index of 14 or above in state[65] 0 the right soft key
                // gets anims[0], the case in which update ignores the key bit 0x20000000.
                if (GameHolder.engine.state[65] == 0 && GameHolder.engine.state[67] >= 14 && medalIndex >= 0) {
                    GameHolder.engine.setAnim(GameHolder.engine.anims[1], GameHolder.engine.anims[0]);
                } else {
                    GameHolder.engine.setAnim(GameHolder.engine.anims[1], GameHolder.engine.anims[2]);
                }
            }
            // The wrapping width leaves one "@" width of margin on the 176 px screen.
            lines = GameHolder.engine.wrapText(GameHolder.engine.getString(messageKey), 176 - GameHolder.engine.textWidth("@"), 4);
        }
        if (mode == 1) {
            GameHolder.engine.setAnim(GameHolder.engine.anims[1], GameHolder.engine.anims[0]);
        }
        // Mode 3 is not saved here; every other mode writes the 61 saved bytes after the state
        // changes above.
        if (mode == 3) {
            GameHolder.engine.setAnim(GameHolder.engine.anims[0], GameHolder.engine.anims[0]);
        } else {
            writeRecord("S", GameHolder.engine.state, 61);
        }
    }

    /**
     * Per-frame key handling for the result modes; a transition either returns or changes mode, so
     * the later check of bit 0x20000000, which needs mode 0, no longer applies in that frame.
     */
    final void update() {
        // The first frame of mode 2 flushes and unlocks the engine and clears the keys, so the
        // press that left mode 0 cannot also leave mode 2.
        if (mode == 2 && !finished) {
            GameHolder.engine.flush();
            GameHolder.engine.clearKeys();
            GameHolder.engine.unlock();
            GameHolder.engine.setAnim(GameHolder.engine.anims[1], GameHolder.engine.anims[0]);
            finished = true;
            return;
        }
        // Mode 3 has no input of its own and hands over to screen 2 on the first update.
        if (mode == 3) {
            GameHolder.engine.gotoScreen(2);
            return;
        }
        // Any bit of 0x50000010 counts as a confirm press here and in the menus.
        if ((GameHolder.engine.keys & 0x50000010) != 0) {
            // Leaving mode 2 clears keys and keyPending before gotoScreen(4), so screen 4 starts
            // with no pending press, and sets pixelShift to -18.
            if (mode == 2 && finished) {
                GameHolder.engine.setAnim(GameHolder.engine.anims[8], GameHolder.engine.anims[0]);
                GameHolder.engine.keys = 0;
                GameHolder.engine.keyPending = false;
                GameHolder.engine.gotoScreen(4);
                GameHolder.engine.pixelShift = -18;
                return;
            }
            // Mode 1 closes a finished campaign: the total in bytes 27..28 replaces the best in
            // 29..30 when it is lower or no best exists, then the run bytes are cleared.
            if (mode == 1) {
                // Example: a total of 900 against a best of 1000 stores 900 as 132 and 3; a best
                // of 0 always takes the total.
                if ((short) ((short) (GameHolder.engine.state[27] & 0xff) | (short) ((GameHolder.engine.state[28] & 0xff) << 8)) < (short) ((short) (GameHolder.engine.state[29] & 0xff) | (short) ((GameHolder.engine.state[30] & 0xff) << 8)) || (short) ((short) (GameHolder.engine.state[29] & 0xff) | (short) ((GameHolder.engine.state[30] & 0xff) << 8)) == 0) {
                    GameHolder.engine.state[29] = (byte) ((short) ((short) (GameHolder.engine.state[27] & 0xff) | (short) ((GameHolder.engine.state[28] & 0xff) << 8)) & 0xff);
                    GameHolder.engine.state[30] = (byte) ((short) ((short) (GameHolder.engine.state[27] & 0xff) | (short) ((GameHolder.engine.state[28] & 0xff) << 8)) >> 8 & 0xff);
                }
                // Clearing bytes 4, 27, 28 and 57 starts the next campaign from scratch; these
                // changes reach the record at the next writeRecord, not here.
                GameHolder.engine.state[4] = 0;
                GameHolder.engine.state[27] = 0;
                GameHolder.engine.state[28] = 0;
                GameHolder.engine.state[57] = 0;
                GameHolder.engine.gotoScreen(2);
                return;
            }
            // Mode 0 decides what follows the results: a medal in normal play without skipped
            // advances, anything else replays the same level through mode 2.
            if (mode == 0) {
                if (GameHolder.engine.state[59] == 0 && GameHolder.engine.state[65] != 3) {
                    if (!GameHolder.engine.altMode && medalIndex >= 0 && !skipped) {
                        // Level index 14 in state[65] 0 leads to the total screen; a non-zero
                        // state[65] returns to screen 2; campaign play otherwise moves state[67]
                        // to the next level.
                        if (GameHolder.engine.state[65] == 0 && GameHolder.engine.state[67] == 14) {
                            mode = 1;
                            setMode(1);
                        } else {
                            if (GameHolder.engine.state[65] != 0) {
                                GameHolder.engine.gotoScreen(2);
                                return;
                            }
                            GameHolder.engine.state[67]++;
                            setMode(2);
                        }
                    } else {
                        setMode(2);
                    }
                } else {
                    // In the state[59] branch the flag is cleared and the engine reset; state[65]
                    // 3 returns to screen 2, anything else shows mode 2.
                    GameHolder.engine.state[59] = 0;
                    GameHolder.engine.reset();
                    if (GameHolder.engine.state[65] == 3) {
                        GameHolder.engine.gotoScreen(2);
                        return;
                    }
                    setMode(2);
                }
            }
        }
        // The key bit 0x20000000 leaves mode 0 for screen 2 and clears state[59], except after a
        // medal on a level index of 14 or above in state[65] 0, where only the confirm path to
        // mode 1 works.
        if ((GameHolder.engine.keys & 0x20000000) != 0 && mode == 0) {
            if (GameHolder.engine.state[65] == 0 && GameHolder.engine.state[67] >= 14 && medalIndex >= 0 && GameHolder.engine.state[59] == 0) {
                return;
            }
            if (GameHolder.engine.state[59] != 0) {
                GameHolder.engine.state[59] = 0;
            }
            GameHolder.engine.gotoScreen(2);
        }
    }

    /**
     * Draws the current mode on the 176 by 208 screen; layout values are recomputed inline from
     * scale(), and below H means scale() * 256 >> 8 and L means (scale() * 192 + 128) >> 8.
     */
    final void paint(Graphics g) {
        // The clip is reset and copied into engine.clipX..clipH so engine drawing uses the same
        // area as the Graphics clip.
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);
        GameHolder.engine.clipX = 0;
        GameHolder.engine.clipY = 0;
        GameHolder.engine.clipW = 176;
        GameHolder.engine.clipH = 208;
        g.setColor(12692068);
        g.fillRect(0, 0, 176, 208);
        GameHolder.engine.drawBackdrop(g, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
        g.drawImage((Image) GameHolder.engine.resources[9][2], 0, 0, 0);
        g.setColor(0);
        // Mode 0 splits the height left after the title band, two 16 px rows, three text lines and
        // 62 px into five gaps G = (207 - (2H + 32 + 3L + 62)) / 5; with scale() 16, H is 16, L is
        // 12 and G is 9.
        if (mode == 0) {
            // levelY and titleY sit at three quarters and one quarter of the title band; with G 9
            // and H 16 they are 33 and 17.
            int levelY = (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + ((GameHolder.engine.scale() * 256 >> 8) * 2 >> 2) * 3;
            int titleY = (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + ((GameHolder.engine.scale() * 256 >> 8) * 2 >> 2);
            String title;
            // The normal layout has the band, a time row (dropped when state[65] is 2), a count
            // row, a message or hint box and the level line; with state[59] set or state[65] 3
            // only title 131 and message 132 are drawn.
            if (GameHolder.engine.state[59] == 0 && GameHolder.engine.state[65] != 3) {
                g.fillRect(0, (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5, 176, (GameHolder.engine.scale() * 256 >> 8) * 2);
                g.fillRect(11, (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5, 16, 16);
                g.fillRect(11, (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 - 1, 154, 1);
                if (GameHolder.engine.state[65] != 2) {
                    g.fillRect(11, (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5, 16, 16);
                    g.fillRect(11, (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 - 1, 154, 1);
                }
                // state[65] 2 uses level indices 15..19, shown as 1..5.
                int levelNumber = GameHolder.engine.state[67] + 1;
                if (GameHolder.engine.state[65] == 2) {
                    title = GameHolder.engine.getString(32);
                    levelNumber -= 15;
                } else {
                    // itemData[level][9] holds the level's group, which selects the title from
                    // labelKeys.
                    title = GameHolder.engine.getString(labelKeys[((Integer) GameHolder.engine.itemData[GameHolder.engine.state[67]][9]).intValue()]);
                }
                // Without the time row the count icon sits in the first row; otherwise the time
                // icon takes the first row and the count icon moves down one.
                int countIconY = (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 2;
                if (GameHolder.engine.state[65] != 2) {
                    countIconY = (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 2;
                    GameHolder.engine.drawSprite(g, 13, (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 2, 131092, 0, GameHolder.engine.textCodes[2][12]);
                }
                GameHolder.engine.drawSprite(g, 13, countIconY, 131096, 0, GameHolder.engine.textCodes[2][8]);
                if (GameHolder.engine.state[65] != 2 && medalIndex >= 0) {
                    // The medal sprite frame is 21 plus medalIndex, drawn at the right end of the
                    // time row.
                    GameHolder.engine.drawSprite(g, 151, (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 - 1 - 2 - 13, 0x20000 | 21 + medalIndex, 0, GameHolder.engine.textCodes[2][7]);
                }
                // The message is centred between the bottom of the rows and y 183 as (top + 183)
                // >> 1; with G 9 and H 16 the top is 100 and messageY 141.
                int messageY = (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 183 >> 1;
                if (GameHolder.engine.state[65] == 2) {
                    messageY = (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + 183 >> 1;
                }
                // When the run did not advance (altMode, a non-zero state[65] without a medal, or
                // skipped) the message moves up by three quarters of a line and string 84 is drawn
                // at y 183.
                if (GameHolder.engine.altMode || GameHolder.engine.state[65] != 0 && medalIndex < 0 || skipped) {
                    messageY -= (GameHolder.engine.scale() * 192 + 128 >> 8 >> 2) * 3;
                    GameHolder.engine.drawText(g, GameHolder.engine.getString(84), 88, 183, 33);
                }
                // A hint replaces the message with string 111 and an 87 by 62 box holding the
                // level's hint picture.
                if (GameHolder.engine.hasHint) {
                    GameHolder.engine.drawLines(g, GameHolder.engine.wrapText(GameHolder.engine.getString(111), 176 - GameHolder.engine.textWidth("@"), 4), 88, (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + ((GameHolder.engine.scale() * 192 + 128 >> 8) * 3 >> 1), 192, 0, -1, 131075);
                    GameHolder.drawBox(g, 44, (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5, 87, 62, 0, 16777215, 2, (GameHolder.engine.scale() * 320 >> 8) - 2, GameHolder.engine.scale() * 320 >> 8);
                    // Hint frames are 9 + level with palette 10 for groups below 2, and level - 6
                    // with palette 11 for groups 2 and above; level 8 in group 2 gives frame 2.
                    int hintFrame = 9 + GameHolder.engine.state[67];
                    int hintPalette = 10;
                    if (((Integer) GameHolder.engine.itemData[GameHolder.engine.state[67]][9]).intValue() >= 2) {
                        hintFrame = 0 + GameHolder.engine.state[67] - 2 - 4;
                        hintPalette = 11;
                    }
                    GameHolder.engine.drawSprite(g, 44, (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5, 0x20000 | hintFrame, 0, GameHolder.engine.textCodes[2][hintPalette]);
                } else {
                    GameHolder.engine.drawLines(g, lines, 88, messageY, 192, 0, -1, 131075);
                }
                // The record label is string 110, or 117 in altMode.
                int recordKey = 110;
                if (GameHolder.engine.altMode) {
                    recordKey = 117;
                }
                int countY = (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 8;
                if (GameHolder.engine.state[65] != 2) {
                    countY = (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 8;
                    // The time line blinks between the time and the record label when a new best
                    // was set or in altMode: blinkTicks 0..6 show the time, 7..14 the label. The
                    // format is m'ss'', so 65 seconds reads 1'05''.
                    if (!timeSet && !GameHolder.engine.altMode || blinkTicks < 7) {
                        GameHolder.engine.drawText(g, new StringBuffer().append(seconds / 60).append("'").append(Integer.toString(seconds % 60).length() == 1 ? "0" : "").append(seconds % 60).append("''").toString(), 88, (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 8, 3);
                    } else {
                        GameHolder.engine.drawText(g, GameHolder.engine.getString(recordKey), 88, (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (207 - ((GameHolder.engine.scale() * 256 >> 8) * 2 + 16 + 16 + (GameHolder.engine.scale() * 192 + 128 >> 8) * 3 + 62)) / 5 + 8, 3);
                    }
                }
                // The count reads out of 50 for state[65] 2 and out of 10 otherwise, and blinks
                // the same way when countSet is true or in altMode.
                if (!countSet && !GameHolder.engine.altMode || blinkTicks < 7) {
                    String countPrefix = new StringBuffer().append("").append(GameHolder.engine.state[69]).append(" / ").toString();
                    String countText;
                    if (GameHolder.engine.state[65] == 2) {
                        countText = new StringBuffer().append(countPrefix).append(50).toString();
                    } else {
                        countText = new StringBuffer().append(countPrefix).append(10).toString();
                    }
                    GameHolder.engine.drawText(g, countText, 88, countY, 3);
                } else {
                    GameHolder.engine.drawText(g, GameHolder.engine.getString(recordKey), 88, countY, 3);
                }
                // blinkTicks advances once per paint and wraps at 15, so one blink cycle lasts 15
                // paint frames.
                blinkTicks++;
                if (blinkTicks >= 15) {
                    blinkTicks = 0;
                }
                GameHolder.engine.drawBackdrop(g, 64, 0, -2147483631, 13421772, 0);
                GameHolder.engine.drawText(g, new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(levelNumber).toString(), 88, levelY, 3);
            } else {
                // This branch draws a band at y 12 with title 131 centred in it and message 132
                // centred between the band and y 183.
                g.fillRect(0, 12, 176, (GameHolder.engine.scale() * 256 >> 8) * 2);
                title = GameHolder.engine.getString(131);
                titleY = 12 + ((GameHolder.engine.scale() * 256 >> 8) * 2 >> 1);
                GameHolder.engine.drawLines(g, GameHolder.engine.wrapText(GameHolder.engine.getString(132), 176 - GameHolder.engine.textWidth("@"), 4), 88, 183 + (12 + (GameHolder.engine.scale() * 256 >> 8) * 2) >> 1, 192, 0, -1, 131075);
            }
            GameHolder.engine.drawBackdrop(g, 64, 0, -2147483631, 13421772, 0);
            GameHolder.engine.drawText(g, title, 88, titleY, 3);
        }
        // Mode 1 shows the campaign total: a header band, the message centred below, and a box
        // holding string 116 with a colon, followed by the total; gaps are (183 - 2H) / 8, which
        // is 18 with H 16.
        if (mode == 1) {
            int headerY = (183 - ((GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8))) / 8 + (GameHolder.engine.scale() * 256 >> 8 >> 1);
            int totalY = (183 - ((GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8))) / 8 + (GameHolder.engine.scale() * 256 >> 8) + (183 - ((GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8))) / 8 * 6 + (GameHolder.engine.scale() * 256 >> 8 >> 1);
            g.fillRect(0, (183 - ((GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8))) / 8, 176, GameHolder.engine.scale() * 256 >> 8);
            g.fillRect(0, (183 - ((GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8))) / 8 + (GameHolder.engine.scale() * 256 >> 8) + (183 - ((GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8))) / 8 * 6, GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(116)).append(":").toString()) + 4, GameHolder.engine.scale() * 256 >> 8);
            g.fillRect(0 + (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(116)).append(":").toString()) + 4), (183 - ((GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8))) / 8 + (GameHolder.engine.scale() * 256 >> 8) + (183 - ((GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8))) / 8 * 6 + (GameHolder.engine.scale() * 256 >> 8) - 1, 176 - (0 + (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(116)).append(":").toString()) + 4)), 1);
            int headerKey;
            int messageKey;
            // Keys 114 and 115 are used when the total did not beat a stored best, 112 and 113
            // when it did or no best exists; paint sees the bytes before update copies the total
            // into 29..30.
            if ((short) ((short) (GameHolder.engine.state[27] & 0xff) | (short) ((GameHolder.engine.state[28] & 0xff) << 8)) >= (short) ((short) (GameHolder.engine.state[29] & 0xff) | (short) ((GameHolder.engine.state[30] & 0xff) << 8)) && (short) ((short) (GameHolder.engine.state[29] & 0xff) | (short) ((GameHolder.engine.state[30] & 0xff) << 8)) != 0) {
                headerKey = 114;
                messageKey = 115;
            } else {
                headerKey = 112;
                messageKey = 113;
            }
            GameHolder.engine.drawLines(g, GameHolder.engine.wrapText(GameHolder.engine.getString(messageKey), 176 - GameHolder.engine.textWidth("@"), 4), 88, (183 - ((GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8))) / 8 + (GameHolder.engine.scale() * 256 >> 8) + ((183 - ((GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8))) / 8 * 6 >> 1), 192, 0, -1, 131075);
            // The total is drawn as m'ss'' 4 px right of the label box, so 320 seconds reads
            // 5'20''.
            GameHolder.engine.drawText(g, new StringBuffer().append((short) ((short) (GameHolder.engine.state[27] & 0xff) | (short) ((GameHolder.engine.state[28] & 0xff) << 8)) / 60).append("'").append(Integer.toString((short) ((short) (GameHolder.engine.state[27] & 0xff) | (short) ((GameHolder.engine.state[28] & 0xff) << 8)) % 60).length() == 1 ? "0" : "").append((short) ((short) (GameHolder.engine.state[27] & 0xff) | (short) ((GameHolder.engine.state[28] & 0xff) << 8)) % 60).append("''").toString(), 0 + (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(116)).append(":").toString()) + 4) + 4, (183 - ((GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8))) / 8 + (GameHolder.engine.scale() * 256 >> 8) + (183 - ((GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8))) / 8 * 6 + (GameHolder.engine.scale() * 256 >> 8 >> 1), 6);
            GameHolder.engine.drawBackdrop(g, 64, 0, -2147483631, 13421772, 0);
            GameHolder.engine.drawText(g, GameHolder.engine.getString(headerKey), 88, headerY, 3);
            GameHolder.engine.drawText(g, new StringBuffer().append(GameHolder.engine.getString(116)).append(":").toString(), 0 + (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(116)).append(":").toString()) + 4 >> 1), totalY, 3);
        }
        // Mode 2 shows the level title band, the level line and a row of goals before play; with
        // state[59] set or state[65] 3 only title 131 appears.
        if (mode == 2) {
            // The message is centred between the goal row's bottom and y 183; with H 16 the row
            // ends at 93 and messageY is 138, and the state[59] case centres it under the band
            // instead.
            int messageY = 183 + (12 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8 >> 1) + 4 + 21) >> 1;
            if (GameHolder.engine.state[59] != 0 || GameHolder.engine.state[65] == 3) {
                messageY = 183 + (12 + (GameHolder.engine.scale() * 256 >> 8) * 2) >> 1;
            }
            GameHolder.engine.drawLines(g, GameHolder.engine.wrapText(label, 176 - GameHolder.engine.textWidth("@"), 4), 88, messageY, 192, 0, -1, 131075);
            int iconY = 12 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8 >> 1) + 4 + 4;
            int goalY = 12 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8 >> 1) + 4 + 10;
            int titleY = 12 + ((GameHolder.engine.scale() * 256 >> 8) * 2 >> 2);
            int levelY = 12 + ((GameHolder.engine.scale() * 256 >> 8) * 2 >> 2) * 3;
            String title = GameHolder.engine.getString(labelKeys[((Integer) GameHolder.engine.itemData[GameHolder.engine.state[67]][9]).intValue()]);
            int levelNumber = GameHolder.engine.state[67] + 1;
            // Normal levels show three time goals; state[65] 2 shows the first time goal and a
            // count goal of 50 drawn with frame 24 and palette 8.
            int goalCount = 3;
            if (GameHolder.engine.state[65] == 2) {
                title = GameHolder.engine.getString(32);
                levelNumber -= 15;
                goalCount = 2;
            }
            g.fillRect(0, 12, 176, (GameHolder.engine.scale() * 256 >> 8) * 2);
            if (GameHolder.engine.state[59] == 0 && GameHolder.engine.state[65] != 3) {
                g.setColor(0);
                g.fillRect(0, 12 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (GameHolder.engine.scale() * 256 >> 8) + (GameHolder.engine.scale() * 256 >> 8 >> 1) + 4, 176, 21);
                GameHolder.engine.drawText(g, GameHolder.engine.getString(2), (43 - GameHolder.engine.textWidth("0'00\"")) / 3, 12 + (GameHolder.engine.scale() * 256 >> 8) * 2 + (GameHolder.engine.scale() * 256 >> 8), 6);
                GameHolder.engine.drawBackdrop(g, 64, 0, -2147483631, 13421772, 0);
                for (int goal = 0; goal < goalCount; goal++) {
                    int frame = 21 + goal;
                    int palette = 7;
                    String goalText = new StringBuffer().append(((int[][]) GameHolder.engine.resources[57][2])[GameHolder.engine.state[67]][goal] / 60).append("'").append(Integer.toString(((int[][]) GameHolder.engine.resources[57][2])[GameHolder.engine.state[67]][goal] % 60).length() == 1 ? "0" : "").append(((int[][]) GameHolder.engine.resources[57][2])[GameHolder.engine.state[67]][goal] % 60).append("''").toString();
                    // Each goal takes a 58 px column; a text width w gives offset (43 - w) / 3,
                    // the icon goes at 58 * goal + offset and the text at 58 * goal + 15 + 2 *
                    // offset, so a 25 px text gives offset 6.
                    int textOffset = (43 - GameHolder.engine.textWidth(goalText)) / 3;
                    int shift = 0;
                    // state[65] 2 moves both of its goals 44 px right.
                    if (GameHolder.engine.state[65] == 2) {
                        shift = 44;
                        if (goal == goalCount - 1) {
                            frame = 24;
                            goalText = "50";
                            palette = 8;
                        }
                    }
                    GameHolder.engine.drawSprite(g, 58 * goal + textOffset + shift, iconY, 0x20000 | frame, 0, GameHolder.engine.textCodes[2][palette]);
                    GameHolder.engine.drawText(g, goalText, 58 * goal + 15 + (textOffset << 1) + shift, goalY, 6);
                }
                GameHolder.engine.drawText(g, new StringBuffer().append(GameHolder.engine.getString(61).toLowerCase()).append(" ").append(levelNumber).toString(), 88, levelY, 3);
            } else {
                title = GameHolder.engine.getString(131);
                titleY = 12 + ((GameHolder.engine.scale() * 256 >> 8) * 2 >> 1);
                GameHolder.engine.drawBackdrop(g, 64, 0, -2147483631, 13421772, 0);
            }
            GameHolder.engine.drawText(g, title, 88, titleY, 3);
        }
        // Mode 3 draws only the band with string 0 as its title.
        if (mode == 3) {
            g.fillRect(0, 12, 176, (GameHolder.engine.scale() * 256 >> 8) * 2);
            int titleY = 12 + ((GameHolder.engine.scale() * 256 >> 8) * 2 >> 1);
            GameHolder.engine.drawBackdrop(g, 64, 0, -2147483631, 13421772, 0);
            GameHolder.engine.drawText(g, GameHolder.engine.getString(0), 88, titleY, 3);
        }
    }

    /**
     * Loads the two word tables read by openMenu and runScript; both must be loaded before any
     * menu opens.
     */
    private void loadTables() {
        menuTable = GameHolder.engine.loadTable(43);
        scriptTable = GameHolder.engine.loadTable(44);
    }

    /**
     * Starts screen kind newKind: kinds 0 and 1 add their item (kind 0 also sets a 3000 ms delay),
     * kind 2 allocates the menu arrays, loads resources and tables and opens the first menu;
     * clearing active and ready makes handleInput's first pass do the setup.
     */
    final void setScreen(int newKind) {
        this.screenKind = newKind;
        dirtyFlag = 0;
        active = false;
        ready = false;
        switch (this.screenKind) {
            case 0: {
                GameHolder.engine.addItem(0, new Integer(0));
                GameHolder.engine.delay(3000);
                return;
            }
            case 1: {
                GameHolder.engine.addItem(0, new Integer(1));
                introShown = true;
                return;
            }
            // Kind 2 reallocates its item arrays on every entry, so menus never keep rows from a
            // previous visit.
            case 2: {
                GameHolder.engine.addItem(1, new Integer(30));
                GameHolder.engine.addItem(1, new Integer(27));
                GameHolder.engine.loadRecord("/24", 5, 144);
                GameHolder.engine.loadRecord("/24", 2, 432);
                GameHolder.engine.loadRecord("/24", 3, 288);
                GameHolder.engine.addItem(0, new Integer(2));
                GameHolder.engine.drawTile(8, 5, 0, 0);
                itemX = new short[100];
                itemY = new short[100];
                itemFlags = new short[100];
                itemCodes = new short[100];
                itemTexts = new String[100];
                contentHeight = 0;
                itemCount = 0;
                // itemRects is indexed by level in the level preview.
                itemRects = GameHolder.engine.loadGrid(45);
                GameHolder.engine.pixelShift = 0;
                returnStack = new int[30];
                // savedCursors and state[62] are set only on the first visit; state[62] lies past
                // the saved bytes, so it is drawn again from seeds on each launch.
                if (!initialized) {
                    savedCursors = new int[20];
                    GameHolder.engine.seeds.reset();
                    GameHolder.engine.state[62] = (byte) GameHolder.engine.seeds.next();
                }
                loadTables();
                initialized = true;
                // Start keys carry bit 31 like the menuTable keys: Integer.MIN_VALUE is menu 0,
                // -2147483637 menu 11 and -2147483643 menu 5.
                startMenu = Integer.MIN_VALUE;
                // state[71] being 0 selects menu 11 instead of menu 0.
                if (GameHolder.engine.state[71] == 0) {
                    startMenu = -2147483637;
                }
                stackTop = 0;
                // With state[3] still 0, menu 5 opens first with menu 11 already on the return
                // stack, so going back from 5 leads to 11.
                if (GameHolder.engine.state[3] == 0) {
                    pushReturn(-2147483637);
                    startMenu = -2147483643;
                }
                // Menu 0 opens with kind 0, which clears the stack; other start menus use -1 so
                // the entry pushed above stays.
                if (startMenu == Integer.MIN_VALUE) {
                    openMenu(Integer.MIN_VALUE, 0);
                    return;
                }
                openMenu(startMenu, -1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Leaves the menus for play: adds item 29, sets both soft keys to anims[0] and clears active
     * so paintMenu stops drawing menus.
     */
    final void startGame() {
        GameHolder.engine.addItem(1, new Integer(29));
        GameHolder.engine.setAnim(GameHolder.engine.anims[0], GameHolder.engine.anims[0]);
        active = false;
    }

    /**
     * Per-frame input for the current screen kind. Kinds 0 and 1 wait for engine.ready and move
     * on; kind 2 clears keys once, then waits for any running slide before applying the open
     * menu's styleFlags behaviours: list cursor, text scroll, row picker, level picker, group
     * pickers, product slots, confirm and back.
     */
    final void handleInput() {
        active = true;
        switch (screenKind) {
            // Once the engine reports ready the splash waits 500 ms and moves to kind 1, and kind
            // 1 waits 3000 ms and moves to kind 2.
            case 0:
                ready = true;
                if (GameHolder.engine.ready) {
                    GameHolder.engine.delay(500);
                    setScreen(1);
                    return;
                }
                break;
            case 1:
                ready = true;
                if (GameHolder.engine.ready) {
                    GameHolder.engine.delay(3000);
                    setScreen(2);
                    return;
                }
                break;
            case 2:
                // Kind 2 does nothing until the engine is ready.
                if (!GameHolder.engine.ready) {
                    return;
                }
                if (!ready) {
                    GameHolder.engine.keyPending = false;
                    ready = true;
                    GameHolder.engine.prevKeys = 0;
                    GameHolder.engine.keys = 0;
                    // True when the stack is empty or when menu 0 was the start menu.
                    if (stackTop == 0 || stackTop != 0 && startMenu == Integer.MIN_VALUE) {
                        GameHolder.engine.setPhase(0);
                    }
                    if (GameHolder.engine.ready && introShown) {
                        GameHolder.engine.addItem(1, new Integer(28));
                        introShown = false;
                    }
                    return;
                }
                // A fresh press that is not held calls setPhase(1) on group tables (bit 0x40) and
                // setPhase(0) on anything but product pages (bit 4).
                if (GameHolder.engine.keyPending && !GameHolder.engine.keyHeld) {
                    if ((styleFlags & 0x40) != 0) {
                        GameHolder.engine.setPhase(1);
                    } else if ((styleFlags & 4) == 0) {
                        GameHolder.engine.setPhase(0);
                    }
                    GameHolder.engine.keyPending = false;
                }
                // Input is accepted only when no slide is running; paintMenu counts slideTicks
                // down.
                if (slideTicks <= 0) {
                    // Restoring the keys captured at the start of a slide-out lets the confirm or
                    // back branch below see them on the frame after the slide.
                    if (savedKeys != 0) {
                        GameHolder.engine.keys = savedKeys;
                    }
                    if (savedPrevKeys != 0) {
                        GameHolder.engine.prevKeys = savedPrevKeys;
                    }
                    // Bits 1 and 8 make a row list; key bit 2 moves to the next row and bit 1 to
                    // the previous, both wrapping, and footer lists (bit 8) only cycle their last
                    // two rows.
                    if ((styleFlags & 9) != 0) {
                        int firstItem = 0;
                        if ((styleFlags & 8) != 0) {
                            firstItem = itemCount - 2;
                        }
                        if ((GameHolder.engine.keys & 2) != 0) {
                            setItemHighlight(0, cursor);
                            cursor++;
                            if (cursor >= itemCount) {
                                cursor = firstItem;
                            }
                            setItemHighlight(1, cursor);
                            if ((styleFlags & 1) != 0 && itemCount > visibleCount) {
                                // Windowed lists scroll to keep the cursor mid-window: with 8 rows
                                // and 5 visible, moving down to rows 3, 4 and 5 raises
                                // firstVisible to 1, 2 and 3, the last start that still fills the
                                // window.
                                if (cursor > visibleCount >> 1 && cursor < itemCount - (visibleCount >> 1) + ((visibleCount & 1) == 1 ? 0 : 1)) {
                                    firstVisible++;
                                }
                                // Wrapping to the first row also resets the window to the top.
                                if (cursor == firstItem) {
                                    firstVisible = 0;
                                }
                            }
                        }
                        if ((GameHolder.engine.keys & 1) != 0) {
                            setItemHighlight(0, cursor);
                            cursor--;
                            if (cursor < firstItem) {
                                cursor = itemCount - 1;
                            }
                            setItemHighlight(1, cursor);
                            if ((styleFlags & 1) != 0 && itemCount > visibleCount) {
                                // Moving back scrolls when the cursor enters the upper half of the
                                // window; wrapping to the last row shows the bottom window.
                                if (cursor >= visibleCount >> 1 && cursor - firstVisible < visibleCount >> 1) {
                                    firstVisible--;
                                }
                                if (cursor == itemCount - 1) {
                                    firstVisible = itemCount - visibleCount;
                                }
                            }
                        }
                    }
                    // Text pages scroll by whole lines between 0 and -(contentHeight - 184 / H);
                    // 15 lines with H 16 fit 11 at once, so scrollOffset stops at -4.
                    if ((styleFlags & 2) != 0) {
                        if ((GameHolder.engine.keys & 2) != 0 && scrollOffset > -(contentHeight - 184 / (GameHolder.engine.scale() * 256 >> 8))) {
                            scrollOffset--;
                            dirtyFlag |= 0xffff;
                        }
                        if ((GameHolder.engine.keys & 1) != 0 && scrollOffset < 0) {
                            scrollOffset++;
                            dirtyFlag |= 0xffff;
                        }
                    }
                    // The row picker cycles state[66] through 0..3 and starts a four-tick slide
                    // showing the old row leaving; adding 4 before subtracting keeps the modulo
                    // non-negative, so 0 goes to 3.
                    if ((styleFlags & 0x10) != 0) {
                        if ((GameHolder.engine.keys & 4) != 0) {
                            savedRow = GameHolder.engine.state[66];
                            slideTicks = 4;
                            animDir = 4;
                            animTicks = 4;
                            GameHolder.engine.state[66] = (byte) ((GameHolder.engine.state[66] + 4 - 1) % 4);
                            dirtyFlag |= 0xffff;
                        }
                        if ((GameHolder.engine.keys & 8) != 0) {
                            savedRow = GameHolder.engine.state[66];
                            slideTicks = 4;
                            animDir = 3;
                            animTicks = 4;
                            GameHolder.engine.state[66] = (byte) ((GameHolder.engine.state[66] + 1) % 4);
                            dirtyFlag |= 0xffff;
                        }
                    }
                    // The level picker steps state[67] through 0..14, or 15..19 when state[65] is
                    // 2, wrapping at both ends; in other modes keys 4 and 8 jump to the first
                    // level of the previous or next group from resources[55].
                    if ((styleFlags & 0x20) != 0) {
                        if ((GameHolder.engine.keys & 5) != 0 || (GameHolder.engine.keys & 0xa) != 0) {
                            int group = ((Integer) GameHolder.engine.itemData[GameHolder.engine.state[67]][9]).intValue();
                            int levelEnd = 15;
                            int firstLevel = 0;
                            if (GameHolder.engine.state[65] == 2) {
                                levelEnd += 5;
                                firstLevel += 15;
                            }
                            if ((GameHolder.engine.keys & 1) != 0) {
                                GameHolder.engine.state[67]--;
                                if (GameHolder.engine.state[67] < firstLevel) {
                                    GameHolder.engine.state[67] = (byte) (levelEnd - 1);
                                }
                            }
                            if ((GameHolder.engine.keys & 2) != 0) {
                                GameHolder.engine.state[67]++;
                                if (GameHolder.engine.state[67] >= levelEnd) {
                                    GameHolder.engine.state[67] = (byte) firstLevel;
                                }
                            }
                            if (GameHolder.engine.state[65] != 2) {
                                if ((GameHolder.engine.keys & 4) != 0) {
                                    if (--group < 0) {
                                        group = 3;
                                    }
                                    // The group comes from the current level, so key 4 on a group
                                    // 0 level wraps to the first level of group 3.
                                    GameHolder.engine.state[67] = (byte) ((int[]) GameHolder.engine.resources[55][2])[group];
                                }
                                if ((GameHolder.engine.keys & 8) != 0) {
                                    if (++group >= 4) {
                                        group = 0;
                                    }
                                    GameHolder.engine.state[67] = (byte) ((int[]) GameHolder.engine.resources[55][2])[group];
                                }
                            }
                            dirtyFlag |= 0xffff;
                        }
                        // Confirm is ignored on a locked level, one above state[58], unless
                        // state[65] is 2.
                        if ((GameHolder.engine.keys & 0x50000010) != 0 && GameHolder.engine.state[65] != 2 && GameHolder.engine.state[67] > GameHolder.engine.state[58]) {
                            return;
                        }
                    }
                    // Group tables cycle state[68] through 0..3 with keys 4 and 8.
                    if ((styleFlags & 0x40) != 0) {
                        if ((GameHolder.engine.keys & 4) != 0) {
                            GameHolder.engine.state[68]--;
                            if (GameHolder.engine.state[68] < 0) {
                                GameHolder.engine.state[68] = 3;
                            }
                            dirtyFlag |= 0xffff;
                        }
                        if ((GameHolder.engine.keys & 8) != 0) {
                            GameHolder.engine.state[68]++;
                            if (GameHolder.engine.state[68] > 3) {
                                GameHolder.engine.state[68] = 0;
                            }
                            dirtyFlag |= 0xffff;
                        }
                    }
                    // The hint grid also cycles state[68]; changing group resets scrollPos, keys 1
                    // and 2 scroll the hint text, and paintList clamps the upper bound.
                    if ((styleFlags & 0x80) != 0) {
                        if ((GameHolder.engine.keys & 4) != 0) {
                            GameHolder.engine.state[68]--;
                            if (GameHolder.engine.state[68] < 0) {
                                GameHolder.engine.state[68] = 3;
                            }
                            scrollPos = 0;
                            dirtyFlag |= 0xffff;
                        }
                        if ((GameHolder.engine.keys & 8) != 0) {
                            GameHolder.engine.state[68]++;
                            if (GameHolder.engine.state[68] >= 4) {
                                GameHolder.engine.state[68] = 0;
                            }
                            scrollPos = 0;
                            dirtyFlag |= 0xffff;
                        }
                        if ((GameHolder.engine.keys & 1) != 0) {
                            scrollPos--;
                            if (scrollPos < 0) {
                                scrollPos = 0;
                            }
                            dirtyFlag |= 0xffff;
                        }
                        if ((GameHolder.engine.keys & 2) != 0) {
                            scrollPos++;
                            dirtyFlag |= 0xffff;
                        }
                    }
                    // Product pages move selectedSlot across the CTmidlet.products entries with
                    // keys 4 and 8, and move subIndex with keys 1 and 2 only when there are two
                    // sub-options.
                    if ((styleFlags & 4) != 0) {
                        if ((GameHolder.engine.keys & 4) != 0) {
                            selectedSlot--;
                            subIndex = 0;
                            if (selectedSlot < 0) {
                                // selectedSlot wraps over CTmidlet.products and the sub-option is
                                // reset, so updateSubmenu has to run after each change.
                                selectedSlot = CTmidlet.products.length - 1;
                            }
                            updateSubmenu();
                            dirtyFlag |= 0xffff;
                        }
                        if ((GameHolder.engine.keys & 8) != 0) {
                            selectedSlot++;
                            subIndex = 0;
                            if (selectedSlot > CTmidlet.products.length - 1) {
                                selectedSlot = 0;
                            }
                            updateSubmenu();
                            dirtyFlag |= 0xffff;
                        }
                        if ((GameHolder.engine.keys & 1) != 0 && subCount > 1) {
                            subIndex--;
                            if (subIndex < 0) {
                                subIndex = subCount - 1;
                            }
                            dirtyFlag |= 0xffff;
                        }
                        if ((GameHolder.engine.keys & 2) != 0 && subCount > 1) {
                            subIndex++;
                            if (subIndex >= subCount) {
                                subIndex = 0;
                            }
                            dirtyFlag |= 0xffff;
                        }
                        // With no sub-options a confirm press is dropped.
                        if (subCount == 0 && (styleFlags & 0x4000) != 0 && (GameHolder.engine.keys & 0x50000010) != 0) {
                            return;
                        }
                    }
                    // Confirm (style bit 0x4000) and back (style bit 0x8000) first play a
                    // slide-out; on menu 1 a confirm on any row but the last skips the slide and
                    // acts at once.
                    if (((styleFlags & 0x8000) != 0 && (GameHolder.engine.keys & 0x20000000) != 0
                            || (styleFlags & 0x4000) != 0 && (GameHolder.engine.keys & 0x50000010) != 0)
                            && (menuId != 1 || menuId == 1 && (GameHolder.engine.keys & 0x20000000) != 0 || menuId == 1 && cursor == itemCount - 1)) {
                        // first press only starts the slide-out; the saved keys are replayed when it ends
                        if (savedKeys == 0 && savedPrevKeys == 0) {
                            // Length of the slide-out: 4 ticks plus one per row for row lists,
                            // with the hidden rows of a long list subtracted, or 4 + 3 for other
                            // pages. paintMenu counts slideTicks down, and input waits until it
                            // reaches 0.
                            slideTicks = 4;
                            animDir = 2;
                            animTicks = 4;
                            if ((styleFlags & 9) != 0) {
                                for (int i = 0; i < itemCount; i++) {
                                    slideTicks++;
                                }
                                if ((styleFlags & 1) != 0 && itemCount > visibleCount) {
                                    slideTicks -= itemCount - visibleCount;
                                }
                            } else {
                                slideTicks += 3;
                            }
                            savedKeys = GameHolder.engine.keys;
                            savedPrevKeys = GameHolder.engine.prevKeys;
                            return;
                        }
                        // On the replayed pass the saved keys are cleared so the slide does not
                        // start again, and the action below runs.
                        savedKeys = 0;
                        savedPrevKeys = 0;
                    }
                    // Confirm runs the cursor item's script; state[64] is cleared first so only a
                    // value set by that script selects one of the actions below.
                    if ((styleFlags & 0x4000) != 0 && (GameHolder.engine.keys & 0x50000010) != 0) {
                        // Menu 17 stores its cursor in state[68], which the group table and hint
                        // grid read.
                        if (menuId == 17) {
                            GameHolder.engine.state[68] = (byte) cursor;
                        }
                        GameHolder.engine.state[64] = 0;
                        int selected = cursor;
                        // A result of 1 means a jump. Opening the target pushes the current menu,
                        // then extraPops further entries are dropped, stopping at an empty stack.
                        // Any other result falls through to the state[64] actions.
                        if (runScript(itemCodes[cursor], scriptTable) == 1) {
                            openMenu(jumpMenu, 1);
                            if (extraPops != 0) {
                                stackTop -= extraPops;
                                if (stackTop < 0) {
                                    stackTop = 0;
                                }
                                extraPops = 0;
                            }
                            return;
                        }
                        switch (GameHolder.engine.state[64]) {
                            case 2:
                                // Action 2 keeps the row index in the low four bits of state[2],
                                // sets state[3], saves and calls setBank with it, then rebuilds
                                // the same menu.
                                GameHolder.engine.state[2] = (byte) (selected & 0xf);
                                GameHolder.engine.state[3] = 1;
                                writeRecord("S", GameHolder.engine.state, 61);
                                GameHolder.engine.flush();
                                GameHolder.engine.setBank(GameHolder.engine.state[2]);
                                GameHolder.engine.unlock();
                                openMenu(returnId, -1);
                                return;
                            case 5:
                                // Builds CTmidlet.uri from the catalogue link of the
                                // selected slot. It is replaced by the buy link when the
                                // first sub-option is chosen and a buy link exists.
                                CTmidlet.uri = new StringBuffer().append("http://").append(CTmidlet.cataloguris[selectedSlot]).toString();
                                if (subIndex == 0 && CTmidlet.uris[selectedSlot] != null) {
                                    CTmidlet.uri = new StringBuffer().append("http://").append(CTmidlet.uris[selectedSlot]).toString();
                                }
                                GameHolder.engine.gotoScreen(5);
                                return;
                            // Action 6 leaves for screen 5 with no uri.
                            case 6:
                                CTmidlet.uri = null;
                                GameHolder.engine.gotoScreen(5);
                                return;
                            // Action 8 clears progress in memory through clearRecords; the bytes
                            // reach the record on the next save.
                            case 8:
                                clearRecords();
                                openMenu(returnId, -1);
                                return;
                            // Actions 9 and 10 switch to screens 4 and 3.
                            case 9:
                                GameHolder.engine.gotoScreen(4);
                                return;
                            case 10:
                                GameHolder.engine.gotoScreen(3);
                                return;
                            case 11:
                                // The menu opened depends on whether the link behind the chosen
                                // sub-option exists. Label 48 on the first option means that
                                // option stands for the buy link.
                                if (subIndex == 0 && subLabelKey == 48) {
                                    if (CTmidlet.uris[selectedSlot] != null) {
                                        openMenu(-2147483641, 1);
                                        return;
                                    }
                                    openMenu(-2147483635, 1);
                                    return;
                                }
                                if (CTmidlet.cataloguris[selectedSlot] != null) {
                                    openMenu(-2147483641, 1);
                                    return;
                                }
                                openMenu(-2147483635, 1);
                                return;
                            default:
                                break;
                        }
                    }
                    // Back: before state[3] is set it leaves for screen 5 with no uri; otherwise
                    // it resets group and slot state where the style needs it and pops the return
                    // stack, or opens menu 6 when the stack is empty.
                    if ((styleFlags & 0x8000) != 0 && (GameHolder.engine.keys & 0x20000000) != 0) {
                        if (GameHolder.engine.state[3] == 0) {
                            CTmidlet.uri = null;
                            GameHolder.engine.gotoScreen(5);
                            return;
                        }
                        if (menuId == 19) {
                            GameHolder.engine.state[68] = 4;
                        }
                        if ((styleFlags & 0x40) != 0) {
                            GameHolder.engine.setPhase(0);
                        }
                        if ((styleFlags & 4) != 0) {
                            GameHolder.engine.setPhase(0);
                            selectedSlot = 0;
                            subIndex = 0;
                        }
                        // openMenu(0, 2) ignores the key 0 and reopens the popped menu.
                        if (stackTop != 0) {
                            openMenu(0, 2);
                            return;
                        }
                        // An empty stack opens menu 6 and pushes the current menu, so back from
                        // menu 6 returns here.
                        openMenu(-2147483642, 1);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the menu screens once per frame and advances slideTicks and animTicks, which
     * handleInput waits on; only the parts marked in dirtyFlag are redrawn, except during a slide,
     * when all of them are.
     */
    final void paintMenu(Graphics g) {
        // Before handleInput has run, only image 13 is drawn, and only while the engine is not
        // ready and introShown is set.
        if (!active) {
            if (!GameHolder.engine.ready && introShown) {
                g.drawImage((Image) GameHolder.engine.resources[13][2], 0, 0, 0);
            }
            return;
        }
        if (ready) {
            g.setClip(0, 0, 176, 208);
            g.clipRect(0, 0, 176, 208);
            switch (screenKind) {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage((Image) GameHolder.engine.resources[5][2], 0, 0, 0);
                    break;
                case 1:
                    g.drawImage((Image) GameHolder.engine.resources[13][2], 0, 0, 0);
                    break;
                case 2: {
                    // While the engine is not ready only the background and the panel image are
                    // drawn.
                    if (!GameHolder.engine.ready) {
                        g.setColor(12692068);
                        g.fillRect(0, 0, 176, 208);
                        g.drawImage((Image) GameHolder.engine.resources[9][2], 0, 0, 0);
                        g.drawImage((Image) GameHolder.engine.resources[35][2], 176 - ((Image) GameHolder.engine.resources[35][2]).getWidth() >> 1, 0 + panelY, 0);
                        break;
                    }
                    // engine.redraw asks for a full repaint.
                    if (GameHolder.engine.redraw) {
                        dirtyFlag = 65535;
                    }
                    // atRoot is 1 when the stack is empty or state[3] is 0; the right soft key
                    // then gets anims[3] instead of anims[2].
                    int atRoot = stackTop != 0 && GameHolder.engine.state[3] != 0 ? 0 : 1;
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    // Background and panel redraw; during a slide-in, styles with 0x1000 bring the
                    // panel down to y 0 unless it is there, 0x800 moves it straight to minus its
                    // height, and others slide it from 0 up to minus its height. With a 40 px
                    // panel and animTicks 2 the last case gives -40 + 20 = -20.
                    if ((dirtyFlag & 1) == 1 || animDir != 0) {
                        dirtyFlag &= ~1;
                        g.setColor(12692068);
                        g.fillRect(0, 0, 176, 208);
                        if (menuId == 19) {
                            g.drawImage((Image) GameHolder.engine.resources[34][2], 0, 0, 0);
                        } else {
                            g.drawImage((Image) GameHolder.engine.resources[9][2], 0, 0, 0);
                        }
                        if (animTicks != -1 && animDir == 1) {
                            if ((styleFlags & 0x1000) != 0) {
                                if (panelY != 0) {
                                    panelY = 0 - ((Image) GameHolder.engine.resources[35][2]).getHeight() * animTicks / 4;
                                }
                            } else if (panelY != ((Image) GameHolder.engine.resources[35][2]).getHeight()) {
                                if ((styleFlags & 0x800) != 0) {
                                    panelY = 0 - ((Image) GameHolder.engine.resources[35][2]).getHeight();
                                } else if ((styleFlags & 0x1000) != 0 || panelY != 0 - ((Image) GameHolder.engine.resources[35][2]).getHeight()) {
                                    panelY = 0 - ((Image) GameHolder.engine.resources[35][2]).getHeight() + ((Image) GameHolder.engine.resources[35][2]).getHeight() * animTicks / 4;
                                }
                            }
                        }
                        g.drawImage((Image) GameHolder.engine.resources[35][2], 176 - ((Image) GameHolder.engine.resources[35][2]).getWidth() >> 1, 0 + panelY, 0);
                    }
                    GameHolder.engine.pixelShift = 0;
                    // Soft-key sprites move down by pixelShift: 24 * animTicks / 4 on slide-in and
                    // 24 minus that on slide-out, so animTicks 3 gives 18 and 6; negative values
                    // are clamped to 0.
                    if (animDir != 0) {
                        if (animDir == 1) {
                            GameHolder.engine.pixelShift = 24 * animTicks / 4;
                        } else if (animDir == 2) {
                            GameHolder.engine.pixelShift = 24 - 24 * animTicks / 4;
                        }
                        if (GameHolder.engine.pixelShift < 0) {
                            GameHolder.engine.pixelShift = 0;
                        }
                    }
                    // The list repaints when bit 4 is dirty or any slide runs.
                    if ((dirtyFlag & 4) == 4 || animDir != 0) {
                        dirtyFlag &= ~4;
                        paintList(g);
                    }
                    // Without bit 2 dirty and with no slide, the soft keys and arrows are left as
                    // they are.
                    if ((dirtyFlag & 2) != 2 && animDir == 0) {
                        break;
                    }
                    dirtyFlag &= ~2;
                    int leftAnim = 0;
                    int rightAnim = 0;
                    // Text pages show an arrow only when there is more text above or below.
                    if ((styleFlags & 2) != 0) {
                        if (scrollOffset < 0) {
                            GameHolder.engine.drawSprite(g, 77, 195 + GameHolder.engine.pixelShift, 524292, 0, GameHolder.engine.textCodes[5][0]);
                        }
                        if (scrollOffset > -(contentHeight - 184 / (GameHolder.engine.scale() * 256 >> 8))) {
                            GameHolder.engine.drawSprite(g, 88, 195 + GameHolder.engine.pixelShift, 524291, 0, GameHolder.engine.textCodes[5][0]);
                        }
                    }
                    // The left soft key gets anims[1] on confirm menus but anims[0] on a product
                    // page with no sub-option, matching handleInput dropping that confirm.
                    if ((styleFlags & 0x4000) != 0) {
                        if ((styleFlags & 4) != 0 && subCount == 0) {
                            leftAnim = 0;
                        } else {
                            leftAnim = 1;
                        }
                    }
                    if ((styleFlags & 0x8000) != 0) {
                        rightAnim = 2;
                        if (atRoot != 0) {
                            rightAnim = 3;
                        }
                    }
                    GameHolder.engine.setAnim(GameHolder.engine.anims[leftAnim], GameHolder.engine.anims[rightAnim]);
                    // Row lists draw their arrows in column 6 of 7.
                    if ((styleFlags & 9) != 0) {
                        paintArrows(g, 7, 6, 4, 3);
                    }
                    break;
                }
                default:
                    break;
            }
            // These counters run on paint frames and stop at -1. The slide ends once slideTicks
            // reaches -1.
            if (slideTicks > -1) {
                slideTicks--;
            }
            if (animTicks > -1) {
                animTicks--;
            }
            if (slideTicks == -1) {
                animDir = 0;
            }
        }
    }

    /**
     * Draws the open menu's body for each style bit set in styleFlags, in order: rows, row picker,
     * level picker, group table, hint grid and product page; slide offsets come from animDir with
     * animTicks or slideTicks.
     */
    private void paintList(Graphics g) {
        if ((styleFlags & 0x2000) != 0) {
            GameHolder.engine.drawBackdrop(g, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
        } else {
            GameHolder.engine.drawBackdrop(g, 64, 0, -2147483631, 16777215, 13421772);
        }
        // Text pages slide vertically by up to 208 px: in from 208 * animTicks / 4 and out by 208
        // * (4 - animTicks) / 4.
        if ((styleFlags & 2) != 0 && animDir != 0) {
            if (animDir == 1) {
                offsetY = 208 * animTicks / 4;
            } else if (animDir == 2) {
                offsetY = 208 * (4 - animTicks) / 4;
            }
        }
        int firstItem = 0;
        // Footer lists draw one box behind all rows before the last two, sized to firstItem - 1
        // text lines plus 4 px.
        if ((styleFlags & 8) != 0) {
            firstItem = this.itemCount - 2;
            GameHolder.drawBox(g, 27 + (17 - GameHolder.engine.textWidth("Mi")) >> 1, itemY[0] + scrollOffset - 2, 149 - (17 - GameHolder.engine.textWidth("Mi")), ((GameHolder.engine.scale() * 192 + 128 >> 8) + 4) * (firstItem - 1) + 4, 0, 16777215, 2, (GameHolder.engine.scale() * 320 >> 8) - 2, GameHolder.engine.scale() * 320 >> 8);
        }
        for (int item = 0; item < this.itemCount; item++) {
            String text = itemTexts[item];
            short left = itemX[item];
            // Text lines are drawn only inside the band of whole lines that fit in 184 px,
            // centred; with H 16, 11 lines fit and the band runs from y 4 to y 180.
            if ((styleFlags & 2) != 0 && itemY[item] + scrollOffset * (GameHolder.engine.scale() * 256 >> 8) + offsetY < 184 / (GameHolder.engine.scale() * 256 >> 8) * (GameHolder.engine.scale() * 256 >> 8) + (184 - 184 / (GameHolder.engine.scale() * 256 >> 8) * (GameHolder.engine.scale() * 256 >> 8)) / 2 && itemY[item] + scrollOffset * (GameHolder.engine.scale() * 256 >> 8) + offsetY >= (184 - 184 / (GameHolder.engine.scale() * 256 >> 8) * (GameHolder.engine.scale() * 256 >> 8)) / 2) {
                GameHolder.engine.textColor = 0;
                GameHolder.engine.drawText(g, text, left, itemY[item] + scrollOffset * (GameHolder.engine.scale() * 256 >> 8) + offsetY, 6);
            }
            // Row boxes are drawn for every row, or in a windowed list only for rows inside the
            // window.
            if ((styleFlags & 9) != 0 && ((styleFlags & 1) != 0 && item >= firstVisible && item < firstVisible + visibleCount || (styleFlags & 1) == 0)) {
                int boxOffset = 0;
                // During slides row positions count from the window start, so row is the position
                // among the visible rows.
                if (animDir != 0) {
                    int row = item;
                    int rowCount = this.itemCount;
                    if ((styleFlags & 1) != 0 && this.itemCount > visibleCount) {
                        row -= firstVisible;
                        rowCount = visibleCount;
                    }
                    if (animDir == 1) {
                        // Rows slide in one after another. slideTicks starts at 4 + rowCount, and
                        // row r is offset by 176 * (slideTicks - (rowCount - r)) / 4. With 3 rows,
                        // at slideTicks 7 row 0 is 176 px off and row 2 is 264 px off. Row 0 lands
                        // at slideTicks 3 and row 2 at slideTicks 1. Negative offsets are clamped
                        // so no row overshoots.
                        left = (short) (itemX[item] - 176 * (slideTicks - (rowCount - row)) / 4);
                        boxOffset = 0 - 176 * (slideTicks - (rowCount - row)) / 4;
                    } else if (animDir == 2) {
                        // Slide-out moves rows left by 176 * (4 - (slideTicks - (rowCount - row)))
                        // / 4; left is then clamped so no row passes its resting x.
                        left = (short) (itemX[item] - 176 * (4 - (slideTicks - (rowCount - row))) / 4);
                        boxOffset = 0 + 176 * row / 4 - 176 * (4 - (slideTicks - rowCount)) / 4;
                    }
                    if (left > itemX[item]) {
                        left = itemX[item];
                    }
                    if (boxOffset > 0) {
                        boxOffset = 0;
                    }
                }
                // Text starts 17 - width("Mi") px inside the row box.
                int textX = left + (17 - GameHolder.engine.textWidth("Mi"));
                int rowY = itemY[item] + scrollOffset;
                g.setClip(0, 0, 176, 208);
                g.clipRect(0, 0, 176, 208);
                int boxWidth = 167;
                int boxColor = 8942898;
                GameHolder.engine.textColor = 16777215;
                // Rows without the highlight bit get the 149 px box, another colour and black
                // text; the highlighted row is 167 px wide with white text.
                if ((itemFlags[item] & 0x80) == 0) {
                    boxWidth = 149;
                    boxColor = 11512417;
                    GameHolder.engine.textColor = 0;
                    if ((styleFlags & 8) != 0 && item < this.itemCount - 2) {
                        GameHolder.engine.textColor = 0;
                    }
                }
                // Windowed rows are laid out from firstVisible with the same centring as
                // openMenu's scrollOffset, but for visibleCount rows.
                if ((styleFlags & 1) != 0 && this.itemCount > visibleCount) {
                    rowY = (((Image) GameHolder.engine.resources[35][2]).getHeight() + (208 - ((Image) GameHolder.engine.resources[35][2]).getHeight() - 24 - 1 - ((GameHolder.engine.scale() * 320 >> 8) - 2) * visibleCount >> 1)) + (item - firstVisible) * ((GameHolder.engine.scale() * 320 >> 8) - 2);
                }
                // Rows with empty text and footer header rows get no box.
                if (text.length() > 0 && item >= firstItem) {
                    GameHolder.drawBox(g, boxOffset - ((GameHolder.engine.scale() * 320 >> 8) - 2 >> 1), rowY, boxWidth, GameHolder.engine.scale() * 320 >> 8, 0, boxColor, 2, (GameHolder.engine.scale() * 320 >> 8) - 2, GameHolder.engine.scale() * 320 >> 8);
                }
                int anchor = 6;
                // Header rows above the footer are centred at x 88.
                if (item < firstItem) {
                    textX = 88;
                    anchor = 3;
                }
                int baseY = rowY;
                int textY;
                if ((styleFlags & 8) != 0 && item < firstItem) {
                    textY = baseY + ((GameHolder.engine.scale() * 192 + 128 >> 8) + 4 >> 1);
                } else {
                    textY = baseY + (GameHolder.engine.scale() * 320 >> 8 >> 1);
                }
                GameHolder.engine.drawText(g, text, textX, textY, anchor);
            }
        }
        // Row picker: two slot sprites at x 31, the outgoing one showing savedRow and the incoming
        // one state[66], 145 px apart during a slide; a tab strip below marks state[66] with a
        // sprite at x 29 * (row + 1) - 10.
        if ((styleFlags & 0x10) != 0) {
            if (animDir != 0) {
                if (animDir == 1) {
                    // Slide in and out move the background image left by up to 153 px, the slots
                    // right by up to 145 px and the tab strip down.
                    slideX = 0 - 153 * animTicks / 4;
                    slotSlideX = 145 * animTicks / 4;
                    tabSlideY = (208 - (0 + ((Image) GameHolder.engine.resources[35][2]).getHeight() + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) - 2 + 94 + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8))) * animTicks / 4;
                } else if (animDir == 2) {
                    slideX = 0 - 153 * (4 - animTicks) / 4;
                    slotSlideX = 145 * (4 - animTicks) / 4;
                    tabSlideY = (208 - (0 + ((Image) GameHolder.engine.resources[35][2]).getHeight() + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) - 2 + 94 + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8))) * (4 - animTicks) / 4;
                } else if (animDir == 3) {
                    slotSlideX = 0 - 145 * (4 - animTicks) / 4;
                } else if (animDir == 4) {
                    slotSlideX = 145 * (4 - animTicks) / 4;
                }
            }
            g.drawImage((Image) GameHolder.engine.resources[20][2], 23 + slideX, 0 + ((Image) GameHolder.engine.resources[35][2]).getHeight() + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) - 2, 0);
            for (int slot = 0; slot < 2; slot++) {
                int slotX = 31 + slotSlideX;
                int row = GameHolder.engine.state[66];
                // Once the animation has ended both slots rest at x 31, with slot 1 drawn over
                // slot 0.
                if (animTicks == -1 && animDir == 0) {
                    slotX = 31;
                }
                if (slot == 0) {
                    row = savedRow;
                }
                // Direction 3 places the incoming slot 145 px right of the outgoing one, direction
                // 4 145 px left.
                if (animDir == 3) {
                    slotX += slot * 145;
                } else if (animDir == 4) {
                    slotX -= slot * 145;
                }
                GameHolder.engine.drawSprite(g, slotX, 0 + ((Image) GameHolder.engine.resources[35][2]).getHeight() + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8), 3 + row << 16 | 0, 0, GameHolder.engine.textCodes[3][0 + row]);
            }
            GameHolder.drawBox(g, -2, 0 + ((Image) GameHolder.engine.resources[35][2]).getHeight() + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) - 2 + 94 + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) + tabSlideY, 180, 23, 16777215, 0, 2, 2, 2);
            GameHolder.engine.drawSprite(g, 29 * (GameHolder.engine.state[66] + 1) - 10, 0 + ((Image) GameHolder.engine.resources[35][2]).getHeight() + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) - 2 + 94 + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) + tabSlideY + 2 + 2 - 5, 131097, 0, GameHolder.engine.textCodes[2][5]);
            int tab = 0;
            int tabX = -10;
            GameHolder.engine.drawSprite(g, -10, 0 + ((Image) GameHolder.engine.resources[35][2]).getHeight() + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) - 2 + 94 + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) + tabSlideY + 2 + 2 - 5, 131098, 0, GameHolder.engine.textCodes[2][6]);
            tabX += 29;
            // Four tab sprites at 29 px steps between two end caps; the marker drawn before them
            // sits at the selected tab.
            for (; tab < 4; tab++) {
                GameHolder.engine.drawSprite(g, tabX, 0 + ((Image) GameHolder.engine.resources[35][2]).getHeight() + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) - 2 + 94 + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) + tabSlideY + 2 + 2 - 5, 0x20000 | 16 + tab, 0, GameHolder.engine.textCodes[2][4]);
                tabX += 29;
            }
            GameHolder.engine.drawSprite(g, tabX, 0 + ((Image) GameHolder.engine.resources[35][2]).getHeight() + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) - 2 + 94 + ((208 - (141 + ((Image) GameHolder.engine.resources[35][2]).getHeight())) * 85 >> 8) + tabSlideY + 2 + 2 - 5, 131099, 0, GameHolder.engine.textCodes[2][6]);
        }
        // Level picker: a left panel with title, level number and up to three boxes (hint flag,
        // best time, count), and on the right either a five-stage list for state[65] 2 or a
        // preview built from itemRects and the group image.
        if ((styleFlags & 0x20) != 0) {
            if (animDir != 0) {
                if (animDir == 1) {
                    panelX = 0 - 48 * animTicks / 4;
                    panelSlide = 99 * animTicks / 4;
                    titleSlideY = 0 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * animTicks / 4;
                } else if (animDir == 2) {
                    panelX = 0 - 48 * (4 - animTicks) / 4;
                    panelSlide = 99 * (4 - animTicks) / 4;
                    titleSlideY = 0 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * (4 - animTicks) / 4;
                }
            }
            g.drawImage((Image) GameHolder.engine.resources[21][2], 0 + panelX, -12, 0);
            int titleY = ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + titleSlideY + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12 >> 2);
            int levelY = ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + titleSlideY + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12 >> 2) * 3;
            g.setColor(0);
            g.fillRect(0, ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + titleSlideY, 176, (GameHolder.engine.scale() * 256 >> 8 << 1) + 12);
            GameHolder.engine.textColor = 13421772;
            String title = GameHolder.engine.getString(labelKeys[((Integer) GameHolder.engine.itemData[GameHolder.engine.state[67]][9]).intValue()]);
            int levelNumber = GameHolder.engine.state[67] + 1;
            if (GameHolder.engine.state[65] == 2) {
                title = GameHolder.engine.getString(32);
                levelNumber -= 15;
            }
            GameHolder.engine.drawText(g, title, 146, titleY, 10);
            GameHolder.engine.drawText(g, new StringBuffer().append(GameHolder.engine.getString(61).toLowerCase()).append(" ").append(levelNumber).toString(), 146, levelY, 10);
            GameHolder.engine.textColor = 0;
            // state[65] 2 levels show only the count box.
            int boxCount = 3;
            if (GameHolder.engine.state[65] == 2) {
                boxCount = 1;
            }
            for (int box = 1; box <= boxCount; box++) {
                GameHolder.drawBox(g, 0 + panelX - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1), ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + (208 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + (box - 1) * (13 + (GameHolder.engine.scale() * 256 >> 8) + 12) + -2 * (box - 1), 45 + (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1), 13 + (GameHolder.engine.scale() * 256 >> 8) + 12, 0, 11512417, 2, 13 + (GameHolder.engine.scale() * 256 >> 8) + 12, 13 + (GameHolder.engine.scale() * 256 >> 8) + 12);
            }
            // The hint-flag icon appears when bit 0 of the level's count byte is set.
            if (GameHolder.engine.state[65] != 2 && (GameHolder.engine.state[35 + GameHolder.engine.state[67]] & 1) == 1) {
                GameHolder.engine.drawSprite(g, 0 + panelX + (45 + (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) - 15 >> 1) + -((13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) / 3), ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + (208 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 << 1) + (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 - 8 - 12 >> 1), 131087, 0, GameHolder.engine.textCodes[2][9]);
            }
            int countIconY = ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + (208 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 4;
            int countY = ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + (208 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 8 + 13;
            if (GameHolder.engine.state[65] != 2) {
                countIconY += 13 + (GameHolder.engine.scale() * 256 >> 8) + 12;
                countY += 13 + (GameHolder.engine.scale() * 256 >> 8) + 12;
                // A stored best time shows with one icon; a best of 0 shows this placeholder with
                // another icon.
                String bestText = "-'--\"";
                if ((GameHolder.engine.state[5 + GameHolder.engine.state[67]] & 0xff) != 0) {
                    GameHolder.engine.drawSprite(g, 0 + panelX + (45 + (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) - 15 >> 1) + -((13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) / 3), ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + (208 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 4, 131093, 0, GameHolder.engine.textCodes[2][7]);
                    bestText = new StringBuffer().append((GameHolder.engine.state[5 + GameHolder.engine.state[67]] & 0xff) / 60).append("'").append(Integer.toString((GameHolder.engine.state[5 + GameHolder.engine.state[67]] & 0xff) % 60).length() == 1 ? "0" : "").append((GameHolder.engine.state[5 + GameHolder.engine.state[67]] & 0xff) % 60).append("''").toString();
                } else {
                    GameHolder.engine.drawSprite(g, 0 + panelX + (45 + (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) - 15 >> 1) + -((13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) / 3), ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + (208 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 4, 131092, 0, GameHolder.engine.textCodes[2][12]);
                }
                GameHolder.engine.drawText(g, bestText, 0 + panelX + (45 + (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) >> 1) + -((13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) / 3), ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + (208 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 8 + 13, 17);
            }
            GameHolder.engine.drawSprite(g, 0 + panelX + (45 + (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) - 15 >> 1) + -((13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) / 3), countIconY, 131096, 0, GameHolder.engine.textCodes[2][8]);
            // The stored best count is the count byte shifted right by one, dropping the flag bit.
            GameHolder.engine.drawText(g, new StringBuffer().append("").append((GameHolder.engine.state[35 + GameHolder.engine.state[67]] & 0xff) >> 1).toString(), 0 + panelX + (45 + (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) - (13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) >> 1) + -((13 + (GameHolder.engine.scale() * 256 >> 8) + 12 >> 1) / 3), countY, 17);
            if (GameHolder.engine.state[65] == 2) {
                for (int stage = 1; stage <= 5; stage++) {
                    int stageNumber = stage;
                    // The current stage is highlighted: stage s matches level index 15 + s - 1, so
                    // level 17 highlights stage 3.
                    if (stage == GameHolder.engine.state[67] - 15 + 1) {
                        GameHolder.drawBox(g, 77 + panelSlide - 22, ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + (184 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) - (GameHolder.engine.scale() * 320 >> 8) * 5) / 6 + (stage - 1) * ((GameHolder.engine.scale() * 320 >> 8) + (184 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) - (GameHolder.engine.scale() * 320 >> 8) * 5) / 6), 112, GameHolder.engine.scale() * 320 >> 8, 0, 16777215, 2, (GameHolder.engine.scale() * 320 >> 8) - 2, GameHolder.engine.scale() * 320 >> 8);
                    }
                    String stageText = new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(stageNumber).toString();
                    GameHolder.engine.drawText(g, stageText, 77 + panelSlide - 22 + 56, ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + (184 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) - (GameHolder.engine.scale() * 320 >> 8) * 5) / 6 + (GameHolder.engine.scale() * 320 >> 8 >> 1) + (stage - 1) * ((GameHolder.engine.scale() * 320 >> 8) + (184 - (((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) - (GameHolder.engine.scale() * 320 >> 8) * 5) / 6), 3);
                }
            } else {
                g.setColor(16777215);
                g.fillRect(77 + panelSlide, ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8), 69, 90);
                // Each rectangle takes four entries, so the count is the row length divided by
                // four.
                int rectCount = itemRects[GameHolder.engine.state[67]].length >> 2;
                g.setColor(16711680);
                for (int rect = 0; rect < rectCount; rect++) {
                    int base = rect << 2;
                    g.fillRect(77 + panelSlide + itemRects[GameHolder.engine.state[67]][base], ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + itemRects[GameHolder.engine.state[67]][base + 1], itemRects[GameHolder.engine.state[67]][base + 2], itemRects[GameHolder.engine.state[67]][base + 3]);
                }
                g.drawImage((Image) GameHolder.engine.resources[22 + ((Integer) GameHolder.engine.itemData[GameHolder.engine.state[67]][9]).intValue()][2], 77 + panelSlide, ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8), 0);
            }
            if (GameHolder.engine.state[65] != 2) {
                // A level above state[58] gets a box with string 16 over its preview, matching
                // handleInput ignoring confirm on it.
                if (GameHolder.engine.state[67] > GameHolder.engine.state[58]) {
                    GameHolder.drawBox(g, 77 + panelSlide - 22, ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + (90 - (GameHolder.engine.scale() * 320 >> 8) >> 1), 112, GameHolder.engine.scale() * 320 >> 8, 0, 16777215, 2, (GameHolder.engine.scale() * 320 >> 8) - 2, GameHolder.engine.scale() * 320 >> 8);
                    GameHolder.engine.drawText(g, GameHolder.engine.getString(16), 77 + panelSlide - 22 + 56, ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12) + ((94 - ((GameHolder.engine.scale() * 256 >> 8 << 1) + 12)) * 85 >> 8) + (90 - (GameHolder.engine.scale() * 320 >> 8) >> 1) + (GameHolder.engine.scale() * 320 >> 8 >> 1), 3);
                }
                // Outside state[65] 2 a second pair of arrows is drawn in column 4 for group
                // changes, beside the level arrows in column 6.
                paintArrows(g, 7, 4, 5, 6);
            }
            paintArrows(g, 7, 6, 4, 3);
        }
        // Group table: a header with the group label, then one row per level in the group with
        // level number, medal, best time and best count; column widths come from the label of
        // level 15.
        if ((styleFlags & 0x40) != 0) {
            g.setColor(0);
            g.fillRect(0, ((Image) GameHolder.engine.resources[35][2]).getHeight() + (184 - ((Image) GameHolder.engine.resources[35][2]).getHeight() - ((GameHolder.engine.scale() * 256 >> 8) + 2) - 75) / 7 * 1, 176, (GameHolder.engine.scale() * 256 >> 8) + 2);
            GameHolder.engine.textColor = 13421772;
            GameHolder.engine.drawText(g, GameHolder.engine.getString(labelKeys[GameHolder.engine.state[68]]), 88, ((Image) GameHolder.engine.resources[35][2]).getHeight() + (184 - ((Image) GameHolder.engine.resources[35][2]).getHeight() - ((GameHolder.engine.scale() * 256 >> 8) + 2) - 75) / 7 * 1 + ((GameHolder.engine.scale() * 256 >> 8) + 2 >> 1), 3);
            // resources[56][2][g] gives the number of levels in group g and resources[55][2][g]
            // its first level.
            for (int row = 0; row < ((int[]) GameHolder.engine.resources[56][2])[GameHolder.engine.state[68]]; row++) {
                GameHolder.engine.drawBackdrop(g, 64, 0, -2147483631, 16777215, 13421772);
                int rowY = ((Image) GameHolder.engine.resources[35][2]).getHeight() + (184 - ((Image) GameHolder.engine.resources[35][2]).getHeight() - ((GameHolder.engine.scale() * 256 >> 8) + 2) - 75) / 7 * 1 + ((GameHolder.engine.scale() * 256 >> 8) + 2) + (184 - ((Image) GameHolder.engine.resources[35][2]).getHeight() - ((GameHolder.engine.scale() * 256 >> 8) + 2) - 75) / 7 + (15 + (184 - ((Image) GameHolder.engine.resources[35][2]).getHeight() - ((GameHolder.engine.scale() * 256 >> 8) + 2) - 75) / 7) * row;
                int level = ((int[]) GameHolder.engine.resources[55][2])[GameHolder.engine.state[68]] + row;
                g.setColor(0);
                g.fillRect(176 - (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4 + 15 + GameHolder.engine.textWidth("0'00\"") + 12 + GameHolder.engine.textWidth("10") + 8) >> 1, rowY, GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4, 15);
                g.fillRect(176 - (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4 + 15 + GameHolder.engine.textWidth("0'00\"") + 12 + GameHolder.engine.textWidth("10") + 8) >> 1, rowY + 1 + 13 + 0, GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4 + 15 + GameHolder.engine.textWidth("0'00\"") + 12 + GameHolder.engine.textWidth("10") + 8, 1);
                GameHolder.engine.textColor = 13421772;
                GameHolder.engine.drawText(g, GameHolder.engine.getString(61), (176 - (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4 + 15 + GameHolder.engine.textWidth("0'00\"") + 12 + GameHolder.engine.textWidth("10") + 8) >> 1) + 2, rowY + 7, 6);
                GameHolder.engine.drawText(g, new StringBuffer().append("").append(level + 1).toString(), (176 - (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4 + 15 + GameHolder.engine.textWidth("0'00\"") + 12 + GameHolder.engine.textWidth("10") + 8) >> 1) + (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4) - 2, rowY + 7, 10);
                // The medal frame is 0 for a best at or under the first threshold, 1 at or under
                // the second, else 2; levels below state[58] add 21 for the medal frames, and the
                // others show frame 20 with palette 12.
                int medalFrame = 2;
                int medalPalette = 7;
                if ((GameHolder.engine.state[5 + level] & 0xff) / 60 * 60 + (GameHolder.engine.state[5 + level] & 0xff) % 60 <= ((int[][]) GameHolder.engine.resources[57][2])[level][0] / 60 * 60 + ((int[][]) GameHolder.engine.resources[57][2])[level][0] % 60) {
                    medalFrame = 0;
                } else if ((GameHolder.engine.state[5 + level] & 0xff) / 60 * 60 + (GameHolder.engine.state[5 + level] & 0xff) % 60 <= ((int[][]) GameHolder.engine.resources[57][2])[level][1] / 60 * 60 + ((int[][]) GameHolder.engine.resources[57][2])[level][1] % 60) {
                    medalFrame = 1;
                }
                if (GameHolder.engine.state[58] > ((int[]) GameHolder.engine.resources[55][2])[GameHolder.engine.state[68]] + row) {
                    medalFrame += 21;
                } else {
                    medalFrame = 20;
                    medalPalette = 12;
                }
                GameHolder.engine.drawSprite(g, (176 - (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4 + 15 + GameHolder.engine.textWidth("0'00\"") + 12 + GameHolder.engine.textWidth("10") + 8) >> 1) + (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4) + 2, rowY + 1, 0x20000 | medalFrame, 0, GameHolder.engine.textCodes[2][medalPalette]);
                GameHolder.engine.drawSprite(g, (176 - (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4 + 15 + GameHolder.engine.textWidth("0'00\"") + 12 + GameHolder.engine.textWidth("10") + 8) >> 1) + (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4) + 2 + 15 + 2 + GameHolder.engine.textWidth("0'00\"") + 2, rowY + 1, 131096, 0, GameHolder.engine.textCodes[2][8]);
                GameHolder.engine.drawBackdrop(g, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
                String bestText = "-'--\"";
                // A best of 0 means no time and is shown as a placeholder.
                if ((GameHolder.engine.state[5 + (((int[]) GameHolder.engine.resources[55][2])[GameHolder.engine.state[68]] + row)] & 0xff) / 60 * 60 + (GameHolder.engine.state[5 + (((int[]) GameHolder.engine.resources[55][2])[GameHolder.engine.state[68]] + row)] & 0xff) % 60 != 0) {
                    bestText = new StringBuffer().append((GameHolder.engine.state[5 + (((int[]) GameHolder.engine.resources[55][2])[GameHolder.engine.state[68]] + row)] & 0xff) / 60).append("'").append(Integer.toString((GameHolder.engine.state[5 + (((int[]) GameHolder.engine.resources[55][2])[GameHolder.engine.state[68]] + row)] & 0xff) % 60).length() == 1 ? "0" : "").append((GameHolder.engine.state[5 + (((int[]) GameHolder.engine.resources[55][2])[GameHolder.engine.state[68]] + row)] & 0xff) % 60).append("''").toString();
                }
                GameHolder.engine.drawText(g, bestText, (176 - (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4 + 15 + GameHolder.engine.textWidth("0'00\"") + 12 + GameHolder.engine.textWidth("10") + 8) >> 1) + (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4) + 2 + 15 + 2, rowY + 7, 6);
                GameHolder.engine.drawText(g, new StringBuffer().append("").append((GameHolder.engine.state[35 + level] & 0xff) >> 1).toString(), (176 - (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4 + 15 + GameHolder.engine.textWidth("0'00\"") + 12 + GameHolder.engine.textWidth("10") + 8) >> 1) + (GameHolder.engine.textWidth(new StringBuffer().append(GameHolder.engine.getString(61)).append(" ").append(15).toString()) + 4 + 15 + GameHolder.engine.textWidth("0'00\"") + 12 + GameHolder.engine.textWidth("10") + 8) - 2, rowY + 7, 10);
            }
            paintArrows(g, 6, 3, 5, 6);
        }
        // Hint grid: each of the 15 levels with its flag bit set shows its hint picture in its
        // group's quadrant, the selected group gets a red double frame, and the group's hint text
        // appears only when every level in it has the flag.
        if ((styleFlags & 0x80) != 0) {
            for (int level = 0; level < 15; level++) {
                if ((GameHolder.engine.state[35 + level] & 1) == 1) {
                    int hintX = 0;
                    int hintY = 18;
                    int hintFrame = 9 + level;
                    int hintPalette = 10;
                    // Groups 2 and up use the lower half at y 81, and odd groups the right half at
                    // x 88.
                    if (((Integer) GameHolder.engine.itemData[level][9]).intValue() >= 2) {
                        hintFrame = 0 + level - 2 - 4;
                        hintPalette = 11;
                        hintY += 63;
                    }
                    if ((((Integer) GameHolder.engine.itemData[level][9]).intValue() & 1) == 1) {
                        hintX += 88;
                    }
                    GameHolder.engine.drawSprite(g, hintX, hintY, 0x20000 | hintFrame, 0, GameHolder.engine.textCodes[2][hintPalette]);
                }
            }
            g.setColor(16711680);
            int frameX = 0;
            int frameY = 18;
            if ((GameHolder.engine.state[68] & 1) == 1) {
                frameX += 88;
            }
            if (GameHolder.engine.state[68] >= 2) {
                frameY += 63;
            }
            // Two nested rectangles make a 2 px frame.
            for (int border = 0; border < 2; border++) {
                g.drawRect(frameX + border, frameY + border, 87 - (border << 1), 62 - (border << 1));
            }
            GameHolder.engine.setColors(13421772, 0);
            GameHolder.engine.drawText(g, GameHolder.engine.getString(14), 88, 9, 3);
            // showText starts from the group's first level and stays true only if every level of
            // the group has bit 0 set.
            boolean showText = (GameHolder.engine.state[35 + ((int[]) GameHolder.engine.resources[55][2])[GameHolder.engine.state[68]]] & 1) == 1 ? true : false;
            for (int level = ((int[]) GameHolder.engine.resources[55][2])[GameHolder.engine.state[68]]; level < ((int[]) GameHolder.engine.resources[55][2])[GameHolder.engine.state[68]] + ((int[]) GameHolder.engine.resources[56][2])[GameHolder.engine.state[68]]; level++) {
                showText = showText && (GameHolder.engine.state[35 + level] & 1) == 1 ? true : false;
            }
            if (showText) {
                int lineHeight = GameHolder.engine.scale() * 192 + 128 >> 8;
                int visibleLines = 0;
                // visibleLines is the smallest n of at least 1 with (n + 1) * lineHeight of 40 or
                // more; a line height of 12 gives 3.
                do {
                    visibleLines++;
                } while ((visibleLines + 1) * lineHeight < 40);
                String[] hintLines = GameHolder.engine.wrapText(GameHolder.engine.getString(17 + GameHolder.engine.state[68]), 174, 4);
                // scrollPos is pulled back so the last page is full, and to 0 when the text is
                // short; the arrows hide at either end.
                if (scrollPos > hintLines.length - visibleLines || scrollPos >= hintLines.length) {
                    scrollPos = hintLines.length - visibleLines;
                    if (scrollPos < 0) {
                        scrollPos = 0;
                    }
                }
                GameHolder.engine.drawLines(g, hintLines, 88, 164, 192, scrollPos, visibleLines, 131075);
                if (hintLines.length > visibleLines) {
                    int upIcon = 4;
                    int downIcon = 3;
                    if (scrollPos == 0) {
                        upIcon = -1;
                    }
                    if (scrollPos + visibleLines == hintLines.length) {
                        downIcon = -1;
                    }
                    paintArrows(g, 7, 6, upIcon, downIcon);
                }
            }
            paintArrows(g, 7, 4, 5, 6);
        }
        // Product page: sub-option boxes at the bottom, the product image, header string 40 +
        // type, footer string 44 + type, and arrows when there is more than one product or
        // sub-option.
        if ((styleFlags & 4) != 0) {
            GameHolder.engine.drawBackdrop(g, 64, 0, -2147483640, 16777215, 13421772);
            // The footer text sits midway between the image bottom and the sub-option boxes.
            int footerY = 178 - (GameHolder.engine.scale() * 320 >> 8 << 1) - -2 + (3 + (GameHolder.engine.scale() * 192 + 128 >> 8 << 1) + ((Image) GameHolder.engine.resources[14][2]).getHeight()) >> 1;
            int imageY = 3 + (GameHolder.engine.scale() * 192 + 128 >> 8 << 1);
            int headerY = 3 + (GameHolder.engine.scale() * 192 + 128 >> 8 << 1 >> 1);
            for (int option = 0; option < subCount; option++) {
                int boxWidth = 149;
                int boxColor = 11512417;
                // The selected sub-option gets the wide highlighted box.
                if (option == subIndex) {
                    boxWidth = 167;
                    boxColor = 8942898;
                }
                GameHolder.drawBox(g, 0 - ((GameHolder.engine.scale() * 320 >> 8) - 2 >> 1), 178 - (GameHolder.engine.scale() * 320 >> 8 << 1) - -2 + option * ((GameHolder.engine.scale() * 320 >> 8) - 2), boxWidth, GameHolder.engine.scale() * 320 >> 8, 0, boxColor, 2, (GameHolder.engine.scale() * 320 >> 8) - 2, GameHolder.engine.scale() * 320 >> 8);
            }
            if (subCount > 0) {
                if (subIndex == 0) {
                    GameHolder.engine.textColor = 16777215;
                } else {
                    GameHolder.engine.textColor = 0;
                }
                GameHolder.engine.drawText(g, GameHolder.engine.getString(subLabelKey), 4 + (17 - GameHolder.engine.textWidth("Mi")), 178 - (GameHolder.engine.scale() * 320 >> 8 << 1) - -2 + (GameHolder.engine.scale() * 320 >> 8 >> 1), 6);
            }
            // The second sub-option always reads string 49 + product type.
            if (subCount > 1) {
                if (subIndex == 1) {
                    GameHolder.engine.textColor = 16777215;
                } else {
                    GameHolder.engine.textColor = 0;
                }
                GameHolder.engine.drawText(g, GameHolder.engine.getString(49 + CTmidlet.productTypes[this.selectedSlot]), 4 + (17 - GameHolder.engine.textWidth("Mi")), 178 - (GameHolder.engine.scale() * 320 >> 8 << 1) - -2 + ((GameHolder.engine.scale() * 320 >> 8) - 2) + (GameHolder.engine.scale() * 320 >> 8 >> 1), 6);
            }
            GameHolder.engine.drawBackdrop(g, 64, Integer.MIN_VALUE, -2147483640, 0, 13421772);
            // The image is centred using the width of resources[14], not the width of the drawn
            // image.
            g.drawImage((Image) GameHolder.engine.resources[14 + CTmidlet.productTypes[this.selectedSlot]][2], 176 - ((Image) GameHolder.engine.resources[14][2]).getWidth() >> 1, imageY, 0);
            GameHolder.engine.drawLines(g, GameHolder.engine.wrapText(GameHolder.engine.getString(40 + CTmidlet.productTypes[this.selectedSlot]), 174, 4), 88, headerY, 192, 0, -1, 131075);
            GameHolder.engine.drawLines(g, GameHolder.engine.wrapText(GameHolder.engine.getString(44 + CTmidlet.productTypes[this.selectedSlot]), 174, 4), 88, footerY, 192, 0, -1, 131075);
            if (CTmidlet.products.length > 1) {
                paintArrows(g, 7, 4, 5, 6);
            }
            if (subCount > 1) {
                paintArrows(g, 7, 6, 4, 3);
            }
        }
    }

    /**
     * Draws a pair of 11 px arrow sprites at y 195 + pixelShift, mirrored about x 88: the left 88
     * px split into parts columns, the left sprite goes in column leftPart and the right one in
     * the mirror column. With 7 parts and leftPart 6 they land at x 72 and 88; an icon of -1 is
     * skipped.
     */
    private static void paintArrows(Graphics g, int parts, int leftPart, int leftIcon, int rightIcon) {
        int partWidth = 88 / parts;
        if (leftIcon != -1) {
            GameHolder.engine.drawSprite(g, partWidth * leftPart + (partWidth - 11 >> 1), 195 + GameHolder.engine.pixelShift, 0x80000 | 0 + leftIcon, 0, GameHolder.engine.textCodes[5][0]);
        }
        if (rightIcon != -1) {
            GameHolder.engine.drawSprite(g, 88 + (partWidth * (parts - 1 - leftPart) + (partWidth - 11 >> 1)), 195 + GameHolder.engine.pixelShift, 0x80000 | 0 + rightIcon, 0, GameHolder.engine.textCodes[5][0]);
        }
    }

    /**
     * The stack holds 30 entries.
     */
    private void pushReturn(int id) {
        returnStack[stackTop++] = id;
    }

    /**
     * returnKind 0 clears the return stack. 1 pushes the current menu with bit 31 and remembers
     * its cursor. 2 remembers the cursor and reopens the menu popped from the stack, ignoring
     * menuKey. Any other value leaves the stack alone.
     */
    private void openMenu(int menuKey, int returnKind) {
        // Old rows are cleared before the new menu's items are added.
        clearItems();
        switch (returnKind) {
            case 0:
                stackTop = 0;
                break;
            case 1:
                // Case 1 stores bit 31 with the key, so the popped value matches the menuTable
                // keys when reopened.
                savedCursors[menuId] = cursor;
                returnStack[stackTop++] = menuId | 0x80000000;
                break;
            case 2:
                // Case 2 replaces menuKey with the popped entry.
                savedCursors[menuId] = cursor;
                menuKey = returnStack[--stackTop];
                break;
            default:
                break;
        }
        int menuIndex = 0;
        // menuTable is a list of blocks: menu key, entry word, item codes, -1. The scan
        // leaves menuIndex just past the matching key. A key that is not present runs past the end
        // of the array and throws.
        while (menuIndex < menuTable.length && menuTable[menuIndex++] != menuKey) {}
        // Entry word: bits 0..15 the style, bits 16..19 the cursor mode, and bits 20 and up a
        // state index used by cursor mode 14.
        int menuEntry = menuTable[menuIndex++];
        styleFlags = menuEntry & 0xffff;
        if ((styleFlags & 0x2000) != 0) {
            GameHolder.engine.drawBackdrop(null, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
        } else {
            GameHolder.engine.drawBackdrop(null, 64, 0, -2147483631, 16777215, 13421772);
        }
        // Every menu opens with a slide-in; addItem adds one tick per row for row lists.
        slideTicks = 4;
        animDir = 1;
        animTicks = 4;
        int code;
        // Item codes hold the script code in bits 0..9, the text key in bits 10..18, a state slot
        // in bits 19..25 and the kind in bits 26..28; -1 ends the list.
        while ((code = menuTable[menuIndex++]) != -1) {
            itemCodes[itemCount] = (short) (code & 0x3ff);
            itemFlags[itemCount] = 0;
            // addItem may take back the increment below for a hidden item, or add extra rows for
            // wrapped text.
            addItem(itemCount, code);
            itemCount++;
        }
        menuId = menuKey & 0x7fffffff;
        this.returnId = menuKey;
        scrollOffset = 0;
        cursor = 0;
        firstVisible = 0;
        // visibleCount is how many rows of scale() * 320 >> 8 px fit below the panel; a 40 px
        // panel with 20 px rows gives 7.
        visibleCount = (184 - ((Image) GameHolder.engine.resources[35][2]).getHeight()) / (GameHolder.engine.scale() * 320 >> 8);
        // Row lists lose one slide tick per row that is out of the window, and rows are spaced by
        // the row height minus 2.
        if ((styleFlags & 9) != 0) {
            if ((styleFlags & 1) != 0 && itemCount > visibleCount) {
                slideTicks -= itemCount - visibleCount;
            }
            // scrollOffset centres all rows between the panel and 25 px from the bottom; a 40 px
            // panel, 18 px spacing and 5 rows give 40 + ((208 - 40 - 25 - 90) >> 1) = 66.
            scrollOffset = ((Image) GameHolder.engine.resources[35][2]).getHeight() + (208 - ((Image) GameHolder.engine.resources[35][2]).getHeight() - 24 - 1 - ((GameHolder.engine.scale() * 320 >> 8) - 2) * itemCount >> 1);
            for (int item = 0; item < itemCount; item++) {
                // Footer lists space the header rows by text-line height plus 4 and put the last
                // two rows after them at row spacing.
                if ((styleFlags & 8) != 0) {
                    int footerStart = itemCount - 2;
                    if (item >= footerStart) {
                        itemY[item] = (short) (((GameHolder.engine.scale() * 192 + 128 >> 8) + 4) * footerStart);
                        itemY[item] += (short) (((GameHolder.engine.scale() * 320 >> 8) - 2) * (item - footerStart));
                    } else {
                        itemY[item] = (short) (((GameHolder.engine.scale() * 192 + 128 >> 8) + 4) * item);
                    }
                } else {
                    itemY[item] = (short) (((GameHolder.engine.scale() * 320 >> 8) - 2) * item);
                }
            }
            // Cursor mode 15 restores the saved cursor, 14 reads it from state[menuEntry >> 20],
            // and 0..13 is used as the cursor itself.
            int cursorMode = (menuEntry & 0xf0000) >> 16;
            if ((styleFlags & 1) != 0) {
                if (cursorMode == 15) {
                    cursor = savedCursors[menuId];
                } else if (cursorMode != 14 && cursorMode != 14) {
                    cursor = (menuEntry & 0xf0000) >> 16;
                } else {
                    int stateIndex = (menuEntry & 0xf00000) >> 20;
                    if (cursorMode == 14) {
                        stateIndex = menuEntry >> 20;
                    }
                    cursor = GameHolder.engine.state[stateIndex];
                }
                // Long lists centre the window on the cursor; with 8 rows, 5 visible and cursor 6,
                // firstVisible is 4, clamped to 3.
                if (itemCount > visibleCount) {
                    firstVisible = cursor - (visibleCount >> 1);
                    if (firstVisible < 0) {
                        firstVisible = 0;
                    }
                    if (firstVisible > itemCount - visibleCount) {
                        firstVisible = itemCount - visibleCount;
                    }
                }
            }
            // Footer lists always start on the first of their last two rows.
            if ((styleFlags & 8) != 0) {
                cursor = itemCount - 2;
            }
            setItemHighlight(1, cursor);
        }
        // Short text pages are centred: 5 lines where 11 fit give scrollOffset (11 - 5) >> 1 = 3.
        if ((styleFlags & 2) != 0 && contentHeight < 184 / (GameHolder.engine.scale() * 256 >> 8)) {
            scrollOffset = 184 / (GameHolder.engine.scale() * 256 >> 8) - contentHeight >> 1;
        }
        if ((styleFlags & 0x80) != 0) {
            scrollPos = 0;
        }
        if ((styleFlags & 0x40) != 0) {
            GameHolder.engine.setPhase(1);
        }
        // Product pages reset the engine and compute their sub-options.
        if ((styleFlags & 4) != 0) {
            GameHolder.engine.reset();
        }
        if ((styleFlags & 4) != 0) {
            updateSubmenu();
        }
        // The whole screen is marked for repaint.
        dirtyFlag |= 0xffff;
    }

    /**
     * Empties the item arrays from the top down and resets contentHeight; positions are left as
     * they were.
     */
    private void clearItems() {
        while (itemCount > 0) {
            itemCount--;
            itemCodes[itemCount] = 0;
            itemFlags[itemCount] = 0;
            itemTexts[itemCount] = null;
        }
        contentHeight = 0;
    }

    /**
     * Adds the item for code at slot: kind 1 items whose state[61 + slot] is 0 are hidden, text
     * styles (bits 2, 4, 8) wrap the text into one row per line, and row lists (bit 1) build a
     * label with an optional state value.
     */
    private void addItem(int slot, int code) {
        int textKey = (code & 0x7fc00) >> 10;
        int stateSlot = (code & 0x3f80000) >> 19;
        // The decrement cancels the itemCount++ that follows in openMenu, so the hidden item
        // leaves no row.
        if ((code & 0x1c000000) == 67108864 && GameHolder.engine.state[61 + stateSlot] == 0) {
            itemCount--;
            return;
        }
        if ((styleFlags & 0xe) != 0) {
            int textWidth = 149 - (17 - GameHolder.engine.textWidth("Mi")) - ((GameHolder.engine.scale() * 320 >> 8) - 2);
            // Text pages and centred menus wrap at 168 px; other styles at the row box's text
            // width.
            if ((styleFlags & 2) != 0 || (styleFlags & 0x100) != 0) {
                textWidth = 168;
            }
            String text = GameHolder.engine.getString(textKey);
            String[] wrapped = GameHolder.engine.wrapText(text, textWidth, 4);
            for (int line = 0; line < wrapped.length; line++) {
                itemTexts[itemCount] = wrapped[line];
                itemX[itemCount] = (short) alignedX(itemTexts[itemCount]);
                itemY[itemCount] = (short) (contentHeight * (GameHolder.engine.scale() * 256 >> 8) + (184 - 184 / (GameHolder.engine.scale() * 256 >> 8) * (GameHolder.engine.scale() * 256 >> 8)) / 2 + (GameHolder.engine.scale() * 256 >> 8) / 2);
                // Menus with style bit 0x1000 move their text down by half the panel height.
                if ((styleFlags & 0x1000) != 0) {
                    itemY[itemCount] += ((Image) GameHolder.engine.resources[35][2]).getHeight() >> 1;
                }
                itemCount++;
                contentHeight++;
            }
            // Each line raised itemCount once; this decrement lets the caller's increment count
            // the last line.
            itemCount--;
        }
        if ((styleFlags & 1) != 0) {
            switch (code & 0x1c000000) {
                // Kind 2 appends string 22 + state[slot], so a state value of 1 appends string 23;
                // kind 3 appends the state value as a number.
                case 134217728:
                    itemTexts[slot] = new StringBuffer().append(GameHolder.engine.getString(textKey)).append("  ").append(GameHolder.engine.getString(22 + GameHolder.engine.state[stateSlot])).toString();
                    break;
                case 201326592:
                    itemTexts[slot] = new StringBuffer().append(GameHolder.engine.getString(textKey)).append("  ").append(Integer.toString(GameHolder.engine.state[stateSlot])).toString();
                    break;
                default:
                    itemTexts[slot] = GameHolder.engine.getString(textKey);
                    break;
            }
            itemX[slot] = (short) alignedX(itemTexts[slot]);
        }
        // Each row added during a slide-in adds a tick, so longer lists slide for longer.
        if ((styleFlags & 9) != 0 && animDir != 0) {
            slideTicks++;
        }
        dirtyFlag |= 0xffff;
    }

    /**
     * Returns the x for text under the alignment bits: 0x100 centres, 0x200 starts at 4, and
     * otherwise the text ends at x 172; a 60 px text centres at 58 or right-aligns at 112.
     */
    private int alignedX(String text) {
        if ((styleFlags & 0x100) != 0) {
            return 176 - GameHolder.engine.textWidth(text) >> 1;
        }
        if ((styleFlags & 0x200) != 0) {
            return 4;
        }
        return 172 - GameHolder.engine.textWidth(text);
    }

    // Runs the script attached to an item code; returns 1 when a menu jump was requested, -1 when there is no script.
    private byte runScript(int itemCode, int[] script) {
        // Script words after the start marker have an opcode in bits 28..31, a target in bits
        // 12..23 and an operand in bits 0..11, with bits 0..27 read as one value; opcodes 1, 2 and
        // 3 act as if, else and end, nesting up to 10 deep, and the rest run only while enabled.
        int depth = 0;
        boolean[] outer = new boolean[10];
        for (int k = 0; k < 10; k++) {
            outer[k] = true;
        }
        boolean enabled = true;
        int result = 0;
        // The first word equal to itemCode starts the script, so any earlier word with that value
        // would match first.
        for (int pos = 0; pos < script.length; pos++) {
            if (script[pos] == itemCode) {
                // The start word itself has opcode 0 and does nothing.
                for (; script[pos] != -1; pos++) {
                    int value = script[pos] & 0xfffffff;
                    int target = (script[pos] & 0xfff000) >> 12;
                    int operand = script[pos] & 0xfff;
                    int opcode;
                    switch (opcode = script[pos] & 0xf0000000) {
                        // Opcode 1 saves the enabled flag and, when enabled, tests state[target]
                        // against the operand's low byte; a test inside a disabled block stays
                        // disabled.
                        case 268435456:
                            outer[depth++] = enabled;
                            if (enabled) {
                                enabled = GameHolder.engine.state[target] == (byte) (operand & 0xff);
                            }
                            break;
                        // Opcode 2 flips the flag only when the enclosing block was enabled.
                        case 536870912:
                            if (outer[depth - 1]) {
                                enabled = !enabled;
                            }
                            break;
                        // Opcode 3 restores the flag saved by the matching opcode 1.
                        case 805306368:
                            depth--;
                            enabled = outer[depth];
                            break;
                        default:
                            break;
                    }
                    // The structural opcodes also reach this switch but have no case in it.
                    if (enabled) {
                        switch (opcode) {
                            // Opcode 8 pops the return stack and reopens that menu; 9 sets
                            // extraPops; 0xA adds the item whose code is value << 10 at the
                            // cursor; 0xB, 0xC and 0xD call setPhase(0), reset and vibrate(500).
                            case -2147483648:
                                openMenu(0, 2);
                                break;
                            case -1879048192:
                                extraPops = value;
                                break;
                            case -1610612736:
                                addItem(cursor, value << 10);
                                break;
                            case -1342177280:
                                GameHolder.engine.setPhase(0);
                                break;
                            case -1073741824:
                                GameHolder.engine.reset();
                                break;
                            case -805306368:
                                GameHolder.engine.vibrate(500);
                                break;
                            // Opcode 4 ends the script early, returning 1 if a jump was already
                            // requested and 0 otherwise.
                            case 1073741824:
                                return (byte) result;
                            // Opcode 5 stores the operand's low byte in state[target] and saves
                            // when target is below 61; the word 0x50040002 sets state[64] to 2,
                            // which handleInput turns into action 2.
                            case 1342177280:
                                GameHolder.engine.state[target] = (byte) (operand & 0xff);
                                if (target < 61) {
                                    writeRecord("S", GameHolder.engine.state, 61);
                                }
                                break;
                            // Opcode 6 copies state[operand] into state[target] without saving.
                            case 1610612736:
                                GameHolder.engine.state[target] = GameHolder.engine.state[operand];
                                break;
                            case 1879048192:
                                // Opcode 0x7 requests a jump. Bit 31 is added so the target
                                // matches the keys in menuTable, and handleInput opens it
                                // after the script returns.
                                jumpMenu = target | 0x80000000;
                                result = 1;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Reaching -1 returns 1 if opcode 7 ran, else 0.
                return (byte) result;
            }
        }
        // With -1 handleInput runs the state[64] actions, and state[64] was cleared to 0 before
        // the call.
        return -1;
    }

    /**
     * type 0 removes the highlight from row and 1 adds it; both request a full repaint, and other
     * types do nothing.
     */
    private void setItemHighlight(int type, int row) {
        if (type == 0) {
            itemFlags[row] &= ~0x80;
            dirtyFlag |= 0xffff;
            return;
        }
        if (type == 1) {
            itemFlags[row] |= 0x80;
            dirtyFlag |= 0xffff;
            return;
        }
    }

    /**
     * Clears progress in memory: state[4], the best-time and count bytes of 21 levels (5..25 and
     * 35..55), the totals in 27..30 and bytes 57 and 58; nothing is saved here.
     */
    private static void clearRecords() {
        GameHolder.engine.state[4] = 0;
        for (byte level = 0; level < 21; level++) {
            GameHolder.engine.state[5 + level] = 0;
            GameHolder.engine.state[35 + level] = 0;
        }
        GameHolder.engine.state[27] = 0;
        GameHolder.engine.state[28] = 0;
        GameHolder.engine.state[29] = 0;
        GameHolder.engine.state[30] = 0;
        GameHolder.engine.state[57] = 0;
        // state[58] 0 locks every level above index 0 in the level picker.
        GameHolder.engine.state[58] = 0;
    }

    /**
     * state[62] decides how many sub-options the slot gets. With 2 there is one per link that
     * exists, and the label is -1 when there are none. With 3 there are two when a buy link
     * exists, else one. With 1 there is always one. Any other value leaves subCount at 0.
     */
    private void updateSubmenu() {
        subCount = 0;
        if (GameHolder.engine.state[62] == 2) {
            if (CTmidlet.uris[selectedSlot] != null) {
                subCount++;
                subLabelKey = 48;
            }
            if (CTmidlet.cataloguris[selectedSlot] != null) {
                subCount++;
                if (CTmidlet.uris[selectedSlot] == null) {
                    // With both links the label stays 48, and paintList draws string 49 + type on
                    // the second row.
                    subLabelKey = 49 + CTmidlet.productTypes[selectedSlot];
                }
            }
            if (subCount == 0) {
                subLabelKey = -1;
            }
        }
        if (GameHolder.engine.state[62] == 3) {
            if (CTmidlet.uris[selectedSlot] != null) {
                subCount = 2;
                subLabelKey = 48;
            } else {
                subCount = 1;
                subLabelKey = 49 + CTmidlet.productTypes[selectedSlot];
            }
        }
        if (GameHolder.engine.state[62] == 1) {
            subCount = 1;
            subLabelKey = 49 + CTmidlet.productTypes[selectedSlot];
        }
    }

    /**
     * Prepares the popups: none open, index -1, and every popup marked done when state[60] is set,
     * unless state[65] is 3.
     */
    final void initPopup() {
        popupOpen = false;
        popupDone = new boolean[12];
        boolean allDone = false;
        if (GameHolder.engine.state[65] == 3) {
            allDone = false;
        } else if (GameHolder.engine.state[60] != 0) {
            allDone = true;
        }
        for (int i = 0; i < 12; i++) {
            popupDone[i] = allDone;
        }
        popupIndex = -1;
    }

    /**
     * Opens or closes the popup chosen by popupIndex; nothing happens while state[60] is set
     * outside state[65] 3, an open popup closes on a confirm press and is marked done, and a
     * chosen popup not yet done opens.
     */
    final void updatePopup() {
        if (GameHolder.engine.state[60] != 0 && GameHolder.engine.state[65] != 3) {
            return;
        }
        if (popupOpen) {
            if ((GameHolder.engine.keys & 0x50000010) != 0) {
                popupDone[popupIndex] = true;
                popupOpen = false;
                popupIndex = -1;
                GameHolder.engine.redraw = true;
                GameHolder.engine.setAnim(GameHolder.engine.anims[8], GameHolder.engine.anims[0]);
            }
            // keyPending is consumed while the popup is open so the press does not also reach the
            // game.
            if (GameHolder.engine.keyPending) {
                GameHolder.engine.keyPending = false;
            }
            return;
        }
        if (popupIndex != -1) {
            if (!popupDone[popupIndex]) {
                GameHolder.engine.setAnim(GameHolder.engine.anims[1], GameHolder.engine.anims[0]);
                GameHolder.engine.drawBackdrop(null, 64, 0, -2147483631, 0, 13421772);
                popupOpen = true;
                // The popup's text key is the second value of its triple.
                popupLines = GameHolder.engine.wrapText(GameHolder.engine.getString(popupSpec[popupIndex * 3 + 1]), 153, 4);
                return;
            }
            // A chosen popup that was already done is dropped.
            popupIndex = -1;
        }
    }

    /**
     * Draws the open popup: a box centred vertically whose height is 37 px plus the charWidths
     * value looked up for the popup's glyph plus one line height per text line, with the glyph
     * near the top and the lines below it.
     */
    final void paintPopup(Graphics g) {
        if (popupOpen) {
            g.setClip(0, 0, 176, 208);
            g.clipRect(0, 0, 176, 208);
            GameHolder.engine.clipX = 0;
            GameHolder.engine.clipY = 0;
            GameHolder.engine.clipW = 176;
            GameHolder.engine.clipH = 208;
            GameHolder.engine.drawBackdrop(g, 64, 0, -2147483631, 0, 13421772);
            GameHolder.engine.setColors(16777215, 16777215);
            GameHolder.drawBox(g, 5, (208 - (16 + GameHolder.engine.charWidths[1][9][GameHolder.engine.glyphTable[(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) >> 16][(GameHolder.engine.glyphData[(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) >> 16][(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) & 0xffff] & 0xfff) + 2]] + (GameHolder.engine.scale() * 240 >> 8) * popupLines.length + 5 + 16) >> 1) + 0, 165, 16 + GameHolder.engine.charWidths[1][9][GameHolder.engine.glyphTable[(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) >> 16][(GameHolder.engine.glyphData[(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) >> 16][(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) & 0xffff] & 0xfff) + 2]] + (GameHolder.engine.scale() * 240 >> 8) * popupLines.length + 5 + 16, 0, 6388154, 2, (GameHolder.engine.scale() * 320 >> 8) - 2, GameHolder.engine.scale() * 320 >> 8);
            GameHolder.engine.drawBackdrop(g, 88, 4 + ((208 - (16 + GameHolder.engine.charWidths[1][9][GameHolder.engine.glyphTable[(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) >> 16][(GameHolder.engine.glyphData[(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) >> 16][(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) & 0xffff] & 0xfff) + 2]] + (GameHolder.engine.scale() * 240 >> 8) * popupLines.length + 5 + 16) >> 1) + 0 + 3 + 2 + GameHolder.engine.charWidths[1][9][GameHolder.engine.glyphTable[(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) >> 16][(GameHolder.engine.glyphData[(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) >> 16][(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) & 0xffff] & 0xfff) + 2]]), 0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]], popupSpec[popupIndex * 3 + 2], GameHolder.engine.textCodes[6][popupIcons[popupIndex]]);
            g.setClip(0, 0, 176, 208);
            g.clipRect(0, 0, 176, 208);
            // Lines are spaced scale() * 240 >> 8 apart, starting below the glyph.
            for (int line = 0; line < popupLines.length; line++) {
                GameHolder.engine.drawText(g, popupLines[line], 88, 4 + ((208 - (16 + GameHolder.engine.charWidths[1][9][GameHolder.engine.glyphTable[(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) >> 16][(GameHolder.engine.glyphData[(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) >> 16][(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) & 0xffff] & 0xfff) + 2]] + (GameHolder.engine.scale() * 240 >> 8) * popupLines.length + 5 + 16) >> 1) + 0 + 3 + 2 + GameHolder.engine.charWidths[1][9][GameHolder.engine.glyphTable[(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) >> 16][(GameHolder.engine.glyphData[(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) >> 16][(0x90000 | GameHolder.engine.glyphMap[9][popupSpec[popupIndex * 3]]) & 0xffff] & 0xfff) + 2]]) + (GameHolder.engine.scale() >> 1) + 8 + line * (GameHolder.engine.scale() * 240 >> 8), 3);
            }
        }
    }

    /**
     * Root menu input driven by engine.menuState: 0 is the entry list, 1 toggles state[0] and
     * state[1], 2 is a scrolling text page, and 3 sets exitRequested on entry 1 or returns to
     * state 0; action 1 enters nextState saving the cursor, action 2 goes back to state 0
     * restoring it.
     */
    static void updateRoot() {
        int action = 0;
        int nextState = GameHolder.engine.menuState;
        int refreshLabels = 0;
        if (GameHolder.engine.menuState == 2) {
            if ((GameHolder.engine.keys & 1) != 0 && --GameHolder.engine.menuScroll < 0) {
                GameHolder.engine.menuScroll++;
            }
            // Key bit 2 scrolls while lines remain past the visible count (204 - ((14 + scale())
            // >> 1) - bodyTop - 14) / scale(), where bodyTop is 8 plus the header height (scale()
            // * 320 >> 8) * 11 / 10; scale() 16 gives bodyTop 30 and 9 lines.
            if ((GameHolder.engine.keys & 2) != 0 && GameHolder.engine.menuScroll + (4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4 + (208 - (4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + GameHolder.engine.scale() >> 1) - (4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4 + 14)) / GameHolder.engine.scale() < GameHolder.engine.menuLines.length) {
                GameHolder.engine.menuScroll++;
            }
            // The key bit 0x20000000 returns from the text page to state 0 with the saved cursor
            // and sets pixelShift to -18.
            if ((GameHolder.engine.keys & 0x20000000) != 0) {
                GameHolder.engine.menuState = 0;
                GameHolder.engine.menuCursor = GameHolder.engine.savedMenuCursor;
                GameHolder.engine.redraw = true;
                GameHolder.engine.pixelShift = -18;
                GameHolder.engine.setAnim(GameHolder.engine.anims[1], GameHolder.engine.anims[2]);
                return;
            }
        } else {
            if ((GameHolder.engine.keys & 0x50000010) != 0) {
                if (GameHolder.engine.menuState == 0) {
                    // Entry 0 opens the text page built from strings 36, 37 and 38; entry 2 closes
                    // the root menu; entry 1 opens state 1; any other entry opens state 3.
                    if (GameHolder.engine.menuCursor == 0) {
                        action = 1;
                        nextState = 2;
                        refreshLabels = 1;
                        GameHolder.engine.pixelShift = 0;
                        GameHolder.engine.setAnim(GameHolder.engine.anims[0], GameHolder.engine.anims[2]);
                        GameHolder.engine.drawBackdrop(null, 64, 0, -2147483640, 0, 13421772);
                        GameHolder.engine.menuLines = GameHolder.engine.wrapText(new StringBuffer().append(GameHolder.engine.getString(36)).append(GameHolder.engine.getString(37)).append(GameHolder.engine.getString(38)).toString(), 153, 4);
                        GameHolder.engine.drawBackdrop(null, 64, 0, -2147483631, 0, 13421772);
                        GameHolder.engine.menuScroll = 0;
                    } else if (GameHolder.engine.menuCursor == 2) {
                        GameHolder.engine.menuOpen = false;
                        GameHolder.engine.redraw = true;
                    } else if (GameHolder.engine.menuCursor == 1) {
                        action = 1;
                        nextState = 1;
                        GameHolder.engine.setAnim(GameHolder.engine.anims[1], GameHolder.engine.anims[2]);
                        refreshLabels = 1;
                    } else {
                        action = 1;
                        nextState = 3;
                    }
                } else if (GameHolder.engine.menuState == 1) {
                    // In state 1, entry 0 toggles state[0] with setPhase(4) and entry 1 toggles
                    // state[1] with vibrate(500); the labels are refreshed either way.
                    if (GameHolder.engine.menuCursor == 0) {
                        GameHolder.engine.state[0] ^= 1;
                        GameHolder.engine.setPhase(4);
                    }
                    if (GameHolder.engine.menuCursor == 1) {
                        GameHolder.engine.state[1] ^= 1;
                        GameHolder.engine.vibrate(500);
                    }
                    refreshLabels = 1;
                } else if (GameHolder.engine.menuState != 2) {
                    // State 3: entry 1 requests exit through screen 3, the others go back to state
                    // 0.
                    if (GameHolder.engine.menuCursor == 1) {
                        GameHolder.engine.exitRequested = true;
                        GameHolder.engine.gotoScreen(3);
                        return;
                    }
                    action = 2;
                }
            }
            // Keys 1 and 2 wrap over menuSizes[menuState] entries; they run after the confirm
            // branch, so a move in the same frame changes the cursor that action 1 saves.
            if ((GameHolder.engine.keys & 1) != 0 && --GameHolder.engine.menuCursor < 0) {
                GameHolder.engine.menuCursor = GameHolder.engine.menuSizes[GameHolder.engine.menuState] - 1;
            }
            if ((GameHolder.engine.keys & 2) != 0 && ++GameHolder.engine.menuCursor == GameHolder.engine.menuSizes[GameHolder.engine.menuState]) {
                GameHolder.engine.menuCursor = 0;
            }
            // The key bit 0x20000000 closes the menu from state 0 and returns to state 0 from the
            // others.
            if ((GameHolder.engine.keys & 0x20000000) != 0) {
                if (GameHolder.engine.menuState == 0) {
                    GameHolder.engine.menuOpen = false;
                    GameHolder.engine.redraw = true;
                } else {
                    action = 2;
                }
            }
            // Closing the menu drops the text page lines and resets the soft keys.
            if (!GameHolder.engine.menuOpen) {
                GameHolder.engine.menuLines = null;
                GameHolder.engine.setAnim(GameHolder.engine.anims[8], GameHolder.engine.anims[0]);
            }
            if (action == 1) {
                GameHolder.engine.savedMenuCursor = GameHolder.engine.menuCursor;
                GameHolder.engine.menuCursor = 0;
                GameHolder.engine.menuState = nextState;
                GameHolder.engine.redraw = true;
            }
            if (action == 2) {
                GameHolder.engine.menuState = 0;
                GameHolder.engine.menuCursor = GameHolder.engine.savedMenuCursor;
                GameHolder.engine.redraw = true;
            }
            // The state 1 labels follow the toggles: key 75 or 76 for state[0] and 77 or 78 for
            // state[1].
            if (refreshLabels != 0) {
                if (GameHolder.engine.state[0] != 0) {
                    GameHolder.engine.menuKeys[1][1] = 75;
                } else {
                    GameHolder.engine.menuKeys[1][1] = 76;
                }
                if (GameHolder.engine.state[1] != 0) {
                    GameHolder.engine.menuKeys[1][2] = 77;
                    return;
                }
                GameHolder.engine.menuKeys[1][2] = 78;
            }
        }
    }

    /**
     * Draws the root menu; state 2 draws a header box, a body box with the lines that fit from
     * menuScroll and arrows when more text lies above or below, and other states draw a header and
     * a box of menuSizes[menuState] entries centred vertically, highlighting menuCursor.
     */
    static void paintRoot(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);
        GameHolder.engine.clipX = 0;
        GameHolder.engine.clipY = 0;
        GameHolder.engine.clipW = 176;
        GameHolder.engine.clipH = 208;
        GameHolder.engine.drawBackdrop(g, 64, 0, -2147483631, 0, 13421772);
        if (GameHolder.engine.menuState == 2) {
            GameHolder.engine.drawBackdrop(g, 64, 0, -2147483640, 0, 13421772);
            GameHolder.drawBox(g, 5, 4, 165, (GameHolder.engine.scale() * 320 >> 8) * 11 / 10, 0, 8942898, 2, (GameHolder.engine.scale() * 320 >> 8) - 2, GameHolder.engine.scale() * 320 >> 8);
            GameHolder.engine.setColors(16777215, 16777215);
            GameHolder.engine.drawText(g, GameHolder.engine.getString(GameHolder.engine.menuKeys[GameHolder.engine.menuState][0]), 88, 4 + ((GameHolder.engine.scale() * 320 >> 8) * 11 / 10 >> 1), 3);
            GameHolder.drawBox(g, 5, 4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4, 165, 208 - (4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4) - 4, 0, 11512417, 2, (GameHolder.engine.scale() * 320 >> 8) - 2, GameHolder.engine.scale() * 320 >> 8);
            GameHolder.engine.setColors(0, 0);
            // Lines are drawn scale() apart, starting 14 px plus half a line below the body top.
            for (int line = 0; line < (4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4 + (208 - (4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + GameHolder.engine.scale() >> 1) - (4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4 + 14)) / GameHolder.engine.scale(); line++) {
                if (line + GameHolder.engine.menuScroll < GameHolder.engine.menuLines.length) {
                    GameHolder.engine.drawText(g, GameHolder.engine.menuLines[line + GameHolder.engine.menuScroll], 11, 4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4 + 14 + (GameHolder.engine.scale() >> 1) + line * GameHolder.engine.scale() - 3, 6);
                }
            }
            if (GameHolder.engine.menuScroll + (4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4 + (208 - (4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + GameHolder.engine.scale() >> 1) - (4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4 + 14)) / GameHolder.engine.scale() < GameHolder.engine.menuLines.length) {
                GameHolder.engine.drawSprite(g, 88, 4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4 + (208 - (4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + GameHolder.engine.scale() >> 1) - 4, 524291, 0, GameHolder.engine.textCodes[5][0]);
            }
            if (GameHolder.engine.menuScroll > 0) {
                GameHolder.engine.drawSprite(g, 77, 4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4 + (208 - (4 + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + GameHolder.engine.scale() >> 1) - 4, 524292, 0, GameHolder.engine.textCodes[5][0]);
                return;
            }
        } else {
            // The block is centred: its height is (row height - 2) * entries plus an even half-row
            // padding plus the header plus 4, so scale() 16 with 4 entries gives 72 + 20 + 22 + 4
            // = 118, starting at y 45.
            GameHolder.drawBox(g, 5, 208 - (((GameHolder.engine.scale() * 320 >> 8) - 2) * GameHolder.engine.menuSizes[GameHolder.engine.menuState] + (GameHolder.engine.scale() * 320 >> 8 >> 1 << 1) + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4) >> 1, 165, (GameHolder.engine.scale() * 320 >> 8) * 11 / 10, 0, 8942898, 2, (GameHolder.engine.scale() * 320 >> 8) - 2, GameHolder.engine.scale() * 320 >> 8);
            GameHolder.engine.setColors(16777215, 16777215);
            GameHolder.engine.drawText(g, GameHolder.engine.getString(GameHolder.engine.menuKeys[GameHolder.engine.menuState][0]), 88, (208 - (((GameHolder.engine.scale() * 320 >> 8) - 2) * GameHolder.engine.menuSizes[GameHolder.engine.menuState] + (GameHolder.engine.scale() * 320 >> 8 >> 1 << 1) + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4) >> 1) + ((GameHolder.engine.scale() * 320 >> 8) * 11 / 10 >> 1), 3);
            GameHolder.drawBox(g, 5, (208 - (((GameHolder.engine.scale() * 320 >> 8) - 2) * GameHolder.engine.menuSizes[GameHolder.engine.menuState] + (GameHolder.engine.scale() * 320 >> 8 >> 1 << 1) + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4) >> 1) + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4, 165, ((GameHolder.engine.scale() * 320 >> 8) - 2) * GameHolder.engine.menuSizes[GameHolder.engine.menuState] + (GameHolder.engine.scale() * 320 >> 8 >> 1 << 1), 0, 11512417, 2, (GameHolder.engine.scale() * 320 >> 8) - 2, GameHolder.engine.scale() * 320 >> 8);
            for (int entry = 0; entry < GameHolder.engine.menuSizes[GameHolder.engine.menuState]; entry++) {
                GameHolder.engine.setColors(0, 0);
                // The cursor entry gets a 140 px highlight box at x 18 and white text.
                if (GameHolder.engine.menuCursor == entry) {
                    GameHolder.drawBox(g, 18, (208 - (((GameHolder.engine.scale() * 320 >> 8) - 2) * GameHolder.engine.menuSizes[GameHolder.engine.menuState] + (GameHolder.engine.scale() * 320 >> 8 >> 1 << 1) + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4) >> 1) + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4 + (GameHolder.engine.scale() * 320 >> 8 >> 1) + entry * ((GameHolder.engine.scale() * 320 >> 8) - 2), 140, GameHolder.engine.scale() * 320 >> 8, 0, 8942898, 2, (GameHolder.engine.scale() * 320 >> 8) - 2, GameHolder.engine.scale() * 320 >> 8);
                    GameHolder.engine.setColors(16777215, 16777215);
                }
                // Entry labels come from menuKeys[menuState][entry + 1]; index 0 holds the header.
                GameHolder.engine.drawText(g, GameHolder.engine.getString(GameHolder.engine.menuKeys[GameHolder.engine.menuState][entry + 1]), 88, (208 - (((GameHolder.engine.scale() * 320 >> 8) - 2) * GameHolder.engine.menuSizes[GameHolder.engine.menuState] + (GameHolder.engine.scale() * 320 >> 8 >> 1 << 1) + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4) >> 1) + (GameHolder.engine.scale() * 320 >> 8) * 11 / 10 + 4 + (GameHolder.engine.scale() * 320 >> 8 >> 1) + entry * ((GameHolder.engine.scale() * 320 >> 8) - 2) + (GameHolder.engine.scale() * 320 >> 8 >> 1), 3);
            }
        }
    }
}
