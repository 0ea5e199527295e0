/*
 * Loads game data from packed resources and draws text on a MIDP canvas. Binary tables are read
 * big-endian from "/35" by index, and a page of texts is read into one joined string with an
 * offset table. Animation frame sets are kept in parallel arrays indexed by set; runTable fills
 * and clears them by walking a record table. Settings live in a 72-byte buffer stored in record
 * store "S". applyFont records the font choice in currentFontFace, currentFontSize and
 * currentFontStyle, and the measuring and drawing methods read those fields, so applyFont must
 * run before any text call.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Bitmap-font measuring and drawing go through the static instance field rather than this, so
 * instance must be set before text is measured or drawn in bitmap mode.
 */
final class GameCanvas extends Canvas {
    int state;
    int subState;
    int[] intData;
    DataInputStream input;
    /**
     * Indexed by the page number passed to loadStrings, so valid pages are 0 to 5.
     */
    String[] pageResources = { "/37", "/38", "/36", "/39", "/40", "/41" };
    /**
     * Holds a single string: all texts of the loaded page joined end to end.
     */
    String[] pageText = null;
    /**
     * Number of text entries on the loaded page, as read from the page header.
     */
    short textCount = 0;
    /**
     * Row 0 holds textCount+1 start offsets into pageText[0]; entry i spans offset i up to offset
     * i+1.
     */
    int[][] textOffsets = null;
    Font font;
    /**
     * The fontFace given to applyFont; bit 31 set selects the bitmap font path everywhere.
     */
    int currentFontFace;
    /**
     * The fontSize given to applyFont. In bitmap mode the high 16 bits pick the frame set and the
     * low 16 the glyph base. In system mode the bits 0x80008000 request an outline.
     */
    int currentFontSize;
    /**
     * The font style after applyFont's size choice. In bitmap mode computeFontFlags uses it as the
     * extra spacing between glyphs.
     */
    int currentFontStyle;
    /**
     * Bitmap line height, taken by applyFont from glyph base+32.
     */
    int bitmapLineHeight;
    /**
     * Bitmap baseline distance, taken from glyph base+33; drawText uses it for the 0x40 anchor.
     */
    int bitmapBaseline;
    /**
     * Text colour in system mode; in bitmap mode, the first index into frameTable for the palette
     * row.
     */
    int color;
    /**
     * Outline colour in system mode; in bitmap mode, the second index into frameTable.
     */
    int currentOutlineColor;
    /**
     * Four per-frame tables per frame set. loadFrames fills [0] and [1] from one packed byte pair
     * and [2] and [3] from separate shorts. drawGlyphs adds [0] and [2] to get a glyph's advance.
     */
    short[][][] frameData;
    /**
     * Palettes from loadPalette, addressed as [palette][row][column] and holding 32-bit ARGB
     * values.
     */
    int[][][] frameTable;
    /**
     * Per set, sequenceCount+1 positions into frameRefs; sequence s uses the refs from entry s up
     * to entry s+1.
     */
    short[][] frameStarts;
    /**
     * Each ref packs a start position into frameData2 in its low 12 bits and a cell count in its
     * top 4 bits.
     */
    short[][] frameRefs;
    /**
     * Four shorts per cell, laid out in the order loadFrames reads them.
     */
    short[][] frameData2;
    /**
     * Every frame of a set receives the same value: the low byte of the file's flag word.
     */
    byte[][] frameFlags;
    short[][][] frameCells;
    Image[][] imageCache;
    int selection;
    int viewOffset;
    int bufferSize;
    public static GameCanvas instance = null;
    /**
     * Only the first 61 bytes are written to the record store; bytes 61 to 71 are runtime-only.
     */
    byte[] saveData = new byte[72];

    /**
     * Reads ints.length*4 bytes and packs each group of four big-endian; for example, bytes 00 01
     * 02 03 give 0x00010203. Masking with 0xFF stops negative bytes from sign-extending into the
     * higher bits.
     */
    private void readInts(int[] ints) {
        byte[] bytes = new byte[ints.length * 4];
        readBytes(bytes, 0, bytes.length);
        for (int k = 0; k < ints.length; k++) ints[k] = (bytes[k * 4] & 0xFF) << 24 | (bytes[k * 4 + 1] & 0xFF) << 16 | (bytes[k * 4 + 2] & 0xFF) << 8 | bytes[k * 4 + 3] & 0xFF;
    }

    /**
     * The directory at the start of "/35" has one two-byte entry per item, so openResource is
     * given index*2. The entry is read unsigned, and the skip subtracts the two bytes just
     * consumed. A count short then sizes the array, and the ints follow.
     */
    private int[] loadIntArray(int index) {
        openResource("/35", 0 + index * 2);
        skipBytes((readShort() & 0xFFFF) - 2);
        int[] ints = new int[readShort()];
        readInts(ints);
        closeStream();
        return ints;
    }

    /**
     * Same directory lookup in "/35" as loadIntArray, but reads a counted run of shorts.
     */
    private short[] loadShortArray(int index) {
        openResource("/35", 0 + index * 2);
        skipBytes((readShort() & 0xFFFF) - 2);
        short[] shorts = new short[readShort()];
        readShorts(shorts);
        closeStream();
        return shorts;
    }

    /**
     * Same directory lookup as loadIntArray, but reads a counted run of raw bytes.
     */
    private byte[] loadByteArray(int index) {
        openResource("/35", 0 + index * 2);
        skipBytes((readShort() & 0xFFFF) - 2);
        byte[] bytes = new byte[readShort()];
        readBytes(bytes, 0, bytes.length);
        closeStream();
        return bytes;
    }

    /**
     * After the directory lookup, a row count is read, then each row is read with its own count.
     */
    private int[][] loadIntMatrix(int index) {
        openResource("/35", 0 + index * 2);
        skipBytes((readShort() & 0xFFFF) - 2);
        int[][] matrix = new int[readShort()][];
        for (int k = 0; k < matrix.length; k++) {
            matrix[k] = new int[readShort()];
            readInts(matrix[k]);
        }
        closeStream();
        return matrix;
    }

    /**
     * Same layout as loadIntMatrix, with short elements.
     */
    private short[][] loadShortMatrix(int index) {
        openResource("/35", 0 + index * 2);
        skipBytes((readShort() & 0xFFFF) - 2);
        short[][] matrix = new short[readShort()][];
        for (int k = 0; k < matrix.length; k++) {
            matrix[k] = new short[readShort()];
            readShorts(matrix[k]);
        }
        closeStream();
        return matrix;
    }

    /**
     * Returns null if Image.createImage throws, for example when the path is absent or memory runs
     * out. Callers keep that null as the stored image.
     */
    private Image loadImage(String path) {
        updateLoading();
        // Asks for a collection and yields before the allocation, so memory freed by earlier
        // releases can be reused.
        synchronized(this) {
            System.gc();
            try {
                Thread.sleep(0L);
            } catch (Exception e) {}
        }
        try {
            Image image = Image.createImage(path);
            updateLoading();
            synchronized(this) {
                System.gc();
                try {
                    Thread.sleep(0L);
                } catch (Exception e) {}
            }
            return image;
        } catch (Exception e) {}
        return null;
    }

    // action 0 loads the resources of a group, 1 releases them, 2 looks up an entry by name
    private Object runTable(int action, Object key) {
        Integer found = null;
        int total = 0;
        int count;
        if (action == 2) count = entries.length; else count = entryIndex[((Integer)key).intValue()].length;
        int row = 0;
        while (row < count) {
            int step = 0;
            Object[] record;
            if (action == 2) record = entries[row]; else record = entries[entryIndex[((Integer)key).intValue()][row]];
            step++;
            int type = ((Integer)record[0]).intValue();
            int skip = 0;
            // Type 8 rows carry no loaded flag, so action 0 handles them every time and action 1
            // leaves them alone.
            if (type == 8) {
            } else {
                if (action == 0) {
                    // Marks the row loaded before its data is read, which also moves step past the
                    // flag to the path or index slot.
                    if (!((Boolean)record[1]).booleanValue()) {
                        step++;
                        record[1] = new Boolean(true);
                    } else {
                        skip = 1;
                    }
                }
                if (action == 1) {
                    // step is 1 here, so the flag is cleared and step moves on to the slot that
                    // holds the loaded data.
                    if (((Boolean)record[step]).booleanValue()) {
                        record[step++] = new Boolean(false);
                    } else {
                        skip = 1;
                    }
                }
            }
            if (skip == 0) {
                if (type == 0) {
                    if (action == 0) {
                        String path = (String)record[step++];
                        int frameIndex = ((Integer)record[step++]).intValue();
                        ((Integer)record[step++]).intValue();
                        loadFrames(path, frameIndex);
                    }
                    if (action == 1) {
                        step++;
                        releaseFrames(((Integer)record[step++]).intValue());
                    }
                    if (action == 2) {
                        // During a lookup step is still 1, so record[2] is compared, which is the
                        // path for type 0.
                        if (((String)record[step + 1]).compareTo((String)key) == 0) {
                            found = new Integer(row);
                            break;
                        }
                    }
                }
                if (type == 1) {
                    if (action == 0) {
                        // Java evaluates the left index before the right side. With step at 2, the
                        // image loaded from the path in record[3] is stored into record[2], and
                        // step ends at 4.
                        record[step++] = loadImage((String)record[step++]);
                    }
                    if (action == 1) {
                        record[step++] = null;
                    }
                    if (action == 2) {
                        // For type 1 the image slot comes first, so the path compared is
                        // record[3].
                        if (((String)record[step + 2]).compareTo((String)key) == 0) {
                            found = new Integer(row);
                            break;
                        }
                    }
                }
                if (type == 2) {
                    // Same slot order as images: the data goes into record[2] and the resource
                    // index comes from record[3].
                    if (action == 0) record[step++] = loadByteArray(((Integer)record[step++]).intValue());
                    if (action == 1) record[step++] = null;
                }
                if (type == 3) {
                    if (action == 0) record[step++] = loadShortArray(((Integer)record[step++]).intValue());
                    if (action == 1) record[step++] = null;
                }
                if (type == 4) {
                    if (action == 0) record[step++] = loadIntArray(((Integer)record[step++]).intValue());
                    if (action == 1) record[step++] = null;
                }
                if (type == 6) {
                    if (action == 0) record[step++] = loadShortMatrix(((Integer)record[step++]).intValue());
                    if (action == 1) record[step++] = null;
                }
                if (type == 7) {
                    if (action == 0) record[step++] = loadIntMatrix(((Integer)record[step++]).intValue());
                    if (action == 1) record[step++] = null;
                }
                if (type == 8) {
                    if (action == 0) {
                        // Type 8 rows hold four ints: two are passed straight to cacheImages, and
                        // the last two select a palette row in frameTable.
                        cacheImages(((Integer)record[step++]).intValue(), ((Integer)record[step++]).intValue(), instance.frameTable[((Integer)record[step++]).intValue()][((Integer)record[step]).intValue()]);
                    }
                }
            }
            row++;
            // Progress is updated after every row, whether it was processed or skipped.
            updateLoading();
            synchronized(this) {
                System.gc();
                try {
                    Thread.sleep(0L);
                } catch (Exception e) {}
            }
        }
        updateLoading();
        synchronized(this) {
            System.gc();
            try {
                Thread.sleep(0L);
            } catch (Exception e) {}
        }
        return found;
    }

    /**
     * Reads a count short, then that many length-prefixed byte texts, appending each to
     * pageText[0] and recording its start offset. For example, texts "ab" and "xyz" give "abxyz"
     * with offsets {0, 2, 5}. Each call replaces the previously loaded page. Any exception is
     * swallowed, which can leave the page partly loaded.
     */
    private void loadStrings(int index) {
        try {
            openResource(pageResources[index], 0);
            textCount = readShort();
            textOffsets = new int[1][textCount + 1];
            pageText = new String[1];
            pageText[0] = new String();
            int entry = 0;
            int offset = 0;

            for (; entry < textCount; entry++) {
                short length;
                // The stored length is one more than the number of text bytes kept; readFlag is
                // then called before the next entry.
                byte[] raw = new byte[length = (short)((length = readShort()) - 1)];
                readBytes(raw);
                readFlag();
                char[] chars = new char[length];
                for (int i = 0; i < length; i++) {
                    // Byte value -73 is replaced with 35 before it is widened to a char.
                    if (raw[i] == -73) {
                        raw[i] = 35;
                    }
                    chars[i] = (char)raw[i];
                    // Masking makes each byte unsigned, so stored values 128 to 255 become chars
                    // 128 to 255 instead of negative-derived values.
                    chars[i] = (char)(chars[i] & 0xFF);
                }
                String text = new String(chars);
                pageText[0] = new StringBuffer().append(pageText[0]).append(text).toString();
                textOffsets[0][entry] = offset;
                offset += length;
            }
            // The closing offset lets getString always read entry index+1, even for the last text.
            textOffsets[0][entry] = offset;
            closeStream();
        } catch (Exception e) {}
    }

    /**
     * Valid indices are 0 to textCount-1; index textCount would read past the textCount+1 offsets.
     */
    private String getString(int index) {
        return pageText[0].substring(textOffsets[0][index], textOffsets[0][(index + 1)]);
    }

    /**
     * Opens the store, creating it if needed, and returns false when it holds no records.
     * Otherwise it copies record 1 into data. If data is too small for the record, getRecord
     * throws, and the store is closed with false returned.
     */
    private static boolean readRecord(String name, byte[] data) {
        boolean loaded = false;
        RecordStore store = null;

        try {
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }

            store.getRecord(1, data, 0);
            store.closeRecordStore();
            loaded = true;
        }

        catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {}
            }
        }
        return loaded;
    }

    /**
     * The first write adds record 1; later writes overwrite it with the first length bytes of
     * data. Failures are ignored after the store is closed.
     */
    private static void writeRecord(String name, byte[] data, int length) {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) store.addRecord(data, 0, length); else store.setRecord(1, data, 0, length);
            store.closeRecordStore();
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e1) {}
            }
        }
    }

    // bit 31 of fontFace selects the bitmap font, otherwise a system font is picked
    private void applyFont(Graphics graphics, int fontFace, int fontSize, int fontStyle, int textColor, int outlineColor) {
        // Bitmap path: the line height and baseline come from glyph entries base+32 and base+33 of
        // the chosen frame set, each summing tables [1] and [3].
        if ((fontFace & 0x80000000) != 0) {
            int row = fontSize >> 16;
            int col = fontSize & 0xFFFF;
            this.bitmapLineHeight = this.frameData[1][row][(32 + col)] + this.frameData[3][row][(32 + col)];
            this.bitmapBaseline = this.frameData[1][row][(33 + col)] + this.frameData[3][row][(33 + col)];
        }
        else {
            // The top bit of each 16-bit half is a flag, so it is masked off before the value
            // reaches Font.getFont.
            int face = fontFace & 0x7FFF7FFF;
            int size = fontSize & 0x7FFF7FFF;
            int maxHeight = fontStyle & 0x7FFF7FFF;
            int styleFlags = fontStyle & 0x80008000;
            // fontSize is passed as the MIDP style argument and fontStyle as the size. When bit 31
            // of fontStyle is set, its other bits give a maximum height. The largest of SIZE_LARGE
            // (16), SIZE_MEDIUM (0) and SIZE_SMALL (8) that fits is chosen, falling back to small.
            // For example, with a limit of 14 and a large height of 16, medium is tried next.
            if ((fontStyle & 0x80000000) != 0) {
                int sizeChoice = 16;
                if (Font.getFont(face, size, 16).getHeight() > maxHeight) {
                    sizeChoice = 0;
                    if (Font.getFont(face, size, 0).getHeight() > maxHeight) sizeChoice = 8;
                }
                // The flag bits are kept in fontStyle so currentFontStyle still records them; they
                // are masked out for getFont.
                fontStyle = sizeChoice | styleFlags;
            }
            Font newFont = Font.getFont(face, size, fontStyle & 0x7FFF7FFF);
            // graphics may be null when the font is being set only for measuring.
            if (graphics != null) graphics.setFont(newFont);
            this.font = newFont;
        }
        this.color = textColor;
        this.currentOutlineColor = outlineColor;
        this.currentFontFace = fontFace;
        this.currentFontSize = fontSize;
        this.currentFontStyle = fontStyle;
    }

    /**
     * Changes the colours or palette indices without touching the font state.
     */
    private void setColors(int textColor, int outlineColor) {
        this.color = textColor;
        this.currentOutlineColor = outlineColor;
    }

    private int getFontHeight() {
        // The outline bits add 2 pixels in system mode, one for each side.
        if ((this.currentFontFace & 0x80000000) != 0) return this.bitmapLineHeight; else return this.font.getHeight() + ((this.currentFontSize & 0x80008000) != 0 ? 2 : 0);
    }

    private int getStringWidth(String text) {
        // Bitmap width comes from a drawGlyphs pass with null graphics, which measures without
        // drawing.
        if ((this.currentFontFace & 0x80000000) != 0) return instance.drawGlyphs(null, text, 0, 0, computeFontFlags(), this.currentFontSize, null); else return this.font.stringWidth(text) + ((this.currentFontSize & 0x80008000) != 0 ? 2 : 0);
    }

    private int computeFontFlags() {
        // Starts from the base glyph spacing. Setting 0x8000 makes drawGlyphs treat the value as a
        // fixed advance per character.
        int fontFlags = this.currentFontStyle;
        if ((this.currentFontFace & 0x7FFFFFFF) == 32) fontFlags |= 0x8000;
        if ((this.currentFontFace & 0x7FFFFFFF) == 32768) {
            // For face 32768 the fixed advance is the spacing plus glyph width entry base+16. For
            // example, spacing 2 and width 7 give 9|0x8000, so every character advances 9.
            fontFlags = (fontFlags + this.frameData[0][(this.currentFontSize >> 16)][(16 + (this.currentFontSize & 0xFFFF))]) | 0x8000;
        }
        return fontFlags;
    }

    private String[] wrapText(String text, int maxWidth, int tabSpaces) {
        // Output is limited to 100 lines by this buffer.
        String[] lines = new String[100];
        int lineCount = 0;
        if (text.length() == 0) return new String[] { "" };
        int hasSpace = 0;
        int hasNewline = 0;
        int hasTab = 0;
        int hasBreak = 0;
        String line = "";
        String word = "";
        int pos = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        // The width of "a a" minus two single "a" widths is one space, including any letter
        // spacing the font adds.
        int spaceWidth = getStringWidth("a a") - (getStringWidth("a") << 1);
        while (pos < text.length()) {
            char ch;
            // A space ends a word; '\n' ends both the word and the line; a tab ends the word and
            // later indents the next one.
            if ((ch = text.charAt(pos++)) == ' ') hasSpace = 1; else if (ch == '\n') {
                hasSpace = 1;hasBreak = 1;hasNewline = 1;
            } else if (ch == '\t') hasSpace = hasTab = 1;
            else word = new StringBuffer().append(word).append(ch).toString();
            // The end of the text acts like a space and a newline, so the last word and line are
            // flushed.
            if (pos == text.length()) hasSpace = hasNewline = hasBreak = 1;
            while (hasSpace != 0 || hasNewline != 0) {
                if (hasSpace != 0) {
                    hasSpace = 0;
                    if (wordWidth == 0) wordWidth = getStringWidth(word);
                    // A word wider than maxWidth is not split; on an empty line it is stored as the
                    // current line as it is, else it overflows below and is retried on a new line.
                    if (wordWidth > maxWidth && line.length() == 0) {
                        line = word;lineWidth = wordWidth;
                        hasBreak = 0;
                        word = "";wordWidth = 0;
                    } else {
                        String prefix = line;
                        int extra = lineWidth;
                        if (prefix.length() > 0 && word.length() > 0) {
                            prefix = new StringBuffer().append(prefix).append(" ").toString();
                            extra += spaceWidth;
                        }
                        String candidate = new StringBuffer().append(prefix).append(word).toString();
                        int totalWidth;
                        // If the word does not fit, both flags are set so the loop emits the
                        // current line and retries the word on an empty line. For example, line
                        // width 40, space 4 and word 10 give 54, which exceeds 50; the word then
                        // starts a new line at width 10.
                        if ((totalWidth = extra + wordWidth) > maxWidth)
                            hasNewline = hasSpace = 1;
                        else {
                            line = candidate;
                            lineWidth = totalWidth;
                            hasBreak = 0;
                            word = "";wordWidth = 0;
                        }
                    }
                }
                if (hasNewline != 0) {
                    hasNewline = 0;
                    lines[(lineCount++)] = line;
                    line = "";lineWidth = 0;
                }
                // hasBreak survives only when a forced break came while the word still did not
                // fit. It schedules a second line end so that the line holding the carried word is
                // also emitted.
                if (hasBreak != 0) {
                    hasBreak = 0;
                    hasNewline = 1;
                }
            }
            // The spaces are added after the loop, so they lead the next word instead of trailing
            // the finished one.
            if (hasTab != 0) {
                hasTab = 0;
                for (int spaces = 0; spaces < tabSpaces; spaces++)
                    word = new StringBuffer().append(word).append(" ").toString();
            }
        }
        // Copies the lines into an exact-length array and clears the buffer entries.
        String[] result = new String[lineCount];
        while (--lineCount >= 0) {
            result[lineCount] = lines[lineCount];
            lines[lineCount] = null;
        }
        return result;
    }

    /**
     * flags are MIDP Graphics anchors: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32,
     * BASELINE 64. In bitmap mode drawGlyphs draws from the top-left, so anchors are applied by
     * moving x and y by the measured width, line height or baseline.
     */
    private void drawText(Graphics graphics, String text, int x, int y, int flags) {
        if ((this.currentFontFace & 0x80000000) != 0) {
            int textWidth = instance.drawGlyphs(null, text, 0, 0, computeFontFlags(), this.currentFontSize, null);
            if ((flags & 0x1) != 0) x -= (textWidth >> 1);
            if ((flags & 0x8) != 0) x -= (textWidth - 1);
            if ((flags & 0x20) != 0) y -= (this.bitmapLineHeight - 1);
            if ((flags & 0x2) != 0) y -= (this.bitmapLineHeight >> 1);
            if ((flags & 0x40) != 0) y -= (this.bitmapBaseline - 1);
            // The palette row chosen by color and currentOutlineColor colours the glyphs.
            instance.drawGlyphs(graphics, text, x, y, computeFontFlags(), this.currentFontSize, instance.frameTable[this.color][this.currentOutlineColor]);
        } else {
            int offset = 0;
            // With an outline, the anchor is moved one pixel inward so the outline stays inside
            // the anchored box.
            if ((this.currentFontSize & 0x80008000) != 0) offset = 1;
            if ((flags & 0x4) != 0) x += offset;
            if ((flags & 0x8) != 0) x -= offset;
            // MIDP drawString rejects VCENTER. It is replaced with BOTTOM after moving y down
            // about 134/256 of the font height; a height of 16 gives (2144+128)>>8 = 8.
            if ((flags & 0x2) != 0) {
                y += (this.font.getHeight() * 134 + 128 >> 8);
                flags = flags & ~0x2 | 0x20;
            }
            if ((flags & 0x20) != 0) y -= offset;
            if ((flags & 0x10) != 0) y += offset;
            if ((this.currentFontSize & 0x80008000) != 0) {
                graphics.setColor(this.currentOutlineColor);
                // Only bit 31 draws the four offset copies in the outline colour; bit 15 alone
                // only reserves the extra pixel.
                if ((this.currentFontSize & 0x80000000) != 0) {
                    graphics.drawString(text, x + 1, y, flags);
                    graphics.drawString(text, x - 1, y, flags);
                    graphics.drawString(text, x, y + 1, flags);
                    graphics.drawString(text, x, y - 1, flags);
                }
            }
            graphics.setColor(this.color);
            graphics.drawString(text, x, y, flags);
        }
    }

    private int drawLines(Graphics graphics, String[] lines, int x, int y, int spacing, int first, int count, int flags) {
        // spacing is 8.8 fixed point, where 256 means one font height. A height of 12 with spacing
        // 384 gives (4608+128)>>8 = 18.
        int lineHeight = getFontHeight() * spacing + 128 >> 8;
        if (first < 0) first = 0;
        // A count of -1, or a count past the end, draws all lines from first onward.
        if (count == -1 || count > lines.length - first) count = lines.length - first;
        // Bit 0x20000 centres the block vertically on y, and 0x200000 makes y its last line. Only
        // the low 16 bits go on to drawText as anchors.
        if ((flags & 0x20000) != 0) y -= (count - 1) * lineHeight >> 1;
        if ((flags & 0x200000) != 0) y -= (count - 1) * lineHeight;
        int drawFlags = flags & 0xFFFF;
        for (int index = first; index < first + count; index++) {
            drawText(graphics, lines[index], x, y, drawFlags);
            y += lineHeight;
        }
        // Returns the height of the drawn block, count times the line step.
        return lineHeight * count;
    }

    // writes the default save record
    private void writeDefaultSettings() {
        // Clears the whole buffer, sets the fixed default bytes, then stores only the first 61
        // bytes.
        for (int k = 0; k < saveData.length; k++) saveData[k] = 0;
        saveData[31] = -78;
        saveData[32] = -76;
        saveData[33] = 65;
        saveData[34] = 71;
        saveData[1] = 1;
        saveData[59] = 1;
        writeRecord("S", saveData, 61);
    }

    private void loadSettings() {
        // A missing or unreadable record is replaced with the defaults, which are also written
        // back.
        if (!readRecord("S", saveData)) writeDefaultSettings();
        // The runtime-only tail and byte 0 are always zeroed after loading, whatever was stored.
        for (int k = 61; k < saveData.length; k++) saveData[k] = 0;
        saveData[0] = 0;
    }

    /**
     * Drops every cached image row first, then allocates fresh outer arrays for count frame sets
     * and tableCount palettes. All earlier frame sets and palettes are lost, so this must run
     * before loadFrames and loadPalette, and their indices must stay below these sizes.
     */
    private void allocateTables(int count, int tableCount) {
        if (imageCache != null) {
            int row = 0;
            while (row < imageCache.length) {
                int col = 0;
                while (imageCache[row] != null && col < imageCache[row].length) {
                    imageCache[row][col] = null;
                    synchronized(this) {
                        System.gc();
                        try {
                            Thread.sleep(0L);
                        } catch (Exception e) {}
                        col++;
                    }
                }
                imageCache[row] = null;
                synchronized(this) {
                    System.gc();
                    try {
                        Thread.sleep(0L);
                    } catch (Exception e) {}
                    row++;
                }
            }
        }
        updateLoading();
        frameData = new short[4][count][];
        frameTable = new int[tableCount][][];
        frameStarts = new short[count][];
        frameRefs = new short[count][];
        frameData2 = new short[count][];
        frameFlags = new byte[count][];
        frameCells = new short[count][][];
        imageCache = new Image[count][];
        updateLoading();
        synchronized(this) {
            System.gc();
            try {
                Thread.sleep(0L);
            } catch (Exception e) {}
        }
    }

    private void loadFrames(String path, int index) {
        // Header layout: two ignored shorts, then the flag word, frame count, sequence count, ref
        // count and cell total, then three more ignored shorts.
        openResource(path, 0);
        readShort();
        readShort();
        short fileFlags = readShort();
        short frameTotal = readShort();
        short sequenceCount = readShort();
        short refCount = readShort();
        short cellTotal = readShort();
        readShort();
        readShort();
        readShort();
        synchronized(this) {
            System.gc();
            try {
                Thread.sleep(0L);
            } catch (Exception e) {}
        }
        this.frameStarts[index] = new short[sequenceCount + 1];
        this.frameRefs[index] = new short[refCount];
        this.frameData2[index] = new short[4 * cellTotal];
        this.frameData[0][index] = new short[frameTotal];
        this.frameData[1][index] = new short[frameTotal];
        this.frameData[2][index] = new short[frameTotal];
        this.frameData[3][index] = new short[frameTotal];
        this.frameFlags[index] = new byte[frameTotal];
        this.frameCells[index] = new short[frameTotal][];
        this.imageCache[index] = new Image[frameTotal];
        int frame = 0;
        while (frame < frameTotal) {
            updateLoading();
            this.frameFlags[index][frame] = (byte)(fileFlags & 0xFF);
            int flagWord;
            // bit 0x4000 marks a frame that reuses the data of an earlier one
            if (((flagWord = readShort() & 0xFFFF) & 0x4000) == 16384) {
                // Only bit 14 is cleared, so 0x4003 names frame 3. That frame must come earlier,
                // and its cell array is shared by reference rather than copied.
                int baseFrame = flagWord & 0xFFFFBFFF;
                this.frameData[0][index][frame] = this.frameData[0][index][baseFrame];
                this.frameData[1][index][frame] = this.frameData[1][index][baseFrame];
                this.frameData[2][index][frame] = this.frameData[2][index][baseFrame];
                this.frameData[3][index][frame] = this.frameData[3][index][baseFrame];
                this.frameCells[index][frame] = this.frameCells[index][baseFrame];
            } else {
                short packedPair = readShort();
                // High byte to table 0, low byte to table 1; 0x0A0C gives 10 and 12. When there is
                // no reuse bit, flagWord is the number of shorts in the frame's cell array.
                this.frameData[0][index][frame] = (short)((packedPair & 0xFF00) >> 8);
                this.frameData[1][index][frame] = (short)(packedPair & 0xFF);
                this.frameData[2][index][frame] = readShort();
                this.frameData[3][index][frame] = readShort();
                this.frameCells[index][frame] = new short[flagWord];
                readShorts(this.frameCells[index][frame]);
            }
            synchronized(this) {
                System.gc();
                try {
                    Thread.sleep(0L);
                } catch (Exception e) {}
                frame++;
            }
        }
        short refPos = 0;
        int cellPos = 0;
        for (int seq = 0; seq < sequenceCount; seq++) {
            updateLoading();
            // The number of refs in the sequence sits in the high byte of its header short.
            int entryCount = (readShort() & 0xFF00) >> 8;
            this.frameStarts[index][seq] = refPos;
            int entryNo = 0;
            while (entryNo < entryCount) {
                short cellHeader;
                int cellRun = ((cellHeader = readShort()) & 0xF000) >> 12;
                // The top 4 bits of the header give a run of 0 to 15 cells. The ref packs the
                // current cell position with that run; position 8 with a run of 3 gives 0x3008.
                // Positions above 4095 do not fit the 12 bits.
                this.frameRefs[index][refPos] = (short)(cellPos & 0xFFF | (cellRun & 0xF) << 12);
                for (int cell = 0; cell < cellRun; cell++) {
                    this.frameData2[index][(cellPos + 0)] = readShort();
                    this.frameData2[index][(cellPos + 1)] = readShort();
                    short packedCell = readShort();
                    this.frameData2[index][(cellPos + 2)] = (short)(packedCell & 0x3FFF);
                    // Low 14 bits go to slot 2. The shift is arithmetic on a short, so 0xC005
                    // gives 5 and -1.
                    this.frameData2[index][(cellPos + 3)] = (short)(packedCell >> 14);
                    cellPos += 4;
                }
                refPos = (short)(refPos + 1);
                synchronized(this) {
                    System.gc();
                    try {
                        Thread.sleep(0L);
                    } catch (Exception e) {}
                    entryNo++;
                }
            }
        }
        // The closing position ends the last sequence's range.
        this.frameStarts[index][sequenceCount] = refPos;
        closeStream();
        updateLoading();
        synchronized(this) {
            System.gc();
            try {
                Thread.sleep(0L);
            } catch (Exception e) {}
        }
    }

    /**
     * Clears one set's arrays but leaves the outer arrays sized, so the same index can be loaded
     * again.
     */
    private void releaseFrames(int index) {
        this.frameStarts[index] = null;
        this.frameRefs[index] = null;
        this.frameData2[index] = null;
        this.frameData[0][index] = null;
        this.frameData[1][index] = null;
        this.frameData[2][index] = null;
        this.frameData[3][index] = null;
        this.frameFlags[index] = null;
        this.frameCells[index] = null;
        this.imageCache[index] = null;
        updateLoading();
        synchronized(this) {
            System.gc();
            try {
                Thread.sleep(0L);
            } catch (Exception e) {}
        }
    }

    private void loadPalette(String path, int index, int offset) {
        openResource(path, offset);
        short width = readShort();
        short height = readShort();
        // Reads width and height shorts, then height rows of width 16-bit entries.
        this.frameTable[index] = new int[height][];
        for (int row = 0; row < height; row++) {
            this.frameTable[index][row] = new int[width];
            short[] rowData = new short[width];
            // For example, 0xF8C4 becomes 0xFF80C040: the alpha nibble is duplicated and each
            // colour nibble becomes the high half of its channel.
            readShorts(rowData);
            // expands 4-bit ARGB entries to 32-bit colours
            for (int col = 0; col < width; col++)
                this.frameTable[index][row][col] = (rowData[col] & 0xF000) << 16 | (rowData[col] & 0xF000) << 12 | (rowData[col] & 0xF00) << 12 | (rowData[col] & 0xF0) << 8 | (rowData[col] & 0xF) << 4;
        }
        closeStream();
        updateLoading();
        synchronized(this) {
            System.gc();
            try {
                Thread.sleep(0L);
            } catch (Exception e) {}
        }
    }

    // draws text with the bitmap font, or only measures it when graphics is null
    private int drawGlyphs(Graphics graphics, String text, int x, int y, int flags, int packed, int[] frameRow) {
        // packed carries the frame set in its high 16 bits and the glyph base in its low 16. A
        // character maps to glyph base + (char - ' ').
        int frameSet = packed >> 16;
        int glyphBase = packed & 0xFFFF;
        int lastX = 0;
        int fixedAdvance = 0;
        // Flags with bit 15 set and bit 31 clear switch to fixed advance equal to the remaining
        // bits. Otherwise flags is the spacing added after each glyph.
        if ((flags & 0x80008000) == 32768) flags = fixedAdvance = flags & 0xFFFF7FFF;
        for (int index = 0; index < text.length();) {
            int glyph;
            // Glyphs 0 and 128 are blanks: they advance by the fixed width or by table 0 at
            // base+73, and nothing is drawn.
            if ((glyph = glyphBase + (text.charAt(index++) - ' ')) == 0 || glyph == 128) {
                if (fixedAdvance != 0) x += fixedAdvance; else x += this.frameData[0][frameSet][(glyphBase + 73)];
            } else {
                int drawX = x;
                if (fixedAdvance != 0) {
                    // In fixed mode the glyph is centred in its cell, because the minus binds
                    // before the shift. An advance of 10 and a width of 6 move it right by 2.
                    drawX += fixedAdvance - (this.frameData[0][frameSet][glyph] + this.frameData[2][frameSet][glyph]) >> 1;
                    x += fixedAdvance;
                } else {
                    x += (this.frameData[0][frameSet][glyph] + this.frameData[2][frameSet][glyph]);
                }
                // drawFrame receives the set and glyph packed the same way, plus the palette row.
                if (graphics != null) drawFrame(graphics, drawX, y, frameSet << 16 | glyph, 0, frameRow);
            }
            lastX = x;
            if (fixedAdvance == 0) x += flags;
        }
        // The returned x excludes the trailing spacing, so a pass started at 0 gives the text
        // width.
        return lastX;
    }
}
