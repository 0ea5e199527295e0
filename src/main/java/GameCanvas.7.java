/*
 * Draws one of four panels on the canvas, chosen by resultMode (0 to 3), over a background image.
 * Every y position comes from the current font height, so the layout adapts to the font. Stage,
 * progress and time values are read from the 72-byte saveData of the shared static instance.
 * Strings are fetched by numeric key through getString. Flags such as failed, newBestTime,
 * newRecord, lowScore and bonusFlag pick which texts appear. In mode 0, each call advances
 * blinkPhase, so some values take turns with a message across frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas {

    int cursorRow;

    int cursorRow2;

    int[][] textOffsets = null;

    Font font;

    int selectedIndex;

    int currentOutlineColor;

    short[][][] frameTables;

    int[][][] spriteTables;

    int textLineCount;

    /**
     * String keys chosen by the value in column 9 of a stageTable row, so that value must stay
     * within 0..3 or the lookup throws.
     */
    static int[] menuTextKeys = {63, 64, 65, 66};

    boolean bonusFlag;

    boolean failed;

    int rank;

    /**
     * Frame counter used only in mode 0; it runs 0..14, and phases 0..6 show the numeric value
     * while 7..14 show the blink message.
     */
    int blinkPhase;

    /**
     * Selects the panel drawn by drawResultScreen; values other than 0..3 draw only the background.
     */
    int resultMode;

    /**
     * Elapsed seconds, shown in mode 0 as minutes'seconds''.
     */
    int currentTime;

    boolean newRecord;

    boolean newBestTime;

    boolean lowScore;

    String message;

    String[] lines;

    /**
     * Shared canvas whose saveData and font height most of the drawing reads. A few reads go
     * through this object instead, so both agree only when this object is the instance.
     */
    public static GameCanvas instance = null;

    int clipX;

    int clipY;

    int clipWidth;

    int clipHeight;

    /**
     * Bytes 27-28 and 29-30 hold little-endian 16-bit times. Byte 59 and byte 65 (values 2 and 3
     * are special) pick layouts, byte 67 is the stage index and byte 69 is a count.
     */
    byte[] saveData = new byte[72];

    /**
     * Draws the panel for the current resultMode in one pass. It resets the clip, fills and images
     * the background, then draws the mode's bars, sprites and texts. In mode 0 it also advances
     * blinkPhase, so how often it is called sets the blink rate.
     */
    private void drawResultScreen(Graphics graphics) {
        // The clip is widened to the whole canvas and mirrored into the clip fields, so the
        // background fill below is never cut short by an earlier clip.
        graphics.setClip(0, 0, 176, 204);
        clipX = 0;
        clipY = 0;
        clipWidth = 176;
        clipHeight = 204;
        graphics.setColor(12692068);
        graphics.fillRect(0, 0, 176, 204);
        // Later header text uses a second applyFont call that swaps the last two arguments of this
        // one.
        applyFont(graphics, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
        graphics.drawImage((Image) resources[9][2], 0, 0, 0);
        graphics.setColor(0);
        if (resultMode == 0) {
            instance.getFontHeight();
            getFontHeight();
            instance.getFontHeight();
            // gap = (203 - (H + 16 + 16 + 3L + 62)) / 5 splits the spare height into five equal
            // gaps. H is the font height and L is about three quarters of it, rounded. For font
            // height 16: H=16, L=(3072+128)>>8=12, the sum is 146, so gap=(203-146)/5=11 and
            // titleY=11+8=19.
            int titleY = (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                    + ((instance.getFontHeight() * 256 >> 8) * 1 >> 1);
            String title;
            // The stage layout is used only when byte 59 is zero and byte 65 is not 3; otherwise a
            // fixed title and message are shown.
            if (instance.saveData[59] == 0 && instance.saveData[65] != 3) {
                // Title bar at y=gap, one font height tall (11..27 in the 16-px example).
                graphics.fillRect(0,
                        (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5, 176,
                        (instance.getFontHeight() * 256 >> 8) * 1);
                // First 16-px row starts at gap+H+gap (38 in the example). A square is filled at
                // its left, and a 1-px line along its bottom edge follows.
                graphics.fillRect(11,
                        (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                        + (instance.getFontHeight() * 256 >> 8) * 1
                        + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5, 16,
                        16);
                graphics.fillRect(11,
                        (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                        + (instance.getFontHeight() * 256 >> 8) * 1
                        + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16
                        - 1, 154, 1);
                // When byte 65 equals 2 only one row is drawn; otherwise a second row sits one gap
                // below the first (y 65 in the example).
                if (instance.saveData[65] != 2) {
                    graphics.fillRect(11,
                            (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + (instance.getFontHeight() * 256 >> 8) * 1
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5,
                            16, 16);
                    graphics.fillRect(11,
                            (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + (instance.getFontHeight() * 256 >> 8) * 1
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16 - 1, 154, 1);
                }
                // When byte 65 equals 2, the shown number is offset by 15. For example, index 17
                // gives 18-15=3, with the name taken from key 32.
                int stageNumber = instance.saveData[67] + 1;
                String stageName;
                if (saveData[65] == 2) {
                    stageName = getString(32);
                    stageNumber -= 15;
                } else {
                    stageName = getString(menuTextKeys[((Integer) stageTable[instance.saveData[67]][9]).intValue()]);
                }
                // Icon y defaults to 2 px inside the first row (40 in the example). With two rows
                // it moves to the second row (67), and another sprite takes the first row.
                int iconY = (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                        + (instance.getFontHeight() * 256 >> 8) * 1
                        + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 2;
                if (instance.saveData[65] != 2) {
                    iconY = (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + (instance.getFontHeight() * 256 >> 8) * 1
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 2;
                    drawSprite(graphics, 13,
                            (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + (instance.getFontHeight() * 256 >> 8) * 1
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 2, 131092, 0, instance.spriteTables[2][12]);
                }
                drawSprite(graphics, 13, iconY, 131096, 0, instance.spriteTables[2][8]);
                // A negative rank hides this sprite. Its y works out to the first row's top,
                // since 16-1-2-13 is 0.
                if (instance.saveData[65] != 2 && rank >= 0) {
                    drawSprite(graphics, 151,
                            (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + (instance.getFontHeight() * 256 >> 8) * 1
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16 - 1 - 2 - 13, 0x20000 | 21 + rank, 0, instance.spriteTables[2][7]);
                }
                // Precedence makes the whole sum shift right. textY is the midpoint between 179
                // and the spot one gap below the lowest row. Example: (38+16+11+16+11+179)>>1 =
                // 135, or (38+16+179)>>1 = 116 with a single row.
                int textY = (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                        + (instance.getFontHeight() * 256 >> 8) * 1
                        + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16
                        + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16
                        + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                        + 179 >> 1;
                if (instance.saveData[65] == 2) {
                    textY = (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + (instance.getFontHeight() * 256 >> 8) * 1
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16 + 179 >> 1;
                }
                // && binds tighter than ||, so the middle test is byte 65 non-zero with no active
                // slot. In that case, or when failed or lowScore, the text block rises by
                // (L>>2)*3 (9 px in the example) to leave room for key 84's text at y 179.
                if (failed || instance.saveData[65] != 0 && rank < 0 || lowScore) {
                    textY -= (getFontHeight() * 192 + 128 >> 8 >> 2) * 3;
                    drawText(graphics, getString(84), 88, 179, 33);
                }
                // With bonusFlag, wrapped text 111 and a boxed sprite replace the usual lines. The
                // box sits one gap below the three text lines. Its 62 matches the 62-px term
                // reserved in the gap budget (y 139 to 201 in the example).
                if (bonusFlag) {
                    // The wrap width leaves one "@" width of margin across the 176-px screen. The
                    // y is the middle of the 3L text band.
                    drawLines(graphics, wrapText(getString(111), 176 - getStringWidth("@"), 2), 88,
                            (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + (instance.getFontHeight() * 256 >> 8) * 1
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + ((getFontHeight() * 192 + 128 >> 8) * 3 >> 1), 192, 0, -1, 131075);
                    drawRoundBox(graphics, 44,
                            (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + (instance.getFontHeight() * 256 >> 8) * 1
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + (getFontHeight() * 192 + 128 >> 8) * 3
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5,
                            87, 62, 0, 16777215, 2, (instance.getFontHeight() * 288 >> 8) - 2, instance.getFontHeight() * 288 >> 8);
                    // The sprite frame depends on the stage index. It is 9+index on row 10, or
                    // index-6 on row 11 when column 9 of the stage row is 2 or more. For example,
                    // index 8 gives frame 2 on row 11.
                    int spriteFrame = 9 + instance.saveData[67];
                    int spriteRow = 10;
                    if (((Integer) stageTable[instance.saveData[67]][9]).intValue() >= 2) {
                        spriteFrame = 0 + instance.saveData[67] - 2 - 4;
                        spriteRow = 11;
                    }
                    drawSprite(graphics, 44,
                            (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + (instance.getFontHeight() * 256 >> 8) * 1
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + (getFontHeight() * 192 + 128 >> 8) * 3
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5,
                            0x20000 | spriteFrame, 0, instance.spriteTables[2][spriteRow]);
                } else {
                    drawLines(graphics, lines, 88, textY, 192, 0, -1, 131075);
                }
                // While failed, the blinking message uses key 117 instead of 110.
                int blinkTextKey = 110;
                if (failed) {
                    blinkTextKey = 117;
                }
                // countY is the vertical centre of the first row (46 in the example). With two
                // rows the count moves to the second row (73), and the time takes the first.
                int countY = (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                        + (instance.getFontHeight() * 256 >> 8) * 1
                        + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 8;
                if (instance.saveData[65] != 2) {
                    countY = (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + (instance.getFontHeight() * 256 >> 8) * 1
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 16
                            + (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                            + 8;
                    // the elapsed time blinks with a message once newBestTime or failed is set
                    if (!newBestTime && !failed || blinkPhase < 7) {
                        // Seconds below 10 get a leading zero. For example, currentTime 125 gives
                        // "2'05''".
                        drawText(graphics,
                                new StringBuffer().append(currentTime / 60).append("'")
                                .append(Integer.toString(currentTime % 60).length() == 1 ? "0" : "").append(currentTime % 60).append("''")
                                .toString(), 88,
                                (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62))
                                / 5 + (instance.getFontHeight() * 256 >> 8) * 1 + (203
                                - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 8,
                                3);
                    } else {
                        drawText(graphics, getString(blinkTextKey), 88,
                                (203 - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62))
                                / 5 + (instance.getFontHeight() * 256 >> 8) * 1 + (203
                                - ((instance.getFontHeight() * 256 >> 8) * 1 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 8,
                                3);
                    }
                }
                // Unless newRecord or failed is set, the count always shows. Otherwise it takes
                // turns with the blink message on the same 15-phase cycle as the time.
                if (!newRecord && !failed || blinkPhase < 7) {
                    // Gives, for example, "3 / 10". The total is 50 when byte 65 equals 2.
                    String countPrefix = new StringBuffer().append("").append(instance.saveData[69] * 1).append(" / ").toString();
                    String countText;
                    if (instance.saveData[65] == 2) {
                        countText = new StringBuffer().append(countPrefix).append(50).toString();
                    } else {
                        countText = new StringBuffer().append(countPrefix).append(10).toString();
                    }
                    drawText(graphics, countText, 88, countY, 3);
                } else {
                    drawText(graphics, getString(blinkTextKey), 88, countY, 3);
                }
                // The phase advances only on this path, once per draw. It wraps from 14 to 0, so
                // each value/message cycle lasts 15 draws.
                blinkPhase++;
                if (blinkPhase >= 15) {
                    blinkPhase = 0;
                }
                applyFont(graphics, 64, 0, -2147483631, 13421772, 0);
                // Builds "name: <key 61 text> number" from the stage name and adjusted number
                // computed above.
                title = new StringBuffer().append(stageName).append(": ").append(getString(61)).append(" ").append(stageNumber).toString();
            } else {
                // In the fixed layout the title bar sits at y=12. Wrapped text 132 is centred
                // between the bar's bottom and y 179.
                graphics.fillRect(0, 12, 176, (instance.getFontHeight() * 256 >> 8) * 1);
                title = getString(131);
                titleY = 12 + ((instance.getFontHeight() * 256 >> 8) * 1 >> 1);
                drawLines(graphics, wrapText(getString(132), 176 - getStringWidth("@"), 2), 88, 179 + (12 + (instance.getFontHeight() * 256 >> 8) * 1) >> 1, 192,
                        0, -1, 131075);
            }
            applyFont(graphics, 64, 0, -2147483631, 13421772, 0);
            drawText(graphics, title, 88, titleY, 3);
        }
        if (resultMode == 1) {
            // Mode 1 splits the height left after two bars into eighths. One eighth sits above the
            // header bar, six separate it from the label bar, and the remaining eighth is left
            // below. For font height 16: gap=(179-32)/8=18, headerY=26, the label bar starts at
            // 142 and labelY=150.
            int headerY = (179 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 + (instance.getFontHeight() * 256 >> 8 >> 1);
            int labelY = (179 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 + (instance.getFontHeight() * 256 >> 8)
                    + (179 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 * 6
                    + (instance.getFontHeight() * 256 >> 8 >> 1);
            graphics.fillRect(0, (179 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8, 176,
                    instance.getFontHeight() * 256 >> 8);
            // The label box is as wide as key 116's text plus ":" and 4 px. A 1-px line then runs
            // from its right edge to the screen edge, along the bar's bottom.
            graphics.fillRect(0,
                    (179 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 + (instance.getFontHeight() * 256 >> 8)
                    + (179 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 * 6,
                    getStringWidth(new StringBuffer().append(getString(116)).append(":").toString()) + 4, instance.getFontHeight() * 256 >> 8);
            graphics.fillRect(0 + (getStringWidth(new StringBuffer().append(getString(116)).append(":").toString()) + 4),
                    (179 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 + (instance.getFontHeight() * 256 >> 8)
                    + (179 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 * 6 + (instance.getFontHeight() * 256 >> 8)
                    - 1, 176 - (0 + (getStringWidth(new StringBuffer().append(getString(116)).append(":").toString()) + 4)), 1);
            int titleKey;
            int messageKey;
            // 16-bit little-endian times in save data: bytes 27-28 against bytes 29-30
            if ((short) ((short) (instance.saveData[27] & 0xff) | (short) ((instance.saveData[28] & 0xff) << 8))
                    >= (short) ((short) (instance.saveData[29] & 0xff) | (short) ((instance.saveData[30] & 0xff) << 8))
                    && (short) ((short) (instance.saveData[29] & 0xff) | (short) ((instance.saveData[30] & 0xff) << 8)) != 0) {
                // Keys 114/115 are chosen only when the second stored time is non-zero and the
                // first is at least as large; every other case, including a zero second time, uses
                // 112/113. Values from 32768 up read as negative through the short casts.
                titleKey = 114;
                messageKey = 115;
            } else {
                titleKey = 112;
                messageKey = 113;
            }
            // The message is centred in the six-gap space between the header bar and the label bar
            // (y 88 in the example).
            drawLines(graphics, wrapText(getString(messageKey), 176 - getStringWidth("@"), 2), 88,
                    (179 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 + (instance.getFontHeight() * 256 >> 8)
                    + ((179 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 * 6 >> 1), 192, 0, -1, 131075);
            // The first stored time is formatted like currentTime. It is drawn 4 px right of the
            // label box, on the label bar's centre line.
            drawText(graphics,
                    new StringBuffer()
                    .append((short) ((short) (instance.saveData[27] & 0xff) | (short) ((instance.saveData[28] & 0xff) << 8)) / 60)
                    .append("'")
                    .append(Integer.toString((short) ((short) (instance.saveData[27] & 0xff)
                    | (short) ((instance.saveData[28] & 0xff) << 8)) % 60).length() == 1 ? "0" : "")
                    .append((short) ((short) (instance.saveData[27] & 0xff) | (short) ((instance.saveData[28] & 0xff) << 8)) % 60)
                    .append("''").toString(),
                    0 + (getStringWidth(new StringBuffer().append(getString(116)).append(":").toString()) + 4) + 4,
                    (179 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 + (instance.getFontHeight() * 256 >> 8)
                    + (179 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 * 6
                    + (instance.getFontHeight() * 256 >> 8 >> 1), 6);
            applyFont(graphics, 64, 0, -2147483631, 13421772, 0);
            drawText(graphics, getString(titleKey), 88, headerY, 3);
            // The label's x is half the box width, so the label is centred inside its box.
            drawText(graphics, new StringBuffer().append(getString(116)).append(":").toString(),
                    0 + (getStringWidth(new StringBuffer().append(getString(116)).append(":").toString()) + 4 >> 1), labelY, 3);
        }
        if (resultMode == 2) {
            // messageY is the midpoint between y 179 and the bottom of the 21-px strip. That strip
            // starts at 12+2H+H/2+4. For font height 16 the strip spans 56..77 and
            // messageY=(179+77)>>1=128.
            int messageY = 179 + (12 + (instance.getFontHeight() * 256 >> 8) * 1 + (instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8 >> 1)
                    + 4 + 21) >> 1;
            // Without the strip, text centres between the title bar's bottom and 179, (179+28)>>1
            // = 103 in the example.
            if (instance.saveData[59] != 0 || instance.saveData[65] == 3) {
                messageY = 179 + (12 + (instance.getFontHeight() * 256 >> 8) * 1) >> 1;
            }
            drawLines(graphics, wrapText(message, 176 - getStringWidth("@"), 2), 88, messageY, 192, 0, -1, 131075);
            int iconY = 12 + (instance.getFontHeight() * 256 >> 8) * 1 + (instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8 >> 1) + 4
                    + 4;
            int timeY = 12 + (instance.getFontHeight() * 256 >> 8) * 1 + (instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8 >> 1) + 4
                    + 10;
            int titleY = 12 + ((instance.getFontHeight() * 256 >> 8) * 1 >> 1);
            instance.getFontHeight();
            // The column 9 lookup runs before the byte 65 test, so the stage row must be valid
            // even when the name is replaced by key 32.
            String stageName = getString(menuTextKeys[((Integer) stageTable[instance.saveData[67]][9]).intValue()]);
            int stageNumber = saveData[67] + 1;
            int medalCount = 3;
            // When byte 65 equals 2 only two columns are drawn, and the number is offset by 15 as
            // in mode 0.
            if (instance.saveData[65] == 2) {
                stageName = getString(32);
                stageNumber -= 15;
                medalCount = 2;
            }
            graphics.fillRect(0, 12, 176, (instance.getFontHeight() * 256 >> 8) * 1);
            String title;
            if (instance.saveData[59] == 0 && instance.saveData[65] != 3) {
                graphics.setColor(0);
                graphics.fillRect(0,
                        12 + (instance.getFontHeight() * 256 >> 8) * 1 + (instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8 >> 1) + 4,
                        176, 21);
                // The label's x reuses the column-offset formula with a sample time string. Its y
                // is just above the strip.
                drawText(graphics, getString(2), (43 - getStringWidth("0'00\"")) / 3,
                        12 + (instance.getFontHeight() * 256 >> 8) * 1 + (instance.getFontHeight() * 256 >> 8), 6);
                applyFont(graphics, 64, 0, -2147483631, 13421772, 0);
                // Each column is 58 px wide. Its times come from resources[39][2] as seconds
                // indexed by stage and column.
                for (int medal = 0; medal < medalCount; medal++) {
                    int frame = 21 + medal;
                    int row = 7;
                    String timeText = new StringBuffer().append(((int[][]) resources[39][2])[saveData[67]][medal] / 60).append("'")
                            .append(Integer.toString(((int[][]) resources[39][2])[saveData[67]][medal] % 60).length() == 1 ? "0" : "")
                            .append(((int[][]) resources[39][2])[saveData[67]][medal] % 60).append("''").toString();
                    // offset is a third of the column's spare width (43 minus the time text
                    // width). The icon starts at offset, and the text starts at 15 plus twice the
                    // offset.
                    int offset = (43 - getStringWidth(timeText)) / 3;
                    int shift = 0;
                    // When byte 65 equals 2, the columns move right by 44. The last one shows
                    // frame 24 from row 8 with the text "50". Its offset still comes from the time
                    // string computed before the replacement.
                    if (saveData[65] == 2) {
                        shift = 44;
                        if (medal == medalCount - 1) {
                            frame = 24;
                            timeText = "50";
                            row = 8;
                        }
                    }
                    drawSprite(graphics, 58 * medal + offset + shift, iconY, 0x20000 | frame, 0, instance.spriteTables[2][row]);
                    drawText(graphics, timeText, 58 * medal + 15 + (offset << 1) + shift, timeY, 6);
                }
                // Key 61's text is lower-cased here, unlike the mode 0 title.
                title = new StringBuffer().append(stageName).append(": ").append(getString(61).toLowerCase()).append(" ").append(stageNumber)
                        .toString();
            } else {
                // With no strip the title falls back to key 131. titleY is set to the same
                // bar-centre value it already holds.
                title = getString(131);
                titleY = 12 + ((instance.getFontHeight() * 256 >> 8) * 1 >> 1);
                applyFont(graphics, 64, 0, -2147483631, 13421772, 0);
            }
            drawText(graphics, title, 88, titleY, 3);
        }
        // Mode 3 draws only a title bar with key 0 over the background.
        if (resultMode == 3) {
            graphics.fillRect(0, 12, 176, (instance.getFontHeight() * 256 >> 8) * 1);
            int titleY = 12 + ((instance.getFontHeight() * 256 >> 8) * 1 >> 1);
            applyFont(graphics, 64, 0, -2147483631, 13421772, 0);
            drawText(graphics, getString(0), 88, titleY, 3);
        }
    }
}
