/*
 * Draws the game's full-screen menus onto a 208 by 208 area. drawPanels checks each bit of
 * panelFlags in a fixed order and paints the panel it selects: a text-only menu, a headed or
 * scrolling bar list, an image strip with preview sprites and an icon bar, a per-level detail
 * view, a per-group results table, a grid of cleared-level sprites and an options panel. Each
 * layout is worked out from the current font height and the height of the header image in
 * resources[35][2]. Slide animations come from transitionType, transitionStep and
 * itemTransitionStep, and progress figures come from the 72-byte saveData of the shared instance.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * drawPanels reads the fields below on every paint and writes back the slide offsets it derives.
 * When transitionType is 0 those offsets are not recomputed, so they keep whatever value the last
 * animated frame left in them.
 */
final class GameScreen extends FullCanvas
{
    int mode;
    int subMode;
    int[] values;
    DataInputStream input;
    short counter = 0;
    int[][] table = null;
    Font font;
    int colorIndex;
    int textColor;
    short[][][] sprites;
    /**
     * Bit set that selects what drawPanels paints: 2 text-only rows, 8 a headed bar list, 1 limits
     * bar rows to a scrolling window, 0x10 the image strip and icon bar, 0x20 the detail view,
     * 0x40 the group table, 0x80 the group grid, 4 the options panel, and 0x2000 the text style
     * set at the start. Several bits can be set together, and each selected panel is drawn over
     * the ones before it.
     */
    int panelFlags;
    /**
     * Number of entries read from itemX, itemY, itemFlags and itemLabels. When bit 8 is set, all
     * but the last two entries are drawn as centred headings.
     */
    int itemCount;
    int selectedItem;
    /**
     * Added to itemY as plain pixels for bar rows, but multiplied by the font height for text-only
     * rows, so in that mode it counts whole lines.
     */
    int itemOffsetY;
    short[] itemX;
    short[] itemY;
    /**
     * Only bit 0x80 is tested. It switches a row from the 176-pixel bar to the 197-pixel bar with
     * a different bar colour and text colour.
     */
    short[] itemFlags;
    String[] itemLabels;
    /**
     * With panel bit 1 and more items than visibleItemCount, only items from firstVisibleItem up
     * to firstVisibleItem + visibleItemCount - 1 get bars, and they are laid out from the top of
     * the window.
     */
    int firstVisibleItem;
    int visibleItemCount;
    /**
     * Indexes CTmidlet.optionIds. The id found there picks the option's second-row text (48 + id),
     * image (resources[14 + id]), caption (39 + id) and description (43 + id).
     */
    int optionIndex;
    /**
     * Row of the options panel that gets the wide bar and the second text colour. Rows are counted
     * from 0.
     */
    int optionCursor;
    int optionRowCount;
    int optionTitleId;
    /**
     * One flat array per level index, read in groups of four as x, y, width and height relative to
     * the detail view's picture. A trailing group of fewer than four values is ignored because the
     * count is length >> 2.
     */
    short[][] levelRects;
    /**
     * Text ids for the four groups, indexed either by a level's itemDefs[level][9] value or
     * directly by saveData[68].
     */
    static int[] groupTitleIds = {62, 63, 64, 65};
    /**
     * First wrapped line shown in the group grid's text. drawPanels clamps it to 0..lines -
     * visible before drawing, so out-of-range values left by callers are corrected here.
     */
    int textScroll;
    /**
     * 0 means no slide. 1 and 2 are mirrored slides, where 1 gives offsets of step quarters of the
     * distance and 2 gives (4 - step) quarters. 3 and 4 are used only by the preview sprites,
     * which move right or left.
     */
    int transitionType;
    /**
     * Counted in quarters. Every offset is distance * step / 4, so for example step 1 moves a
     * 208-pixel slide by 52 pixels. The value -1 together with transitionType 0 pins the preview
     * sprites at x 47.
     */
    int transitionStep;
    /**
     * Staggered counterpart of transitionStep for bar rows. Each row subtracts its distance from
     * the end of the list, so rows near the end move first.
     */
    int itemTransitionStep;
    int menuOffsetY;
    int previewIndex;
    int levelImageOffsetX;
    int previewOffsetX;
    int barOffsetY;
    int detailOffsetX;
    int headerOffsetX;
    int headerOffsetY;
    /**
     * Shared reference that drawPanels reads fonts, sprites and most saveData indices through,
     * while some saveData reads go through this object directly.
     */
    public static GameScreen instance = null;
    /**
     * Progress bytes read by drawPanels. 5 + level holds a time in seconds as an unsigned byte. In
     * 35 + level, bit 0 is a flag and the bits above it form a shown number. 58 is compared
     * against level indices, 65 == 2 switches the detail view to its five-row form, 66 is a slot
     * index, 67 is the current level and 68 the current group.
     */
    byte[] saveData = new byte[72];

    // Draws every panel whose bit is set in panelFlags.
    private void drawPanels(Graphics graphics)
    {
        // Bit 0x2000 chooses between two setTextStyle argument sets that differ only in the second
        // and fourth arguments. Panels 0x40, 0x80 and 4 set their own style later, overriding this
        // one.
        if ((panelFlags & 0x2000) != 0)
        {
            setTextStyle(graphics, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
        }
        else
        {
            setTextStyle(graphics, 64, 0, -2147483631, 16777215, 13421772);
        }
        // The text-only menu slides vertically by a whole 208-pixel screen. For example, type 1 at
        // step 3 gives 156, and type 2 at step 3 gives 52.
        if ((panelFlags & 2) != 0 && transitionType != 0)
        {
            if (transitionType == 1)
            {
                menuOffsetY = 208 * transitionStep / 4;
            }
            else if (transitionType == 2)
            {
                menuOffsetY = 208 * (4 - transitionStep) / 4;
            }
        }
        // items before titleRows are centered headings
        int titleRows = 0;
        if ((panelFlags & 8) != 0)
        {
            // With bit 8, the last two items are list rows, so itemCount 5 gives three heading
            // rows.
            titleRows = this.itemCount - 2;
            // The shift binds after the addition, so x is (32 + 20 - width of "Mi") / 2. The
            // frame's height spans the heading rows at 0.75 font height plus 4 each: with font
            // height 16 that is 16 per row, so three headings give 16 * 2 + 4 = 36.
            drawBar(graphics, 32 + (20 - stringWidth("Mi")) >> 1, itemY[0] + itemOffsetY - 2, 176 - (20 - stringWidth("Mi")),
                    ((instance.getFontHeight() * 192 + 128 >> 8) + 4) * (titleRows - 1) + 4, 0, 16777215, 2,
                    (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
        }
        for (int item = 0; item < this.itemCount; item++)
        {
            String label = itemLabels[item];
            short labelX = itemX[item];
            // A text-only row is drawn only if its y lies inside the band of whole text lines that
            // fit in 184 pixels, centred vertically. With font height 16, 184 / 16 = 11 lines use
            // 176 pixels, so the margin is 4 and rows are drawn for y from 4 up to 179.
            if ((panelFlags & 2) != 0 && itemY[item] + itemOffsetY * (instance.getFontHeight() * 256 >> 8) + menuOffsetY
                    < 184 / (instance.getFontHeight() * 256 >> 8) * (instance.getFontHeight() * 256 >> 8)
                    + (184 - 184 / (instance.getFontHeight() * 256 >> 8) * (instance.getFontHeight() * 256 >> 8)) / 2
                    && itemY[item] + itemOffsetY * (instance.getFontHeight() * 256 >> 8) + menuOffsetY
                    >= (184 - 184 / (instance.getFontHeight() * 256 >> 8) * (instance.getFontHeight() * 256 >> 8)) / 2)
            {
                textColor = 0;
                drawText(graphics, label, labelX, itemY[item] + itemOffsetY * (instance.getFontHeight() * 256 >> 8) + menuOffsetY, 6);
            }
            // Bar rows need bit 1 or bit 8. When bit 1 is set, only rows inside the visible window
            // are drawn; otherwise every item is drawn.
            if ((panelFlags & 9) != 0 && ((panelFlags & 1) != 0 && item >= firstVisibleItem
                    && item < firstVisibleItem + visibleItemCount || (panelFlags & 1) == 0))
            {
                int slideX = 0;
                if (transitionType != 0)
                {
                    int pos = item;
                    int count = this.itemCount;
                    // In a scrolling window, the stagger is measured within the window rather than
                    // the whole list, so the first visible row behaves like position 0.
                    if ((panelFlags & 1) != 0 && this.itemCount > visibleItemCount)
                    {
                        pos -= firstVisibleItem;
                        count = visibleItemCount;
                    }
                    if (transitionType == 1)
                    {
                        // With count 4 and itemTransitionStep 2, the last row (pos 3) gets 2 - 1 =
                        // 1 quarter and moves 52 pixels left. The first row (pos 0) gets 2 - 4 =
                        // -2, which would move it right and is clamped below.
                        labelX = (short) (itemX[item] - 208 * (itemTransitionStep - (count - pos)) / 4);
                        slideX = 0 - 208 * (itemTransitionStep - (count - pos)) / 4;
                    }
                    else if (transitionType == 2)
                    {
                        labelX = (short) (itemX[item] - 208 * (4 - (itemTransitionStep - (count - pos))) / 4);
                        // Type 2 uses the complementary quarter count, so with count 4, pos 0 and
                        // itemTransitionStep 8 both labelX and slideX come back to their resting
                        // values.
                        slideX = 0 + 208 * pos / 4 - 208 * (4 - (itemTransitionStep - count)) / 4;
                    }
                    // These two clamps keep labels and bars from ever being drawn to the right of
                    // their resting position, whatever the stagger arithmetic gives.
                    if (labelX > itemX[item])
                    {
                        labelX = itemX[item];
                    }
                    if (slideX > 0)
                    {
                        slideX = 0;
                    }
                }
                // Text starts 20 - width("Mi") pixels right of the item x, so the indent shrinks
                // as the font gets wider.
                int textX = labelX + (20 - stringWidth("Mi"));
                int rowY = itemY[item] + itemOffsetY + 0;
                // The clip is reset to the full 208 by 208 area for every row, so any clip left
                // over from an earlier drawing call does not cut off the bars.
                graphics.setClip(0, 0, 208, 208);
                int barWidth = 197;
                int barColor = 8942898;
                textColor = 16777215;
                if ((itemFlags[item] & 0x80) == 0)
                {
                    barWidth = 176;
                    barColor = 11512417;
                    textColor = 0;
                    if ((panelFlags & 8) != 0 && item < this.itemCount - 2)
                    {
                        textColor = 0;
                    }
                }
                // In a scrolling window, row y is recomputed and itemY is ignored. The rows are
                // centred between the bottom of the header image and 25 pixels above the bottom
                // edge. With header height 30, font height 16 (row step 18) and 5 visible rows:
                // (208 - 30 - 24 - 1 - 90) >> 1 = 31, so the list starts at 61.
                if ((panelFlags & 1) != 0 && this.itemCount > visibleItemCount)
                {
                    int listTop = ((Image) resources[35][2]).getHeight() + (208 - ((Image) resources[35][2]).getHeight() - 24 - 1
                            - ((instance.getFontHeight() * 320 >> 8) - 2) * visibleItemCount >> 1);
                    rowY = listTop + (item - firstVisibleItem) * ((instance.getFontHeight() * 320 >> 8) - 2);
                }
                // Empty labels and heading rows get no bar. The bar starts half its inner height
                // left of slideX, so its left end sits partly off screen.
                if (label.length() > 0 && item >= titleRows)
                {
                    drawBar(graphics, slideX - ((instance.getFontHeight() * 320 >> 8) - 2 >> 1), rowY, barWidth,
                            instance.getFontHeight() * 320 >> 8, 0, barColor, 2, (instance.getFontHeight() * 320 >> 8) - 2,
                            instance.getFontHeight() * 320 >> 8);
                }
                int anchor = 6;
                if (item < titleRows)
                {
                    textX = 104;
                    anchor = 3;
                }
                int rowTop = rowY;
                int textY;
                // Headings are centred within a 0.75-font-height-plus-4 row, and bar rows within a
                // 1.25-font-height bar. For font height 16 the offsets are 8 and 10.
                if ((panelFlags & 8) != 0 && item < titleRows)
                {
                    textY = rowTop + ((instance.getFontHeight() * 192 + 128 >> 8) + 4 >> 1);
                }
                else
                {
                    textY = rowTop + (instance.getFontHeight() * 320 >> 8 >> 1);
                }
                drawText(graphics, label, textX, textY, anchor);
            }
        }
        // All parts of this panel hang off one y: the header image height plus (208 - 141 - header
        // height) * 85 / 256. For a header 30 pixels tall this is 30 + (37 * 85 >> 8) = 42.
        if ((panelFlags & 0x10) != 0)
        {
            if (transitionType != 0)
            {
                if (transitionType == 1)
                {
                    levelImageOffsetX = 0 - 169 * transitionStep / 4;
                    previewOffsetX = 161 * transitionStep / 4;
                    // Type 1 at step 4 pushes the bar down by 208 minus its resting y. With the
                    // 30-pixel header the bar rests at 146, so it moves 62 pixels and its top
                    // reaches the bottom edge.
                    barOffsetY = (208 - (0 + ((Image) resources[35][2]).getHeight()
                            + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) - 2 + 94
                            + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8))) * transitionStep / 4;
                }
                else if (transitionType == 2)
                {
                    levelImageOffsetX = 0 - 169 * (4 - transitionStep) / 4;
                    previewOffsetX = 161 * (4 - transitionStep) / 4;
                    barOffsetY = (208 - (0 + ((Image) resources[35][2]).getHeight()
                            + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) - 2 + 94
                            + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8))) * (4 - transitionStep) / 4;
                }
                else if (transitionType == 3)
                {
                    previewOffsetX = 0 - 161 * (4 - transitionStep) / 4;
                }
                else if (transitionType == 4)
                {
                    previewOffsetX = 161 * (4 - transitionStep) / 4;
                }
            }
            graphics.drawImage((Image) resources[20][2], 39 + levelImageOffsetX,
                    0 + ((Image) resources[35][2]).getHeight() + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8)
                    - 2, 0);
            // Two previews are drawn: n == 0 shows previewIndex and n == 1 shows saveData[66].
            // During types 3 and 4 the second is placed 161 pixels to the right or left, so the
            // two move together as one strip.
            for (int n = 0; n < 2; n++)
            {
                int previewX = 47 + previewOffsetX;
                int preview = instance.saveData[66];
                if (transitionStep == -1 && transitionType == 0)
                {
                    previewX = 47;
                }
                if (n == 0)
                {
                    preview = previewIndex;
                }
                if (transitionType == 3)
                {
                    previewX += n * 161;
                }
                else if (transitionType == 4)
                {
                    previewX -= n * 161;
                }
                drawSprite(graphics, previewX,
                        0 + ((Image) resources[35][2]).getHeight()
                        + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8), 3 + preview << 16 | 0, 0,
                        instance.sprites[3][0 + preview]);
            }
            drawBar(graphics, -2,
                    0 + ((Image) resources[35][2]).getHeight() + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8)
                    - 2 + 94 + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) + barOffsetY, 212, 23, 16777215, 0,
                    2, 2, 2);
            // Icons sit 34 pixels apart starting at x -8: an end cap, four slot icons at 26, 60,
            // 94 and 128, then another end cap. x = 34 * (k + 1) - 8 puts this marker over slot
            // icon k for saveData[66] = k.
            drawSprite(graphics, 34 * (instance.saveData[66] + 1) - 8,
                    0 + ((Image) resources[35][2]).getHeight() + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8)
                    - 2 + 94 + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) + barOffsetY + 2 + 2 - 5, 131097, 0,
                    instance.sprites[2][5]);
            int slot = 0;
            int iconX = -8;
            drawSprite(graphics, -8,
                    0 + ((Image) resources[35][2]).getHeight() + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8)
                    - 2 + 94 + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) + barOffsetY + 2 + 2 - 5, 131098, 0,
                    instance.sprites[2][6]);
            iconX += 34;
            for (; slot < 4; slot++)
            {
                drawSprite(graphics, iconX,
                        0 + ((Image) resources[35][2]).getHeight()
                        + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) - 2 + 94
                        + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) + barOffsetY + 2 + 2 - 5,
                        0x20000 | 16 + slot, 0, instance.sprites[2][4]);
                iconX += 34;
            }
            drawSprite(graphics, iconX,
                    0 + ((Image) resources[35][2]).getHeight() + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8)
                    - 2 + 94 + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) + barOffsetY + 2 + 2 - 5, 131099, 0,
                    instance.sprites[2][6]);
        }
        // Here H = 2 * font height + 12 is the height of the black title band and T = (94 - H) *
        // 85 / 256 is its top. With font height 16, H = 44 and T = 16, so the name is drawn at y
        // 27 and the level line at y 49.
        if ((panelFlags & 0x20) != 0)
        {
            if (transitionType != 0)
            {
                if (transitionType == 1)
                {
                    headerOffsetX = 0 - 48 * transitionStep / 4;
                    detailOffsetX = 115 * transitionStep / 4;
                    headerOffsetY = 0 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * transitionStep / 4;
                }
                else if (transitionType == 2)
                {
                    headerOffsetX = 0 - 48 * (4 - transitionStep) / 4;
                    detailOffsetX = 115 * (4 - transitionStep) / 4;
                    headerOffsetY = 0 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * (4 - transitionStep) / 4;
                }
            }
            graphics.drawImage((Image) resources[21][2], 0 + headerOffsetX, -12, 0);
            int nameY = ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + headerOffsetY
                    + ((instance.getFontHeight() * 256 >> 8 << 1) + 12 >> 2);
            int levelY = ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + headerOffsetY
                    + ((instance.getFontHeight() * 256 >> 8 << 1) + 12 >> 2) * 3;
            graphics.setColor(0);
            graphics.fillRect(0, ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + headerOffsetY, 208,
                    (instance.getFontHeight() * 256 >> 8 << 1) + 12);
            textColor = 13421772;
            // The title comes from the group of the level in saveData[67]. When saveData[65] is 2
            // it is replaced by text 31 and the level number is reduced by 15, so level index 15
            // shows as 1.
            String title = getText(groupTitleIds[((Integer) itemDefs[instance.saveData[67]][9]).intValue()]);
            int levelNumber = saveData[67] + 1;
            if (instance.saveData[65] == 2)
            {
                title = getText(31);
                levelNumber -= 15;
            }
            drawText(graphics, title, 162, nameY, 10);
            drawText(graphics, new StringBuffer().append(getText(60).toLowerCase()).append(" ").append(levelNumber).toString(), 162, levelY,
                    10);
            textColor = 0;
            int boxCount = 3;
            if (instance.saveData[65] == 2)
            {
                boxCount = 1;
            }
            // Boxes are B = font height + 25 pixels tall and overlap by 2. They are centred in the
            // space below the title band with 24 pixels kept at the bottom. With font height 16, B
            // = 41, the band ends at 60 and (208 - 60 - 123 + 4 - 24) >> 1 = 2, so the boxes start
            // at 62, 101 and 140.
            for (int box = 1; box <= boxCount; box++)
            {
                drawBar(graphics, 0 + headerOffsetX - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1),
                        ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                        + (208 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                        + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24
                        >> 1) + (box - 1) * (13 + (instance.getFontHeight() * 256 >> 8) + 12) + -2 * (box - 1),
                        45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1), 13 + (instance.getFontHeight() * 256 >> 8) + 12, 0, 11512417,
                        2, 13 + (instance.getFontHeight() * 256 >> 8) + 12, 13 + (instance.getFontHeight() * 256 >> 8) + 12);
            }
            // Bit 0 of the level's byte at 35 + level adds a sprite in the third box. This is
            // never drawn when saveData[65] is 2, since only one box is shown then.
            if (instance.saveData[65] != 2 && (saveData[35 + instance.saveData[67]] & 1) == 1)
            {
                drawSprite(graphics,
                        0 + headerOffsetX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                        - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - 15 >> 1)
                        + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3),
                        ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                        + (208 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                        + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24
                        >> 1) + (13 + (instance.getFontHeight() * 256 >> 8) + 12 << 1)
                        + (13 + (instance.getFontHeight() * 256 >> 8) + 12 - 8 - 12 >> 1), 131087, 0, instance.sprites[2][9]);
            }
            // timeY and scoreY start in the first box. They move down one box unless saveData[65]
            // is 2, so the score always ends up in the last box drawn.
            int timeY = ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                    + (208
                    - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                    - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 4;
            int scoreY = ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                    + (208
                    - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                    - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 8 + 13;
            if (instance.saveData[65] != 2)
            {
                timeY += 13 + (instance.getFontHeight() * 256 >> 8) + 12;
                scoreY += 13 + (instance.getFontHeight() * 256 >> 8) + 12;
                String timeText = "-'--\"";
                // A stored time of 0 keeps the dashed placeholder and a different icon. Otherwise
                // the time is shown as minutes and zero-padded seconds: 75 gives "1'15''" and 9
                // gives "0'09''".
                if ((saveData[5 + instance.saveData[67]] & 0xff) != 0)
                {
                    drawSprite(graphics,
                            0 + headerOffsetX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                            - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - 15 >> 1)
                            + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3),
                            ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12) + (208 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 4, 131093, 0, instance.sprites[2][7]);
                    timeText = new StringBuffer().append((saveData[5 + instance.saveData[67]] & 0xff) / 60).append("'")
                            .append(Integer.toString((saveData[5 + instance.saveData[67]] & 0xff) % 60).length() == 1 ? "0" : "")
                            .append((saveData[5 + instance.saveData[67]] & 0xff) % 60).append("''").toString();
                }
                else
                {
                    drawSprite(graphics,
                            0 + headerOffsetX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                            - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - 15 >> 1)
                            + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3),
                            ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12) + (208 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 4, 131092, 0, instance.sprites[2][12]);
                }
                drawText(graphics, timeText,
                        0 + headerOffsetX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                        - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) >> 1)
                        + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3),
                        ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                        + (208 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                        + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24
                        >> 1) + 8 + 13, 17);
            }
            drawSprite(graphics,
                    0 + headerOffsetX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                    - 15 >> 1) + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3), timeY, 131096, 0, instance.sprites[2][8]);
            // The number shown is the level's byte at 35 + level shifted right once, so bit 0 (the
            // flag tested above) is left out.
            drawText(graphics, new StringBuffer().append("").append((saveData[35 + instance.saveData[67]] >> 1) * 1).toString(),
                    0 + headerOffsetX
                    + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) >> 1)
                    + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3), scoreY, 17);
            if (instance.saveData[65] == 2)
            {
                // When saveData[65] is 2, five numbered rows replace the picture, spread with six
                // equal gaps over 184 pixels below the band. With a 20-pixel row and the band
                // ending at 60, gap = (184 - 60 - 100) / 6 = 4, so rows start at 64, 88, 112 and
                // so on. The row for saveData[67] - 14 gets a bar.
                for (int row = 1; row <= 5; row++)
                {
                    int rowNumber = row;
                    if (row == instance.saveData[67] - 15 + 1)
                    {
                        drawBar(graphics, 93 + detailOffsetX - 36,
                                ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                                + ((instance.getFontHeight() * 256 >> 8 << 1) + 12) + (184 - (((94
                                - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                                + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (instance.getFontHeight() * 320 >> 8) * 5) / 6 + (row - 1)
                                * ((instance.getFontHeight() * 320 >> 8) + (184 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85
                                >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (instance.getFontHeight() * 320 >> 8) * 5) / 6), 140,
                                instance.getFontHeight() * 320 >> 8, 0, 16777215, 2, (instance.getFontHeight() * 320 >> 8) - 2,
                                instance.getFontHeight() * 320 >> 8);
                    }
                    drawText(graphics, new StringBuffer().append(getText(60)).append(" ").append(rowNumber).toString(), 93 + detailOffsetX - 36 + 70,
                            ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12) + (184 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (instance.getFontHeight() * 320 >> 8) * 5) / 6
                            + (instance.getFontHeight() * 320 >> 8 >> 1) + (row - 1) * ((instance.getFontHeight() * 320 >> 8) + (184 - (((94
                            - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            - (instance.getFontHeight() * 320 >> 8) * 5) / 6), 3);
                }
            }
            else
            {
                graphics.setColor(16777215);
                // The picture area is 69 by 90 pixels at x 93 and y T + H + T (76 with font height
                // 16). The red level rectangles are drawn on it first and the group's image from
                // resources[22 + group] over them.
                graphics.fillRect(93 + detailOffsetX,
                        ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                        + ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8), 69, 90);
                int rectCount = levelRects[instance.saveData[67]].length >> 2;
                graphics.setColor(16711680);
                for (int rect = 0; rect < rectCount; rect++)
                {
                    int base = rect << 2;
                    graphics.fillRect(93 + detailOffsetX + levelRects[instance.saveData[67]][base],
                            ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                            + ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + levelRects[instance.saveData[67]][base + 1],
                            levelRects[instance.saveData[67]][base + 2], levelRects[instance.saveData[67]][base + 3]);
                }
                graphics.drawImage((Image) resources[22 + ((Integer) itemDefs[instance.saveData[67]][9]).intValue()][2], 93 + detailOffsetX,
                        ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                        + ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8), 0);
            }
            if (instance.saveData[65] != 2)
            {
                // Levels with an index above saveData[58] get a bar with text 15 over the middle
                // of the picture.
                if (instance.saveData[67] > instance.saveData[58])
                {
                    drawBar(graphics, 93 + detailOffsetX - 36,
                            ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                            + ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + (90 - (instance.getFontHeight() * 320 >> 8) >> 1), 140, instance.getFontHeight() * 320 >> 8, 0, 16777215, 2,
                            (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                    drawText(graphics, getText(15), 93 + detailOffsetX - 36 + 70,
                            ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                            + ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + (90 - (instance.getFontHeight() * 320 >> 8) >> 1) + (instance.getFontHeight() * 320 >> 8 >> 1), 3);
                }
                drawSoftKeys(graphics, 7, 4, 5, 6);
            }
            // This call runs whether or not the one above did, so in the multi-box form both
            // soft-key calls are made, in this order.
            drawSoftKeys(graphics, 7, 6, 4, 3);
        }
        if ((panelFlags & 0x40) != 0)
        {
            graphics.setColor(0);
            // The top gap g = (184 - header height - (font height + 2) - 75) / 7 positions the
            // group band. With header 30 and font height 16, g = 8, so the band sits at 38 and is
            // 18 pixels tall, and table rows start at 64 and step by 15 + g = 23.
            graphics.fillRect(0,
                    ((Image) resources[35][2]).getHeight()
                    + (184 - ((Image) resources[35][2]).getHeight() - ((instance.getFontHeight() * 256 >> 8) + 2) - 75) / 7 * 1, 208,
                    (instance.getFontHeight() * 256 >> 8) + 2);
            textColor = 13421772;
            drawText(graphics, getText(groupTitleIds[instance.saveData[68]]), 104,
                    ((Image) resources[35][2]).getHeight()
                    + (184 - ((Image) resources[35][2]).getHeight() - ((instance.getFontHeight() * 256 >> 8) + 2) - 75) / 7 * 1
                    + ((instance.getFontHeight() * 256 >> 8) + 2 >> 1), 3);
            // Row count and first level of the group come from resources[56][2] and
            // resources[55][2], indexed by saveData[68].
            for (int row = 0; row < ((int[]) resources[56][2])[instance.saveData[68]]; row++)
            {
                setTextStyle(graphics, 64, 0, -2147483631, 16777215, 13421772);
                int rowY = ((Image) resources[35][2]).getHeight()
                        + (184 - ((Image) resources[35][2]).getHeight() - ((instance.getFontHeight() * 256 >> 8) + 2) - 75) / 7 * 1
                        + ((instance.getFontHeight() * 256 >> 8) + 2)
                        + (184 - ((Image) resources[35][2]).getHeight() - ((instance.getFontHeight() * 256 >> 8) + 2) - 75) / 7
                        + (15 + (184 - ((Image) resources[35][2]).getHeight() - ((instance.getFontHeight() * 256 >> 8) + 2) - 75) / 7) * row;
                int level = ((int[]) resources[55][2])[instance.saveData[68]] + row;
                graphics.setColor(0);
                // The table width is the width of the widest label ("<text 60> 15") plus 4, a
                // 15-pixel sprite cell, the width of "0'00\"" plus 12, and the width of "10" plus
                // 8. Starting at (208 - width) >> 1 centres every column.
                graphics.fillRect(208 - (stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4
                        + 15 + stringWidth("0'00\"") + 12 + stringWidth("10") + 8) >> 1, rowY,
                        stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4, 15);
                graphics.fillRect(208 - (stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4
                        + 15 + stringWidth("0'00\"") + 12 + stringWidth("10") + 8) >> 1, rowY + 1 + 13 + 0,
                        stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4 + 15
                        + stringWidth("0'00\"") + 12 + stringWidth("10") + 8, 1);
                textColor = 13421772;
                drawText(graphics, getText(60),
                        (208 - (stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4 + 15
                        + stringWidth("0'00\"") + 12 + stringWidth("10") + 8) >> 1) + 2, rowY + 7, 6);
                drawText(graphics, new StringBuffer().append("").append(level + 1).toString(),
                        (208 - (stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4 + 15
                        + stringWidth("0'00\"") + 12 + stringWidth("10") + 8) >> 1)
                        + (stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4) - 2, rowY + 7,
                        10);
                int medal = 2;
                int spriteSet = 7;
                // Taking minutes times 60 plus the remaining seconds gives back the same value, so
                // these compare the stored seconds directly. The result is medal 0 at or under the
                // first limit in resources[57][2], 1 at or under the second, and 2 otherwise.
                if ((saveData[5 + level] & 0xff) / 60 * 60 + (saveData[5 + level] & 0xff) % 60
                        <= ((int[][]) resources[57][2])[level][0] / 60 * 60 + ((int[][]) resources[57][2])[level][0] % 60)
                {
                    medal = 0;
                }
                else if ((saveData[5 + level] & 0xff) / 60 * 60 + (saveData[5 + level] & 0xff) % 60
                        <= ((int[][]) resources[57][2])[level][1] / 60 * 60 + ((int[][]) resources[57][2])[level][1] % 60)
                {
                    medal = 1;
                }
                // Only rows whose level index is below saveData[58] show the medal, as frame 21 +
                // medal from set 7. The others show frame 20 from set 12 instead.
                if (instance.saveData[58] > ((int[]) resources[55][2])[instance.saveData[68]] + row)
                {
                    medal += 21;
                }
                else
                {
                    medal = 20;
                    spriteSet = 12;
                }
                drawSprite(graphics,
                        (208 - (stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4 + 15
                        + stringWidth("0'00\"") + 12 + stringWidth("10") + 8) >> 1)
                        + (stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4) + 2, rowY + 1,
                        0x20000 | medal, 0, instance.sprites[2][spriteSet]);
                drawSprite(graphics,
                        (208 - (stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4 + 15
                        + stringWidth("0'00\"") + 12 + stringWidth("10") + 8) >> 1)
                        + (stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4) + 2 + 15 + 2
                        + stringWidth("0'00\"") + 2, rowY + 1, 131096, 0, instance.sprites[2][8]);
                setTextStyle(graphics, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
                String timeText = "-'--\"";
                // The time column uses the same placeholder and m'ss'' format as the detail view,
                // and the right-aligned column shows the level's byte at 35 + level shifted right
                // once.
                if ((saveData[5 + (((int[]) resources[55][2])[instance.saveData[68]] + row)] & 0xff) / 60 * 60
                        + (saveData[5 + (((int[]) resources[55][2])[instance.saveData[68]] + row)] & 0xff) % 60 != 0)
                {
                    timeText = new StringBuffer().append((saveData[5 + (((int[]) resources[55][2])[instance.saveData[68]] + row)] & 0xff) / 60)
                            .append("'")
                            .append(Integer.toString((saveData[5 + (((int[]) resources[55][2])[instance.saveData[68]] + row)] & 0xff) % 60)
                            .length() == 1 ? "0" : "")
                            .append((saveData[5 + (((int[]) resources[55][2])[instance.saveData[68]] + row)] & 0xff) % 60).append("''")
                            .toString();
                }
                drawText(graphics, timeText,
                        (208 - (stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4 + 15
                        + stringWidth("0'00\"") + 12 + stringWidth("10") + 8) >> 1)
                        + (stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4) + 2 + 15 + 2,
                        rowY + 7, 6);
                drawText(graphics, new StringBuffer().append("").append((saveData[35 + level] >> 1) * 1).toString(),
                        (208 - (stringWidth(new StringBuffer().append(getText(60)).append(" ").append(15).toString()) + 4 + 15
                        + stringWidth("0'00\"") + 12 + stringWidth("10") + 8) >> 1) + (stringWidth(new StringBuffer().append(getText(60))
                        .append(" ").append(15).toString()) + 4 + 15 + stringWidth("0'00\"") + 12 + stringWidth("10") + 8) - 2,
                        rowY + 7, 10);
            }
            drawSoftKeys(graphics, 6, 3, 5, 6);
        }
        if ((panelFlags & 0x80) != 0)
        {
            // Each level with bit 0 set at 35 + level draws a sprite in its group's quarter. Odd
            // groups are 104 pixels to the right, groups 2 and up are 63 lower and use set 11 with
            // frame level - 6, and the others use set 10 with frame 9 + level.
            for (int level = 0; level < 15; level++)
            {
                if ((saveData[35 + level] & 1) == 1)
                {
                    int x = 8;
                    int y = 18;
                    int frame = 9 + level;
                    int spriteSet = 10;
                    if (((Integer) itemDefs[level][9]).intValue() >= 2)
                    {
                        frame = 0 + level - 2 - 4;
                        spriteSet = 11;
                        y += 63;
                    }
                    if ((((Integer) itemDefs[level][9]).intValue() & 1) == 1)
                    {
                        x += 104;
                    }
                    drawSprite(graphics, x, y, 0x20000 | frame, 0, instance.sprites[2][spriteSet]);
                }
            }
            graphics.setColor(16711680);
            int frameX = 0;
            int frameY = 18;
            if ((instance.saveData[68] & 1) == 1)
            {
                frameX += 104;
            }
            if (instance.saveData[68] >= 2)
            {
                frameY += 63;
            }
            // The selected group's 104 by 63 quarter gets a two-pixel red outline, drawn as two
            // nested rectangles each one pixel smaller on every side.
            for (int border = 0; border < 2; border++)
            {
                graphics.drawRect(frameX + border, frameY + border, 103 - (border << 1), 62 - (border << 1));
            }
            setTextColors(13421772, 0);
            drawText(graphics, getText(13), 104, 9, 3);
            // set only when every level of the selected group is cleared
            int allCleared = (saveData[35 + ((int[]) resources[55][2])[instance.saveData[68]]] & 1) == 1 ? 1 : 0;
            for (int level = ((int[]) resources[55][2])[instance.saveData[68]]; level
                    < ((int[]) resources[55][2])[instance.saveData[68]] + ((int[]) resources[56][2])[instance.saveData[68]]; level++)
            {
                allCleared = allCleared != 0 && (saveData[35 + level] & 1) == 1 ? 1 : 0;
            }
            if (allCleared != 0)
            {
                int lineHeight = getFontHeight() * 192 + 128 >> 8;
                int visibleLines = 0;
                // Counts how many lines fit under 40 pixels, with at least one. With a 12-pixel
                // line, 2 * 12 and 3 * 12 pass and 4 * 12 fails, giving 3.
                do
                {
                    visibleLines++;
                } while ((visibleLines + 1) * lineHeight < 40);
                String[] lines = wrapText(getText(16 + instance.saveData[68]), 206, 4);
                // Clamps the scroll so the last page is full, and to 0 when the text is shorter
                // than the window. For example, 5 lines with 3 visible cap textScroll at 2.
                if (textScroll > lines.length - visibleLines || textScroll >= lines.length)
                {
                    textScroll = lines.length - visibleLines;
                    if (textScroll < 0)
                    {
                        textScroll = 0;
                    }
                }
                drawTextLines(graphics, lines, 104, 164, 192, textScroll, visibleLines, 131075);
                // The up and down entries are passed as -1 at the top and the bottom of the text,
                // and they are shown only when the text does not fit.
                if (lines.length > visibleLines)
                {
                    int upKey = 4;
                    int downKey = 3;
                    if (textScroll == 0)
                    {
                        upKey = -1;
                    }
                    if (textScroll + visibleLines == lines.length)
                    {
                        downKey = -1;
                    }
                    drawSoftKeys(graphics, 7, 6, upKey, downKey);
                }
            }
            drawSoftKeys(graphics, 7, 4, 5, 6);
        }
        if ((panelFlags & 4) != 0)
        {
            setTextStyle(graphics, 64, 0, -2147483640, 16777215, 13421772);
            // The description is centred between the image bottom (3 + 2 * 0.75 font height + the
            // height of resources[14][2]) and the first option bar. With a 12-pixel line, a
            // 60-pixel image and a 20-pixel bar, this is (140 + 87) >> 1 = 113.
            int descY = 178 - (instance.getFontHeight() * 320 >> 8 << 1) - -2
                    + (3 + (getFontHeight() * 192 + 128 >> 8 << 1) + ((Image) resources[14][2]).getHeight()) >> 1;
            int imageY = 3 + (getFontHeight() * 192 + 128 >> 8 << 1);
            int captionY = 3 + (getFontHeight() * 192 + 128 >> 8 << 1 >> 1);
            // Option bars stack upward from 178 - 2 * bar height + 2 with a step of bar height -
            // 2. With font height 16 they start at 140 and 158.
            for (int row = 0; row < optionRowCount; row++)
            {
                int barWidth = 176;
                int barColor = 11512417;
                if (row == optionCursor)
                {
                    barWidth = 197;
                    barColor = 8942898;
                }
                drawBar(graphics, 0 - ((instance.getFontHeight() * 320 >> 8) - 2 >> 1),
                        178 - (instance.getFontHeight() * 320 >> 8 << 1) - -2 + row * ((instance.getFontHeight() * 320 >> 8) - 2), barWidth,
                        instance.getFontHeight() * 320 >> 8, 0, barColor, 2, (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
            }
            if (optionRowCount > 0)
            {
                if (optionCursor == 0)
                {
                    textColor = 16777215;
                }
                else
                {
                    textColor = 0;
                }
                drawText(graphics, getText(optionTitleId), 4 + (20 - stringWidth("Mi")),
                        178 - (instance.getFontHeight() * 320 >> 8 << 1) - -2 + (instance.getFontHeight() * 320 >> 8 >> 1), 6);
            }
            if (optionRowCount > 1)
            {
                if (optionCursor == 1)
                {
                    textColor = 16777215;
                }
                else
                {
                    textColor = 0;
                }
                drawText(graphics, getText(48 + CTmidlet.optionIds[optionIndex]), 4 + (20 - stringWidth("Mi")),
                        178 - (instance.getFontHeight() * 320 >> 8 << 1) - -2 + ((instance.getFontHeight() * 320 >> 8) - 2)
                        + (instance.getFontHeight() * 320 >> 8 >> 1), 6);
            }
            setTextStyle(graphics, 64, Integer.MIN_VALUE, -2147483640, 0, 13421772);
            // The image is centred using the width of resources[14] rather than of the image
            // actually drawn, so every option image should share that width.
            graphics.drawImage((Image) resources[14 + CTmidlet.optionIds[optionIndex]][2], 208 - ((Image) resources[14][2]).getWidth() >> 1, imageY, 0);
            drawTextLines(graphics, wrapText(getText(39 + CTmidlet.optionIds[optionIndex]), 206, 4), 104, captionY, 192, 0, -1, 131075);
            drawTextLines(graphics, wrapText(getText(43 + CTmidlet.optionIds[optionIndex]), 206, 4), 104, descY, 192, 0, -1, 131075);
            if (CTmidlet.options.length > 1)
            {
                drawSoftKeys(graphics, 7, 4, 5, 6);
            }
            if (optionRowCount > 1)
            {
                drawSoftKeys(graphics, 7, 6, 4, 3);
            }
        }
    }
}
