/*
 * Draws the game's menu screens onto a Canvas, choosing which parts appear from the bits of
 * drawFlags: a scrolling list of text entries, a stage strip, a level panel with preview and best
 * time, a table of tracks with times and medals, a grid of collected items, and a choice screen
 * with an image and wrapped text. All parts read progress from the 72-byte saveData array reached
 * through the static instance, and they share one two-phase animation: animPhase 1 slides elements
 * out and phase 2 slides them back, with animStep and entryAnimStep counting from 0 to 4. The
 * caller must fill the entry arrays, entryTotal, pageSize, rowCount and the animation fields
 * before drawScreen runs. Pixel layout assumes a 176-pixel-wide screen and is built from the
 * current font height, so most positions change when the font changes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas
{
    /**
     * The fields from here to saveData carry state between the code that sets up a screen and
     * drawScreen, which only reads them apart from the animation offsets and color.
     */
    int cursor;
    int selectedIndex;
    int[] sineTable;
    DataInputStream dataStream;
    int textOffsets[][] = null;
    Font font;
    int focusState;
    int color;
    short[][][] frameData;
    int[][][] frameTable;
    int drawFlags;
    int entryTotal;
    int spare;
    int scrollPosition;
    short[] entryWidths;
    short[] entryY;
    short[] entryFlags;
    String[] entryTexts;
    int firstVisible;
    int pageSize;
    int levelIndex;
    int selectedRow;
    int rowCount;
    int keyCode;
    short[][] itemRegions;
    /**
     * Four string keys looked up through getString and indexed by a group number from 0 to 3,
     * which comes from itemData[..][9] for the level panel and from saveData[68] for the track
     * table.
     */
    static int[] menuTextKeys =
    {
        63, 64, 65, 66
    };
    /**
     * animFrame is the first wrapped line shown in the item-grid text; drawScreen clamps it so a
     * full page of lines stays visible.
     */
    int animFrame;
    /**
     * animPhase 0 means no animation, 1 means sliding out as animStep rises to 4, and 2 means
     * sliding back in as animStep rises to 4.
     */
    int animPhase;
    int animStep;
    int entryAnimStep;
    /**
     * slideOffset, slideX, panelShiftX and panelShiftY are recomputed from animStep on each frame
     * while animPhase is set; with animPhase 0 they keep whatever was last stored.
     */
    int slideOffset;
    int slideX;
    int panelShiftX;
    int panelShiftY;
    /**
     * Static handle to the canvas, through which drawScreen reads saveData, frameTable and the
     * font height.
     */
    public static GameCanvas instance = null;
    /**
     * Save bytes as drawScreen uses them: 5 plus a track index holds that track's best time in
     * seconds as an unsigned byte, with 0 meaning no time; 35 plus an index holds a flag in bit 0
     * and a count in the bits above it; 58, 65, 66, 67 and 68 hold single progress and selection
     * values.
     */
    byte[] saveData = new byte[72];

    // Draws every screen part whose bit is set in drawFlags.
    private void drawScreen(Graphics g)
    {
        // Bit 0x2000 picks one of two applyFont settings: the flagged form passes
        // Integer.MIN_VALUE and 0 where the default passes 0 and 0xFFFFFF.
        if((drawFlags & 0x2000) != 0)
            applyFont(g, 64, Integer.MIN_VALUE, -2147483631, 0, 0xCCCCCC);
        else
            applyFont(g, 64, 0, -2147483631, 0xFFFFFF, 0xCCCCCC);
        // In the list view the whole list slides by up to 204 pixels: phase 1 gives 0, 51, 102,
        // 153, 204 as animStep goes from 0 to 4, and phase 2 runs the same values backwards, for
        // example step 1 gives 204 * 3 / 4 = 153.
        if((drawFlags & 2) != 0 && animPhase != 0)
        {
            if(animPhase == 1)
                slideOffset = 204 * animStep / 4;
            else
            if(animPhase == 2)
                slideOffset = 204 * (4 - animStep) / 4;
        }
        // Rows below startIndex are header lines that get no own box and are centred; startIndex
        // stays 0 unless bit 8 is set, and then it is entryTotal - 2, so only the last two entries
        // get boxes.
        int startIndex = 0;
        if((drawFlags & 8) != 0)
        {
            startIndex = entryTotal - 2;
            // Because + binds tighter than >>, x is (27 + 17 - width("Mi")) >> 1; with a width of
            // 12 that is 32 >> 1 = 16 and the box is 149 - 5 = 144 wide. The height covers
            // startIndex - 1 header lines at about 0.75 font height plus 4 each: a 14-pixel font
            // gives (2816 >> 8) + 4 = 15 per line.
            drawRoundBox(g, 27 + (17 - getStringWidth("Mi")) >> 1, entryY[0] + scrollPosition - 2, 149 - (17 - getStringWidth("Mi")),
                    ((instance.getFontHeight() * 192 + 128 >> 8) + 4) * (startIndex - 1) + 4, 0, 0xFFFFFF, 2,
                    (instance.getFontHeight() * 288 >> 8) - 2, instance.getFontHeight() * 288 >> 8);
        }
        for(int i = 0; i < entryTotal; i++)
        {
            String s = entryTexts[i];
            // entryWidths holds each entry's x position rather than a width, and the per-row slide
            // animation below changes only the local copy.
            short itemX = entryWidths[i];
            // With bit 2 the entry is drawn only while its y lies inside the block of whole
            // font-height rows centred in 180 pixels. For a 14-pixel font 180 / 14 = 12 rows fill
            // 168 pixels, leaving a 6-pixel margin, so y must be at least 6 and below 174. Here
            // scrollPosition is counted in font-height units, unlike the boxed rows below, which
            // add it in pixels.
            if((drawFlags & 2) != 0 && entryY[i] + scrollPosition * (instance.getFontHeight() * 256 >> 8) + slideOffset < 180 / (instance.getFontHeight() * 256 >> 8)
                    * (instance.getFontHeight() * 256 >> 8) + (180 - 180 / (instance.getFontHeight() * 256 >> 8) * (instance.getFontHeight() * 256 >> 8)) / 2
                    && entryY[i] + scrollPosition * (instance.getFontHeight() * 256 >> 8) + slideOffset
                    >= (180 - 180 / (instance.getFontHeight() * 256 >> 8) * (instance.getFontHeight() * 256 >> 8)) / 2)
            {
                color = 0;
                drawText(g, s, itemX, entryY[i] + scrollPosition * (instance.getFontHeight() * 256 >> 8) + slideOffset, 6);
            }
            // With bit 1 only rows firstVisible to firstVisible + pageSize - 1 are drawn; with bit
            // 8 alone every row is drawn.
            if((drawFlags & 9) != 0 && ((drawFlags & 1) != 0 && i >= firstVisible && i < firstVisible + pageSize || (drawFlags & 1) == 0))
            {
                int xOffset = 0;
                if(animPhase != 0)
                {
                    // When the list is paged, row and rows are taken relative to the visible page,
                    // so the stagger below starts from the bottom of what is on screen.
                    int row = i;
                    int rows = entryTotal;
                    if((drawFlags & 1) != 0 && entryTotal > pageSize)
                    {
                        row -= firstVisible;
                        rows = pageSize;
                    }
                    if(animPhase == 1)
                    {
                        // Rows start sliding one step apart, bottom row first. With rows = 5 the
                        // last row (row 4) has rows - row = 1, so at entryAnimStep 3 it moves 176
                        // * 2 / 4 = 88 pixels left, while row 0 stays put until entryAnimStep
                        // passes 5. Steps before a row's turn give a positive shift, which the
                        // clamps below turn into no shift.
                        itemX = (short)(entryWidths[i] - 176 * (entryAnimStep - (rows - row)) / 4);
                        xOffset = 0 - 176 * (entryAnimStep - (rows - row)) / 4;
                    } else
                    if(animPhase == 2)
                    {
                        itemX = (short)(entryWidths[i] - 176 * (4 - (entryAnimStep - (rows - row))) / 4);
                        xOffset = 0 + 176 * row / 4 - 176 * (4 - (entryAnimStep - rows)) / 4;
                    }
                    // The clamps keep every row from going right of its resting position and keep
                    // xOffset from going positive, so only leftward movement is ever drawn.
                    if(itemX > entryWidths[i])
                        itemX = entryWidths[i];
                    if(xOffset > 0)
                        xOffset = 0;
                }
                // Text is indented by 17 minus the width of "Mi", so a wider font gets less
                // indent.
                int textX = itemX + (17 - getStringWidth("Mi"));
                int lineY = entryY[i] + scrollPosition + 0;
                // Resets the clip to the full 176 by 204 area before each row, which drawText or
                // drawRoundBox may have narrowed.
                g.setClip(0, 0, 176, 204);
                int boxWidth = 167;
                int fillColor = 0x887532;
                color = 0xFFFFFF;
                // Entries with bit 0x80 of entryFlags set keep the 167-wide dark 0x887532 box and
                // white text, which marks the selected row; the rest get a 149-wide lighter
                // 0xAFAA61 box and black text.
                if((entryFlags[i] & 0x80) == 0)
                {
                    boxWidth = 149;
                    fillColor = 0xAFAA61;
                    color = 0;
                    if((drawFlags & 8) != 0 && i < entryTotal - 2)
                        color = 0;
                }
                // When the list is paged, the page is centred between the header image
                // resources[35] and the bottom 25 pixels. Row pitch is (font height * 1.125) - 2:
                // for a 14-pixel font that is 15 - 2 = 13, and with a 20-pixel header and pageSize
                // 5 the free space is (204 - 20 - 25 - 65) >> 1 = 47, so the first row sits at y
                // 67.
                if((drawFlags & 1) != 0 && entryTotal > pageSize)
                    lineY = ((Image)resources[35][2]).getHeight() + (204 - ((Image)resources[35][2]).getHeight() - 24 - 1
                            - ((instance.getFontHeight() * 288 >> 8) - 2) * pageSize >> 1) + (i - firstVisible) * ((instance.getFontHeight() * 288 >> 8) - 2);
                // Empty strings and header rows get no box; the box starts half its corner size
                // left of xOffset, so its left end sits off-screen.
                if(s.length() > 0 && i >= startIndex)
                    drawRoundBox(g, xOffset - ((instance.getFontHeight() * 288 >> 8) - 2 >> 1), lineY, boxWidth, instance.getFontHeight() * 288 >> 8, 0,
                            fillColor, 2, (instance.getFontHeight() * 288 >> 8) - 2, instance.getFontHeight() * 288 >> 8);
                // Header rows are centred on x 88, the middle of the 176-pixel width, using
                // alignment 3 instead of the left-aligned 6.
                int textAlign = 6;
                if(i < startIndex)
                {
                    textX = 88;
                    textAlign = 3;
                }
                int textY;
                // Header lines are centred in their shorter 0.75-font-height line; boxed rows are
                // centred in the 1.125-font-height box.
                if((drawFlags & 8) != 0 && i < startIndex)
                    textY = lineY + ((instance.getFontHeight() * 192 + 128 >> 8) + 4 >> 1);
                else
                    textY = lineY + (instance.getFontHeight() * 288 >> 8 >> 1);
                drawText(g, s, textX, textY, textAlign);
            }
        }
        if((drawFlags & 0x10) != 0)
        {
            // Stage strip: its top sits below the header image plus roughly a third (85/256) of
            // the space left after a 141-pixel block. For a 20-pixel header: (204 - 161) * 85 >> 8
            // = 14, so the image goes at y 20 + 14 - 2 = 32.
            g.drawImage((Image)resources[20][2], 23,
                    0 + ((Image)resources[35][2]).getHeight() + ((204 - (141 + ((Image)resources[35][2]).getHeight())) * 85 >> 8)
                    - 2, 0);
            // saveData[66] is the current stage; it picks the frame drawn over the strip and the
            // position of the marker below.
            byte stage = instance.saveData[66];
            drawFrame(g, 31,
                    0 + ((Image)resources[35][2]).getHeight() + ((204 - (141 + ((Image)resources[35][2]).getHeight())) * 85 >> 8),
                    196608, 0, instance.frameTable[3][0 + stage]);
            drawRoundBox(g, -2,
                    0 + ((Image)resources[35][2]).getHeight() + ((204 - (141 + ((Image)resources[35][2]).getHeight())) * 85 >> 8)
                    - 2 + 94 + ((204 - (141 + ((Image)resources[35][2]).getHeight())) * 85 >> 8), 180, 23, 0xFFFFFF, 0, 2, 2,
                    2);
            // The marker x 29 * (stage + 1) - 10 matches the slot positions drawn next (-10, then
            // 19, 48, 77, 106 and 135), so stage 0 sits over 19 and stage 3 over 106.
            drawFrame(g, 29 * (instance.saveData[66] + 1) - 10,
                    0 + ((Image)resources[35][2]).getHeight() + ((204 - (141 + ((Image)resources[35][2]).getHeight())) * 85 >> 8)
                    - 2 + 94 + ((204 - (141 + ((Image)resources[35][2]).getHeight())) * 85 >> 8) + 2 + 2 - 5, 131097, 0,
                    instance.frameTable[2][5]);
            int slot = 0;
            int slotX = -10;
            // The strip under the stage image is an end piece at x -10, four numbered middle
            // pieces 29 pixels apart and a closing end piece, each drawn with frameTable[2]
            // entries.
            drawFrame(g, -10,
                    0 + ((Image)resources[35][2]).getHeight() + ((204 - (141 + ((Image)resources[35][2]).getHeight())) * 85 >> 8)
                    - 2 + 94 + ((204 - (141 + ((Image)resources[35][2]).getHeight())) * 85 >> 8) + 2 + 2 - 5, 131098, 0,
                    instance.frameTable[2][6]);
            slotX += 29;
            for(; slot < 4; slot++)
            {
                // Frame numbers 16 to 19 are combined with 0x20000 by bitwise OR; since + binds
                // tighter than |, the slot is added to 16 first.
                drawFrame(g, slotX,
                        0 + ((Image)resources[35][2]).getHeight()
                        + ((204 - (141 + ((Image)resources[35][2]).getHeight())) * 85 >> 8) - 2 + 94
                        + ((204 - (141 + ((Image)resources[35][2]).getHeight())) * 85 >> 8) + 2 + 2 - 5, 0x20000 | 16 + slot,
                        0, instance.frameTable[2][4]);
                slotX += 29;
            }
            drawFrame(g, slotX,
                    0 + ((Image)resources[35][2]).getHeight() + ((204 - (141 + ((Image)resources[35][2]).getHeight())) * 85 >> 8)
                    - 2 + 94 + ((204 - (141 + ((Image)resources[35][2]).getHeight())) * 85 >> 8) + 2 + 2 - 5, 131099, 0,
                    instance.frameTable[2][6]);
        }
        if((drawFlags & 0x20) != 0)
        {
            // Level panel animation over four steps: phase 1 moves the picture 48 pixels left, the
            // preview 99 pixels right, and the title band up by its own top plus height so it
            // leaves the screen. For a 14-pixel font the band is 2 * 14 + 12 = 40 high at top (50
            // * 85) >> 8 = 16, so it ends at -56. Phase 2 plays the same path in reverse.
            if(animPhase != 0)
            {
                if(animPhase == 1)
                {
                    panelShiftX = 0 - 48 * animStep / 4;
                    slideX = 99 * animStep / 4;
                    panelShiftY = 0 - (((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * animStep / 4;
                } else
                if(animPhase == 2)
                {
                    panelShiftX = 0 - 48 * (4 - animStep) / 4;
                    slideX = 99 * (4 - animStep) / 4;
                    panelShiftY = 0 - (((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * (4 - animStep) / 4;
                }
            }
            g.drawImage((Image)resources[21][2], 0 + panelShiftX, -16, 0);
            // Title and subtitle sit at one quarter and three quarters of the band height: with
            // the band at 16 and 40 high they land at y 26 and 46.
            int titleY = ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + panelShiftY
                    + ((instance.getFontHeight() * 256 >> 8 << 1) + 12 >> 2);
            int subtitleY = ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + panelShiftY
                    + ((instance.getFontHeight() * 256 >> 8 << 1) + 12 >> 2) * 3;
            g.setColor(0);
            g.fillRect(0, ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + panelShiftY, 176,
                    (instance.getFontHeight() * 256 >> 8 << 1) + 12);
            color = 0xCCCCCC;
            // saveData[67] is the selected level; itemData[level][9] gives its group, which
            // selects the title text from menuTextKeys.
            String title = getString(menuTextKeys[((Integer)itemData[instance.saveData[67]][9]).intValue()]);
            int levelNumber = saveData[67] + 1;
            // When saveData[65] is 2 the panel uses a different title and numbers levels from
            // index 15 upward, so index 15 shows as 1.
            if(instance.saveData[65] == 2)
            {
                title = getString(32);
                levelNumber -= 15;
            }
            drawText(g, title, 146, titleY, 10);
            drawText(g, getString(61).toLowerCase() + " " + levelNumber, 146, subtitleY, 10);
            color = 0;
            // Three stat boxes are drawn normally and one in mode 2; each is as tall as the font
            // plus 25.
            int boxCount = 3;
            if(instance.saveData[65] == 2)
                boxCount = 1;
            for(int box = 1; box <= boxCount; box++)
            {
                // Each box starts half its height left of panelShiftX so its left end is
                // off-screen. The stack is centred below the band, and "- -4" adds 4. For a
                // 14-pixel font the boxes are 39 high, the band ends at 56, the leftover (204 - 56
                // - 117 + 4 - 24) >> 1 = 5 puts box 1 at 61, and the -2 overlap spaces the next
                // ones 37 apart, at 98 and 135.
                drawRoundBox(g, 0 + panelShiftX - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1),
                        ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                        + (204 - (((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                        + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24
                        >> 1) + (box - 1) * (13 + (instance.getFontHeight() * 256 >> 8) + 12) + -2 * (box - 1),
                        45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1), 13 + (instance.getFontHeight() * 256 >> 8) + 12, 0, 0xAFAA61,
                        2, 13 + (instance.getFontHeight() * 256 >> 8) + 12, 13 + (instance.getFontHeight() * 256 >> 8) + 12);
            }
            // Bit 0 of saveData[35 + level] adds a frame centred in the third box; in mode 2 this
            // is skipped because only one box exists.
            if(instance.saveData[65] != 2 && (saveData[35 + instance.saveData[67]] & 1) == 1)
            {
                drawFrame(g,
                        0 + panelShiftX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                        - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - 15 >> 1)
                        + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3),
                        ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                        + (204 - (((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                        + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24
                        >> 1) + (13 + (instance.getFontHeight() * 256 >> 8) + 12 << 1)
                        + (13 + (instance.getFontHeight() * 256 >> 8) + 12 - 8 - 12 >> 1), 131087, 0, instance.frameTable[2][9]);
            }
            // statY and statTextY start at the first box's icon and text rows (4 and 21 below its
            // top); outside mode 2 the time takes the first box, so both move down by one box
            // height.
            int statY = ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                    + (204
                    - (((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                    - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 4;
            int statTextY = ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                    + (204
                    - (((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                    - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 8 + 13;
            if(instance.saveData[65] != 2)
            {
                statY += 13 + (instance.getFontHeight() * 256 >> 8) + 12;
                statTextY += 13 + (instance.getFontHeight() * 256 >> 8) + 12;
                String timeText = "-'--\"";
                // The low byte of saveData[5 + level] is read unsigned, giving 0 to 255 seconds; 0
                // keeps the dash placeholder and an empty-state frame.
                if((saveData[5 + instance.saveData[67]] & 0xff) != 0)
                {
                    drawFrame(g,
                            0 + panelShiftX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                            - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - 15 >> 1)
                            + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3),
                            ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12) + (204 - (((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 4, 131093, 0, instance.frameTable[2][7]);
                    // minutes'seconds'' with the seconds padded to two digits
                    timeText = (saveData[5 + instance.saveData[67]] & 0xff) / 60 + "'"
                            + ((Integer.toString((saveData[5 + instance.saveData[67]] & 0xff) % 60).length() == 1) ? "0" : "")
                            + (saveData[5 + instance.saveData[67]] & 0xff) % 60 + "''";
                } else
                {
                    drawFrame(g,
                            0 + panelShiftX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                            - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - 15 >> 1)
                            + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3),
                            ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12) + (204 - (((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 4, 131092, 0, instance.frameTable[2][12]);
                }
                drawText(g, timeText,
                        0 + panelShiftX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                        - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) >> 1)
                        + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3),
                        ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                        + (204 - (((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                        + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24
                        >> 1) + 8 + 13, 17);
            }
            drawFrame(g,
                    0 + panelShiftX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                    - 15 >> 1) + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3), statY, 131096, 0, instance.frameTable[2][8]);
            // Shows saveData[35 + level] shifted right by one, so the bit-0 flag used above is not
            // part of the number.
            drawText(g, "" + ((saveData[35 + instance.saveData[67]] & 0xff) >> 1) * 1,
                    0 + panelShiftX
                    + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) >> 1)
                    + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3), statTextY, 17);
            // Mode 2 lists five levels with equal gaps: gap = (180 - band bottom - 5 * row height)
            // / 6. For a 14-pixel font that is (180 - 56 - 75) / 6 = 8, so the rows start at 64,
            // 87, 110 and so on, and only the row whose number equals saveData[67] - 14 gets a
            // white box.
            if(instance.saveData[65] == 2)
            {
                for(int level = 1; level <= 5; level++)
                {
                    int number = level;
                    if(level == instance.saveData[67] - 15 + 1)
                    {
                        drawRoundBox(g, 77 + slideX - 22,
                                ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                                + ((instance.getFontHeight() * 256 >> 8 << 1) + 12) + (180 - (((90
                                - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                                + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (instance.getFontHeight() * 288 >> 8) * 5) / 6 + (level - 1)
                                * ((instance.getFontHeight() * 288 >> 8) + (180 - (((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85
                                >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (instance.getFontHeight() * 288 >> 8) * 5) / 6), 112,
                                instance.getFontHeight() * 288 >> 8, 0, 0xFFFFFF, 2, (instance.getFontHeight() * 288 >> 8) - 2,
                                instance.getFontHeight() * 288 >> 8);
                    }
                    drawText(g, getString(61) + " " + number, 77 + slideX - 22 + 56,
                            ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12) + (180 - (((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (instance.getFontHeight() * 288 >> 8) * 5) / 6
                            + (instance.getFontHeight() * 288 >> 8 >> 1) + (level - 1) * ((instance.getFontHeight() * 288 >> 8) + (180 - (((90
                            - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            - (instance.getFontHeight() * 288 >> 8) * 5) / 6), 3);
                }
            } else
            {
                // Otherwise a 69 by 90 white field holds the preview. The red rectangles are drawn
                // first and the group's image resources[22 + group] on top of them.
                g.setColor(0xFFFFFF);
                g.fillRect(77 + slideX,
                        ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                        + ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8), 69, 90);
                // itemRegions[level] is a flat list of x, y, width, height groups relative to the
                // preview corner, so its length divided by four gives the count; a length that is
                // not a multiple of four leaves the rest unused.
                int regionCount = itemRegions[instance.saveData[67]].length >> 2;
                g.setColor(0xFF0000);
                for(int region = 0; region < regionCount; region++)
                {
                    int j = region << 2;
                    g.fillRect(77 + slideX + itemRegions[instance.saveData[67]][j],
                            ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                            + ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + itemRegions[instance.saveData[67]][j + 1],
                            itemRegions[instance.saveData[67]][j + 2], itemRegions[instance.saveData[67]][j + 3]);
                }
                g.drawImage((Image)resources[22 + ((Integer)itemData[instance.saveData[67]][9]).intValue()][2], 77 + slideX,
                        ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                        + ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8), 0);
            }
            if(instance.saveData[65] != 2)
            {
                // A level whose index is greater than saveData[58] gets a white box with text
                // string 16, centred vertically in the 90-pixel preview.
                if(instance.saveData[67] > instance.saveData[58])
                {
                    drawRoundBox(g, 77 + slideX - 22,
                            ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                            + ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + (90 - (instance.getFontHeight() * 288 >> 8) >> 1), 112, instance.getFontHeight() * 288 >> 8, 0, 0xFFFFFF, 2,
                            (instance.getFontHeight() * 288 >> 8) - 2, instance.getFontHeight() * 288 >> 8);
                    drawText(g, getString(16), 77 + slideX - 22 + 56,
                            ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                            + ((90 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + (90 - (instance.getFontHeight() * 288 >> 8) >> 1) + (instance.getFontHeight() * 288 >> 8 >> 1), 3);
                }
                drawSelectionMarks(g, 7, 4, 5, 6);
            }
            drawSelectionMarks(g, 7, 6, 4, 3);
        }
        if((drawFlags & 0x40) != 0)
        {
            g.setColor(0);
            // Track table: a black title bar for group saveData[68]; the space left under the
            // header after the bar and 75 pixels is split into sevenths to form the gaps.
            g.fillRect(0,
                    ((Image)resources[35][2]).getHeight()
                    + (180 - ((Image)resources[35][2]).getHeight() - ((instance.getFontHeight() * 256 >> 8) + 2) - 75) / 7 * 1, 176,
                    (instance.getFontHeight() * 256 >> 8) + 2);
            color = 0xCCCCCC;
            drawText(g, getString(menuTextKeys[instance.saveData[68]]), 88,
                    ((Image)resources[35][2]).getHeight()
                    + (180 - ((Image)resources[35][2]).getHeight() - ((instance.getFontHeight() * 256 >> 8) + 2) - 75) / 7 * 1
                    + ((instance.getFontHeight() * 256 >> 8) + 2 >> 1), 3);
            // resources[38] gives how many tracks the group has and resources[37] gives its first
            // track index, so track is the absolute index into saveData.
            for(int row = 0; row < ((int[])resources[38][2])[instance.saveData[68]]; row++)
            {
                applyFont(g, 64, 0, -2147483631, 0xFFFFFF, 0xCCCCCC);
                int rowY = ((Image)resources[35][2]).getHeight()
                        + (180 - ((Image)resources[35][2]).getHeight() - ((instance.getFontHeight() * 256 >> 8) + 2) - 75) / 7 * 1
                        + ((instance.getFontHeight() * 256 >> 8) + 2)
                        + (180 - ((Image)resources[35][2]).getHeight() - ((instance.getFontHeight() * 256 >> 8) + 2) - 75) / 7
                        + (15 + (180 - ((Image)resources[35][2]).getHeight() - ((instance.getFontHeight() * 256 >> 8) + 2) - 75) / 7) * row;
                int track = ((int[])resources[37][2])[instance.saveData[68]] + row;
                g.setColor(0);
                // The table width is the width of the label with " 15", plus the time sample
                // "0'00\"", "10" and fixed padding, and the table is centred in 176 pixels. The
                // black block behind the label and the one-pixel line under the row use that same
                // left edge.
                g.fillRect(176 - (getStringWidth(getString(61) + " " + 15) + 4
                        + 15 + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1, rowY,
                        getStringWidth(getString(61) + " " + 15) + 4, 15);
                g.fillRect(176 - (getStringWidth(getString(61) + " " + 15) + 4
                        + 15 + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1, rowY + 1 + 13 + 0,
                        getStringWidth(getString(61) + " " + 15) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8, 1);
                color = 0xCCCCCC;
                drawText(g, getString(61),
                        (176 - (getStringWidth(getString(61) + " " + 15) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1) + 2, rowY + 7, 6);
                drawText(g, "" + (track + 1),
                        (176 - (getStringWidth(getString(61) + " " + 15) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1)
                        + (getStringWidth(getString(61) + " " + 15) + 4) - 2, rowY + 7,
                        10);
                int medal = 2;
                int frameSet = 7;
                // Medal 0, 1 or 2 depends on which threshold in resources[39][track] the best time
                // does not exceed. With thresholds 40 and 60, a time of 50 gives medal 1. The
                // /60*60 + %60 pairs give back the same value for non-negative input, and a stored
                // 0 is at or below any non-negative threshold, so it gives medal 0.
                if((saveData[5 + track] & 0xff) / 60 * 60 + (saveData[5 + track] & 0xff) % 60
                        <= ((int[][])resources[39][2])[track][0] / 60 * 60 + ((int[][])resources[39][2])[track][0] % 60)
                    medal = 0;
                else
                if((saveData[5 + track] & 0xff) / 60 * 60 + (saveData[5 + track] & 0xff) % 60
                        <= ((int[][])resources[39][2])[track][1] / 60 * 60 + ((int[][])resources[39][2])[track][1] % 60)
                    medal = 1;
                // Tracks below saveData[58] show medal frame 21 plus the medal from set 7; the
                // others all show frame 20 from set 12, whatever their time.
                if(instance.saveData[58] > ((int[])resources[37][2])[instance.saveData[68]] + row)
                {
                    medal += 21;
                } else
                {
                    medal = 20;
                    frameSet = 12;
                }
                drawFrame(g,
                        (176 - (getStringWidth(getString(61) + " " + 15) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1)
                        + (getStringWidth(getString(61) + " " + 15) + 4) + 2, rowY + 1,
                        0x20000 | medal, 0, instance.frameTable[2][frameSet]);
                drawFrame(g,
                        (176 - (getStringWidth(getString(61) + " " + 15) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1)
                        + (getStringWidth(getString(61) + " " + 15) + 4) + 2 + 15 + 2
                        + getStringWidth("0'00\"") + 2, rowY + 1, 131096, 0, instance.frameTable[2][8]);
                applyFont(g, 64, Integer.MIN_VALUE, -2147483631, 0, 0xCCCCCC);
                String timeText = "-'--\"";
                // Same time format as the level panel, for the absolute track index rebuilt from
                // resources[37] plus row.
                if((saveData[5 + (((int[])resources[37][2])[instance.saveData[68]] + row)] & 0xff) / 60 * 60
                        + (saveData[5 + (((int[])resources[37][2])[instance.saveData[68]] + row)] & 0xff) % 60 != 0)
                    timeText = (saveData[5 + (((int[])resources[37][2])[instance.saveData[68]] + row)] & 0xff) / 60 + "'"
                            + ((Integer.toString((saveData[5 + (((int[])resources[37][2])[instance.saveData[68]] + row)] & 0xff) % 60)
                            .length() == 1) ? "0" : "")
                            + (saveData[5 + (((int[])resources[37][2])[instance.saveData[68]] + row)] & 0xff) % 60 + "''";
                drawText(g, timeText,
                        (176 - (getStringWidth(getString(61) + " " + 15) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1)
                        + (getStringWidth(getString(61) + " " + 15) + 4) + 2 + 15 + 2,
                        rowY + 7, 6);
                drawText(g, "" + ((saveData[35 + track] & 0xff) >> 1) * 1,
                        (176 - (getStringWidth(getString(61) + " " + 15) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1) + (getStringWidth(getString(61) + " " + 15)
                        + 4 + 15 + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) - 2,
                        rowY + 7, 10);
            }
            drawSelectionMarks(g, 6, 3, 5, 6);
        }
        if((drawFlags & 0x80) != 0)
        {
            // Item grid: each of the 15 items with bit 0 set is drawn in one of four 88 by 63
            // cells picked by its group. Group bit 0 chooses the right column and groups 2 and 3
            // the lower row; lower-row items use frame item - 6 from set 11 instead of 9 + item
            // from set 10.
            for(int item = 0; item < 15; item++)
            {
                if((saveData[35 + item] & 1) == 1)
                {
                    int cellX = 0;
                    int cellY = 18;
                    int frame = 9 + item;
                    int frameSet = 10;
                    if(((Integer)itemData[item][9]).intValue() >= 2)
                    {
                        frame = 0 + item - 2 - 4;
                        frameSet = 11;
                        cellY += 63;
                    }
                    if((((Integer)itemData[item][9]).intValue() & 1) == 1)
                        cellX += 88;
                    drawFrame(g, cellX, cellY, 0x20000 | frame, 0, instance.frameTable[2][frameSet]);
                }
            }
            g.setColor(0xFF0000);
            int frameX = 0;
            int frameY = 18;
            // The selected group's cell gets a two-pixel red border made of two rectangles, the
            // second inset by one pixel and two pixels smaller (87 by 62, then 85 by 60).
            if((instance.saveData[68] & 1) == 1)
                frameX += 88;
            if(instance.saveData[68] >= 2)
                frameY += 63;
            for(int border = 0; border < 2; border++)
                g.drawRect(frameX + border, frameY + border, 87 - (border << 1), 62 - (border << 1));
            setColors(0xCCCCCC, 0);
            drawText(g, getString(14), 88, 9, 3);
            // The group counts as complete only if bit 0 is set for every one of its tracks; only
            // then is its text, string 17 plus the group, shown.
            boolean complete = (saveData[35 + ((int[])resources[37][2])[instance.saveData[68]]] & 1) == 1;
            for(int track = ((int[])resources[37][2])[instance.saveData[68]]; track
                    < ((int[])resources[37][2])[instance.saveData[68]] + ((int[])resources[38][2])[instance.saveData[68]]; track++)
                complete = complete && (saveData[35 + track] & 1) == 1;
            if(complete)
            {
                int lineHeight = getFontHeight() * 192 + 128 >> 8;
                int visibleLines = 0;
                // Counts how many lines fit in 36 pixels, at least one. With an 11-pixel line: 2 *
                // 11 = 22 and 3 * 11 = 33 stay below 36, then 4 * 11 = 44 stops the loop at 3
                // lines.
                do
                    visibleLines++;
                while((visibleLines + 1) * lineHeight < 36);
                String[] lines = wrapText(getString(17 + instance.saveData[68]), 174, 2);
                // Keeps the scroll position on the last full page and never below 0: 5 lines with
                // 3 visible caps animFrame at 2, and 2 lines with 3 visible give 0.
                if(animFrame > lines.length - visibleLines || animFrame >= lines.length)
                {
                    animFrame = lines.length - visibleLines;
                    if(animFrame < 0)
                        animFrame = 0;
                }
                drawLines(g, lines, 88, 162, 192, animFrame, visibleLines, 0x20003);
                if(lines.length > visibleLines)
                {
                    // The scroll arrows are passed as -1 at the top and at the bottom so only the
                    // directions that can still move are drawn.
                    int upMark = 4;
                    int downMark = 3;
                    if(animFrame == 0)
                        upMark = -1;
                    if(animFrame + visibleLines == lines.length)
                        downMark = -1;
                    drawSelectionMarks(g, 7, 6, upMark, downMark);
                }
            }
            drawSelectionMarks(g, 7, 4, 5, 6);
        }
        if((drawFlags & 4) != 0)
        {
            applyFont(g, 64, 0, -2147483640, 0xFFFFFF, 0xCCCCCC);
            // Choice screen: the option rows start at 174 minus two box heights plus 2. The
            // description is centred between that point and the bottom of the picture, because +
            // binds tighter than >>, so the whole sum is halved.
            int descriptionY = 174 - (instance.getFontHeight() * 288 >> 8 << 1) - -2
                    + (3 + ((getFontHeight() * 192 + 128 >> 8) * 3 >> 1) + ((Image)resources[14][2]).getHeight()) >> 1;
            // The picture starts 1.5 lines below a 3-pixel margin and the caption half a line
            // below it. A 14-pixel font has 11-pixel lines, giving y 19 and y 11.
            int imageY = 3 + ((getFontHeight() * 192 + 128 >> 8) * 3 >> 1);
            int captionY = 3 + ((getFontHeight() * 192 + 128 >> 8) * 3 >> 1 >> 1);
            for(int row = 0; row < rowCount; row++)
            {
                int boxWidth = 149;
                int fillColor = 0xAFAA61;
                // The selected row gets the wider dark box; the text colour check below uses the
                // same selectedRow to show white text there.
                if(row == selectedRow)
                {
                    boxWidth = 167;
                    fillColor = 0x887532;
                }
                drawRoundBox(g, 0 - ((instance.getFontHeight() * 288 >> 8) - 2 >> 1),
                        174 - (instance.getFontHeight() * 288 >> 8 << 1) - -2 + row * ((instance.getFontHeight() * 288 >> 8) - 2), boxWidth,
                        instance.getFontHeight() * 288 >> 8, 0, fillColor, 2, (instance.getFontHeight() * 288 >> 8) - 2, instance.getFontHeight() * 288 >> 8);
            }
            if(rowCount > 0)
            {
                if(selectedRow == 0)
                    color = 0xFFFFFF;
                else
                    color = 0;
                // Row 0 shows the string whose key is in keyCode; row 1 shows string 49 plus the
                // current choice id.
                drawText(g, getString(keyCode), 4 + (17 - getStringWidth("Mi")),
                        174 - (instance.getFontHeight() * 288 >> 8 << 1) - -2 + (instance.getFontHeight() * 288 >> 8 >> 1), 6);
            }
            if(rowCount > 1)
            {
                if(selectedRow == 1)
                    color = 0xFFFFFF;
                else
                    color = 0;
                // CTmidlet.choiceIds[levelIndex] sets the row 1 label, the picture (resources[14 +
                // id]) and the caption and description texts (40 + id and 44 + id).
                drawText(g, getString(49 + CTmidlet.choiceIds[levelIndex]), 4 + (17 - getStringWidth("Mi")),
                        174 - (instance.getFontHeight() * 288 >> 8 << 1) - -2 + ((instance.getFontHeight() * 288 >> 8) - 2)
                        + (instance.getFontHeight() * 288 >> 8 >> 1), 6);
            }
            applyFont(g, 64, Integer.MIN_VALUE, -2147483640, 0, 0xCCCCCC);
            // The picture is centred using the width of resources[14], so all choice pictures are
            // placed as if they had that width.
            g.drawImage((Image)resources[14 + CTmidlet.choiceIds[levelIndex]][2], 176 - ((Image)resources[14][2]).getWidth() >> 1, imageY, 0);
            drawLines(g, wrapText(getString(40 + CTmidlet.choiceIds[levelIndex]), 174, 2), 88, captionY, 192, 0, -1, 0x20003);
            drawLines(g, wrapText(getString(44 + CTmidlet.choiceIds[levelIndex]), 174, 2), 88, descriptionY, 192, 0, -1, 0x20003);
            // The left and right marks appear only when there is more than one choice, and the
            // second set only when two rows are shown.
            if(CTmidlet.choices.length > 1)
                drawSelectionMarks(g, 7, 4, 5, 6);
            if(rowCount > 1)
                drawSelectionMarks(g, 7, 6, 4, 3);
        }
    }

}
