import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that paints one of four full-screen layouts, chosen by optionRow, onto a fixed 208 by 208
 * area, placing every element from the current font height and a few bytes of saveData.
 */
final class GameScreen extends FullCanvas {
     /**
      * Read through the static instance as well as directly, so the drawing code assumes instance
      * is this screen.
      */
     int scrollPos;
     int frameTick;
     short phase = 0;
     int[][] layoutTable = null;
     Font font;
     /**
      * The drawing code reads only optionRow; the layouts for rows 0 to 3 are painted by separate
      * if blocks, and any other value leaves just the background and image.
      */
     int selectedIndex;
     int counter;
     short[][][] spriteFrames;
     int step;
     /**
      * Four string ids picked by the Integer at index 9 of an itemDefs entry, so that value must
      * be 0 to 3 or the lookup throws ArrayIndexOutOfBoundsException.
      */
     static int[] labelIds = {62, 63, 64, 65};
     boolean dragging;
     boolean isBlinking;
     int bonus;
     /**
      * Frame counter that drawScreen advances once per row 0 paint and wraps after 14, so it
      * cycles through 15 values.
      */
     int blinkFrame;
     int optionRow;
     /**
      * Shown by splitting it with /60 and %60 into a leading and trailing part, e.g. 125 becomes
      * 2'05''.
      */
     int minuteOfDay;
     boolean finished2;
     boolean isSettingsOpen;
     boolean isConfirmOpen;
     String statusText;
     String[] errorTexts;
     public static GameScreen instance = null;
     int clipX2;
     int clipY2;
     int clipRight;
     int clipBottom;
     /**
      * 72-byte store read directly by the layouts; indexes 27 to 30, 59, 65, 67 and 69 select the
      * content shown.
      */
     byte[] saveData = new byte[72];

     /**
      * Paints the screen for the current option row.
      */
     private void drawScreen(final Graphics g) {

          // Set clipping region
          g.setClip(0, 0, 208, 208);
          // Keeps a copy of the clip just set, so other code can know the full 208 by 208 area is
          // active without asking the Graphics.
          clipX2 = 0;
          clipY2 = 0;
          clipRight = 208;
          clipBottom = 208;

          // Fill background
          g.setColor(12692068);
          g.fillRect(0, 0, 208, 208);

          // Font setup before the background image and body text; the header labels later call
          // applyFont again with the last two colour arguments swapped.
          applyFont(g, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
          // The background image comes from entry 9 of spriteDefs and is cast from whatever the
          // table holds at slot 2.
          final Image img = (Image) this.spriteDefs[9][2];
          g.drawImage(img, 0, 0, 0);

          g.setColor(0x000000);

          if (this.optionRow == 0) {
               // The recurring term (207 - (2H + 16 + 16 + 3S + 62)) / 5, with H = font height and
               // S = font height * 3/4 rounded, is the vertical gap G that spreads the rows
               // evenly; for a 16 px font S = 12, G = (207 - 162) / 5 = 9, and this header line
               // sits at 9 + 8 * 3 = 33.
               int playOption1Y2 = (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                         + ((instance.getFontHeight() * 256 >> 8) * 2 >> 2) * 3;
               // Upper line of the header band, G plus a quarter of the band height; for a 16 px
               // font 9 + 8 = 17.
               int playOption2Y = (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                         + ((instance.getFontHeight() * 256 >> 8) * 2 >> 2);
               String option1Text;

               // Byte 59 at zero and byte 65 not 3 give the full progress layout; otherwise the
               // short layout in the else branch with strings 128 and 129 is drawn.
               if (instance.saveData[59] == 0 && instance.saveData[65] != 3) {
                    // Black header band of two font heights starting at G, behind both header
                    // lines.
                    g.fillRect(0,
                              (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5, 208,
                              (instance.getFontHeight() * 256 >> 8) * 2);
                    // First 16 by 16 box at x 13, starting one gap below the band; for a 16 px
                    // font y = 9 + 32 + 9 = 50.
                    g.fillRect(13,
                              (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                              + (instance.getFontHeight() * 256 >> 8) * 2
                              + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5, 16,
                              16);
                    // One-pixel underline along the bottom row of that box, 182 wide, at y = 65
                    // for a 16 px font.
                    g.fillRect(13,
                              (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                              + (instance.getFontHeight() * 256 >> 8) * 2
                              + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16
                              - 1, 182, 1);
                    // When byte 65 is 2 the second box, its underline, its sprite and the second
                    // text row are all left out, so that mode shows one row.
                    if (instance.saveData[65] != 2) {
                         // Second box a further 16 plus G lower, y = 75 for a 16 px font.
                         g.fillRect(13,
                                   (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (instance.getFontHeight() * 256 >> 8) * 2
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5,
                                   16, 16);
                         g.fillRect(13,
                                   (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (instance.getFontHeight() * 256 >> 8) * 2
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16 - 1, 182, 1);
                    }
                    // Shown number is byte 67 plus one, lowered by 15 in mode 2, so index 16 shows
                    // 2 there.
                    int moviesLeft = instance.saveData[67] + 1;
                    // Mode 2 uses fixed string 31 for the header; other modes map the item at byte
                    // 67 through labelIds.
                    if (saveData[65] == 2) {
                         option1Text = this.getString(31);
                         moviesLeft -= 15;
                    } else {
                         option1Text = this.getString(labelIds[((Integer) this.itemDefs[instance.saveData[67]][9]).intValue()]);
                    }
                    // The arrow sprite goes in the first box by default (y = 52 for a 16 px font)
                    // and moves to the second box (y = 77) when two rows are shown.
                    int arrowY = (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                              + (instance.getFontHeight() * 256 >> 8) * 2
                              + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 2;
                    if (instance.saveData[65] != 2) {
                         arrowY = (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (instance.getFontHeight() * 256 >> 8) * 2
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 2;
                         // With two rows, the first box instead gets frame 20 of sprite set 12,
                         // while the arrow below moves down.
                         this.drawSpriteChunk(g, 15,
                                   (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (instance.getFontHeight() * 256 >> 8) * 2
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 2, 131092, 0, instance.spriteFrames[2][12]);
                    }
                    // Frame 24 of sprite set 8 is drawn at whichever box arrowY chose.
                    this.drawSpriteChunk(g, 15, arrowY, 131096, 0, instance.spriteFrames[2][8]);

                    // A negative bonus hides this sprite; otherwise the frame is 21 + bonus from
                    // set 7, drawn at x 181 so its 13 px top aligns 3 px above the first
                    // underline.
                    if (instance.saveData[65] != 2 && bonus >= 0) {
                         this.drawSpriteChunk(g, 181,
                                   (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (instance.getFontHeight() * 256 >> 8) * 2
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16 - 1 - 2 - 13, 0x20000 | 21 + bonus, 0, instance.spriteFrames[2][7]);
                    }

                    // Vertical centre of the space between the last row and y 183; the whole sum
                    // is halved because + binds tighter than >>, giving (9+32+9+16+9+16+9+183) >>
                    // 1 = 141 for a 16 px font.
                    int yOffset = (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                              + (instance.getFontHeight() * 256 >> 8) * 2
                              + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16
                              + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 16
                              + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                              + 183 >> 1;
                    // With only one row shown, the centre is taken from below the first row
                    // instead, 249 >> 1 = 124 for a 16 px font.
                    if (instance.saveData[65] == 2) {
                         yOffset = (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (instance.getFontHeight() * 256 >> 8) * 2
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16 + 183 >> 1;
                    }
                    // && binds tighter than ||, so this fires when blinking, when confirm is open,
                    // or when byte 65 is non-zero and bonus is negative.
                    if (isBlinking || instance.saveData[65] != 0 && bonus < 0 || isConfirmOpen) {
                         // Lifts the text block by three quarter-steps of S (9 px for a 16 px
                         // font) to make room for string 81 at y 183.
                         yOffset -= (getFontHeight() * 192 + 128 >> 8 >> 2) * 3;
                         this.drawText(g, this.getString(81), 104, 183, 33);
                    }

                    // In dragging mode the error lines are replaced by wrapped string 108, centred
                    // at y 118 for a 16 px font, plus an indexed text box and an item icon at y
                    // 145.
                    if (dragging) {
                         // Wrap width is the screen minus one "@" width, with at most 4 lines.
                         this.drawTextLines(g, this.wrapText(this.getString(108), 208 - this.getStringWidth("@"), 4), 104,
                                   (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (instance.getFontHeight() * 256 >> 8) * 2
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + ((getFontHeight() * 192 + 128 >> 8) * 3 >> 1), 192, 0, -1, 131075);
                         this.drawIndexedText(g, 52,
                                   (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (instance.getFontHeight() * 256 >> 8) * 2
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (getFontHeight() * 192 + 128 >> 8) * 3
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5,
                                   103, 62, 0, 16777215, 2, (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                         // Icon frame is 9 + byte 67 from set 10; items whose index-9 value is 2
                         // or more use frame byte67 - 6 from set 11, e.g. byte 67 = 8 gives frame
                         // 2.
                         int iconFrame = 9 + instance.saveData[67];
                         int iconSet = 10;
                         if (((Integer) this.itemDefs[instance.saveData[67]][9]).intValue() >= 2) {
                              iconFrame = 0 + instance.saveData[67] - 2 - 4;
                              iconSet = 11;
                         }
                         this.drawSpriteChunk(g, 60,
                                   (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (instance.getFontHeight() * 256 >> 8) * 2
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (getFontHeight() * 192 + 128 >> 8) * 3
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5,
                                   0x20000 | iconFrame, 0, instance.spriteFrames[2][iconSet]);
                    } else {
                         // Outside dragging mode the stored errorTexts lines are centred on
                         // yOffset.
                         this.drawTextLines(g, this.errorTexts, 104, yOffset, 192, 0, -1, 131075);
                    }

                    // Text shown in place of the counters on the blinking frames
                    int hintText = 107;
                    if (isBlinking) {
                         hintText = 114;
                    }

                    // Y of the counter text, 8 px into the first row (58 for a 16 px font), moved
                    // to the second row (83) when two rows are shown.
                    int bottomBox = (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                              + (instance.getFontHeight() * 256 >> 8) * 2
                              + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 8;
                    if (instance.saveData[65] != 2) {
                         bottomBox = (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (instance.getFontHeight() * 256 >> 8) * 2
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 8;
                         // blinkFrame runs 0 to 14, so frames 0 to 6 always show the time; frames
                         // 7 to 14 show the hint instead when settings are open or blinking.
                         if (!isSettingsOpen && !isBlinking || blinkFrame < 7) {
                              // Pads the remainder to two digits, so 125 renders as 2'05''.
                              this.drawText(g,
                                        "" + minuteOfDay / 60 + "'" + (Integer.toString(minuteOfDay % 60).length() == 1 ? "0" : "")
                                        + minuteOfDay % 60 + "''", 104,
                                        (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62))
                                        / 5 + (instance.getFontHeight() * 256 >> 8) * 2 + (207
                                        - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 8,
                                        3);
                         } else {
                              this.drawText(g, this.getString(hintText), 104,
                                        (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62))
                                        / 5 + (instance.getFontHeight() * 256 >> 8) * 2 + (207
                                        - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5 + 8,
                                        3);
                         }
                    }
                    // Same half-period blink rule as the time, but keyed on finished2, drawing the
                    // counter in the first row.
                    if (!finished2 && !isBlinking || blinkFrame < 7) {
                         // Counter reads byte 69 over a fixed total, 50 in mode 2 and 10
                         // otherwise, e.g. "3 / 10".
                         String count = "" + (instance.saveData[69] * 1) + " / ";
                         String time;
                         if (instance.saveData[65] == 2) {
                              time = count + 50;
                         } else {
                              time = count + 10;
                         }
                         this.drawText(g, time, 104, bottomBox, 3);
                    } else {
                         this.drawText(g, this.getString(hintText), 104, bottomBox, 3);
                    }

                    // Advancing here ties the blink rate to how often row 0 is painted.
                    this.blinkFrame++;
                    if (this.blinkFrame >= 15) {
                         this.blinkFrame = 0;
                    }

                    // Header text is drawn last, after switching the font colours, so it sits over
                    // the black band.
                    applyFont(g, 64, 0, -2147483631, 13421772, 0);
                    this.drawText(g, this.getString(60) + " " + moviesLeft, 104, playOption1Y2, 3);
               } else {
                    // Short layout: band at fixed y 12, header centred in it (y 28 for a 16 px
                    // font) and string 129 wrapped below.
                    g.fillRect(0, 12, 208, (instance.getFontHeight() * 256 >> 8) * 2);
                    option1Text = this.getString(128);
                    playOption2Y = 12 + ((instance.getFontHeight() * 256 >> 8) * 2 >> 1);
                    // Centres the wrapped text between the band bottom and y 183: (183 + 44) >> 1
                    // = 113 for a 16 px font.
                    this.drawTextLines(g, this.wrapText(this.getString(129), 208 - this.getStringWidth("@"), 4), 104,
                              183 + (12 + (instance.getFontHeight() * 256 >> 8) * 2) >> 1, 192, 0, -1, 131075);
               }
               applyFont(g, 64, 0, -2147483631, 13421772, 0);
               this.drawText(g, option1Text, 104, playOption2Y, 3);
          }

          if (this.optionRow == 1) {
               // Row 1 gap A = (183 - 2H) / 8; for a 16 px font A = 18 and the title line is at 18
               // + 8 = 26.
               final int rewatchOption1Y = (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8
                         + (instance.getFontHeight() * 256 >> 8 >> 1);
               // Label line sits after the title band plus six gaps: 18 + 16 + 108 + 8 = 150 for a
               // 16 px font.
               final int rewatchOption2Y = (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8
                         + (instance.getFontHeight() * 256 >> 8)
                         + (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 * 6
                         + (instance.getFontHeight() * 256 >> 8 >> 1);
               g.fillRect(0, (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8, 208,
                         instance.getFontHeight() * 256 >> 8);
               // Black box as wide as string 113 plus ":" and 4 px, holding the label.
               g.fillRect(0,
                         (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 + (instance.getFontHeight() * 256 >> 8)
                         + (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 * 6,
                         getStringWidth(this.getString(113) + ":") + 4, instance.getFontHeight() * 256 >> 8);
               // One-pixel rule from the box's right edge to the screen edge, on the box's bottom
               // row.
               g.fillRect(0 + (getStringWidth(this.getString(113) + ":") + 4),
                         (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 + (instance.getFontHeight() * 256 >> 8)
                         + (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 * 6 + (instance.getFontHeight() * 256 >> 8)
                         - 1, 208 - (0 + (getStringWidth(this.getString(113) + ":") + 4)), 1);

               // Compares the two 16-bit little-endian values kept in the save data
               int titleText;
               int hintText;
               // Each value is rebuilt as a signed short from bytes 27/28 and 29/30 (low byte
               // first); the second title/hint pair is used only when the first value is at least
               // the second and the second is non-zero.
               if ((short) ((short) (instance.saveData[27] & 0xff) | (short) ((instance.saveData[28] & 0xff) << 8))
                         >= (short) ((short) (instance.saveData[29] & 0xff) | (short) ((instance.saveData[30] & 0xff) << 8))
                         && (short) ((short) (instance.saveData[29] & 0xff) | (short) ((instance.saveData[30] & 0xff) << 8)) != 0) {
                    titleText = 111;
                    hintText = 112;
               } else {
                    titleText = 109;
                    hintText = 110;
               }

               // Hint text centred halfway down the six-gap space, 18 + 16 + 54 = 88 for a 16 px
               // font.
               this.drawTextLines(g, this.wrapText(this.getString(hintText), 208 - this.getStringWidth("@"), 4), 104,
                         (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 + (instance.getFontHeight() * 256 >> 8)
                         + ((183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 * 6 >> 1), 192, 0, -1, 131075);
               // The first stored value is formatted like the clock, e.g. 300 gives 5'00'', and
               // placed 4 px right of the label box.
               this.drawText(g,
                         "" + (short) ((short) (instance.saveData[27] & 0xff) | (short) ((instance.saveData[28] & 0xff) << 8)) / 60
                         + "'"
                         + (Integer.toString((short) ((short) (instance.saveData[27] & 0xff)
                         | (short) ((instance.saveData[28] & 0xff) << 8)) % 60).length() == 1 ? "0" : "")
                         + (short) ((short) (instance.saveData[27] & 0xff) | (short) ((instance.saveData[28] & 0xff) << 8)) % 60
                         + "''",
                         0 + (getStringWidth(this.getString(113) + ":") + 4) + 4,
                         (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 + (instance.getFontHeight() * 256 >> 8)
                         + (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8 * 6
                         + (instance.getFontHeight() * 256 >> 8 >> 1), 6);

               applyFont(g, 64, 0, -2147483631, 13421772, 0);
               this.drawText(g, this.getString(titleText), 104, rewatchOption1Y, 3);
               // Label centred in its box by halving the box width.
               this.drawText(g, this.getString(113) + ":",
                         0 + (getStringWidth(this.getString(113) + ":") + 4 >> 1), rewatchOption2Y, 3);
          }

          if (this.optionRow == 2) {
               // Centres the status text below the progress strip ((183 + 93) >> 1 = 138 for a 16
               // px font), or below the band alone (113) when the strip is not drawn.
               int homeTextY = 183 + (12 + (instance.getFontHeight() * 256 >> 8) * 2 + (instance.getFontHeight() * 256 >> 8)
                         + (instance.getFontHeight() * 256 >> 8 >> 1) + 4 + 21) >> 1;
               if (instance.saveData[59] != 0 || instance.saveData[65] == 3) {
                    homeTextY = 183 + (12 + (instance.getFontHeight() * 256 >> 8) * 2) >> 1;
               }
               // statusText is wrapped on every paint, so it can change between frames.
               this.drawTextLines(g, this.wrapText(this.statusText, 208 - this.getStringWidth("@"), 4), 104, homeTextY, 192, 0, -1, 131075);

               // Sprite and time lines sit 4 and 10 px into the 21 px strip drawn below; 76 and 82
               // for a 16 px font.
               final int iconY = 12 + (instance.getFontHeight() * 256 >> 8) * 2 + (instance.getFontHeight() * 256 >> 8)
                         + (instance.getFontHeight() * 256 >> 8 >> 1) + 4 + 4;
               final int timeY = 12 + (instance.getFontHeight() * 256 >> 8) * 2 + (instance.getFontHeight() * 256 >> 8)
                         + (instance.getFontHeight() * 256 >> 8 >> 1) + 4 + 10;
               int titleY = 12 + ((instance.getFontHeight() * 256 >> 8) * 2 >> 2);
               final int countY = 12 + ((instance.getFontHeight() * 256 >> 8) * 2 >> 2) * 3;
               // Title is first taken from labelIds and is overwritten by string 31 in mode 2 or
               // by string 128 in the short layout.
               String title = this.getString(labelIds[((Integer) this.itemDefs[instance.saveData[67]][9]).intValue()]);
               int moviesLeft = saveData[67] + 1;
               // Three ranked columns normally; mode 2 has two, the last of them a fixed target.
               int rankCount = 3;
               if (instance.saveData[65] == 2) {
                    title = this.getString(31);
                    moviesLeft -= 15;
                    rankCount = 2;
               }
               g.fillRect(0, 12, 208, (instance.getFontHeight() * 256 >> 8) * 2);

               // Same condition as row 0 chooses between the ranked strip and the short header.
               if (instance.saveData[59] == 0 && instance.saveData[65] != 3) {
                    g.setColor(0);
                    // Black strip 21 px tall just below the header area, y 72 for a 16 px font.
                    g.fillRect(0,
                              12 + (instance.getFontHeight() * 256 >> 8) * 2 + (instance.getFontHeight() * 256 >> 8)
                              + (instance.getFontHeight() * 256 >> 8 >> 1) + 4,
                              208, 21);
                    // The x offset is a third of what remains of a 54 px column after the width of
                    // "0'00\"".
                    this.drawText(g, this.getString(2), (54 - this.getStringWidth("0'00\"")) / 3,
                              12 + (instance.getFontHeight() * 256 >> 8) * 2 + (instance.getFontHeight() * 256 >> 8), 6);
                    applyFont(g, 64, 0, -2147483631, 13421772, 0);
                    for (int rank = 0; rank < rankCount; rank++) {
                         int frame = 21 + rank;
                         int frameSet = 7;
                         // Each column's value comes from the int[][] in spriteDefs entry 57,
                         // indexed by byte 67 and rank, formatted like the clock, e.g. 95 gives
                         // 1'35''.
                         String timeText = "" + ((int[][]) this.spriteDefs[57][2])[saveData[67]][rank] / 60 + "'"
                                   + (Integer.toString(((int[][]) this.spriteDefs[57][2])[saveData[67]][rank] % 60).length() == 1 ? "0" : "")
                                   + ((int[][]) this.spriteDefs[57][2])[saveData[67]][rank] % 60 + "''";
                         // Columns are 69 px apart; a 24 px wide text gives offset 10, so rank 1
                         // puts its sprite at x 79 and its text at 69 + 15 + 20 = 104.
                         int textOffset = (54 - this.getStringWidth(timeText)) / 3;
                         int shiftPos = 0;
                         // Mode 2 shifts both columns right by 52 and turns the last into frame 24
                         // of set 8 labelled "50".
                         if (saveData[65] == 2) {
                              shiftPos = 52;
                              if (rank == rankCount - 1) {
                                   frame = 24;
                                   timeText = "50";
                                   frameSet = 8;
                              }
                         }
                         this.drawSpriteChunk(g, 69 * rank + textOffset + shiftPos, iconY, 0x20000 | frame, 0, instance.spriteFrames[2][frameSet]);
                         this.drawText(g, timeText, 69 * rank + 15 + (textOffset << 1) + shiftPos, timeY, 6);
                    }
                    // Lower-cased string 60 plus the shown number, centred on the header's lower
                    // line.
                    this.drawText(g, this.getString(60).toLowerCase() + " " + moviesLeft, 104, countY, 3);
               } else {
                    title = this.getString(128);
                    // Without the strip, the title is centred in the band rather than on its upper
                    // line.
                    titleY = 12 + ((instance.getFontHeight() * 256 >> 8) * 2 >> 1);
                    applyFont(g, 64, 0, -2147483631, 13421772, 0);
               }
               this.drawText(g, title, 104, titleY, 3);
          }

          if (this.optionRow == 3) {
               // Row 3 shows only the band with string 0 centred in it, y 28 for a 16 px font.
               g.fillRect(0, 12, 208, (instance.getFontHeight() * 256 >> 8) * 2);
               final int backOptionY = 12 + ((instance.getFontHeight() * 256 >> 8) * 2 >> 1);
               applyFont(g, 64, 0, -2147483631, 13421772, 0);
               this.drawText(g, this.getString(0), 104, backOptionY, 3);
          }
     }
}
