/*
 * Holds the whole state of a full-screen Nokia canvas as fields: large constant tables built
 * inline at construction, many counters and flags, and a single shared input stream for reading
 * bundled resources. The tables refer to each other by position. resourceGroups lists rows of
 * resources, and the rows of carTable and unlockGroups line up with particular groups. The
 * methods shown are small helpers. reset and playSound write the sound request for SoundPlayer,
 * and openResource and skipInput reopen and position the one input stream. Any read must therefore
 * follow an openResource call, and every new open replaces the stream opened before it.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;


/**
 * Every table is built again for each new instance, because only groupTitleIds and instance are
 * static. Changing a row's position in one table shifts the meaning of every index that other
 * tables hold for it.
 */
final class MainCanvas extends FullCanvas {
   /**
    * The sound request SoundPlayer reads: 3 play (playSound), 5 stop (reset), -1 none.
    */
   int soundCommand;
   /**
    * Written only by playSound, in the same call that sets soundCommand to 3, so its value goes
    * with that request.
    */
   int soundIndex;
    SoundPlayer soundPlayer = new SoundPlayer();
	int[] sineTable;
	/**
	 * Shared input stream set by openResource and read by every readResource helper until
	 * closeInput closes it; only one resource can be open at a time.
	 */
	DataInputStream dataStream;
   /**
    * A fixed 27685-byte buffer allocated once at construction; nothing shown resizes it, so
    * anything written into it must fit that length.
    */
   byte[] dataBuffer = new byte[27685];
   // Resource entries: {type, loaded, payload or path, ...}; types 1 are images, 2 bytes, 3 shorts, 4 ints, 8 packed ranges
   Object[][] resources = {{new Integer(0), new Boolean(false), "/21", new Integer(4), new Integer(1)},
         {new Integer(0), new Boolean(false), "/21", new Integer(5), new Integer(1)},
         {new Integer(0), new Boolean(false), "/21", new Integer(6), new Integer(1)},
         {new Integer(0), new Boolean(false), "/5", new Integer(7), new Integer(1)},
         {new Integer(1), new Boolean(false), new Image[1], "/8", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/14", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/16", new Boolean(true)},
         {new Integer(0), new Boolean(false), "/17", new Integer(8), new Integer(1)},
         {new Integer(1), new Boolean(false), new Image[1], "/18", new Boolean(true)},
         {new Integer(1), new Boolean(false), new Image[1], "/20", new Boolean(true)},
         {new Integer(0), new Boolean(false), "/21", new Integer(3), new Integer(1)},
         {new Integer(0), new Boolean(false), "/22", new Integer(2), new Integer(1)},
         {new Integer(0), new Boolean(false), "/23", new Integer(9), new Integer(1)},
         {new Integer(1), new Boolean(false), new Image[1], "/25", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/26", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/27", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/28", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/29", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/30", new Boolean(true)},
         {new Integer(1), new Boolean(false), new Image[1], "/31", new Boolean(true)},
         {new Integer(1), new Boolean(false), new Image[1], "/33", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/34", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/35", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/36", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/37", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/38", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/39", new Boolean(true)},
         {new Integer(1), new Boolean(false), new Image[1], "/40", new Boolean(true)},
         {new Integer(1), new Boolean(false), new Image[1], "/41", new Boolean(true)},
         {new Integer(1), new Boolean(false), new Image[1], "/42", new Boolean(true)},
         {new Integer(1), new Boolean(false), new Image[1], "/43", new Boolean(true)},
         {new Integer(1), new Boolean(false), new Image[1], "/44", new Boolean(true)},
         {new Integer(1), new Boolean(false), new Image[1], "/45", new Boolean(true)},
         {new Integer(1), new Boolean(false), new Image[1], "/46", new Boolean(true)},
         {new Integer(1), new Boolean(false), new Image[1], "/47", new Boolean(false)},
         {new Integer(1), new Boolean(false), new Image[1], "/55", new Boolean(false)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(0)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(1)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(2)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(3)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(4)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(5)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(6)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(7)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(8)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(9)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(10)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(11)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(12)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(13)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(14)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(15)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(16)},
         {new Integer(2), new Boolean(false), new byte[1], new Integer(17)},
         {new Integer(4), new Boolean(false), new int[1], new Integer(18)},
         {new Integer(4), new Boolean(false), new int[1], new Integer(19)},
         {new Integer(4), new Boolean(false), new int[1], new Integer(20)},
         {new Integer(7), new Boolean(false), new int[1][1], new Integer(21)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(22)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(23)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(24)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(25)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(26)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(27)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(28)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(29)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(30)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(31)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(32)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(33)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(34)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(35)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(36)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(37)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(38)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(39)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(40)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(41)},
         {new Integer(3), new Boolean(false), new short[1], new Integer(42)},
         {new Integer(4), new Boolean(false), new int[1], new Integer(43)},
         {new Integer(4), new Boolean(false), new int[1], new Integer(44)},
         {new Integer(6), new Boolean(false), new short[1][1], new Integer(45)},
         {new Integer(8), new Integer(589824), new Integer(81), new Integer(6), new Integer(6)},
         {new Integer(8), new Integer(589905), new Integer(9), new Integer(6), new Integer(5)},
         {new Integer(8), new Integer(589914), new Integer(3), new Integer(6), new Integer(3)},
         {new Integer(8), new Integer(589917), new Integer(18), new Integer(6), new Integer(7)},
         {new Integer(8), new Integer(589935), new Integer(45), new Integer(6), new Integer(1)},
         {new Integer(8), new Integer(589980), new Integer(7), new Integer(6), new Integer(9)},
         {new Integer(8), new Integer(589987), new Integer(16), new Integer(6), new Integer(0)},
         {new Integer(8), new Integer(590003), new Integer(10), new Integer(6), new Integer(4)},
         {new Integer(8), new Integer(524288), new Integer(8), new Integer(5), new Integer(0)},
         {new Integer(8), new Integer(524326), new Integer(2), new Integer(5), new Integer(1)},
         {new Integer(8), new Integer(524301), new Integer(24), new Integer(5), new Integer(2)}};
   // Groups of indices into resources
   byte[][] resourceGroups = {{5}, {13}, {55, 56, 57, 7, 11, 10, 0, 1, 2, 9, 35, 20, 22, 23, 24, 25, 21, 34, 14, 15, 16, 17, 90},
         {55, 56, 57, 7, 3, 12, 8, 6, 4, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92}, {58, 19, 33}, {59, 19, 27},
         {60, 18, 32}, {61, 19, 28}, {62, 18, 31}, {63, 19, 30}, {64, 18, 29}, {65, 18, 26}, {66, 19, 27},
         {67, 18, 31}, {68, 18, 29}, {69, 19, 30}, {70, 18, 31}, {71, 19, 28}, {72, 18, 29}, {73, 19, 28},
         {74, 18, 31}, {75, 19, 30}, {76, 18, 32}, {77, 19, 27}, {78, 19, 30}, {7, 11, 9}, {9}, {5}, {13}, {3},
         {11, 9}, new byte[0]};
	/**
	 * Indexed by the argument of loadStrings, so that argument must be 0 to 5.
	 */
	String[] resourcePaths = new String [] {  "/50", "/51", "/49", "/52", "/53", "/54"};
	String[] labels = null; // store the loaded strings
	/**
	 * Number of strings in the last loaded table; stringOffsets[0] then holds stringCount + 1
	 * offsets.
	 */
	short stringCount = 0;
   int[][] stringOffsets = null;
   Font font;
	/**
	 * Bit 31 set selects the custom bitmap font, in which case the system Font in font is not used
	 * for drawing or measuring.
	 */
	int fontFace;
	int fontStyle;
	/**
	 * May keep bits 31 and 15 from the requested size; getFontFlags passes this value on to
	 * drawGlyphs as its size argument.
	 */
	int fontSize;
	int fontHeight;
	int fontBaseline;
	/**
	 * RGB colour for system fonts; for the custom font, textColor and shadowColor together select
	 * the palette palettes[textColor][shadowColor].
	 */
	int textColor;
	int shadowColor;
	/**
	 * Four parallel planes indexed [plane][map][frame]; loadLevelData fills them, and for fonts
	 * they hold glyph widths and metrics read by drawGlyphs and applyFont.
	 */
	short[][][] frameMetrics;
	/**
	 * Indexed [id][frame], each frame a row of width shorts read by loadFrames.
	 */
	short[][][] palettes;
    /**
     * For each table, the first frame number of each animation. The difference between two
     * consecutive entries is that animation's frame count, which limits the car's frame offset.
     */
    short[][] frameStarts;
	/**
	 * Per collider, a packed short: the low 12 bits give the start in frameCoords and the top 4
	 * bits give the number of 4-short groups.
	 */
	short[][] colData;
	short[][] frameCoords;
	byte[][] chunkDepths;
	short[][][] chunkPixels;
	Image[][] chunkImages;
    /**
     * Row added to highlightBase for the left highlight. A negative value hides it in
     * drawHighlights. rightHighlightRow does the same for the right highlight.
     */
    int leftHighlightRow;
    int rightHighlightRow;
    int highlightGroup = -1;
    int highlightPaletteSet = -1;
    int highlightPalette = -1;
    int highlightBase = -1;
    int menuOffset = 0;
    /**
     * Passed in pairs to setMenuRows; this method reads entries 0, 1, 2 and 8.
     */
    int[] highlightRows = {-1, 0, 1, 2, 3, 4, 0, 6, 7};
    int[] commandTable;
    /**
     * Flat page table: a page id, then a header word, then item words up to a -1 terminator.
     */
    int[] pageTable;
    /**
     * Feature bits of the current page. Each bit turns on one input block in updateState: 9 list
     * cursor, 2 scrolling, 0x10 rotation, 0x20 picker, 0x40/0x80 saveData[68] cycling, 4 product
     * browsing, 0x4000 confirm, 0x8000 back.
     */
    int pageFlags;
    /**
     * Number of filled slots in itemCommands, itemFlags, itemLabels, itemX and itemY.
     */
    int currentItems;
    int lineCount;
    int pageEntryId;
    int rawPageId;
	int cursorIndex;
    /**
     * Cursor position remembered per page id, written whenever openPage leaves a page by push or
     * pop.
     */
    int[] savedCursors;
    /**
     * Page stack used by openPage and pushValue; pageStackDepth is its depth and the next free
     * index.
     */
    int[] pageStack;
    int pageStackDepth;
    /**
     * Scroll position. It is 0 or negative, and its lower bound comes from lineCount and the font
     * height.
     */
    int scrollOffset;
    short[] itemX;
    short[] itemY;
    /**
     * Only bit 0x80 is tested. It switches a row from the 176-pixel bar to the 197-pixel bar with
     * a different bar colour and text colour.
     */
    short[] itemFlags;
    short[] itemCommands;
    String[] itemLabels;
    int dirtyFlags;
    boolean screenUpdated;
    boolean active;
    boolean menuInitialized;
    int commandPage;
    int popCount;
    int windowStart;
    int windowRows;
    int productIndex;
   boolean playerBoosting;
    int optionCount;
    int iconId;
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
     * One flat array per level index, read in groups of four as x, y, width and height relative to
     * the detail view's picture. A trailing group of fewer than four values is ignored because the
     * count is length >> 2.
     */
    short[][] levelRects;
    /**
     * Text ids for the four groups, indexed either by a level's levelDefs[level][9] value or
     * directly by saveData[68].
     */
    static int[] groupTitleIds = {62, 63, 64, 65};
    int animTimer;
   int opponentIndex;
   int countdown;
    /**
     * Staggered counterpart of transitionStep for bar rows. Each row subtracts its distance from
     * the end of the list, so rows near the end move first.
     */
    int itemTransitionStep;
    int menuOffsetY;
    int previousPreview;
    int levelImageOffsetX;
    int previewOffsetX;
    int barOffsetY;
    int detailOffsetX;
    int headerOffsetX;
    int headerOffsetY;
   int roadOffset;
   int segmentIndex;
   int segmentCount;
    Image tunnelImage;
    int playerSpeed;
    int brakeFrames;
    int aheadSlope;
    int steering;
    int sideKnock;
    int shakeTimer;
    int blinkPhase;
    boolean airborne;
    boolean autoSteer;
    int stunTimer;
    int skidFrame;
    int recoveryTimer;
    int immunityTimer;
    boolean crashed;
    boolean crashSoundPlayed;
    int angle;
    /**
     * Shadow width factors in 8.8 fixed point, indexed by how many segments (0 to 8) a shadow row
     * lies short of segment+17. For example, a row 13 segments ahead gives index 4 and the full
     * factor 256, while the ends shrink to 224.
     */
    short[] shadowScales = {224, 240, 256, 256, 256, 256, 256, 240, 224};
    int damageLevel;
    int drawnDamage;
    int boostTimer;
    int shieldTimer;
    int hopTimer;
    int itemTimer;
    byte itemType;
    byte itemCount;
    boolean specialPickup;
    int signIndex;
    int signTimer;
    /**
     * Groups of four ints, one group per signIndex value: animation in table 9, frame offset
     * within it, screen x, and the transform flag passed to drawSpriteFrames.
     */
    int[] signFrames = {15, 0, 124, 0, 15, 1, 145, 0, 15, 2, 166, 0, 15, 3, 104, 0, 15, 0, 84, 262144, 15, 1, 63,
            262144, 15, 2, 42, 262144};
   /**
    * Has 21 rows, one for each group resourceGroups[4] to resourceGroups[24]. Row i's seventh and
    * eighth values equal the last two entries of group 4+i, and that group begins with table row
    * 58+i. For example, row 0 holds 19 and 33, which matches group {58, 19, 33}. The fifth value
    * pairs with the seventh: 12828268 always goes with 19, and 16769168 with 18. The last value
    * runs 0, 0, then four 1s, five 2s and nine 3s, and ends with 0.
    */
   Object[][] levelDefs = {{new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(12828268),
         new Integer(14151676), new Integer(19), new Integer(33), new Integer(17930), new Integer(0)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(12828268),
         new Integer(14143716), new Integer(19), new Integer(27), new Integer(16850), new Integer(0)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(16769168),
         new Integer(13758205), new Integer(18), new Integer(32), new Integer(17580), new Integer(1)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(12828268),
         new Integer(5026553), new Integer(19), new Integer(28), new Integer(16280), new Integer(1)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(16769168),
         new Integer(12575222), new Integer(18), new Integer(31), new Integer(17180), new Integer(1)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(12828268),
         new Integer(8372479), new Integer(19), new Integer(30), new Integer(19290), new Integer(1)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(16769168),
         new Integer(9616620), new Integer(18), new Integer(29), new Integer(17610), new Integer(2)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(16769168),
         new Integer(4107513), new Integer(18), new Integer(26), new Integer(18700), new Integer(2)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(12828268),
         new Integer(14143716), new Integer(19), new Integer(27), new Integer(15770), new Integer(2)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(16769168),
         new Integer(12575222), new Integer(18), new Integer(31), new Integer(19910), new Integer(2)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(16769168),
         new Integer(9616620), new Integer(18), new Integer(29), new Integer(18660), new Integer(2)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(12828268),
         new Integer(8372479), new Integer(19), new Integer(30), new Integer(15830), new Integer(3)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(16769168),
         new Integer(12575222), new Integer(18), new Integer(31), new Integer(15520), new Integer(3)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(12828268),
         new Integer(5026553), new Integer(19), new Integer(28), new Integer(16630), new Integer(3)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(16769168),
         new Integer(9616620), new Integer(18), new Integer(29), new Integer(16010), new Integer(3)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(12828268),
         new Integer(5026553), new Integer(19), new Integer(28), new Integer(9770), new Integer(3)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(16769168),
         new Integer(12575222), new Integer(18), new Integer(31), new Integer(12720), new Integer(3)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(12828268),
         new Integer(8372479), new Integer(19), new Integer(30), new Integer(9630), new Integer(3)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(16769168),
         new Integer(13758205), new Integer(18), new Integer(32), new Integer(9640), new Integer(3)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(12828268),
         new Integer(14143716), new Integer(19), new Integer(27), new Integer(9420), new Integer(3)},
         {new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(12828268),
         new Integer(8372479), new Integer(19), new Integer(30), new Integer(11860), new Integer(0)}};
    int effectIndex;
    /**
     * 50 effect slots of 6 shorts each; a slot is free while its first short is -1.
     */
    short[] effects;
    int carRow;
    int carY;
    int playerX;
    /**
     * Triples per particle type: placement (0 projects onto the road, 1 uses screen coordinates),
     * animation in table 9, and palette index in palettes[6].
     */
    int[] particleTypes = {0, 26, 7, 0, 25, 7, 1, 10, 1, 1, 13, 1, 1, 9, 1, 1, 20, 1, 1, 8, 1, 1, 14, 4, 1, 6, 5};
    /**
     * Groups of four ints, where [0] is the object type and [1] the lateral factor (negated for
     * the left side). The index wraps only when it equals the length exactly, so the length must
     * be a multiple of 4.
     */
    int[] leftSpawnTable;
    int leftSpawnTimer;
    int leftSpawnIndex;
    int[] rightSpawnTable;
    int rightSpawnTimer;
    int rightSpawnIndex;
   /**
    * Row 0 is one four-value record ending in Integer.MAX_VALUE. Row 1 holds fourteen four-value
    * records, each with 1 as its third value, for example 5, 520, 1, 11. Code that steps through a
    * row in fours covers a whole row only if it uses that length.
    */
   int[][] spawnTables = {{-1, 0, 0, Integer.MAX_VALUE},
         {5, 520, 1, 11, 5, 460, 1, 10, 3, 510, 1, 12, 4, 425, 1, 10, 0, 500, 1, 11, 5, 520, 1, 8, 7, 350, 1, 10, 0,
         500, 1, 10, 3, 500, 1, 11, 5, 350, 1, 8, 3, 510, 1, 10, 3, 470, 1, 9, 5, 520, 1, 10, 0, 500, 1, 10}};
    /**
     * Write position in actorState, a multiple of 6 from 0 to 3066; readers walk backward from
     * objectWriteIndex-6 and wrap to 3066, which gives 512 slots.
     */
    int objectWriteIndex;
    int activeObjects;
    /**
     * 512 records of 6 ints; initGame marks each record's first int with -1.
     */
    int[] actorState;
    /**
     * Descending depth thresholds. As rows come nearer, the fog level rises by one each time a
     * row's depth drops below the next threshold. Objects use frame + (8 − fogLevel), so the
     * farthest ones take the frame eight steps after the base.
     */
    final short[] fogDepths = {243, 178, 130, 95, 68, 49, 35, 26, 18};
   byte[] objectTypes = {9, 5, 6, 6, 70, 100, 70, 12, 12, 9, 4, 6, 6, 80, -96, 100, 24, 16, 9, 3, 6, 6, -106, -1, 0, 24, 40,
         9, 23, 6, 6, 40, 60, 25, 24, 10, 9, 22, 6, 6, 50, 80, 25, 12, 12, 9, 21, 6, 6, 70, -106, 25, 16, 16, 9, 2,
         6, 6, 80, 100, 0, 8, 40, 9, 1, 6, 6, -6, -1, 0, 12, 80, 9, 0, 6, 6, 25, 80, -86, 40, 8, 9, 11, 6, 7, 0, 0,
         -1, 20, 14, 9, 12, 6, 6, 15, 50, 0, 20, 1, 9, 10, 6, 1, 0, 0, 0, 14, 28, 9, 13, 6, 1, 0, 0, 0, 14, 28, 9, 9,
         6, 1, 0, 0, 0, 14, 28, 9, 20, 6, 1, 0, 0, 0, 14, 28, 9, 8, 6, 1, 0, 0, 0, 14, 28, 9, 24, 6, 4, 0, 0, 0, 12,
         54, 9, 6, 6, 5, 0, 0, 0, 10, 26};
    Image roadImage;
    Image skylineImage;
    int skylineWidth;
    int skylineHeight;
    int roadBottom;
    int groundColor;
    int skyColor;
    int scaleFactor;
    int markerCountdown;
    int[] laneOffsets;
    int stripePhase;
    int stripeCounter;
    int playerPos;
    int altitude;
    int trackPosition;
    int previousTrackPosition;
    int verticalSpeed;
    int launchSpeed;
    int cameraX;
    int cameraY;
    int playerRow;
    int ringPosition;
    int targetCurve;
    int curveOffset;
    int skylineY;
    int skylineScroll;
    int progress;
   int mapOffsetY;
    boolean holdTrack;
    boolean segmentLoaded;
    boolean segmentRunning;
    boolean heightBlending;
    int stepsToGenerate;
    int segmentOverflow;
    int generateIndex;
    int trackReadPos;
    int eventReadPos;
    int eventBase;
    int eventSpan;
    int generatedTotal;
    int trackLength;
    int curveAccum;
    int curveRate;
    int segmentRemaining;
    int heightBlend;
    int heightFrom;
    int heightTo;
    int heightBlendStep;
    int widthStep;
    /**
     * Rows still to be flagged with bit 0x10000 in trackRows[..][3]; loading a segment with
     * segmentType 2 sets it to 7.
     */
    int startMarkerCount;
    // Track ring of 256 rows: [0] curve, [1] height, [2] slope, [3] width and markers
    int[][] trackRows;
   /**
    * 79 entries counting up by 3 from 21. There is one step of 4, from 147 to 151, so the last
    * entry is exactly 256.
    */
   final short[] rowDepths = {21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 51, 54, 57, 60, 63, 66, 69, 72, 75, 78, 81, 84, 87, 90,
         93, 96, 99, 102, 105, 108, 111, 114, 117, 120, 123, 126, 129, 132, 135, 138, 141, 144, 147, 151, 154, 157,
         160, 163, 166, 169, 172, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 205, 208, 211, 214, 217, 220,
         223, 226, 229, 232, 235, 238, 241, 244, 247, 250, 253, 256};
   /**
    * Also 79 entries, so any index from 0 to 78 is valid here and in rowDepths. Values never
    * decrease, rising slowly from 0 and then faster to 255.
    */
   final short[] rowScales = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 4, 5, 6, 6, 7, 7, 8, 9, 9, 10, 11, 12, 13, 14, 15, 16,
         17, 18, 19, 20, 22, 23, 24, 26, 28, 29, 31, 33, 35, 37, 39, 42, 44, 46, 49, 52, 55, 58, 61, 65, 68, 72, 76,
         81, 85, 90, 95, 100, 105, 111, 117, 123, 130, 137, 144, 152, 160, 169, 178, 187, 197, 208, 219, 230, 243,
         255};
    /**
     * Per road row, column 0 holds the horizontal curve offset gathered from all rows up to and
     * including that row.
     */
    int[][] rowOffsets;
    int segmentCurve;
    int segmentLength;
    int segmentType;
    int segmentHeight;
    int segmentWidth;
    int slopeStep;
    int currentWidth;
    /**
     * Track stream of short triples, with segment records read from trackReadPos and event records
     * from eventReadPos; a first short whose top two bits are 0xc000 rewinds that reader to 0.
     */
    short[] trackData;
    /**
     * Last drawn HUD values, used to skip redraws: [0] is a request flag for the HUD backgrounds,
     * [1] the progress width, [2] the boost cover, [3] the speed bar and [4] the time or coin
     * value.
     */
    int[] drawnValues;
    boolean hudDirty;
    int[][] coolColors;
    int[][] hotColors;
    short[] gaugePalette;
    int progressWidth;
    int speedBarWidth;
    int drawnSpeedBar;
    int boostWidth;
    int blinkPeriod;
    int blinkOffFrame;
    int blinkFrame;
    int progressScale;
    String drawnTime;
    String drawnCoins;
    boolean newHighScore;
    int raceFrames;
    int introStage;
    int introTimer;
	boolean isBossFight;
    boolean inMenu;
    boolean restartRequested;
    /**
     * For each menu, the first entry is the title text id and the rest are item text ids.
     * menuItemCounts below must equal each row's length minus one.
     */
    int[][] menuTexts = {{66, 70, 71, 72, 73}, {67, 74}, {68}, {69, 77, 76}};
    byte[] menuItemCounts = {4, 1, 1, 2};
    int menuItem;
    int menuPage;
    int savedMenuItem;
   String[] helpTexts;
    int helpIndex;
	boolean finishing;
    int resultState;
    int raceTime;
    int finishDelay;
	int targetTime;
    int blinkTicks;
    int bestTime;
    boolean levelFailed;
    boolean knockedOut;
    boolean finished;
    boolean unlockShown;
    int unlockIndex;
    /**
     * Triples per unlock: animation in table 9, a second value, and the transform flag used when
     * drawing the icon. Its 12 entries pair with unlockPalettes by index.
     */
    int[] unlockIcons = {18, 116, 262144, 16, 117, 0, 17, 118, 0, 19, 119, 0, 10, 120, 0, 13, 121, 0, 9, 122, 0, 20,
            123, 0, 8, 124, 0, 24, 125, 0, 6, 126, 0, 11, 127, 0};
    int[] unlockPalettes = {9, 9, 9, 9, 1, 1, 1, 1, 1, 4, 5, 7};
    boolean[] unlockSeen;
   String[] optionTexts;
   int dialogX;
   int dialogY;
   int dialogWidth;
   int dialogHeight;
   boolean dialogOpen;
   boolean dialogConfirm;
   boolean dialogCancel;
   boolean dialogResult;
    String statusText;
    String[] unlockLines;
   /**
    * A static reference, null until something assigns it; it is shared by the whole class rather
    * than held by each screen.
    */
   public static MainCanvas instance = null;
   CTmidlet midlet;
   Display display;
    volatile boolean isQuitting;
    volatile boolean repaintPending;
    volatile boolean forceRedraw;
    volatile boolean pauseRequested;
    volatile boolean paused;
    boolean initializing;
    volatile int forcedPaints;
    /**
     * clipLeft to clipBottom mirror the last rectangle given to setClip, stored as edges rather
     * than width and height.
     */
    int clipLeft;
   Random random;
    int clipTop;
    int clipRight;
    int clipBottom;
   int loadTotal;
   long frameStart;
    boolean delayElapsed;
   int frameTime;
    long delayEnd;
   /**
    * A fixed 72-byte buffer; keyBits holds five ints alongside it, and nothing shown changes
    * either size.
    */
   byte[] saveData = new byte[72];
   int[] keyBits = new int[5];
    /**
     * Bits of the keys currently held: 0x1000 and 0x2000 are rewritten, 4 and 8 steer, and holding
     * 0x20 or 2 for three frames makes the speed decay.
     */
    int heldKeys;
    /**
     * Tested in update against 0x50000010 (codes -5, -6 and 35/42/53) for confirm and against
     * 0x20000000 (code -7) for the other exit.
     */
    int keyState;
   long pauseTime;
   int pauseTimer;
   boolean soundLoaded;
   boolean imagesLoaded;
    int state;
    int frameCount;
    long nextStripStep;
    int stripOffset;
    boolean flashActive;
    boolean loadingShown;
    long lastTime;
    int heightAboveGround;
    int startPageId;
    boolean introShown;
    int optionIndex;
    int screenState;
    /**
     * Key bits saved when a confirm or back press started the closing transition. updateState
     * replays them once animTimer has run out.
     */
    int queuedKeyState;
    int queuedHeldKeys;
    int bannerOffset;
    int medalRank;
    int resultCounter;
    int mode;
    int elapsedSeconds;
    /**
     * Cleared by enterMenu and set once by update after the mode-2 load chain runs, so that
     * chain happens once per entry into mode 2.
     */
    boolean initialized;
    int horizonY;


   /**
    * Asks SoundPlayer to stop the current sound. When soundPlayer is null it does nothing, and
    * soundCommand is left unchanged.
    */
   private synchronized void reset() {
      if (soundPlayer != null) {
         // soundCommand is set before signal is called, so the woken sound thread already sees 5.
         soundCommand = 5;
         soundPlayer.signal();
      }
   }

   /**
    * Sets soundCommand and soundIndex together, so a reader that finds soundCommand 3 also finds
    * the sound that goes with it.
    */
   private synchronized void playSound(int index) {
      soundCommand = 3;
      soundIndex = index;
   }

   /**
    * Replaces sineTable with whatever readIntArray(18) returns, dropping any earlier table.
    */
   private void loadIntTable() {
      sineTable = readIntArray(18);
   }

   /**
    * Returns the magnitude by negating negative input. Integer.MIN_VALUE has no positive
    * counterpart in an int, so negating it overflows and it comes back unchanged and still
    * negative.
    */
   private static int abs(int value) {
      if (value < 0) {
         return -value;
      }
      return value;
   }

   // Opens a bundled resource and skips to the given offset
   private boolean openResource(String path, int offset) {
      // The previous stream is passed to closeInput before the field is overwritten, so opening a
      // new resource never simply loses the old stream.
      closeInput();
      try {
         // The path is copied into a new String and resolved against this class with
         // getResourceAsStream, then wrapped for typed reads.
         dataStream = new DataInputStream(getClass().getResourceAsStream(new String(path)));
         // Positions the stream at the byte offset, so the caller's next read starts there; an
         // offset of 0 or less reads from the start.
         skipInput(offset);
         // True means the wrap and the skip attempt finished. skipInput catches its own
         // exceptions, so a skip that fails does not change this result.
         return true;
      } catch (Exception e) {
         // Any exception caught here gives false. The input field may then still hold whatever
         // stream was assigned before the failure.
         return false;
      }
   }

   /**
    * Advances the shared stream by count bytes using skipBytes. The number of bytes skipBytes
    * reports is not read, and the method returns no result.
    */
   private void skipInput(int count) {
      // A zero or negative count skips nothing, which is how openResource opens a resource at its
      // start.
      if (count > 0) {
         try {
            // Any exception here is caught and dropped, so the caller learns nothing about whether
            // the skip succeeded.
            dataStream.skipBytes(count);
         } catch (Exception e) {
         }
      }
   }

/*
 * Loads game resources from the application JAR and draws text for a full-screen canvas. A single
 * blob is read into dataBuffer by loadMainData. The typed readers decode arrays out of it through
 * an offset table at its head. processItems walks resource descriptors and sends each one to those
 * readers, to loadImage, or to the level-data loader and unloader. The text helpers keep the
 * current font state in fields set by applyFont and share it between measuring, wrapping and
 * drawing. A custom bitmap font is chosen by bit 31 of the face and is measured and drawn by
 * drawGlyphs from the frameMetrics tables. Stream reads depend on openResource having set
 * dataStream, and loadLevelData depends on allocateTables having sized the per-map tables first.
 */

    /**
     * Calls advanceProgress before closing, and a failed close is ignored, so this can be called
     * after any read outcome.
     */
    private void closeInput() {
		advanceProgress();
		try {
			dataStream.close();
		} catch (Exception p) {}
	}

    private short readResourceShort() {
		try {
			// Big-endian, per DataInputStream; -1 on any failure, which callers cannot tell apart
			// from a stored -1.
			return dataStream.readShort();
		} catch (Exception p) {
			return -1;
		}
	}

    private byte readResourceByte() {
		try {
			return dataStream.readByte();
		} catch (Exception p) {
			return -1;
		}
	}

    /**
     * Loops because a single read may return fewer bytes than asked. It stops after n bytes or at
     * end of stream, and returns the count actually read, so a short count means the resource
     * ended early; any exception gives -1.
     */
    private int readResourceBytes(byte buf[], int off, int n) {
		try
		{
			int total = 0;
			int chunk = 0;
			while (n != 0 && (chunk = dataStream.read(buf, off, n)) != -1) {
				advanceProgress();
	
				total += chunk;
				off += chunk;
				n -= chunk;
			}
			return total;
		}
		catch (Exception p) { return -1; }
	}

    private void readResourceBytes(byte buf[]) {
		readResourceBytes(buf, 0, buf.length);
	}

    private void readResourceShorts(short buf[]) {
		// Reads all bytes first and then joins each pair big-endian; if the stream ends early, the
		// tail of bb stays zero and so do the matching shorts.
		byte bb[] = new byte[buf.length * 2];
		readResourceBytes(bb, 0, bb.length);
		for (int i = 0; i < buf.length; ++ i) {
			buf[i] = (short)(((bb[i * 2] & 0xff) << 8) | (bb[i * 2 + 1] & 0xff));
		}
	}
    
    /**
     * Must run before any readXxxArray or readXxxMatrix call, since they decode only from
     * dataBuffer.
     */
    private void loadMainData()
	    {
	        openResource("/48", 0);
	        readResourceBytes(dataBuffer, 0, dataBuffer.length);
	        closeInput();
	    }
	    
	    /**
	     * Entry index of the offset table is a 2-byte big-endian value relative to the entry's own
	     * position. For example, index 3 with bytes 0x00 0x10 at offsets 6 and 7 gives idx 16 and
	     * pos 22. At pos there is a 2-byte count followed by that many 4-byte big-endian ints.
	     */
	    private int[] readIntArray( int index )
	    {              
	        // Get the precalculated start index of the item            
	        int idx = ((dataBuffer[ index * 2 ] & 0xFF) << 8 ) | (dataBuffer[ index * 2 + 1 ] & 0xFF);                 
	        // Sum the index of the item and the position of the reference in the array                             
	        int pos = idx + index * 2;            
	        // The & 0xFF masks undo sign extension of the signed bytes; without them a byte of
	        // 0x80 or above would corrupt the higher bits.
	        int[] array = new int[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)];
	        for (int i = 0; i < array.length; i++)
	        {                
	           	array[i] = ((dataBuffer[ pos++ ] & 0xFF) << 24) | ((dataBuffer[ pos++ ] & 0xFF) << 16) | ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF);   
	        }
	        return array;
	    }
	    
	    /**
	     * Same offset-table lookup as readIntArray, but the elements are 2-byte big-endian shorts.
	     */
	    private short[] readShortArray( int index )
	    {
	        // Get the precalculated start index of the item            
	        int idx = ((dataBuffer[ index * 2 ] & 0xFF) << 8 ) | (dataBuffer[ index * 2 + 1 ] & 0xFF);         
	        // Sum the index of the item and the position of the reference in the array
	        int pos = idx + index * 2;
	               
	        short[] array = new short[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)];
	        for (int i = 0; i < array.length; i++)
	        {                
	           	array[i] = (short)((dataBuffer[ pos++ ] & 0xFF) << 8 | ( dataBuffer[ pos++ ] & 0xFF));        	
	        }
	        return array;
	    }
	    
	    /**
	     * Same lookup; the elements are copied one byte each, and the mask followed by the cast
	     * leaves each value unchanged.
	     */
	    final byte[] readByteArray( int index )
	    {              
	        // Get the precalculated start index of the item            
	        int idx = ((dataBuffer[ index * 2 ] & 0xFF) << 8 ) | (dataBuffer[ index * 2 + 1 ] & 0xFF);                
	        // Sum the index of the item and the position of the reference in the array
	        int pos = idx + index * 2;            
	        byte[] array = new byte[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)];
	        for (int i = 0; i < array.length; i++)
	        {                
	           	array[i] = (byte)( dataBuffer[ pos++ ] & 0xFF );          	
	        }
	        return array;
	    }
	    
	    /**
	     * Layout at pos is a row count, then for each row its own 2-byte length followed by that
	     * row's 4-byte ints, so rows may differ in length.
	     */
	    private int[][] readIntMatrix( int index )
	    {             
	        // Get the precalculated start index of the item            
	        int idx = ((dataBuffer[ index * 2 ] & 0xFF) << 8 ) | (dataBuffer[ index * 2 + 1 ] & 0xFF);         
	        // Sum the index of the item and the position of the reference in the array                 
	        int pos = idx + index * 2;            
	        int[][] matrix = new int[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)][];
	        for (int r = 0; r < matrix.length; r++)
	        { 
	            matrix[r] = new int[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)];
	            for (int c = 0; c < matrix[r].length; c++)
	            {            	
	               	matrix[r][c] = ((dataBuffer[ pos++ ] & 0xFF) << 24) | ((dataBuffer[ pos++ ] & 0xFF) << 16) | ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF);              		
	            }
	        }
	        return matrix;
	    }
	    
	    /**
	     * Same jagged layout as readIntMatrix with 2-byte elements.
	     */
	    private short[][] readShortMatrix( int index )
	    {
	        // Get the precalculated start index of the item            
	        int idx = (( dataBuffer[ index * 2 ] & 0xFF) << 8 ) | ( dataBuffer[ index * 2 + 1 ] & 0xFF);          
	        // Sum the index of the item and the position of the reference in the array               
	        int pos = idx + index * 2;
	        short[][] matrix = new short[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)][];
	        for (int r = 0; r < matrix.length; r++)
	        {              
	            matrix[r] = new short[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)];
	            for (int c = 0; c < matrix[r].length; c++)
	            {               
	               	matrix[r][c] = (short)((dataBuffer[ pos++ ] & 0xFF) << 8 | ( dataBuffer[ pos++ ] & 0xFF));                   
	            }
	        }
	        return matrix;
	    }
	    
	    /**
	     * Returns null on any failure, so a missing image leaves a null in the descriptor slot
	     * rather than throwing.
	     */
	    private Image loadImage( String filename )
	    {
	        advanceProgress();     
	        try
	        {   
	            Image img = Image.createImage( filename );
	            advanceProgress();
	            return img;
	        }
	        catch( Exception ex ) { return null; }              
	    }

    /**
     * Walks the resource definitions.
     * Action 0 loads the resources of the sub-list selected by description,
     * action 1 releases them, and action 2 searches the whole list for the
     * resource named by description and returns its index.
     */
    private Object processItems(int initialAction, Object description) {
        // Descriptor layout, traced from the indices below: [0] type, [1] loaded flag for every
        // type except 8, then the type's own fields. Type 0 holds the name at [2] and the slot at
        // [3]. Types 1 to 7 store their result at [2] and read their name or blob index from [3].
        // Type 8 has no flag and reads [1] to [4].
        int endIndex = 0;
        int depth = 0;
        Integer resultOffset = null;
        boolean doSkip = false;
        if (initialAction == 2) {
            // searching walks the whole list
            endIndex = resources.length;
        } else {// loading and releasing walk the sub-list selected by description
            // For load and release, description is an Integer that picks a row of resourceGroups whose
            // entries index resources.
            endIndex = resourceGroups[((Integer) description).intValue()].length;
        }
        for (int entryIndex = 0; entryIndex < endIndex; entryIndex++) {
            depth = 0;
            Object[] aux = null;
            if (initialAction == 2) {
                aux = resources[entryIndex];
            } else {
                aux = resources[resourceGroups[((Integer) description).intValue()][entryIndex]];
            }
            depth++; //read the transformation type
            int transformationType = ((Integer) aux[0]).intValue();
            doSkip = false;
            // Type 8 has no loaded flag, so it is rebuilt on every load request and never released
            // here.
            if (transformationType != 8) {
                // aux[1] tells whether the resource is already loaded, so the work is not done twice
                if (initialAction == 0) {
                    if (!((Boolean) aux[1]).booleanValue()) {
                        aux[1] = new Boolean(true); //mark the resource as loaded
                        depth++;
                    } else {//already loaded, skip it
                        doSkip = true;
                    }
                }
                if (initialAction == 1) {
                    // depth is 1 here, so this reads the flag at aux[1] and leaves depth at 2
                    // after clearing it.
                    if (((Boolean) aux[depth]).booleanValue()) {
                        aux[depth++] = new Boolean(false); //mark the resource as released
                    } else {//not loaded, skip it
                        doSkip = true;
                    }
                }
            }
            // In search mode no flag is checked and depth stays 1, which is why the name lookups
            // below use depth + 1 and depth + 2.
            if (!doSkip) {
                // level data
                if (transformationType == 0) {
                    if (initialAction == 0) {
                        String resourceTxt = (String) aux[depth++]; //read resource name
                        int slot = ((Integer) aux[depth++]).intValue(); //read the slot to load into
                        // The value is read only to move depth past it.
                        int high = ((Integer) aux[depth++]).intValue(); //read but not used
                        loadLevelData(resourceTxt, slot);
                    }
                    if (initialAction == 1) {
                        depth++; // ignore the resource name
                        unloadLevelData(((Integer) aux[depth++]).intValue());
                    }
                    //if is searching for some resource
                    if (initialAction == 2) {
                        //read resource name in the array
                        if (((String) aux[depth + 1]).compareTo((String) description) == 0) {//the resource found
                            resultOffset = new Integer(entryIndex);
                            break;
                        }
                    }
                }
                // image
                if (transformationType == 1) {
                    if (initialAction == 0) {
                        // Java evaluates the left-hand index before the right-hand side, so the
                        // image is stored at aux[2] and the name is read from aux[3]. The same
                        // order holds for the array and matrix loaders below.
                        aux[depth++] = loadImage((String) aux[depth++]);
                    }
                    if (initialAction == 1) {
                        aux[depth++] = null;
                    }
                    //if is searching for some resource
                    if (initialAction == 2) {
                        //read resource name in the array
                        if (((String) aux[depth + 2]).compareTo((String) description) == 0) {//the resource found
                            resultOffset = new Integer(entryIndex);
                            break;
                        }
                    }
                }

                // byte array
                if (transformationType == 2) {
                    if (initialAction == 0) {
                        aux[depth++] = readByteArray(((Integer) aux[depth++]).intValue());
                    }
                    if (initialAction == 1) {
                        aux[depth++] = null;
                    }
                }
                // short array
                if (transformationType == 3) {
                    if (initialAction == 0) {
                        aux[depth++] = readShortArray(((Integer) aux[depth++]).intValue());
                    }
                    if (initialAction == 1) {
                        aux[depth++] = null;
                    }
                }
                // int array
                if (transformationType == 4) {
                    if (initialAction == 0) {
                        aux[depth++] = readIntArray(((Integer) aux[depth++]).intValue());
                    }
                    if (initialAction == 1) {
                        aux[depth++] = null;
                    }
                }
                // short matrix
                if (transformationType == 6) {
                    if (initialAction == 0) {
                        aux[depth++] = readShortMatrix(((Integer) aux[depth++]).intValue());
                    }
                    if (initialAction == 1) {
                        aux[depth++] = null;
                    }
                }
                // int matrix
                if (transformationType == 7) {
                    if (initialAction == 0) {
                        aux[depth++] = readIntMatrix(((Integer) aux[depth++]).intValue());
                    }
                    if (initialAction == 1) {
                        aux[depth++] = null;
                    }
                }
                // chunk images
                if (transformationType == 8 && initialAction == 0) {
                    // Arguments are evaluated left to right: aux[1] and aux[2], then aux[3] and
                    // aux[4] select one frame of palettes.
                    buildChunkImages(
                            ((Integer) aux[depth++]).intValue(),
                            ((Integer) aux[depth++]).intValue(),
                            instance.palettes[((Integer) aux[depth++]).intValue()][((Integer) aux[depth]).intValue()]);
                }
            }
            advanceProgress();
        }
        advanceProgress();
        //free the released memory
        System.gc();
        // Non-null only for a successful search, holding the index into resources; load and
        // release always return null.
        return resultOffset;
    } 
    
    /** 
     * Load the strings from the resources
     * The first string contains all concatenated strings,
     * and the second is the indices of each string
     */
    private void loadStrings(int language)
	    {
	        try
	        {
	            int i = 0, eSize, eIndex = 0;
	
	            openResource( resourcePaths[language], 0 );
	
	            stringCount = readResourceShort();
	            stringOffsets = new int[1][stringCount+1];
	            labels = new String[ 1 ];
	            labels[0] = new String();
	
	            for (i = 0; i < stringCount; ++i)
	            {
	                // The stored length counts the trailing byte, so one is subtracted to get the
	                // text length.
	                eSize = (short)(readResourceShort() - 1 );
	                byte[] bytes = new byte[ eSize ];
	                readResourceBytes( bytes );
	                readResourceByte();
	                char[] str = new char[ bytes.length ];
	                
	                for( int j = 0; j < bytes.length; j++ )
	                {
	                    // Byte value 183 is replaced by 35 before the conversion to char.
	                    if( bytes[ j ] == (byte) 183 )
	                    {
	                        bytes[ j ] = (byte) 35 ;
	                    }
	                    
	                    str[ j ] = (char)( bytes[ j ] );
	                    // Masking maps the signed byte to 0 to 255, reading each byte as a Latin-1
	                    // code point.
	                    str[ j ] &= 255;	
	                } 
	                
	                String st = new String( str );
	                labels[0] = new StringBuffer().append( labels[0] ).append( st ).toString();
	                // Records where this string starts in the joined text. For example, "AB" then
	                // "CDE" give labels[0] = "ABCDE" and offsets 0, 2, and finally 5.
	                stringOffsets[0][i] = eIndex;
	                eIndex += eSize;
	            }
	            // The closing offset lets getString use stringOffsets[0][id + 1] as the end of the
	            // last string too.
	            stringOffsets[0][i] = eIndex;
	            closeInput();
	        }
	        catch (Exception p) {}
	    }

	    private String getString( int id )
	    {
	       // Continuing the example, getString(1) returns substring(2, 5), which is "CDE"; id
	       // must be below stringCount.
	       return labels[0].substring( stringOffsets[0][ id ], stringOffsets[0][ id + 1 ] ); 		
	    }
    
    /**
     * Opens the store and creates it if absent; an empty store gives false. Otherwise record 1 is
     * copied into buffer from offset 0, so buffer must be at least as long as that record. Any
     * failure closes the store and returns false.
     */
    private static boolean readRecord( String storeName, byte[] buffer )
    {
        RecordStore store = null;

        try 
        {
            if( ( store = RecordStore.openRecordStore( storeName, true )).getNumRecords() == 0 )
            {
                store.closeRecordStore();
                return false;
            } else 
            {
                store.getRecord( 1, buffer, 0 );
                store.closeRecordStore();
                return true;
            }
        }
        catch( Exception p ) { if( store != null ) try { store.closeRecordStore(); } catch( Exception e ) {} return false; }
    }

    /**
     * Record 1 is always the one used: it is added when the store is empty and overwritten
     * otherwise, so the store keeps a single record of len bytes.
     */
    private static void writeRecord( String storeName, byte[] buffer, int len )
    {                
        RecordStore store = null;

        try 
        {
            if( (store = RecordStore.openRecordStore( storeName, true )).getNumRecords() == 0 )
            {
                store.addRecord( buffer, 0, len );
            } else
            {
                store.setRecord( 1, buffer, 0, len );
            }
            store.closeRecordStore();
        }
        catch( Exception p ) { if( store != null ) try { store.closeRecordStore(); } catch( Exception e ) {} }
    }
    
    /**
     * Custom-font path: the modifiers pack a table id in the high 16 bits and a glyph offset in
     * the low 16 bits. Height and baseline are each the sum of planes 1 and 3 at entries 0x20 and
     * 0x21 past that offset. The system Font in font is left unchanged.
     */
    private void applyFont( Graphics g, int newfontFace, int newfontModifiers, int newfontSize, int color, int colorBkg )
    {        
        if( ( newfontFace & 0x80000000 ) != 0 ) // custom font
        {
            int id = ( newfontModifiers >> 16 );
            int offset = ( newfontModifiers & 0xFFFF );
            fontHeight = frameMetrics[ 1 ][ id ][ offset + 0x0020 ] + frameMetrics[ 3 ][ id ][ offset + 0x0020 ];
            fontBaseline = frameMetrics[ 1 ][ id ][ offset + 0x0021 ] + frameMetrics[ 3 ][ id ][ offset + 0x0021 ];
        }
        else
        {
            // The mask clears bits 31 and 15, which carry flags rather than Font constants.
            int face = newfontFace & 0x7FFF7FFF; // apply mask		
            int style = newfontModifiers & 0x7FFF7FFF;
            int maxHeight = newfontSize & 0x7FFF7FFF;
            
            // Keeps bits 31 and 15 of the size so they can be put back after a size is chosen.
            int aux = ( newfontSize & 0x80008000 );

            // Auto-fit: the rest of newfontSize is a maximum pixel height, and the largest
            // standard size that fits is picked. SMALL is used even if it is still too tall. For
            // example, 0x80000014 allows 20; a LARGE height of 22 fails and a MEDIUM height of 16
            // fits.
            if( ( newfontSize & 0x80000000 ) != 0 )
            {   // if it doesn't fit we use a smaller font
                int size = Font.SIZE_LARGE;
                
                if( Font.getFont( face, style, Font.SIZE_LARGE ).getHeight() > maxHeight )
                {   
                    size = Font.SIZE_MEDIUM;
                    
                    if( Font.getFont( face, style, Font.SIZE_MEDIUM ).getHeight() > maxHeight )
                    {
                        size = Font.SIZE_SMALL;  
                    }
                }
                
                newfontSize = size | aux;
            }            

            Font newfont = Font.getFont( face, style, newfontSize & 0x7fff7fff );
            // A null Graphics only records the font, so metrics can be prepared before anything is
            // drawn.
            if( g != null )
            {
                g.setFont( newfont );
            }
            font = newfont;
        }

        textColor = color;
        shadowColor = colorBkg;
        fontFace = newfontFace;
        fontStyle = newfontModifiers;
        fontSize = newfontSize;
    }
    
    /** Set the first and second color to draw the text. */
    private void setColors( int color, int colorBkg )
    {
        textColor = color;
        shadowColor = colorBkg;
    }
    
    /** Get the selected font height. */
    private int getFontHeight()
    {
        // Shadowed system fonts, with bit 31 or 15 set in the style, report 2 extra pixels for the
        // offset copies drawText draws.
        return ( fontFace & 0x80000000 ) != 0 ? fontHeight : font.getHeight() + ( ( fontStyle & 0x80008000 ) != 0 ? 2 : 0 );
    }
    
    /** Calculate the string length. */        
    private int getStringWidth( String string )
    {
        // For the custom font, drawGlyphs is run with a null Graphics, which only measures.
        return  ( fontFace & 0x80000000 ) != 0 ? instance.drawGlyphs( null, string, 0, 0, getFontFlags(), fontStyle, null ) :
                font.stringWidth( string ) + ( ( fontStyle & 0x80008000 ) != 0 ? 2 : 0 ) ;
    }
    
    /** Return the font flags.*/
    private int getFontFlags()
    {
        // Bit 15 set in the result makes drawGlyphs treat the font as monospaced, with the other
        // bits as the cell width.
        int flags = fontSize; // font size
        if( ( fontFace & 0x7FFFFFFF ) == 0x00000020 )
        {
            flags |= 0x00008000;
        }
        if( ( fontFace & 0x7FFFFFFF ) == 0x00008000 )
        {
            // The width taken from plane 0 at entry 0x10 past the glyph offset is added to the
            // size, and the monospaced bit is set.
            flags = ( flags + frameMetrics[ 0 ][ fontStyle >> 16 ][ 0x0010 + ( fontStyle & 0xFFFF ) ] ) | 0x00008000;
        }
        return flags;
    }
    
    /** 
     *  Breaks a string in lines, splitting them where there are '\n' chars
     *  and performing a word-wrap for the given width in pixels.
     *  A tab is replaced by spaceSize spaces.
     *  @return String array.
     */
    private String[] wrapText( String str, int width, int spaceSize )
    {
        // Fixed room for 100 lines; the result is trimmed to the real count at the end.
        String[] buffer = new String[ 100 ];
        int bufLen = 0;
        if (str.length() == 0)  return new String[] { "" };
        int c = 0;
        boolean flagSpace = false;
        boolean flagNewLine = false;
        boolean flagTab = false;
        boolean flagEnd = false;
        String strBuf = "";
        String word = "";
        int i = 0;
        int len = 0;
        int tmpLen = 0;
        int outLen = 0;
        String tmpStr = null;
        // Measures a space as the width it adds between two glyphs, which also holds for fonts
        // whose gaps differ from a lone space.
        int spaceWidth = ( getStringWidth( "a a" ) - ( getStringWidth("a") << 1 ));
        
        while( i < str.length() ){
            c = str.charAt( i++ );
            if( c == ' ' )
            {
                flagSpace = true;
            }
            else
            {
                // The newline is handled as a word break that then flushes the line, so an empty
                // line is produced when two newlines follow each other.
                if( c == '\n' )
                {	// we need to put it at the end of the line.
                    flagSpace = true;
                    flagNewLine = true;
                    flagEnd = true;
                }
                else
                {
                    if( c == '\t' )
                    {
                        flagSpace = true;
                        flagTab = true;
                    } 
                    else
                    {
                        word = new StringBuffer().append( word ).append( (char)c ).toString();
                    }
                }
            }
            // the end of the string closes the last line
            if( i == str.length() ){
                flagSpace = true;
                flagNewLine = true;
                flagEnd = true;
            }
            // Loops because a word that overflows sets flagSpace again: the current line is
            // flushed first, then the word is placed on the fresh line in the next pass.
            while( flagSpace || flagNewLine ){
                if (flagSpace){
                    flagSpace = false;
                    if (tmpLen == 0)
                        {
                        tmpLen = getStringWidth ( word );
                    }

                    if ( tmpLen > width && strBuf.length() == 0 ){
                                // palabra mas ancha q la caja
                            strBuf = word;
                            len = tmpLen;
                            flagEnd = false;
                            
                                word = "";
                                tmpLen = 0;
                        }
                        else {
                                tmpStr = strBuf;
                                outLen = len;
                                // A joining space is added only between two non-empty parts, so a
                                // line never starts with an added space.
                                if ( tmpStr.length() > 0 && word.length() > 0 ) {
                                        tmpStr = new StringBuffer().append( tmpStr ).append(" ").toString();
                                        outLen += spaceWidth;
                                }
                                tmpStr = new StringBuffer().append( tmpStr ).append(word).toString();
                                outLen += tmpLen;
                                // Does not fit: the line is committed, and the still-true
                                // flagSpace retries the same word.
                                if ( outLen > width ){
                                        flagNewLine = true;
                                        flagSpace = true;
                                }
                                else{
                                        strBuf = tmpStr;
                                        len = outLen;
                                        flagEnd = false;
                                        word = "";
                                        tmpLen = 0;
                                }
                        }
                }
                if (flagNewLine){
                        flagNewLine = false;
                        buffer[bufLen++] = strBuf;
                        strBuf = "";
                        len = 0;
                }
                // flagEnd stays set while a break is pending, so after an overflow the word's new
                // line is also flushed before this break character is done.
                if (flagEnd){
                        flagEnd = false;
                        flagNewLine = true;
                }
            }
            // Tab spaces go at the front of the next word, after the current word has been placed,
            // so they indent what follows the tab.
            if (flagTab){
                flagTab = false;
                for (int j = 0; j < spaceSize; ++j){
                        word = new StringBuffer().append(word).append(" ").toString();
                }
            }
        }
        String[] array = new String[bufLen];
        while (--bufLen >= 0){
                array[bufLen] = buffer [bufLen];
                buffer[bufLen] = null;
        }
        return array;
    }
    
    /** Draw a string with current attributes. 
     * @flags: | 1 Horizontal Center - | 2 Vertical Center - | 4 Left - | 8 Right
     */
    private void drawText( Graphics g, String str, int x, int y, int alignFlags )
    {
        if( ( fontFace & 0x80000000 ) != 0 )
        {
            // Measures with a null Graphics first, because alignment needs the full width before
            // any glyph is drawn.
            int width = instance.drawGlyphs( null, str, 0, 0, getFontFlags(), fontStyle, null );
            if( ( alignFlags & Graphics.HCENTER ) != 0 ) 		x -= ( width >> 1 );
            // The subtraction of width - 1 puts the last pixel column at x.
            if( ( alignFlags & Graphics.RIGHT )   != 0 ) 		x -= ( width - 1 );
            if( ( alignFlags & Graphics.BOTTOM )  != 0 ) 		y -= ( fontHeight - 1 );
            if( ( alignFlags & Graphics.VCENTER ) != 0 ) 		y -= ( fontHeight >> 1 );
            if( ( alignFlags & Graphics.BASELINE) != 0 ) 		y -= ( fontBaseline - 1 );
            
            instance.drawGlyphs( g, str, x, y, getFontFlags(), fontStyle, instance.palettes[textColor][shadowColor] );
        }
        else
        {            
            // Moves the main text by one pixel away from the anchor edge so the shadow copies stay
            // on the anchor side.
            int off = 0; // offset for shadows (the +1 ones)
            if( ( fontStyle & 0x80008000 ) != 0 )
            {   // shadowed font, +1 offset
            	off = 1; 
            }
            
            if( ( alignFlags & Graphics.LEFT )    != 0) 		x += off;
            if( ( alignFlags & Graphics.RIGHT )   != 0) 		x -= off;
            
            // special case for VCENTER (custom method)
            if( ( alignFlags & Graphics.VCENTER ) != 0 )
            {
                // MIDP drawString does not accept VCENTER for text, so the text is drawn
                // BOTTOM-anchored, moved down by about 104/256 of the font height. For example, a
                // height of 16 gives (1664 + 128) >> 8 = 7 pixels.
                y += ( font.getHeight() * 104 + 128 ) >> 8;
                alignFlags &= ~Graphics.VCENTER;
                alignFlags |= Graphics.BOTTOM ;
            }
            if( ( alignFlags & Graphics.BOTTOM )  != 0 ) 		y -= off;
            if( ( alignFlags & Graphics.TOP )     != 0 ) 		y += off;
            
            if( ( fontStyle & 0x80008000 ) != 0 )
            {   // draw the shadow under the font
                g.setColor( shadowColor );
                // Outline copies are drawn only when bit 31 is set; with only bit 15 the shadow
                // colour is set but just the one-pixel offset applies.
                if( ( fontStyle & 0x80000000 ) != 0 )
                {   // outlined shadow ==> 4 copies
                    g.drawString( str, x+1, y,   alignFlags );
                    g.drawString( str, x-1, y,   alignFlags);
                    g.drawString( str, x,   y+1, alignFlags );
                    g.drawString( str, x,   y-1, alignFlags );
                }
            }
            
            g.setColor( textColor );
            g.drawString( str, x, y, alignFlags );
        }
    }

    /** Draw a list of strings : flag 0x20000 centers the block in y, flag 0x200000 aligns its bottom to y */
    private int drawTextLines( Graphics g, String[] lines, int x, int y, int linesSpace256, int startIndex, int len, int flags )
    {
        // linesSpace256 is line spacing in 1/256 units, rounded. For example, a font height of 14
        // with 384 (1.5 lines) gives (5376 + 128) >> 8 = 21 pixels.
        int lineHeight = ( ( getFontHeight() * linesSpace256 ) + 128 ) >> 8;
        
        if( startIndex < 0 )
        {
            startIndex = 0;
        }
        // A len of -1 means all remaining lines, and larger values are clipped, so the loop never
        // reads past the array.
        if( len == -1 || len > lines.length - startIndex )
        {
            len = lines.length - startIndex;
        }
        
        // Centering moves up by half the distance from the first baseline to the last, not by half
        // the full block height.
        if( ( flags & 0x00020000 ) != 0 ) 	y -= ( ( len - 1 ) * lineHeight ) >> 1;
        if( ( flags & 0x00200000 ) != 0 ) 	y -= ( len - 1 ) * lineHeight ;

        // The block flags live above bit 15 and are stripped so that only anchor bits reach
        // drawText.
        flags &= 0x0000ffff;

        for( int i = startIndex; i < startIndex + len; i++ )
        {   // draw each line of text
            drawText( g, lines[i], x, y, flags );
            y += lineHeight;
        }
        // Reports the block height as lines times lineHeight, for stacking the next content.
        return lineHeight * len ;
    }

    private void saveDefaults()
    {
        for( int i = 0; i < saveData.length; i++ )
        {
            saveData[ i ] = 0;
        }

        // Fixed default values are written at these positions; everything else starts at zero.
        saveData[ 31 ] = 45;
        saveData[ 32 ] = -75;
        saveData[ 33 ] = 65;
        saveData[ 34 ] = 71;

        saveData[ 59 ] = 1;        
        
        // Only the first 61 bytes are persisted, matching the range that loadSettings keeps.
        writeRecord( "S", saveData, 61 );
    }
    
    private void loadSettings()
    {
        int i;
        // With no stored record, the defaults written by saveDefaults are already in saveData, so
        // no second read is needed.
        if( !readRecord( "S", saveData ) )
        {
            saveDefaults();
        }
        
        // clear the part of the buffer that is not stored
        for( i = 61; i < saveData.length; i++ )
        {
            saveData[ i ] = 0;
        }
        // Byte 0 is reset to zero on every load, whatever was stored there.
        saveData[ 0 ] = 0;
    }
    
    /**
     * Must run before loadLevelData or loadFrames, since they store into these tables by slot.
     * Every table is replaced, so all maps and sprites loaded earlier are dropped.
     */
    private void allocateTables( int numMaps, int numSprites )
    {
        // dispose images
        if( chunkImages != null )
        {
            // Clearing the image references lets the old images be collected before the new tables
            // are allocated.
            for( int i = 0; i < chunkImages.length; i++ )
            {
                for( int j = 0; chunkImages[i] != null && j < chunkImages[i].length; j++ )
                {
                    chunkImages[i][j] = null; 
                }
                chunkImages[i]= null; 
            }
        }

        advanceProgress();
        // create tables
        frameMetrics = new short [ 4 ][ numMaps ][];
        palettes = new short[ numSprites ][][];
        frameStarts = new short [ numMaps ][]; 
        colData = new short [ numMaps ][];
        frameCoords = new short [ numMaps ][];
        chunkDepths = new byte [ numMaps ][];
        chunkPixels = new short[ numMaps ] [][];
        chunkImages = new Image[ numMaps ][];
        advanceProgress();

        System.gc();
    }

    /**
     * Header of ten shorts, of which five are used. Then, per frame, either a back-reference or
     * metrics plus pixel shorts. Then, per item, its colliders with their coordinate groups. Slot
     * id must be within the sizes given to allocateTables.
     */
    private void loadLevelData( String filename, int id )
    {
        int i, aux = 0;
        
        openResource( filename, 0 );

        readResourceShort(); // not used
        readResourceShort(); // not used
        short nColorsBase = readResourceShort();
        short nFrames = readResourceShort();
        short nItems = readResourceShort();
        short nColliders = readResourceShort();
        short nCollidersFrames = readResourceShort(); 
        readResourceShort(); // not used
        readResourceShort(); // not used
        readResourceShort(); // not used

        System.gc();
        //              realloc all objects      
        frameStarts[id] = new short[ nItems + 1 ];	
        colData[id] = new short[ nColliders ];
        frameCoords[id] = new short[ nCollidersFrames * 4 ];
        
        frameMetrics[0][id] = new short[ nFrames ];
        frameMetrics[1][id] = new short[ nFrames ];        
        frameMetrics[2][id] = new short[ nFrames ];
        frameMetrics[3][id] = new short[ nFrames ];
        chunkDepths[id] = new byte[ nFrames ];
        chunkPixels[id] = new short[ nFrames ][];
        chunkImages[id] = new Image[ nFrames ];
        
        for( i = 0; i < nFrames; i++ )
        {
            advanceProgress();
            // Every frame of this map gets the same value, the low byte of nColorsBase.
            chunkDepths[ id ][ i ] = (byte)( nColorsBase & 0xFF );
            int pixels;
            int offset;
            // With bit 0x4000 set, the short is not a pixel count but the index of a frame whose
            // metrics and pixel array are shared. That index must be lower than i, since only
            // earlier entries have been filled.
            if( ( ( pixels = ( readResourceShort() & 0xFFFF ) ) & 0x4000 ) == 0x4000 ) 
            {   // the frame reuses the data of an earlier frame
                offset = pixels & 0xFFFFBFFF;
                frameMetrics[0][id][i] = frameMetrics[0][id][offset];
                frameMetrics[1][id][i] = frameMetrics[1][id][offset];
                frameMetrics[2][id][i] = frameMetrics[2][id][offset];
                frameMetrics[3][id][i] = frameMetrics[3][id][offset];
                chunkPixels[id][i] = chunkPixels[id][offset]; 
            }
            else
            {
                aux = readResourceShort();

                // One packed short gives two byte-sized metrics: the high byte goes to plane 0 and
                // the low byte to plane 1.
                frameMetrics[0][id][i] = (short)( ( aux & 0xFF00 ) >> 8 );
                frameMetrics[1][id][i] = (short)( aux & 0x00FF );

                frameMetrics[2][id][i] = readResourceShort();
                frameMetrics[3][id][i] = readResourceShort();                                                
                
                chunkPixels[id][i] = new short[ pixels ] ;
                readResourceShorts( chunkPixels[id][i] );
            }        
        }
      
        int coord = 0; // index into frameCoords
        for( i = aux = 0; i < nItems; i++ )
        {        
            advanceProgress();
            // Only the high byte of the item header is used, as this item's collider count.
            int colliderCount = ( ( readResourceShort() & 0xFF00 ) >> 8 );
            
            frameStarts[ id ][ i ] = (short)aux;
            
            for( int j = 0; j < colliderCount; j++ )
            {
                int header = readResourceShort();
                
                int groupCount = ( header & 0xF000 ) >> 12;
                
                // Packs the start of this collider's groups in frameCoords into 12 bits and the
                // group count into 4 bits, so only starts below 4096 are kept intact.
                colData[ id ][ aux ] = (short)( ( coord & 0x0FFF ) | ( ( groupCount & 0x000F ) << 12 ) );

                for( int group = 0; group < groupCount; group++ )
                {
                    frameCoords[id][coord + 0] = readResourceShort(); 
                    frameCoords[id][coord + 1] = readResourceShort(); 
                    // The third short holds two values: the low 14 bits go to slot 2 and the top
                    // bits, shifted down, go to slot 3. The value is sign-extended, so a set top
                    // bit gives a negative slot 3.
                    int st = readResourceShort();
                    frameCoords[id][coord + 2] = (short)( st & 0x3FFF );
                    frameCoords[id][coord + 3] = (short)(st >> 14);
                    coord += 4;
                }
                
                // go to next collider master
                aux++;
            }
        }
        // For example, items with 2 and 1 colliders give frameStarts entries 0, 2 and 3.
        frameStarts[ id ][ nItems ] = (short)aux;        
        closeInput();

        advanceProgress();
    }
    
    /* Unallocate Data. */
    
    private void unloadLevelData( int id )
    {
        frameStarts[id] = null;
        colData[id] = null;
        frameCoords[id] = null;
        
    	frameMetrics[0][id] = null;
    	frameMetrics[1][id] = null;
        frameMetrics[2][id] = null;
    	frameMetrics[3][id] = null;
    	chunkDepths[id] = null;
        chunkPixels[id] = null;
    	chunkImages[id] = null;
        advanceProgress();
        System.gc();    
    }
    
    /**
     * Layout is a short row width, a short frame count, then count rows of width big-endian
     * shorts; type is passed through to openResource.
     */
    private void loadFrames( String filename, int id, int type )
    {        
        openResource( filename , type );

	int width   = readResourceShort();
	int nFrames = readResourceShort();
	
	palettes[ id ] = new short[ nFrames ][];
              
	for( int i = 0; i < nFrames; i++ )
	{             
            palettes[ id ][ i ] = new short[ width ];
            readResourceShorts( palettes[ id ][ i ] );
        }
	closeInput();
	advanceProgress();
    }
    
    /** Draws a string with a custom font, or only measures it when g is null; returns the end position. */
    private int drawGlyphs( Graphics g, String str, int x, int y, int size, int key, short[] palette )
    {
        // key packs the table id in the high 16 bits and the glyph offset in the low 16 bits, the
        // same packing applyFont reads from the font modifiers.
        int id = key >> 16;
        key &= 0xffff;
        int end = 0;
        int glyph;
        int cellWidth = 0;
        // Bit 15 set with bit 31 clear means monospaced: the remaining bits become both the cell
        // width (cellWidth) and size.
        if( ( size & 0x80008000 ) == 0x00008000 )
        {   // monospaced: every glyph takes the same width
            size = cellWidth = size & ~0x8000;
        }
        for( int i = 0; i < str.length(); i += 1 )
        {
            // A character maps to a glyph index relative to 0x20. Results of 0 and 0x80 are drawn
            // as blanks, advancing by the cell width or by the plane 0 entry 73 past the offset.
            if( ( ( glyph = key + (str.charAt(i) - 0x20) ) == 0 ) || ( glyph == 0x80 ) )
            {
                if( cellWidth != 0 )
                {
                    x += cellWidth;
                }
                else
                {
                    x += frameMetrics[0][id][key + 73];
                }
            }
            else
            {
                int glyphX = x;
                if( cellWidth != 0 )
                {   
                    // Centers the glyph in its cell. For example, a cell of 8 and a glyph width of
                    // 5 move it right by (8 - 5) >> 1 = 1.
                    glyphX += ( cellWidth - ( frameMetrics[0][id][glyph] + frameMetrics[2][id][glyph] ) ) >> 1 ;
                    x += cellWidth;
                }
                else
                {
                    // Proportional advance is the sum of planes 0 and 2 for that glyph.
                    x += frameMetrics[0][id][glyph] + frameMetrics[2][id][glyph];
                }
                if( g != null )
                {
                    drawSpriteChunk( g, glyphX, y, ( id << 16 ) | glyph, 0, palette );
                }
            }
            // Recorded before the extra spacing is added, so the returned width leaves out the gap
            // after the last glyph.
            end = x;
            if( cellWidth == 0 )
            {
                x += size;
            }
        }
        return end;
    }

/*
 * Draws the game's full-screen menus onto a 208 by 208 area. drawPanels checks each bit of
 * pageFlags in a fixed order and paints the panel it selects: a text-only menu, a headed or
 * scrolling bar list, an image strip with preview sprites and an icon bar, a per-level detail
 * view, a per-group results table, a grid of cleared-level sprites and an options panel. Each
 * layout is worked out from the current font height and the height of the header image in
 * resources[35][2]. Slide animations come from transitionType, transitionStep and
 * itemTransitionStep, and progress figures come from the 72-byte saveData of the shared instance.
 */

/**
 * drawPanels reads the fields below on every paint and writes back the slide offsets it derives.
 * When transitionType is 0 those offsets are not recomputed, so they keep whatever value the last
 * animated frame left in them.
 */

    // Draws every panel whose bit is set in pageFlags.
    private void drawPanels(Graphics graphics)
    {
        // Bit 0x2000 chooses between two applyFont argument sets that differ only in the second
        // and fourth arguments. Panels 0x40, 0x80 and 4 set their own style later, overriding this
        // one.
        if ((pageFlags & 0x2000) != 0)
        {
            applyFont(graphics, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
        }
        else
        {
            applyFont(graphics, 64, 0, -2147483631, 16777215, 13421772);
        }
        // The text-only menu slides vertically by a whole 208-pixel screen. For example, type 1 at
        // step 3 gives 156, and type 2 at step 3 gives 52.
        if ((pageFlags & 2) != 0 && transitionType != 0)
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
        if ((pageFlags & 8) != 0)
        {
            // With bit 8, the last two items are list rows, so itemCount 5 gives three heading
            // rows.
            titleRows = this.currentItems - 2;
            // The shift binds after the addition, so x is (32 + 20 - width of "Mi") / 2. The
            // frame's height spans the heading rows at 0.75 font height plus 4 each: with font
            // height 16 that is 16 per row, so three headings give 16 * 2 + 4 = 36.
            fillBorderedRoundRect(graphics, 32 + (20 - getStringWidth("Mi")) >> 1, itemY[0] + scrollOffset - 2, 176 - (20 - getStringWidth("Mi")),
                    ((instance.getFontHeight() * 192 + 128 >> 8) + 4) * (titleRows - 1) + 4, 0, 16777215, 2,
                    (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
        }
        for (int item = 0; item < this.currentItems; item++)
        {
            String label = itemLabels[item];
            short labelX = itemX[item];
            // A text-only row is drawn only if its y lies inside the band of whole text lines that
            // fit in 184 pixels, centred vertically. With font height 16, 184 / 16 = 11 lines use
            // 176 pixels, so the margin is 4 and rows are drawn for y from 4 up to 179.
            if ((pageFlags & 2) != 0 && itemY[item] + scrollOffset * (instance.getFontHeight() * 256 >> 8) + menuOffsetY
                    < 184 / (instance.getFontHeight() * 256 >> 8) * (instance.getFontHeight() * 256 >> 8)
                    + (184 - 184 / (instance.getFontHeight() * 256 >> 8) * (instance.getFontHeight() * 256 >> 8)) / 2
                    && itemY[item] + scrollOffset * (instance.getFontHeight() * 256 >> 8) + menuOffsetY
                    >= (184 - 184 / (instance.getFontHeight() * 256 >> 8) * (instance.getFontHeight() * 256 >> 8)) / 2)
            {
                textColor = 0;
                drawText(graphics, label, labelX, itemY[item] + scrollOffset * (instance.getFontHeight() * 256 >> 8) + menuOffsetY, 6);
            }
            // Bar rows need bit 1 or bit 8. When bit 1 is set, only rows inside the visible window
            // are drawn; otherwise every item is drawn.
            if ((pageFlags & 9) != 0 && ((pageFlags & 1) != 0 && item >= windowStart
                    && item < windowStart + windowRows || (pageFlags & 1) == 0))
            {
                int slideX = 0;
                if (transitionType != 0)
                {
                    int pos = item;
                    int count = this.currentItems;
                    // In a scrolling window, the stagger is measured within the window rather than
                    // the whole list, so the first visible row behaves like position 0.
                    if ((pageFlags & 1) != 0 && this.currentItems > windowRows)
                    {
                        pos -= windowStart;
                        count = windowRows;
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
                int textX = labelX + (20 - getStringWidth("Mi"));
                int rowY = itemY[item] + scrollOffset;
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
                    if ((pageFlags & 8) != 0 && item < this.currentItems - 2)
                    {
                        textColor = 0;
                    }
                }
                // In a scrolling window, row y is recomputed and itemY is ignored. The rows are
                // centred between the bottom of the header image and 25 pixels above the bottom
                // edge. With header height 30, font height 16 (row step 18) and 5 visible rows:
                // (208 - 30 - 24 - 1 - 90) >> 1 = 31, so the list starts at 61.
                if ((pageFlags & 1) != 0 && this.currentItems > windowRows)
                {
                    int listTop = ((Image) resources[35][2]).getHeight() + (208 - ((Image) resources[35][2]).getHeight() - 24 - 1
                            - ((instance.getFontHeight() * 320 >> 8) - 2) * windowRows >> 1);
                    rowY = listTop + (item - windowStart) * ((instance.getFontHeight() * 320 >> 8) - 2);
                }
                // Empty labels and heading rows get no bar. The bar starts half its inner height
                // left of slideX, so its left end sits partly off screen.
                if (label.length() > 0 && item >= titleRows)
                {
                    fillBorderedRoundRect(graphics, slideX - ((instance.getFontHeight() * 320 >> 8) - 2 >> 1), rowY, barWidth,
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
                if ((pageFlags & 8) != 0 && item < titleRows)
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
        if ((pageFlags & 0x10) != 0)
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
            // Two previews are drawn: n == 0 shows previousPreview and n == 1 shows saveData[66].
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
                    preview = previousPreview;
                }
                if (transitionType == 3)
                {
                    previewX += n * 161;
                }
                else if (transitionType == 4)
                {
                    previewX -= n * 161;
                }
                drawSpriteFrames(graphics, previewX,
                        0 + ((Image) resources[35][2]).getHeight()
                        + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8), 3 + preview << 16 | 0, 0,
                        instance.palettes[3][0 + preview]);
            }
            fillBorderedRoundRect(graphics, -2,
                    0 + ((Image) resources[35][2]).getHeight() + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8)
                    - 2 + 94 + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) + barOffsetY, 212, 23, 16777215, 0,
                    2, 2, 2);
            // Icons sit 34 pixels apart starting at x -8: an end cap, four slot icons at 26, 60,
            // 94 and 128, then another end cap. x = 34 * (k + 1) - 8 puts this marker over slot
            // icon k for saveData[66] = k.
            drawSpriteFrames(graphics, 34 * (instance.saveData[66] + 1) - 8,
                    0 + ((Image) resources[35][2]).getHeight() + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8)
                    - 2 + 94 + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) + barOffsetY + 2 + 2 - 5, 131097, 0,
                    instance.palettes[2][5]);
            int slot = 0;
            int iconX = -8;
            drawSpriteFrames(graphics, -8,
                    0 + ((Image) resources[35][2]).getHeight() + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8)
                    - 2 + 94 + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) + barOffsetY + 2 + 2 - 5, 131098, 0,
                    instance.palettes[2][6]);
            iconX += 34;
            for (; slot < 4; slot++)
            {
                drawSpriteFrames(graphics, iconX,
                        0 + ((Image) resources[35][2]).getHeight()
                        + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) - 2 + 94
                        + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) + barOffsetY + 2 + 2 - 5,
                        0x20000 | 16 + slot, 0, instance.palettes[2][4]);
                iconX += 34;
            }
            drawSpriteFrames(graphics, iconX,
                    0 + ((Image) resources[35][2]).getHeight() + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8)
                    - 2 + 94 + ((208 - (141 + ((Image) resources[35][2]).getHeight())) * 85 >> 8) + barOffsetY + 2 + 2 - 5, 131099, 0,
                    instance.palettes[2][6]);
        }
        // Here H = 2 * font height + 12 is the height of the black title band and T = (94 - H) *
        // 85 / 256 is its top. With font height 16, H = 44 and T = 16, so the name is drawn at y
        // 27 and the level line at y 49.
        if ((pageFlags & 0x20) != 0)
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
            String title = getString(groupTitleIds[((Integer) levelDefs[instance.saveData[67]][9]).intValue()]);
            int levelNumber = saveData[67] + 1;
            if (instance.saveData[65] == 2)
            {
                title = getString(31);
                levelNumber -= 15;
            }
            drawText(graphics, title, 162, nameY, 10);
            drawText(graphics, new StringBuffer().append(getString(60).toLowerCase()).append(" ").append(levelNumber).toString(), 162, levelY,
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
                fillBorderedRoundRect(graphics, 0 + headerOffsetX - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1),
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
                drawSpriteFrames(graphics,
                        0 + headerOffsetX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                        - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - 15 >> 1)
                        + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3),
                        ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                        + (208 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                        + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24
                        >> 1) + (13 + (instance.getFontHeight() * 256 >> 8) + 12 << 1)
                        + (13 + (instance.getFontHeight() * 256 >> 8) + 12 - 8 - 12 >> 1), 131087, 0, instance.palettes[2][9]);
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
                    drawSpriteFrames(graphics,
                            0 + headerOffsetX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                            - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - 15 >> 1)
                            + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3),
                            ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12) + (208 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 4, 131093, 0, instance.palettes[2][7]);
                    timeText = new StringBuffer().append((saveData[5 + instance.saveData[67]] & 0xff) / 60).append("'")
                            .append(Integer.toString((saveData[5 + instance.saveData[67]] & 0xff) % 60).length() == 1 ? "0" : "")
                            .append((saveData[5 + instance.saveData[67]] & 0xff) % 60).append("''").toString();
                }
                else
                {
                    drawSpriteFrames(graphics,
                            0 + headerOffsetX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                            - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - 15 >> 1)
                            + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3),
                            ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12) + (208 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12))
                            - (13 + (instance.getFontHeight() * 256 >> 8) + 12) * 3 - -4 - 24 >> 1) + 4, 131092, 0, instance.palettes[2][12]);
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
            drawSpriteFrames(graphics,
                    0 + headerOffsetX + (45 + (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) - (13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1)
                    - 15 >> 1) + -((13 + (instance.getFontHeight() * 256 >> 8) + 12 >> 1) / 3), timeY, 131096, 0, instance.palettes[2][8]);
            // The number shown is the level's byte at 35 + level shifted right once, so bit 0 (the
            // flag tested above) is left out.
            drawText(graphics, new StringBuffer().append("").append((saveData[35 + instance.saveData[67]] & 0xff) >> 1).toString(),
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
                        fillBorderedRoundRect(graphics, 93 + detailOffsetX - 36,
                                ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                                + ((instance.getFontHeight() * 256 >> 8 << 1) + 12) + (184 - (((94
                                - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                                + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (instance.getFontHeight() * 320 >> 8) * 5) / 6 + (row - 1)
                                * ((instance.getFontHeight() * 320 >> 8) + (184 - (((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85
                                >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) - (instance.getFontHeight() * 320 >> 8) * 5) / 6), 140,
                                instance.getFontHeight() * 320 >> 8, 0, 16777215, 2, (instance.getFontHeight() * 320 >> 8) - 2,
                                instance.getFontHeight() * 320 >> 8);
                    }
                    drawText(graphics, new StringBuffer().append(getString(60)).append(" ").append(rowNumber).toString(), 93 + detailOffsetX - 36 + 70,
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
                graphics.drawImage((Image) resources[22 + ((Integer) levelDefs[instance.saveData[67]][9]).intValue()][2], 93 + detailOffsetX,
                        ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8) + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                        + ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8), 0);
            }
            if (instance.saveData[65] != 2)
            {
                // Levels with an index above saveData[58] get a bar with text 15 over the middle
                // of the picture.
                if (instance.saveData[67] > instance.saveData[58])
                {
                    fillBorderedRoundRect(graphics, 93 + detailOffsetX - 36,
                            ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                            + ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + (90 - (instance.getFontHeight() * 320 >> 8) >> 1), 140, instance.getFontHeight() * 320 >> 8, 0, 16777215, 2,
                            (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                    drawText(graphics, getString(15), 93 + detailOffsetX - 36 + 70,
                            ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + ((instance.getFontHeight() * 256 >> 8 << 1) + 12)
                            + ((94 - ((instance.getFontHeight() * 256 >> 8 << 1) + 12)) * 85 >> 8)
                            + (90 - (instance.getFontHeight() * 320 >> 8) >> 1) + (instance.getFontHeight() * 320 >> 8 >> 1), 3);
                }
                drawMarkers(graphics, 7, 4, 5, 6);
            }
            // This call runs whether or not the one above did, so in the multi-box form both
            // soft-key calls are made, in this order.
            drawMarkers(graphics, 7, 6, 4, 3);
        }
        if ((pageFlags & 0x40) != 0)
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
            drawText(graphics, getString(groupTitleIds[instance.saveData[68]]), 104,
                    ((Image) resources[35][2]).getHeight()
                    + (184 - ((Image) resources[35][2]).getHeight() - ((instance.getFontHeight() * 256 >> 8) + 2) - 75) / 7 * 1
                    + ((instance.getFontHeight() * 256 >> 8) + 2 >> 1), 3);
            // Row count and first level of the group come from resources[56][2] and
            // resources[55][2], indexed by saveData[68].
            for (int row = 0; row < ((int[]) resources[56][2])[instance.saveData[68]]; row++)
            {
                applyFont(graphics, 64, 0, -2147483631, 16777215, 13421772);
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
                graphics.fillRect(208 - (getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4
                        + 15 + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1, rowY,
                        getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4, 15);
                graphics.fillRect(208 - (getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4
                        + 15 + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1, rowY + 1 + 13 + 0,
                        getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8, 1);
                textColor = 13421772;
                drawText(graphics, getString(60),
                        (208 - (getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1) + 2, rowY + 7, 6);
                drawText(graphics, new StringBuffer().append("").append(level + 1).toString(),
                        (208 - (getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1)
                        + (getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4) - 2, rowY + 7,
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
                drawSpriteFrames(graphics,
                        (208 - (getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1)
                        + (getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4) + 2, rowY + 1,
                        0x20000 | medal, 0, instance.palettes[2][spriteSet]);
                drawSpriteFrames(graphics,
                        (208 - (getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1)
                        + (getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4) + 2 + 15 + 2
                        + getStringWidth("0'00\"") + 2, rowY + 1, 131096, 0, instance.palettes[2][8]);
                applyFont(graphics, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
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
                        (208 - (getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1)
                        + (getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4) + 2 + 15 + 2,
                        rowY + 7, 6);
                drawText(graphics, new StringBuffer().append("").append((saveData[35 + level] & 0xff) >> 1).toString(),
                        (208 - (getStringWidth(new StringBuffer().append(getString(60)).append(" ").append(15).toString()) + 4 + 15
                        + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) >> 1) + (getStringWidth(new StringBuffer().append(getString(60))
                        .append(" ").append(15).toString()) + 4 + 15 + getStringWidth("0'00\"") + 12 + getStringWidth("10") + 8) - 2,
                        rowY + 7, 10);
            }
            drawMarkers(graphics, 6, 3, 5, 6);
        }
        if ((pageFlags & 0x80) != 0)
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
                    if (((Integer) levelDefs[level][9]).intValue() >= 2)
                    {
                        frame = 0 + level - 2 - 4;
                        spriteSet = 11;
                        y += 63;
                    }
                    if ((((Integer) levelDefs[level][9]).intValue() & 1) == 1)
                    {
                        x += 104;
                    }
                    drawSpriteFrames(graphics, x, y, 0x20000 | frame, 0, instance.palettes[2][spriteSet]);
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
            setColors(13421772, 0);
            drawText(graphics, getString(13), 104, 9, 3);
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
                String[] lines = wrapText(getString(16 + instance.saveData[68]), 206, 4);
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
                    drawMarkers(graphics, 7, 6, upKey, downKey);
                }
            }
            drawMarkers(graphics, 7, 4, 5, 6);
        }
        if ((pageFlags & 4) != 0)
        {
            applyFont(graphics, 64, 0, -2147483640, 16777215, 13421772);
            // The description is centred between the image bottom (3 + 2 * 0.75 font height + the
            // height of resources[14][2]) and the first option bar. With a 12-pixel line, a
            // 60-pixel image and a 20-pixel bar, this is (140 + 87) >> 1 = 113.
            int descY = 178 - (instance.getFontHeight() * 320 >> 8 << 1) - -2
                    + (3 + (getFontHeight() * 192 + 128 >> 8 << 1) + ((Image) resources[14][2]).getHeight()) >> 1;
            int imageY = 3 + (getFontHeight() * 192 + 128 >> 8 << 1);
            int captionY = 3 + (getFontHeight() * 192 + 128 >> 8 << 1 >> 1);
            // Option bars stack upward from 178 - 2 * bar height + 2 with a step of bar height -
            // 2. With font height 16 they start at 140 and 158.
            for (int row = 0; row < optionCount; row++)
            {
                int barWidth = 176;
                int barColor = 11512417;
                if (row == optionIndex)
                {
                    barWidth = 197;
                    barColor = 8942898;
                }
                fillBorderedRoundRect(graphics, 0 - ((instance.getFontHeight() * 320 >> 8) - 2 >> 1),
                        178 - (instance.getFontHeight() * 320 >> 8 << 1) - -2 + row * ((instance.getFontHeight() * 320 >> 8) - 2), barWidth,
                        instance.getFontHeight() * 320 >> 8, 0, barColor, 2, (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
            }
            if (optionCount > 0)
            {
                if (optionIndex == 0)
                {
                    textColor = 16777215;
                }
                else
                {
                    textColor = 0;
                }
                drawText(graphics, getString(iconId), 4 + (20 - getStringWidth("Mi")),
                        178 - (instance.getFontHeight() * 320 >> 8 << 1) - -2 + (instance.getFontHeight() * 320 >> 8 >> 1), 6);
            }
            if (optionCount > 1)
            {
                if (optionIndex == 1)
                {
                    textColor = 16777215;
                }
                else
                {
                    textColor = 0;
                }
                drawText(graphics, getString(48 + CTmidlet.productTypes[productIndex]), 4 + (20 - getStringWidth("Mi")),
                        178 - (instance.getFontHeight() * 320 >> 8 << 1) - -2 + ((instance.getFontHeight() * 320 >> 8) - 2)
                        + (instance.getFontHeight() * 320 >> 8 >> 1), 6);
            }
            applyFont(graphics, 64, Integer.MIN_VALUE, -2147483640, 0, 13421772);
            // The image is centred using the width of resources[14] rather than of the image
            // actually drawn, so every option image should share that width.
            graphics.drawImage((Image) resources[14 + CTmidlet.productTypes[productIndex]][2], 208 - ((Image) resources[14][2]).getWidth() >> 1, imageY, 0);
            drawTextLines(graphics, wrapText(getString(39 + CTmidlet.productTypes[productIndex]), 206, 4), 104, captionY, 192, 0, -1, 131075);
            drawTextLines(graphics, wrapText(getString(43 + CTmidlet.productTypes[productIndex]), 206, 4), 104, descY, 192, 0, -1, 131075);
            if (CTmidlet.products.length > 1)
            {
                drawMarkers(graphics, 7, 4, 5, 6);
            }
            if (optionCount > 1)
            {
                drawMarkers(graphics, 7, 6, 4, 3);
            }
        }
    }

/*
 * A full-screen canvas that holds menu state and game state in one shared instance. openPage finds
 * a page record in pageTable and lets layoutItem build its labels. layoutItem wraps text and
 * appends setting values from saveData, and alignOffset places each label. pageStack, with depth
 * pageStackDepth, is a stack of parent pages, and savedCursors remembers each page's cursor.
 * runCommands runs packed command words with nested if/else blocks that can navigate, edit or
 * persist saveData, or arm commandPage. initGame resets play state and loads stage resources
 * through loadLevel; releaseResources drops them again.
 */

    // Draws the left and right marker sprites of an item in a row of totalItems.
    private void drawMarkers(Graphics g, int totalItems, int itemIndex, int leftMarker, int rightMarker) {
        // Splits the 104-pixel half into totalItems cells, so totalItems must be positive. The
        // left marker is centred in cell itemIndex, and the right one is mirrored from x = 104.
        // For 4 items at index 1, itemWidth is 26, left x is 26 + 7 = 33 and right x is 104 + 52 +
        // 7 = 163.
        int itemWidth = 104 / totalItems;
        
        // -1 means no marker for that side.
        if (leftMarker != -1) {
            drawSpriteChunk(g, itemWidth * itemIndex + (itemWidth - 11 >> 1), 195 + menuOffset, 0x80000 | leftMarker, 0, instance.palettes[5][0]);
        }

        if (rightMarker != -1) {
            drawSpriteChunk(g, 104 + (itemWidth * (totalItems - 1 - itemIndex) + (itemWidth - 11 >> 1)), 195 + menuOffset, 0x80000 | rightMarker, 0, instance.palettes[5][0]);
        }

    }

    private void pushValue(int data) {
        // Pushes onto the same stack openPage uses, so the next openPage in mode 2 returns this
        // value as the target.
        pageStack[pageStackDepth++] = data;

    }

    /* Opens menu page targetId. stackMode 0 clears the page stack, 1 pushes
     * the current page, 2 returns to the page on top of the stack. */
    private void openPage(int targetId, int stackMode) {	 		
        // Items of the old page must be cleared first, because layoutItem appends from
        // currentItems.
        clearItems(); 
        switch (stackMode) {
            case 0: 
                pageStackDepth = 0;
            break;
            case 1: 
               savedCursors[pageEntryId] = cursorIndex;
                // The top bit is set on pushed ids; it is masked off again when pageEntryId is
                // taken from a popped value.
                pageStack[pageStackDepth++] = pageEntryId | 0x80000000;
            break;
            case 2: 
              savedCursors[pageEntryId] = cursorIndex; 
                // In stackMode 2 the popped entry replaces the targetId argument.
                targetId = pageStack[--pageStackDepth];                
            break;
            default:
            break;
        }
		int pos = 0;
        // Linear search; pos ends one past the matching id, so the header word follows. If no id
        // matches, pos equals the table length and the next read throws.
        while (pos < pageTable.length && pageTable[pos++] != targetId) {
        }
		
		int header = pageTable[pos++];
		
        pageFlags = (header & 65535) >> 0;
        
		if ((pageFlags & 8192) != 0) {
          applyFont(null, 64, 0x80000000, 0x80000011, 0, 0xCCCCCC);
        }else {
          applyFont(null, 64, 0, 0x80000011, 0xFFFFFF, 0xCCCCCC);
        }
		
        // Starts the entry animation at 4; layoutItem adds one for every list item while
        // transitionType is nonzero.
        animTimer = 4;
        transitionType = 1;
        transitionStep = 4;

        int itemWord;
		
        while ((itemWord = pageTable[pos++]) != -1) {
            // Bits 0 to 9 of the item word give its command list id.
            itemCommands[currentItems] = (short) (itemWord & 1023);
            itemFlags[currentItems] = 0;
			
            // layoutItem may drop the item by decrementing currentItems, or add extra wrapped
            // lines, so this increment keeps the count right in both cases.
            layoutItem(currentItems, itemWord);
            currentItems++;
            
        }
        pageEntryId = targetId & 2147483647;
        // Unlike pageEntryId, rawPageId keeps the top bit of a popped entry.
        rawPageId = targetId;
        scrollOffset = 0;
        cursorIndex = 0;
        windowStart = 0;
        // Visible rows: space below the title image divided by a row of 1.25 font heights. With a
        // 16-pixel font and a 44-pixel title, 140 / 20 gives 7 rows.
        windowRows = (184 - ((Image)resources[35][2]).getHeight()) / (instance.getFontHeight() * 320 >> 8);
        if ((pageFlags & 9) != 0) {
            if ((pageFlags & 1) != 0 && currentItems > windowRows) {
                // Lists longer than the visible rows start the animation lower by the overflow.
                animTimer -= currentItems - windowRows;
            }
            
            // Centre the list vertically below the title image.
            scrollOffset = ((Image)resources[35][2]).getHeight() + (208 - ((Image)resources[35][2]).getHeight() - 24 - 1 - ((instance.getFontHeight() * 320 >> 8) - 2) * currentItems >> 1);

            for (int i = 0; i < currentItems; i++) {
                if ((pageFlags & 8) != 0) {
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
            int cursorSource = (header & 983040) >> 16;

            if ((pageFlags & 1) != 0) {
                // 15 restores the remembered cursor, 14 reads it from saveData.
                if (cursorSource == 15) {
                    cursorIndex = savedCursors[pageEntryId];
                }
                else if (cursorSource == 14 || cursorSource == 14) {
                    int saveIndex = (header & 15728640) >> 20;
                   
                    if (cursorSource == 14) {
                        saveIndex = (header >> 20);
                    }
                    cursorIndex = saveData[saveIndex];
                }
                else {
                    // Any other value in those bits is itself the cursor index.
                    cursorIndex = (header & 983040) >> 16;
                }
                // Scroll so that the cursor is in the middle of the visible items.
                if (currentItems > windowRows) {
                    // Clamped so the window never passes either end. With 10 items, 7 rows and the
                    // cursor at 8, 8 - 3 = 5 is cut to 3.
                    windowStart = cursorIndex - (windowRows >> 1);
				
                    if (windowStart < 0) {
						windowStart = 0;
					}
                    if (windowStart > currentItems - windowRows) {
						windowStart = currentItems - windowRows;
					}
                }
            }
            if ((pageFlags & 8) != 0) {
                // Pages with flag 8 always start on the first of their last two items.
                cursorIndex = currentItems - 2;
            }
			setItemFlag(1, cursorIndex);
        }
        // Text pages shorter than the screen are centred, with scrollOffset counted in lines. For
        // 11 rows and 5 lines, scrollOffset is 3.
        if ((pageFlags & 2) != 0 && lineCount < 184 / (instance.getFontHeight() * 256 >> 8)) {
            scrollOffset = (184 / (instance.getFontHeight() * 256 >> 8) - lineCount >> 1);
        }
        if ((pageFlags & 128) != 0) {
            textScroll = 0;
        }
        if ((pageFlags & 64) != 0) {
            playSound(1);
        }
        if ((pageFlags & 4) != 0) {
            reset();
        }
        if ((pageFlags & 4) != 0) {
			updateIconState();
        }
        
        // Setting all 16 low bits marks every region for redraw.
        dirtyFlags = (dirtyFlags | 65535);
    }

    private void clearItems() {
        // Walks down from the last slot so each used entry is reset and currentItems ends at 0.
        while (currentItems > 0) {
            currentItems--;
            itemCommands[currentItems] = 0;
            itemFlags[currentItems] = 0;
			itemLabels[currentItems] = null;
        }
        lineCount = 0;
    }

    /* Sets up the label of one menu entry; entries whose switch byte in
     * saveData is 0 are dropped. */
    private void layoutItem(int itemSlot, int itemWord) {
        // Bits 10 to 18 hold the label string index and bits 19 to 25 hold a saveData index.
        int labelIndex = (itemWord & 523264) >> 10;
        int saveIndex = (itemWord & 66584576) >> 19;
		// Kind 0x4000000 in bits 26 to 28 marks a switchable item; a zero switch byte at 61 +
		// saveIndex hides it.
		if ((itemWord & 469762048) == 67108864 && saveData[61 + saveIndex] == 0) {
			// Cancels the increment openPage makes after this call, so the slot is reused by the
			// next item.
			currentItems--;
            return;
		}
        if ((pageFlags & 14) != 0) {
            int width = 176 - (20 - getStringWidth("Mi")) - ((instance.getFontHeight() * 320 >> 8) - 2);
            if ((pageFlags & 2) != 0 || (pageFlags & 256) != 0) {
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
                if ((pageFlags & 4096) != 0) {
                    itemY[currentItems] += ((Image)resources[35][2]).getHeight() >> 1;
                }
                currentItems++;
                lineCount++;
            }
            // The caller adds one per item, so this leaves a net of lines - 1 extra slots.
            currentItems--;
        }
        if ((pageFlags & 1) != 0) {
            // Kind 0x8000000 appends the string at 21 plus the saved value, and kind 0xC000000
            // appends the saved value as a number.
            switch (itemWord & 469762048) {
				case 134217728:
                    itemLabels[itemSlot] = getString(labelIndex) + "  " + getString(21 + saveData[saveIndex]);
                    break;
                case 201326592:
                    itemLabels[itemSlot] = getString(labelIndex) + "  " + Integer.toString(saveData[saveIndex]);
                    break;
				default:
					itemLabels[itemSlot] = getString(labelIndex);
                    break;
            }
			// List labels are written into slot itemSlot rather than currentItems, which lets
			// runCommands relabel the cursor item in place.
			itemX[itemSlot] = (short) alignOffset(itemLabels[itemSlot]);
        }

        if ((pageFlags & 9) != 0 && transitionType != 0) {
            animTimer++;
        }
        dirtyFlags = (dirtyFlags | 65535);
    }

    private int alignOffset(String label) {
        if ((pageFlags & 256) != 0) {
            // Centres the label in a 208-pixel width; the default branch right-aligns it so it
            // ends at x = 204.
            return (208 - getStringWidth(label) >> 1);
        } else if ((pageFlags & 512) != 0) {
            return (4);
        } else {
            return 204 - getStringWidth(label);
        }
    }

    /* Runs the command list that starts with the value listId in commands.
     * Returns -1 if there is no such list. */
    private byte runCommands(int listId, int[] commands) {
        // Saved conditions of the enclosing blocks.
        boolean[] stack = new boolean[10];
        // Nesting depth is bounded by the 10 saved conditions.
        int stackPtr = 0;
        for (int i = 0; i < 10; i++) {
            stack[i] = true;
        }
		boolean condition = true;
        byte result = 0;
        for (int i = 0; i < commands.length; i++) {
            // The list starts at the first word equal to the id, and only that first match runs.
            if (commands[i] == listId) {
                for (; commands[i] != -1; i++) {
                    // The top 4 bits are the opcode; paramJ and paramK split the low 24 bits into
                    // a 12-bit index and a 12-bit value.
                    int paramI = (commands[i] & 268435455); // 0x0fffffff
                    int paramJ = (commands[i] & 16773120) >> 12; // 0x00fff000
                    int paramK = (commands[i] & 4095); // 0x00000fff
                    int command = commands[i] & -268435456; // 0xf0000000
                    switch (command) {
                        // if saveData[paramJ] == paramK
                        case 268435456:
                            stack[stackPtr++] = condition;
                            if (condition) {
							 // A nested if inside a false block stays false without testing its
							 // condition.
							 condition = saveData[paramJ] == (byte) (paramK & 255);
                            }
						 break;
                        // else
                        case 536870912:
                            // else flips the condition only when the enclosing block was active.
                            if (stack[stackPtr - 1]) {
							 condition = !condition;
                            }
							break;
                        // end if
                        case 805306368:
                            stackPtr--;
                            condition = stack[stackPtr];
						break;
                        default:
                        break;
                    }
                    // Opcodes 1 to 3 also pass through here but match no case, so they only steer
                    // the condition.
                    if (condition) {
                        switch (command) {
						case -2147483648: // 0x80000000
                            openPage(0, 2);
						break;
                        case -1879048192: // 0x90000000
                            popCount = paramI;
						break;
                        case -1610612736: // 0xa0000000
                            // Shifting paramI by 10 puts it in the label-index bits that
                            // layoutItem decodes.
                            layoutItem(cursorIndex, paramI << 10);
						break;
                        case -1342177280: // 0xb0000000
                            playSound(0);
						break;
                        case -1073741824: // 0xc0000000
                            reset();
						break;
						case 1073741824: // 0x40000000
                            // Ends the list early, returning 1 only if a commandPage command
                            // already ran.
                            return result;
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
                                commandPage = (paramJ | -2147483648);
                                result = 1;
						break;
                        default:
                        break;
                    }
                    }

                }
                // Returns 0 or 1 after the first matching list; -1 is returned only when no word
                // matches.
                return result;                
            }
        }       
        return -1;
    }

    private void setItemFlag(int state, int itemIndex) {
        // Bit 128 of itemFlags marks the highlighted item; states other than 0 and 1 are ignored.
        if (state == 0) {
          itemFlags[itemIndex] &=  ~128;
          dirtyFlags |= 65535;
            return;
		}
        if (state == 1) {
          itemFlags[itemIndex] |=  128;
          dirtyFlags |= 65535;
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
      // saveData[62] selects the rule. In mode 2, optionCount counts the product's non-null buy and
      // catalog entries, and iconId is 47 when a buy entry exists, otherwise 48 plus the product
      // kind, otherwise -1. Any other mode leaves iconId unchanged.
      optionCount = 0;
        if (saveData[62] == 2) {
          if (CTmidlet.uris[productIndex] != null) {
            optionCount++;
          iconId = 47;
          }
          if (CTmidlet.cataloguris[productIndex] != null) {
            optionCount++;
            if ( CTmidlet.uris[productIndex] == null) {
              iconId = 48 + CTmidlet.productTypes[productIndex];
            }
          }
          if ( optionCount == 0) {
          iconId = -1;
          }
        }
        if (saveData[62] == 3) {
          if (CTmidlet.uris[productIndex] != null) {
            optionCount = 2;
          iconId = 47;
          }else {
            optionCount = 1;
            iconId = 48 + CTmidlet.productTypes[productIndex];
          }
        }
        if (saveData[62] == 1) {
          optionCount = 1;
          iconId = 48 + CTmidlet.productTypes[productIndex];
        }

    }

    private void loadLevel(int stageIndex) {
        // levelDefs[stageIndex] is read in order: four frame bounds, the ground and sky colours,
        // two sprite indices, then the track length, nine entries in all.
        int id = 0;
        for (int spriteIndex = 0; spriteIndex < 2; spriteIndex++) {
            loadFrames("/24", (((Integer)levelDefs[stageIndex][id++]).intValue()), (((Integer)levelDefs[stageIndex][id++]).intValue()));
        }
        // Groups opened here are closed again by processItems(1, ...) in releaseResources.
        processItems(0, new Integer(4 + stageIndex));
        processItems(0, new Integer(3));

        trackData = ((short[])resources[58 + stageIndex][2]);
        groundColor = (((Integer)levelDefs[stageIndex][id++]).intValue());
          
        skyColor = (((Integer)levelDefs[stageIndex][id++]).intValue());
          
        // Asks for a collection before the stage images are referenced.
        System.gc();
        roadImage = ((Image)resources[(((Integer)levelDefs[stageIndex][id++]).intValue())][2]);
        skylineImage = ((Image)resources[(((Integer)levelDefs[stageIndex][id++]).intValue())][2]);
        // skylineWidth must be set here, because initGame derives skylineScroll from it.
        skylineWidth = skylineImage.getWidth();
        skylineHeight = skylineImage.getHeight();
        tunnelImage = (Image)resources[4][2];
		trackLength = ((Integer)levelDefs[stageIndex][id]).intValue();
    }

    // Stores an effect in the first free slot of effects (6 shorts per slot).
    private void queueSprite(int type, int offsetX, int offsetY, int frame) {
      // initGame gives both fields this value, so no effect is queued until they are changed.
      if ( carRow == 524287 || carY == 524287) {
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
        effects[effectIndex + 0] = ((short) type);
        // playerPos and trackPosition are scaled by 256, so shifting by 8 gives whole pixels.
        effects[effectIndex + 1] = (short) ( (playerPos >> 8));
        effects[effectIndex + 2] = (short) ( (trackPosition >> 8));
        effects[effectIndex + 3] = (short) offsetX;
        effects[effectIndex + 4] = (short) offsetY;
        effects[effectIndex + 5] = (short) frame;
        if (particleTypes[type * 3] + 0 == 1) {
            effects[effectIndex + 1] = (short) playerX;
            effects[effectIndex + 2] = (short) (carY - 15);
        }
    }

    /* Formats num as m:ss:: when forceMinutes is set, otherwise as a number
     * padded to minLength characters when pad is set. */
    private static String formatTime(int num, boolean pad, boolean useZeros, boolean forceMinutes, int minLength) {
	   String dataText;
        int value = num;
        if (forceMinutes) {
            String time = "";
            int j = 60;
            // Builds minutes'seconds'' with seconds padded to two digits. For 125, this gives
            // "2'05''", which the loop turns into "2:05::".
            time = time + ((value / j) + "'" + (Integer.toString( (value % j)).length() == 1 ? "0" : "") + (value % j) + "''");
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
            // Without forceMinutes, padding to minLength happens only when pad is set,
            // with spaces or zeros; 7 with 3 members and zeros becomes "007".
            dataText = ("" + (value));
            if (pad) {
                String extraSign = " ";
                if (useZeros) {
					extraSign = "0";
				}
                while (dataText.length() < minLength) {
                    dataText = (extraSign + dataText);
                }

            }
        }
        return dataText;
    }

    private void drawNumber(Graphics gra, int number, int previous, int x, int y, int digits, int spacing) {
        // Both values are zero-padded to digits characters and drawn with the digit sprites
        // starting at 16 and 8-pixel spacing.
        drawTextPair(gra, formatTime(number, true, true, false, digits), formatTime(previous, true, true, false, digits), x, y, spacing, false);
    }

    // Draws text1 with the digit sprites; spaces are skipped.
    private void drawTextPair(Graphics gc, String text1, String text2, int x, int y, int wideness, boolean smallDigits) {
     int fontType;
     int charSpace;
        if (smallDigits) {
            // smallDigits = true selects digit sprites starting at 26 with 5-pixel spacing.
            fontType = 26; charSpace = 5;
        } else {
            fontType = 16; charSpace = 8;
        }
        int oX = x;
        for (int i = 0; i < text1.length(); i++) {
            // Sprite offset from '0'; a space gives -16 and is not drawn, but it still advances x.
            int numIndex = (text1.charAt(i)) - 48;
            if (i < text2.length()) text2.charAt(i);
            if (numIndex != -16) {
                drawSpriteChunk(gc, oX, y, 0x80000 | fontType + numIndex, 0, instance.palettes[5][2]);
            }
            // Digits advance by wideness + charSpace; any character above '9' advances only by
            // wideness + 2. With wideness 2 and smallDigits false, "07" at x = 10 puts sprite 16 at
            // 10 and sprite 23 at 20.
            if (numIndex < 10) {
                oX += wideness + charSpace;
            }
            else {
                oX += wideness + 2;
            }
        }
    }

    private void initGame() {
        inMenu = false;
        restartRequested = false;
        loadIntTable();
        // Must run before skylineWidth and trackLength are used later in this method.
        loadLevel(instance.saveData[67]);
        finishing = false;
        playerSpeed = (brakeFrames = (aheadSlope = (steering = (sideKnock = (shakeTimer = (blinkPhase = 0))))));
		airborne = false;
		autoSteer = false;
        stunTimer = (skidFrame = (recoveryTimer = (immunityTimer = 0)));
        crashed = false;
        crashSoundPlayed = false;
        playerRow = 17;
       angle = 1;
        angle <<= 10;
        drawnDamage = -1;
        damageLevel = 0;
        itemTimer = (hopTimer = 0);
        shieldTimer = 0;
        boostTimer = 0;
        instance.saveData[69] = 0;

        itemType = 0;
        itemCount = 0;
        specialPickup = false;
        signIndex = -1;
        signTimer = 0;
        blinkTicks = 0;
        targetTime = 0;
        // Row saveData[67] of resources[57] gives columns 0 and 2, each scaled by 15.
        targetTime = ((int[][])resources[57][2])[instance.saveData[67]][0] * 15;
        blinkTicks = ((int[][])resources[57][2])[(instance.saveData[67])][2] * 15;
        bestTime = ((int[][])resources[57][2])[instance.saveData[67]][2];
        // A nonzero saved value at 5 + stage lowers bestTime when it is smaller than the table
        // value.
        if (instance.saveData[5+instance.saveData[67]] != 0 && instance.saveData[5+instance.saveData[67]] < bestTime) {
            bestTime = instance.saveData[5+instance.saveData[67]];
        }
        if ( instance.saveData[65] == 2) {
            raceTime = targetTime;
        } else {
            raceTime = 0;
        }
        finished = false;
        knockedOut = false;
        levelFailed = (false);
        
        finishDelay = 0;
     
        resultState = 0;
        raceFrames = introStage = introTimer = 0;
        isBossFight = false;
        applyFont(null, 64, 0, 0x80000011, 0, 0xCCCCCC);
        trackRows = new int[256][4];
        rowOffsets = new int[79][2];
        roadBottom = 190;
        // Equivalent to skylineWidth * 16; a 176-pixel skyline image gives 2816.
        skylineScroll = (skylineWidth << 22) / 262144;

        trackReadPos = (eventReadPos = 0);
        segmentLoaded = false;
        segmentRunning = false;
        heightBlending = false;
        curveAccum = (curveRate = (segmentRemaining = (segmentOverflow = (heightBlend = (heightFrom = (heightTo = (heightBlendStep = (widthStep = 0))))))));
        holdTrack = true;
        skylineY = (playerPos = (altitude = (trackPosition = (verticalSpeed = (launchSpeed = (previousTrackPosition = (cameraY = (targetCurve = (curveOffset = 0)))))))));
        cameraX = (playerPos);
        segmentCurve = (eventBase = (eventSpan = (generatedTotal = (ringPosition = 0))));
        
        stripePhase = 0;
        stripeCounter = 0;
        laneOffsets = new int[2];
        for (int i = 0; i < 2; i++) {
            // Gives offsets 5 and 89.
            laneOffsets[i] = i * 84 + 5;
        }

        startMarkerCount = 0;
        scaleFactor = 256;
        stepsToGenerate = 256; 
        generateIndex = (ringPosition);

        segmentLength = -1;
        objectWriteIndex = 0;
        activeObjects = 0;
        actorState = new int[3072];
        for (int i = 0; i < 3072; i += 6) {
            actorState[i + 0] = -1;
        }
        
        leftSpawnTable = spawnTables[1];
        leftSpawnIndex = 0;
        leftSpawnTimer = 0;
        rightSpawnTable = spawnTables[1];
        // Starts at the middle 4-int record: a table of 40 ints holds 10 records, so the index is
        // 5 * 4 = 20.
        rightSpawnIndex = (rightSpawnTable.length / 4 >> 1) * 4;
        rightSpawnTimer = 0;

        effectIndex = 0;
        carRow = 524287;
        carY = 524287;
        effects = new short[300];
        for (int i = 0; i < 50; i++) {
            effects[i * 6 + 0] = -1;
        }
        
        drawnValues = new int[5];
        hudDirty = true;
        for ( int i = 0; i < drawnValues.length; i++) {
            // -1 sets every bit, so every region is drawn on the first frame.
            drawnValues[i] = -1;
        }
            short[] hotSource = instance.palettes[5][1];
            short[] coolSource = instance.palettes[5][2];

            coolColors = new int[4][3];
            hotColors = new int[4][3];
            gaugePalette = new short[(hotSource.length)];
            // Split entries 1..4 into their three 4-bit parts.
            for (int i = 1; i < 5; i++) {
                // Each entry holds three 4-bit fields; 0x123 yields 1, 2 and 3. Only entries 0 to
                // 4 are copied into gaugePalette.
                hotColors[i - 1][0] = (hotSource[i] & 3840) >> 8;
                hotColors[i - 1][1] = (hotSource[i] & 240) >> 4;
                hotColors[i - 1][2] = (hotSource[i] & 15) >> 0;
                
                coolColors[i-1][0] = (coolSource[i] & 3840) >> 8;
                coolColors[i-1][1] = (coolSource[i] & 240) >> 4;
                coolColors[i-1][2] = (coolSource[i] & 15) >> 0;

                gaugePalette[i] = hotSource[i];
            }
            gaugePalette[0] = hotSource[0];
            
        progressWidth = -1;
        speedBarWidth = 999;
        drawnSpeedBar = 0;
        boostWidth = -1;
        blinkPeriod = 0;
        drawnTime = "999999";
        drawnCoins = "999";
        // trackLength comes from loadLevel and must be nonzero; 4096 would give 4096 here.
        progressScale = (16777216 / trackLength);
      unlockShown = false;
        unlockSeen = new boolean[12];
      // The flags are true only when saveData[60] is nonzero and saveData[65] is not 3.
      boolean allSeen = false;
        if ( instance.saveData[65] == 3) {
          allSeen = false;
        }
        else if ( instance.saveData[60] != 0) {
        allSeen = true;
        }
        for (int i = 0; i < 12; i++) {
            unlockSeen[i] = allSeen;
        }
        unlockIndex = -1;
        resetLoadState();
         // Set again after resetLoadState so the next paint is a full redraw.
         hudDirty = true;
    }

    private void releaseResources() { 
        newHighScore = false;
        // Dropping these references lets the stage images and tables be collected.
        tunnelImage = null;
        trackData = null;
        effects = null;
        actorState = null;
        roadImage = null;        
        laneOffsets = null;
        skylineImage = null;
            trackRows = null;
    // Uses saveData[67] to name the group loadLevel opened, so that byte must still hold the
    // loaded stage.
    processItems(1, new Integer(4 + instance.saveData[67]));
    
    }

/*
 * Advances one frame of a scrolling race: key bits become speed, steering and jumps, and the
 * player moves along a 256-row ring of track rows that holds curve, height, slope and width. Rows
 * are filled on demand from segment triples in trackData as the player's fixed-point ring position
 * crosses them. A second reader over the same array places objects into a 512-slot ring in
 * actorState. Object hits, edge contact and landings feed a damage meter, boosts and pickups, and
 * race timing decides when the run ends. While paused or showing a hint, the same method drives a
 * small paged menu or a dialog instead.
 */

/**
 * forceRedraw and pauseRequested are the only volatile fields; updateGame clears
 * pauseRequested after consuming it and sets forceRedraw whenever the menu or hint view
 * changes.
 */

    /**
     * Runs one frame. While inMenu or unlockShown is set the whole race simulation is skipped, so
     * pausing or showing a hint freezes all race state.
     */
    private void updateGame() {
        if (!inMenu && !unlockShown) {
            // Counts every simulated frame and is never reset here.
            raceFrames++;
            // Start countdown before the race begins
            if (introStage < 5) {
                // Stage 0 is entered once. introTimer starts at -7, so the first stage lasts 22
                // frames and stages 1 to 4 last 15 each; reaching stage 5 starts the race by
                // setting isBossFight and calling playSound(6).
                if (introStage == 0) {
                    playSound(4);
                    introStage++;
                    introTimer = -7;
                }
                introTimer++;
                if (introTimer == 15) {
                    introTimer = 0;
                    introStage++;
                    if (introStage == 5) {
                        isBossFight = true;
                        playSound(6);
                    } else {
                        playSound(5);
                    }
                }
            } else if (introTimer < 15) {
                introTimer++;
            }
            // dustType picks the sprite passed to queueSprite for dust; several states below
            // switch it to 1.
            int dustType = 0;
            // previousTrackPosition is saved before trackPosition advances, so the track generator
            // can measure this frame's movement.
            previousTrackPosition = trackPosition;
            int keys;
            // Diagonal keys become a steering direction plus throttle
            if (((keys = heldKeys) & 0x1000) != 0) {
                keys = keys & ~0x1000 | 4 | 0x20;
            }
            if ((keys & 0x2000) != 0) {
                keys = keys & ~0x2000 | 8 | 0x20;
            }
            // A stored pickup can be fired only while racing, not stunned (stunTimer), not
            // recovering (recoveryTimer) and not crashed. In every other case the else branch
            // replaces the low six key bits with 0x20.
            if (isBossFight && stunTimer <= 0 && recoveryTimer <= 0 && !crashed) {
                if ((keyState & 0x10) != 0 && itemCount > 0) {
                    itemCount--;
                    // Kind 12 starts 30 boost frames. Kind 13 launches a jump of 9216 unless a
                    // stronger launch is already active (launchSpeed above 256).
                    if (itemType == 12) {
                        boostTimer = 30;
                        itemTimer = boostTimer;
                        playSound(16);
                    }
                    if (itemType == 13) {
                        itemTimer = 22;
                        if (256 >= launchSpeed && !crashed) {
                            verticalSpeed = 9216;
                            launchSpeed = 9216;
                            airborne = true;
                            cameraY = verticalSpeed >> 1;
                        }
                        playSound(15);
                    }
                }
            } else {
                // With 0x20 forced, brakeFrames passes 3 and the speed decays. Before the start and
                // after a finish or loss the player therefore coasts to 0, while during a race the
                // isBossFight floor below holds the speed at 358.
                keys = 0x20 | keys & ~0x3f;
            }
            // While stunned, spin is half the speed (playerSpeed*128>>8) capped at 256, and it
            // accumulates in skidFrame, wrapping at the period taken from frameStarts row 7; at
            // playerSpeed 3584 spin is 1792, so 256 is used.
            if (stunTimer > 0) {
                int spin;
                if ((spin = playerSpeed * 128 >> 8) > 256) {
                    spin = 256;
                }
                skidFrame += spin;
                int spinPeriod = instance.frameStarts[7][7] - instance.frameStarts[7][6] << 8;
                if (skidFrame >= spinPeriod) {
                    skidFrame -= spinPeriod;
                }
                dustType = 1;
                stunTimer--;
                // When the stun ends, immunityTimer gives 22 frames during which obstacle hits do
                // no damage.
                if (stunTimer == 0) {
                    immunityTimer = 22;
                }
                // playSound(4) is called on every stunned frame whose speed is between 1 and 178.
                if (playerSpeed > 0 && playerSpeed < 179) {
                    playSound(4);
                }
            }
            // immunityTimer counts down only while shieldTimer is not running, because shieldTimer
            // rewrites immunityTimer itself every frame.
            if (immunityTimer > 0 && shieldTimer <= 0) {
                immunityTimer--;
            }
            // After a crash landing, recoveryTimer holds the speed at 537 for 30 frames, then sets
            // it to 0 with 22 frames of hit immunity; playSound(4) fires when 3 frames remain.
            if (recoveryTimer > 0) {
                playerSpeed = 537;
                recoveryTimer--;
                if (recoveryTimer == 0) {
                    immunityTimer = 22;
                    playerSpeed = 0;
                }
                if (recoveryTimer == 3) {
                    playSound(4);
                }
            }
            // These are the default handling values. autoSteer raises the lateral scale and the
            // damping, and airborne lowers the lateral scale; airborne wins when both apply
            // because it is assigned last.
            int lateralScale = 17408;
            int steerStep = 2730;
            int steerDamping = 192;
            if (autoSteer) {
                lateralScale = 25600;
                steerStep = 2184;
                steerDamping = 224;
            }
            if (airborne) {
                lateralScale = 12288;
                steerStep = 2184;
                steerDamping = 192;
            }
            // targetCurve is the curve of the row at ringPosition. curveOffset closes (diff>>8)*85
            // of the gap each frame, about a third, and the shift rounds toward zero for either
            // sign because negative values are negated before shifting.
            targetCurve = trackRows[ringPosition >> 8][0];
            curveOffset += (targetCurve - curveOffset < 0 ? -(-(targetCurve - curveOffset) >> 8) : targetCurve - curveOffset >> 8) * 85;
            // Steering works only on the ground or low in the air, and only at speed 358 or more.
            if ((!airborne || heightAboveGround < 1298) && playerSpeed >= 358) {
                if ((keys & 0xc) == 0) {
                    // With no steer bit, steering is multiplied by 192/256 (224/256 under
                    // autoSteer), so 16384 falls to 12288 in one frame.
                    steering = steering * steerDamping < 0 ? -(-(steering * steerDamping) >> 8) : steering * steerDamping >> 8;
                } else {
                    if ((keys & 4) != 0) {
                        // Steering against the current direction subtracts an extra 512/256 of the
                        // step, so a reversal with step 2730 moves steering by 8190 in one frame;
                        // autoSteer does not get this extra.
                        steering -= steerStep;
                        if (!autoSteer && steering > 0) {
                            steering -= steerStep * 512 >> 8;
                        }
                        if (steering < -16384) {
                            steering = -16384;
                        }
                    }
                    if ((keys & 8) != 0) {
                        steering += steerStep;
                        if (!autoSteer && steering < 0) {
                            steering += steerStep * 512 >> 8;
                        }
                        if (steering > 16384) {
                            steering = 16384;
                        }
                    }
                }
                // autoSteer stays on only while steering stays beyond 4915 and the speed is at
                // least 2365; while on, it keeps dust and shakeTimer running.
                if (autoSteer) {
                    if (abs(steering) < 4915) {
                        autoSteer = false;
                    }
                    if (playerSpeed < 2365) {
                        autoSteer = false;
                    }
                    dustType = 1;
                    shakeTimer = 7;
                }
            }
            // The speed targets are 3584 normally and 5376 with boost; each frame the speed
            // approaches its target by accelRate/256 of the gap.
            int targetSpeed = 3584;
            int accelRate = 6;
            if (boostTimer > 0) {
                targetSpeed = 5376;
                accelRate = 9;
                dustType = 1;
            }
            // High in the air, no key input applies and the speed only decays by 248/256 per
            // frame.
            if (airborne && heightAboveGround >= 1298) {
                targetSpeed = 0;
                playerSpeed = playerSpeed * 248 + 128 >> 8;
            } else {
                // brakeFrames counts consecutive frames with bit 0x20 or 2 held. On the first two
                // the speed chases targetSpeed, and from the third on it brakes.
                if ((keys & 0x22) != 0) {
                    brakeFrames++;
                } else {
                    brakeFrames = 0;
                }
                if (brakeFrames < 3) {
                    if (playerSpeed < targetSpeed) {
                        int gain;
                        // The gain is capped at 119 per frame unless boosting; from speed 0 toward
                        // 3584 the first gain is 3584*6>>8 = 84.
                        if ((gain = (targetSpeed - playerSpeed) * accelRate >> 8) > 119 && boostTimer <= 0) {
                            gain = 119;
                        }
                        playerSpeed += gain;
                    } else {
                        if (accelRate > 128) {
                            accelRate = 128;
                        }
                        // Above the target the speed falls by twice the rate, so a boosted 5376
                        // loses 12/256 of its excess per frame on its way back to 3584.
                        playerSpeed -= (playerSpeed - targetSpeed) * (accelRate << 1) >> 8;
                    }
                } else {
                    targetSpeed = 0;
                    int braking;
                    // Braking removes playerSpeed*8/256 rounded, but never less than 179; at 3584
                    // that gives 112, so 179 applies, and the speed stops at 0.
                    if ((braking = playerSpeed * 8 + 128 >> 8) < 179) {
                        braking = 179;
                    }
                    playerSpeed -= braking;
                    if (playerSpeed < 0) {
                        playerSpeed = 0;
                    }
                }
            }
            // Within 128 of the target the speed snaps to it, which ends the slow tail of the
            // proportional approach. While braking the target is 0, so small speeds snap to
            // exactly 0, which the finish check relies on.
            if (abs(playerSpeed - targetSpeed) < 128) {
                playerSpeed = targetSpeed;
            }
            // During the race the speed never falls below 358, the lowest speed at which steering
            // applies.
            if (isBossFight && playerSpeed < 358) {
                playerSpeed = 358;
            }
            // Holding 0x20 or 2 at steering beyond ±14745, above speed 2688 and on the ground,
            // engages autoSteer; playSound(11) fires only when it switches on.
            if ((keys & 0x22) != 0 && playerSpeed > 2688 && !airborne && (steering < -14745 || steering > 14745)) {
                if (!autoSteer) {
                    playSound(11);
                }
                autoSteer = true;
            }
            int curveGrip;
            // Grip scales with speed: 292*playerSpeed+2048>>12 is exactly 256 at playerSpeed 3584,
            // and the result is clamped to 192..320.
            if ((curveGrip = 292 * playerSpeed + 2048 >> 12) < 192) {
                curveGrip = 192;
            }
            if (curveGrip > 320) {
                curveGrip = 320;
            }
            // curvePull is the remaining curve gap reduced twice, as (diff>>8)*1088>>16, rounding
            // toward zero; multiplied by grip, it moves playerPos in the direction of that gap.
            int curvePull = (targetCurve - curveOffset < 0 ? -(-(targetCurve - curveOffset) >> 8) : targetCurve - curveOffset >> 8) * 1088 < 0
                    ? -(-((targetCurve - curveOffset < 0 ? -(-(targetCurve - curveOffset) >> 8) : targetCurve - curveOffset >> 8) * 1088) >> 16)
                    : (targetCurve - curveOffset < 0 ? -(-(targetCurve - curveOffset) >> 8) : targetCurve - curveOffset >> 8) * 1088 >> 16;
            playerPos += curveGrip * curvePull + 128 >> 8;
            // Steering moves playerPos by steering*lateralScale>>16, which is 4352 per frame at
            // full lock with the default scale. It applies in full above speed 1182, at 160/256
            // from 359 to 1182, and not at all below that.
            int steerShift = steering * lateralScale < 0 ? -(-(steering * lateralScale) >> 16) : steering * lateralScale >> 16;
            if (playerSpeed > 1182) {
                playerPos += steerShift;
            } else if (playerSpeed > 358) {
                playerPos += steerShift * 160 < 0 ? -(-(steerShift * 160) >> 8) : steerShift * 160 >> 8;
            }
            // Knock is applied at 85/256, then decays to 160/256 per frame (192/256 while stunned)
            // and is cleared once it is below 128.
            int knock = sideKnock * 85 < 0 ? -(-(sideKnock * 85) >> 8) : sideKnock * 85 >> 8;
            playerPos += knock;
            int knockDecay = 160;
            if (stunTimer > 0) {
                knockDecay = 192;
            }
            sideKnock = sideKnock * knockDecay < 0 ? -(-(sideKnock * knockDecay) >> 8) : sideKnock * knockDecay >> 8;
            if (abs(sideKnock) < 128) {
                sideKnock = 0;
            }
            // A crashed player scrolls at no less than 896, so the fall keeps moving forward even
            // when the speed is low.
            int scrollSpeed = playerSpeed;
            if (crashed && playerSpeed < 896) {
                scrollSpeed = 896;
            }
            // scrollSpeed*256>>8 is the speed itself; masking with ~0xff keeps whole rows only, so
            // at 3700 the advance is 3584, or 14 rows.
            int advance = scrollSpeed * 256 >> 8 & ~0xff;
            trackPosition += advance;
            // stripePhase flips each time the accumulated speed reaches 3404, and stripeCounter
            // then restarts from 0.
            stripeCounter += playerSpeed;
            if (stripeCounter >= 3404) {
                stripeCounter = 0;
                stripePhase ^= 1;
            }
            playerRow += advance >> 8;
            if (playerRow >= 256) {
                playerRow -= 256;
            }
            int aheadRow;
            // aheadRow looks further ahead as speed rises (292*playerSpeed*21>>20 is 20 rows at
            // playerSpeed 3584), and behindRow is 9 rows back; both wrap within the 256-row ring.
            if ((aheadRow = playerRow + (292 * playerSpeed * 21 >> 20)) >= 256) {
                aheadRow -= 256;
            }
            int behindRow;
            if ((behindRow = playerRow - 9) < 0) {
                behindRow += 256;
            }
            // verticalSpeed is clamped before integration, so altitude never moves more than 38400
            // in one frame.
            if (verticalSpeed > 38400) {
                verticalSpeed = 38400;
            }
            if (verticalSpeed < -38400) {
                verticalSpeed = -38400;
            }
            altitude += verticalSpeed;
            verticalSpeed -= 1536;
            int groundLevel = trackRows[playerRow][1] << 8;
            // A row with a gap: the player falls through and crashes
            if ((trackRows[playerRow][3] & 0xff) != 0) {
                // A player at or below ground level over a gap row stops counting as airborne,
                // which makes the crash branch just below run on the same frame.
                if (altitude <= groundLevel && !crashed) {
                    airborne = false;
                }
                // MIN_VALUE makes every later ground comparison fail, so the player keeps falling
                // over a gap.
                groundLevel = Integer.MIN_VALUE;
                if (!airborne && !crashed) {
                    launchSpeed = verticalSpeed;
                    airborne = true;
                    crashed = true;
                    crashSoundPlayed = false;
                    boostTimer = 0;
                    shieldTimer = 0;
                    hopTimer = 0;
                }
                // playSound(10) fires once, when heightAboveGround drops below -60.
                if (crashed && !crashSoundPlayed && heightAboveGround < -60) {
                    playSound(10);
                    crashSoundPlayed = true;
                }
            } else if (crashed) {
                // Landing on a normal row after a crash starts the recovery timer, snaps to the
                // ground and adds 500 damage capped at 650; drawnDamage keeps the damage value from
                // before.
                recoveryTimer = 30;
                altitude = groundLevel;
                verticalSpeed = 0;
                cameraY = 0;
                stunTimer = 0;
                crashed = false;
                airborne = false;
                drawnDamage = damageLevel;
                damageLevel += 500;
                if (damageLevel > 650) {
                    damageLevel = 650;
                }
                if (!crashSoundPlayed) {
                    playSound(10);
                }
            }
            // oldSlope holds last frame's look-ahead slope, and the new one is read before the
            // crest test compares the two.
            int oldSlope = aheadSlope;
            aheadSlope = trackRows[aheadRow][2];
            // pitch is the height difference between the current row and the row 9 behind, in 8.8,
            // raised by 1152 while boosting; the camera eases toward it.
            int pitch = trackRows[playerRow][1] - trackRows[behindRow][1] << 8;
            if (boostTimer > 0) {
                pitch += 1152;
            }
            // Touching ground clears the launch gate. Landing faster than 9216 downward calls
            // playSound(7), and faster than 4608 calls playSound(8).
            if (!airborne || altitude <= groundLevel) {
                altitude = groundLevel;
                launchSpeed = 0;
                if (verticalSpeed < -9216) {
                    playSound(7);
                } else if (verticalSpeed < -4608) {
                    playSound(8);
                }
                // Hard landing bounces the player back up
                if (verticalSpeed < -6144) {
                    if (!crashed) {
                        // The bounce returns a quarter of the impact, so a verticalSpeed of -8000
                        // becomes 2000.
                        verticalSpeed = -verticalSpeed * 64 >> 8;
                        launchSpeed = verticalSpeed;
                        airborne = true;
                        cameraY = verticalSpeed >> 1;
                    }
                    dustType = 1;
                } else {
                    // A softer landing simply stops vertical motion.
                    verticalSpeed = 0;
                    airborne = false;
                }
            }
            // A sharp drop in slope launches the player off a crest
            if (aheadSlope - oldSlope < -6553) {
                // jump is -delta*640>>16 capped at 160, so a slope drop of 13107 gives 127. The
                // launch velocity is grip*(9216*jump+128>>8)>>8, so 127 at grip 256 gives 4572.
                int jump;
                if ((jump = -(aheadSlope - oldSlope) * 640 >> 16) > 160) {
                    jump = 160;
                }
                if (jump >= launchSpeed && !crashed) {
                    verticalSpeed = (292 * playerSpeed + 2048 >> 12) * (9216 * jump + 128 >> 8) >> 8;
                    launchSpeed = (292 * playerSpeed + 2048 >> 12) * (9216 * jump + 128 >> 8) >> 8;
                    airborne = true;
                    cameraY = verticalSpeed >> 1;
                }
            }
            // In the air, the camera pitch follows half the vertical velocity instead of the
            // terrain.
            if (airborne) {
                pitch = verticalSpeed * 128 < 0 ? -(-(verticalSpeed * 128) >> 8) : verticalSpeed * 128 >> 8;
            }
            // Height above the current row in whole units, rounded from the 8.8 altitude.
            heightAboveGround = (altitude + 128 >> 8) - trackRows[playerRow][1];
            // blinkPhase steps 2, 1, 3, 2, 1 while shakeTimer counts down its frames.
            if (shakeTimer > 0) {
                blinkPhase--;
                if (blinkPhase <= 0) {
                    blinkPhase = 3;
                }
                shakeTimer--;
            }
            // Both camera axes close 85/256 of their gap each frame, rounded to nearest for either
            // sign.
            cameraY += (pitch - cameraY) * 85 < 0 ? -(-((pitch - cameraY) * 85) + 128 >> 8) : (pitch - cameraY) * 85 + 128 >> 8;
            cameraX += (playerPos - cameraX) * 85 < 0 ? -(-((playerPos - cameraX) * 85) + 128 >> 8) : (playerPos - cameraX) * 85 + 128 >> 8;
            // Dust appears only within 10 units above ground, when not crashed, and above speed
            // 896 (or above 179 while stunned). random.nextInt()%3-1 lies in -3..1, so the two
            // sprites land at -17..-13 and 14..18.
            if (heightAboveGround <= 10 && heightAboveGround >= 0 && !crashed && (playerSpeed > 896 || stunTimer > 0 && playerSpeed > 179)) {
                queueSprite(dustType, random.nextInt() % 3 - 1 - 14, 0, random.nextInt() & 1);
                queueSprite(dustType, random.nextInt() % 3 - 1 + 17, 0, random.nextInt() & 1);
            }
            // In a segmentType 2 segment, the race finishes once trackPosition reaches
            // (trackLength-20)<<8; clearing isBossFight then lets the speed coast to 0.
            if (segmentType == 2 && trackPosition >= trackLength - 20 << 8 && !finished) {
                isBossFight = false;
                finished = true;
                playSound(6);
            }
            // Collisions with the track objects near the player
            if (isBossFight && !crashed) {
                // The scan walks the object ring backward from the newest slot over activeObjects
                // entries, and stops early as soon as a hit stuns the player or a recovery is
                // running.
                int slot = objectWriteIndex - 6;
                int remaining = activeObjects;
                // Only objects in a speed-dependent row window are tested; at playerSpeed 3584 that
                // is 9 to 31 rows ahead of ringPosition's row.
                int maxAhead = (292 * playerSpeed * 15 >> 20) + 17;
                int minAhead = -(292 * playerSpeed * 9 >> 20) + 17;
                for (; remaining > 0 && stunTimer <= 0 && recoveryTimer <= 0; remaining--) {
                    if (slot < 0) {
                        slot = 3066;
                    }
                    int objectFlags;
                    // Objects with the sign bit set are skipped; this covers both objects already
                    // hit and free slots at -1.
                    if (((objectFlags = actorState[slot + 0]) & 0x80000000) == 0) {
                        int rowOffset;
                        // The row distance is taken modulo 256, so objects past the ring wrap are
                        // measured correctly.
                        if ((rowOffset = actorState[slot + 4] - (ringPosition >> 8)) < 0) {
                            rowOffset += 256;
                        }
                        int objectType;
                        // Type records are nine entries long; entries 4 to 8 are damage, slowdown,
                        // launch, half width and height.
                        int typeBase = (objectType = actorState[slot + 1]) * 9;
                        if (rowOffset <= maxAhead && rowOffset >= minAhead) {
                            // Width and height are scaled by 408/256. A hit needs the object's x
                            // within halfWidth of playerPos>>8, and the player's height between 63
                            // below the object's base and objectHeight above it.
                            int halfWidth = (objectTypes[typeBase + 7] + 20) * 408 >> 8;
                            int objectHeight = objectTypes[typeBase + 8] * 408 >> 8;
                            if (abs(actorState[slot + 2] - (playerPos >> 8)) <= halfWidth && heightAboveGround <= actorState[slot + 3] + objectHeight
                                    && heightAboveGround + 63 >= actorState[slot + 3]) {
                                // Setting the sign bit means each object is hit at most once.
                                actorState[slot + 0] |= 0x80000000;
                                // Types below 11 are obstacles: they apply an optional launch,
                                // then damage unless immunityTimer is running.
                                if (objectType < 11) {
                                    int damage = objectTypes[typeBase + 4] & 0xff;
                                    int slowdown = objectTypes[typeBase + 5] & 0xff;
                                    int launch;
                                    if ((launch = objectTypes[typeBase + 6] & 0xff) != 0 && launch >= launchSpeed && !crashed) {
                                        verticalSpeed = (292 * playerSpeed + 2048 >> 12) * (9216 * launch + 128 >> 8) >> 8;
                                        launchSpeed = (292 * playerSpeed + 2048 >> 12) * (9216 * launch + 128 >> 8) >> 8;
                                        airborne = true;
                                        cameraY = verticalSpeed >> 1;
                                    }
                                    if (immunityTimer <= 0) {
                                        // hit is speed-scaled damage, so at playerSpeed 3584 with
                                        // damage 128 it is 127. A hit of 128 or more stuns with a
                                        // small hop; a smaller one slows the speed by slowdown/256
                                        // and, when slowdown is above 120, also cancels the boost
                                        // and hop timers.
                                        int hit = 292 * playerSpeed * damage >> 20;
                                        drawnDamage = damageLevel;
                                        damageLevel += hit;
                                        if (damageLevel > 650) {
                                            damageLevel = 650;
                                        }
                                        if (hit >= 128) {
                                            if (stunTimer <= 0 && !crashed) {
                                                stunTimer = 30;
                                                skidFrame = 0;
                                                autoSteer = false;
                                                boostTimer = 0;
                                                hopTimer = 0;
                                                if (204 >= launchSpeed && !crashed) {
                                                    verticalSpeed = (292 * playerSpeed + 2048 >> 12) * 7344 >> 8;
                                                    launchSpeed = (292 * playerSpeed + 2048 >> 12) * 7344 >> 8;
                                                    airborne = true;
                                                    cameraY = verticalSpeed >> 1;
                                                }
                                            }
                                        } else {
                                            playerSpeed = playerSpeed * (256 - slowdown) + 128 >> 8;
                                            if (slowdown >= 121) {
                                                boostTimer = 0;
                                                hopTimer = 0;
                                            }
                                        }
                                        // A glancing hit, outside 55/256 of the half width, sets a
                                        // knock proportional to speed and slowdown, pushing away
                                        // from the side the object is on.
                                        if (abs(actorState[slot + 2] - (playerPos >> 8)) > halfWidth * 55 >> 8) {
                                            sideKnock = playerSpeed * slowdown * 12 >> 8;
                                            if (playerPos >> 8 < actorState[slot + 2]) {
                                                sideKnock = -sideKnock;
                                            }
                                        }
                                        // The value passed to playSound is chosen by type 9 or 10,
                                        // and otherwise by whether hit reaches 115.
                                        if (objectType == 9) {
                                            playSound(15);
                                        } else if (objectType == 10) {
                                            playSound(17);
                                        } else if (hit >= 115) {
                                            playSound(10);
                                        } else {
                                            playSound(9);
                                        }
                                    }
                                } else if (objectType < 17) {
                                    // Types 11 to 16 are pickups and their slot is set to -1 once
                                    // applied; type 11 clears the damage meter.
                                    if (objectType == 11) {
                                        damageLevel = 0;
                                        queueSprite(2, 0, 0, 0);
                                        playSound(14);
                                    }
                                    if (objectType == 12) {
                                        // Collecting the same kind as the one stored adds one, up
                                        // to 3; a different kind replaces it with one. itemTimer
                                        // -1 keeps the flash on without counting down.
                                        if (itemType == 12 && itemCount >= 1) {
                                            if (itemCount < 3) {
                                                itemCount++;
                                            }
                                        } else {
                                            itemCount = 1;
                                        }
                                        itemType = 12;
                                        itemTimer = -1;
                                        queueSprite(3, 0, 0, 0);
                                        playSound(14);
                                    }
                                    if (objectType == 13) {
                                        if (itemType == 13 && itemCount >= 1) {
                                            if (itemCount < 3) {
                                                itemCount++;
                                            }
                                        } else {
                                            itemCount = 1;
                                        }
                                        itemType = 13;
                                        itemTimer = -1;
                                        queueSprite(4, 0, 0, 0);
                                        playSound(14);
                                    }
                                    if (objectType == 14) {
                                        // shieldTimer 45 rewrites immunityTimer every frame, so
                                        // obstacle hits do no damage for 45 frames.
                                        shieldTimer = 45;
                                        immunityTimer = shieldTimer;
                                        queueSprite(5, 0, 0, 0);
                                        playSound(14);
                                    }
                                    if (objectType == 15) {
                                        hopTimer = 60;
                                        queueSprite(6, 0, 0, 0);
                                        playSound(14);
                                    }
                                    if (objectType == 16) {
                                        instance.saveData[69]++;
                                        queueSprite(7, 0, 0, 0);
                                        playSound(13);
                                    }
                                    actorState[slot + 0] = -1;
                                } else {
                                    // Types 17 and above set specialPickup and free their slot.
                                    specialPickup = true;
                                    playSound(12);
                                    actorState[slot + 0] = -1;
                                    queueSprite(8, 0, 0, 0);
                                }
                            }
                        }
                    }
                    slot -= 6;
                }
                // These pickup timers tick only while racing and not crashed.
                if (boostTimer > 0) {
                    boostTimer--;
                }
                if (shieldTimer > 0) {
                    shieldTimer--;
                    immunityTimer = shieldTimer;
                }
                if (itemTimer > 0) {
                    itemTimer--;
                }
                if (hopTimer > 0) {
                    // On frames 60, 45, 30 and 15 of hopTimer, a hop of 4608 starts if no
                    // stronger launch is active.
                    if (hopTimer % 15 == 0 && 128 >= launchSpeed && !crashed) {
                        verticalSpeed = 4608;
                        launchSpeed = 4608;
                        airborne = true;
                        cameraY = verticalSpeed >> 1;
                    }
                    hopTimer--;
                }
            }
            // Track edges slow the player down and bounce him back
            if (isBossFight) {
                // Half width in playerPos units is 392*(width+1)+256>>9, so a width byte of 255
                // gives 196. Beyond 288 times this, ground speed falls by 240/256 each frame;
                // beyond 341 times, the player is clamped and the knock reversed.
                int trackHalfWidth = 392 * (((trackRows[playerRow][3] & 0xff00) >> 8) + 1) + 256 >> 9;
                if (playerPos > trackHalfWidth * 288) {
                    if (!airborne) {
                        playerSpeed = playerSpeed * 240 + 128 >> 8;
                        shakeTimer = 7;
                    }
                    if (playerPos > trackHalfWidth * 341) {
                        playerPos = trackHalfWidth * 341;
                        sideKnock = -sideKnock;
                        // Hitting the wall above speed 2688 adds 204 damage and stuns, the same
                        // way a strong obstacle hit does.
                        if (playerSpeed > 2688 && stunTimer <= 0) {
                            drawnDamage = damageLevel;
                            damageLevel += 204;
                            if (damageLevel > 650) {
                                damageLevel = 650;
                            }
                            if (stunTimer <= 0 && !crashed) {
                                stunTimer = 30;
                                skidFrame = 0;
                                autoSteer = false;
                                boostTimer = 0;
                                hopTimer = 0;
                                if (204 >= launchSpeed && !crashed) {
                                    verticalSpeed = (292 * playerSpeed + 2048 >> 12) * 7344 >> 8;
                                    launchSpeed = (292 * playerSpeed + 2048 >> 12) * 7344 >> 8;
                                    airborne = true;
                                    cameraY = verticalSpeed >> 1;
                                }
                            }
                            playSound(10);
                        }
                    }
                }
                // Mirror of the right-edge check for the left edge.
                if (playerPos < -(trackHalfWidth * 288)) {
                    if (!airborne) {
                        playerSpeed = playerSpeed * 240 + 128 >> 8;
                        shakeTimer = 7;
                    }
                    if (playerPos < -(trackHalfWidth * 341)) {
                        playerPos = -(trackHalfWidth * 341);
                        sideKnock = -sideKnock;
                        if (playerSpeed > 2688 && stunTimer <= 0) {
                            drawnDamage = damageLevel;
                            damageLevel += 204;
                            if (damageLevel > 650) {
                                damageLevel = 650;
                            }
                            if (stunTimer <= 0 && !crashed) {
                                stunTimer = 30;
                                skidFrame = 0;
                                autoSteer = false;
                                boostTimer = 0;
                                hopTimer = 0;
                                if (204 >= launchSpeed && !crashed) {
                                    verticalSpeed = (292 * playerSpeed + 2048 >> 12) * 7344 >> 8;
                                    launchSpeed = (292 * playerSpeed + 2048 >> 12) * 7344 >> 8;
                                    airborne = true;
                                    cameraY = verticalSpeed >> 1;
                                }
                            }
                            playSound(10);
                        }
                    }
                }
            }
            // Read the next track segment description
            if (!segmentLoaded) {
                // segmentRunning clears once the rows are generated and heightBlending once the
                // blend completes; both must clear before another segment loads.
                segmentLoaded = true;
                segmentRunning = true;
                heightBlending = true;
                int previousHeight = segmentHeight;
                // Records with nonzero top two bits are skipped; 0xc000 first rewinds the reader
                // to 0, so the track loops.
                do {
                    segmentLength = trackData[trackReadPos++];
                    segmentCurve = trackData[trackReadPos++];
                    segmentHeight = trackData[trackReadPos++];
                    if ((segmentLength & 0xc000) == 49152) {
                        trackReadPos = 0;
                    }
                } while ((segmentLength & 0xc000) != 0);
                // The low 14 bits are the length in rows. The curve's low 4 bits are segmentType
                // and the rest is the curve. The height's low 6 bits n give width 4*(n+1)-1 (0
                // gives 3, 63 gives 255), and the rest is the height.
                segmentLength &= 0x3fff;
                segmentLength = segmentLength * 256 + 128 >> 8;
                segmentType = segmentCurve & 0xf;
                segmentCurve >>= 4;
                segmentWidth = ((segmentHeight & 0x3f) + 1 << 2) - 1;
                // A negative currentWidth takes the new width at once; otherwise widthStep ramps
                // from the current width to the new one over the segment, in 8.8.
                if (currentWidth < 0) {
                    currentWidth = segmentWidth << 8;
                }
                widthStep = ((segmentWidth << 8) - currentWidth) / segmentLength;
                segmentHeight >>= 6;
                // slopeStep is the height change per row in 16.16, and it is stored into every
                // blended row as that row's slope.
                slopeStep = (segmentHeight - previousHeight << 16) / segmentLength;
                if (segmentType == 2) {
                    startMarkerCount = 7;
                }
                // segmentType 1 selects sign 3. Otherwise curve magnitudes 129 or 157, 186 or 215,
                // and 243 select signs 0, 1 and 2, plus 4 for positive curves; any other magnitude
                // leaves signIndex unchanged.
                if (segmentType == 1) {
                    signIndex = 3;
                    signTimer = 22;
                    unlockIndex = 3;
                } else {
                    int curveStrength = segmentCurve;
                    int signOffset = 4;
                    if (segmentCurve < 0) {
                        curveStrength = -curveStrength;
                        signOffset = 0;
                    }
                    if (curveStrength != 129 && curveStrength != 157) {
                        if (curveStrength != 186 && curveStrength != 215) {
                            if (curveStrength == 243) {
                                signIndex = 2 + signOffset;
                                signTimer = 22;
                                unlockIndex = 2;
                            }
                        } else {
                            signIndex = 1 + signOffset;
                            signTimer = 22;
                            unlockIndex = 1;
                        }
                    } else {
                        signIndex = 0 + signOffset;
                        signTimer = 22;
                        unlockIndex = 0;
                    }
                }
                // Rows the previous segment overran are subtracted from this one, so the segments
                // keep their combined length.
                segmentRemaining = segmentLength - segmentOverflow;
                markerCountdown = segmentRemaining + 1;
                curveRate = segmentCurve;
                heightBlend = 0;
                heightFrom = heightTo;
                // heightTo is the segment height scaled by 189/256. heightBlendStep spreads
                // 2097152, which is 512 phase steps with a 12-bit fraction, across the segment's
                // rows.
                heightTo = segmentHeight * 189 + 128 >> 8;
                heightBlendStep = 2097152 / segmentRemaining;
            }
            // While holdTrack is set, ringPosition stays put until the pending rows are generated;
            // it is released here once none remain.
            if (holdTrack && stepsToGenerate == 0) {
                holdTrack = false;
            }
            if (!holdTrack) {
                // stepsToGenerate is the number of whole rows ringPosition crossed this frame, and
                // generateIndex is the first of them. ringPosition wraps at 65536 only after the
                // count is taken, so the subtraction never sees the wrap.
                generateIndex = ringPosition;
                ringPosition += trackPosition - previousTrackPosition;
                stepsToGenerate = ringPosition - generateIndex >> 8;
                generateIndex >>= 8;
                if (ringPosition >= 65536) {
                    ringPosition -= 65536;
                }
            }
            int heightRow = generateIndex;
            int heightSteps = stepsToGenerate;
            int newRows = stepsToGenerate;
            generatedTotal += stepsToGenerate;
            if (segmentLoaded) {
                // Fill the rows that came into view with curve and width
                while (stepsToGenerate > 0) {
                    // curveAccum adds curveRate<<14 per row, so the stored curve is a running sum
                    // rather than the segment's raw value.
                    curveAccum += curveRate << 14;
                    trackRows[generateIndex][0] = curveAccum;
                    trackRows[generateIndex][3] = 0;
                    currentWidth += widthStep;
                    // Width is clamped to 256..65280, so the stored byte (rounded >>8) is always
                    // 1..255.
                    if (currentWidth > 65280) {
                        currentWidth = 65280;
                    }
                    if (currentWidth < 256) {
                        currentWidth = 256;
                    }
                    trackRows[generateIndex][3] |= currentWidth + 128 >> 8 << 8;
                    // On segmentType 1 segments the low byte counts down from segmentRemaining+1,
                    // marking the rows the player falls through.
                    if (segmentType == 1 && markerCountdown > 0) {
                        trackRows[generateIndex][3] |= markerCountdown--;
                    }
                    if (startMarkerCount > 0) {
                        trackRows[generateIndex][3] |= 0x10000;
                        startMarkerCount--;
                    }
                    generateIndex++;
                    if (generateIndex >= 256) {
                        generateIndex -= 256;
                    }
                    stepsToGenerate--;
                    segmentRemaining--;
                    // Filling continues past the segment end while rows remain, and the overrun
                    // goes into segmentOverflow for the next segment. With holdTrack set it stops
                    // right at the end instead.
                    if (holdTrack && segmentRemaining <= 0 || stepsToGenerate == 0 && segmentRemaining <= 0) {
                        segmentRunning = false;
                        segmentOverflow = -segmentRemaining;
                        break;
                    }
                }
                // Blend the height toward the segment's target along a cosine curve
                while (heightSteps > 0) {
                    // phase is the blend position rounded to 0..512. blend is (65536 - s)>>1,
                    // where s is read from sineTable at phase+256, mirrored about 256 and negated
                    // past 512.
                    int phase = heightBlend + 2048 >> 12;
                    int blend = 65536 - (phase + 256 >= 512
                            ? -((phase + 256 & 0x1ff) >= 256 ? sineTable[512 - (phase + 256 & 0x1ff)] : sineTable[phase + 256 & 0x1ff])
                            : (phase + 256 & 0x1ff) >= 256 ? sineTable[512 - (phase + 256 & 0x1ff)] : sineTable[phase + 256 & 0x1ff]) >> 1;
                    // The row height is heightFrom*(65536-blend)+heightTo*blend in 16.16, rounded
                    // to nearest for either sign.
                    trackRows[heightRow][1] = heightFrom * (65536 - blend) + heightTo * blend < 0 ? -(-(heightFrom * (65536 - blend) + heightTo * blend) + 32768 >> 16)
                            : heightFrom * (65536 - blend) + heightTo * blend + 32768 >> 16;
                    trackRows[heightRow][2] = slopeStep;
                    heightBlend += heightBlendStep;
                    // Clamping just below the end keeps phase at 512, so the last rows hold
                    // heightTo.
                    if (heightBlend >= 2097152) {
                        heightBlend = 2097151;
                        heightBlending = false;
                    }
                    heightSteps--;
                    if (++heightRow >= 256) {
                        heightRow -= 256;
                    }
                }
                // Drop objects that have fallen behind the player
                if (newRows > 0) {
                    // An object is freed when its row is fewer than newRows behind ringPosition's
                    // row, that is, when it was passed during this frame's advance.
                    int slot = objectWriteIndex - 6;
                    int count = activeObjects;
                    for (int n = 0; n < count; n++) {
                        if (slot < 0) {
                            slot = 3066;
                        }
                        if (actorState[slot + 0] != -1) {
                            int rowsBehind;
                            if ((rowsBehind = (ringPosition >> 8) - actorState[slot + 4]) < 0) {
                                rowsBehind += 256;
                            }
                            if (rowsBehind < newRows) {
                                actorState[slot + 0] = -1;
                                activeObjects--;
                            }
                        }
                        slot -= 6;
                    }
                }
                // Place the track events that have been reached
                int readPos = eventReadPos;
                // Records are consumed in order. eventReadPos moves only past records whose row
                // has been generated, so the scan stops at the first future record and resumes
                // there next frame.
                int scanning = 1;
                while (scanning != 0) {
                    short command = trackData[readPos++];
                    short param = trackData[readPos++];
                    short offset = trackData[readPos++];
                    switch (command & 0xc000) {
                        // Top bits 0 start a new block: once generation passes the old span,
                        // eventBase advances by it and the low 14 bits become the next span.
                        case 0:
                            if (generatedTotal > eventBase + eventSpan) {
                                eventReadPos = readPos;
                                int span = (command & 0x3fff) * 256 >> 8;
                                eventBase += eventSpan;
                                eventSpan = span & 0x3fff;
                                continue;
                            }
                            scanning = 0;
                            continue;
                        case 16384:
                            {
                                // Spawn rows are relative to eventBase. The param's low 4 bits are
                                // the height (multiplied by 16), and the rest is a signed lateral
                                // factor scaled by the row width and then by 196/256.
                                int row = (offset * 256 >> 8) + eventBase;
                                if (generatedTotal > row) {
                                    eventReadPos = readPos;
                                    // A type-17 record is consumed without placing an object when
                                    // bit 0 of saveData[35 + saveData[67]] is set.
                                    if ((command & 0x3fff) == 17 && (saveData[35 + instance.saveData[67]] & 1) != 0) {
                                        continue;
                                    }
                                    int height = param & 0xf;
                                    int lateral = param >> 4;
                                    int type = command & 0x3fff;
                                    int targetRow = row % 256;
                                    int x = lateral * (((trackRows[targetRow][3] & 0xff00) >> 8) + 1) < 0
                                            ? -(-(lateral * (((trackRows[targetRow][3] & 0xff00) >> 8) + 1)) + 128 >> 8)
                                            : lateral * (((trackRows[targetRow][3] & 0xff00) >> 8) + 1) + 128 >> 8;
                                    int base = type * 9;
                                    actorState[objectWriteIndex + 0] = objectTypes[base + 0] << 16 | instance.frameStarts[objectTypes[base + 0]][objectTypes[base + 1]];
                                    actorState[objectWriteIndex + 1] = type;
                                    actorState[objectWriteIndex + 2] = x * 196 < 0 ? -(-(x * 196) + 128 >> 8) : x * 196 + 128 >> 8;
                                    actorState[objectWriteIndex + 3] = height * 4096 >> 8;
                                    actorState[objectWriteIndex + 4] = targetRow;
                                    actorState[objectWriteIndex + 5] = objectTypes[base + 2] << 16 | objectTypes[base + 3];
                                    // Under the same saveData conditions that enable hints,
                                    // placing one of these types queues its hint through
                                    // unlockIndex; the hint opens only if its flag is still unset.
                                    if (instance.saveData[60] == 0 || instance.saveData[65] == 3) {
                                        if (type == 11) {
                                            unlockIndex = 4;
                                        }
                                        if (type == 12) {
                                            unlockIndex = 5;
                                        }
                                        if (type == 13) {
                                            unlockIndex = 6;
                                        }
                                        if (type == 14) {
                                            unlockIndex = 7;
                                        }
                                        if (type == 15) {
                                            unlockIndex = 8;
                                        }
                                        if (type == 16) {
                                            unlockIndex = 9;
                                        }
                                        if (type == 17) {
                                            unlockIndex = 10;
                                        }
                                        if (type == 9) {
                                            unlockIndex = 11;
                                        }
                                    }
                                    // The ring holds 512 slots, and the write index returns to 0
                                    // at 3072.
                                    activeObjects++;
                                    objectWriteIndex += 6;
                                    if (objectWriteIndex >= 3072) {
                                        objectWriteIndex = 0;
                                    }
                                    continue;
                                }
                                scanning = 0;
                                continue;
                            }
                        case 32768:
                            {
                                // Records with top bits 0x8000 are skipped once their row has been
                                // generated.
                                int row = (offset * 256 >> 8) + eventBase;
                                if (generatedTotal > row) {
                                    eventReadPos = readPos;
                                    continue;
                                }
                                scanning = 0;
                                continue;
                            }
                        case 49152:
                            readPos = 0;
                            continue;
                        default:
                            continue;
                    }
                }
                // Roadside scenery on the left
                if (leftSpawnTimer <= 0) {
                    // Scenery is placed once every 50 generated rows, on the newest generated row,
                    // only when that row has no gap, and always at height 0.
                    leftSpawnTimer = 50;
                    int spawnRow = (generatedTotal - 1) % 256;
                    if ((trackRows[spawnRow][3] & 0xff) == 0) {
                        int spawnType = leftSpawnTable[leftSpawnIndex + 0];
                        int spawnX = -leftSpawnTable[leftSpawnIndex + 1] * (((trackRows[spawnRow][3] & 0xff00) >> 8) + 1) < 0
                                ? -(-(-leftSpawnTable[leftSpawnIndex + 1] * (((trackRows[spawnRow][3] & 0xff00) >> 8) + 1)) + 128 >> 8)
                                : -leftSpawnTable[leftSpawnIndex + 1] * (((trackRows[spawnRow][3] & 0xff00) >> 8) + 1) + 128 >> 8;
                        int spawnBase = spawnType * 9;
                        actorState[objectWriteIndex + 0] = objectTypes[spawnBase + 0] << 16 | instance.frameStarts[objectTypes[spawnBase + 0]][objectTypes[spawnBase + 1]];
                        actorState[objectWriteIndex + 1] = spawnType;
                        actorState[objectWriteIndex + 2] = spawnX * 196 < 0 ? -(-(spawnX * 196) + 128 >> 8) : spawnX * 196 + 128 >> 8;
                        actorState[objectWriteIndex + 3] = 0;
                        actorState[objectWriteIndex + 4] = spawnRow;
                        actorState[objectWriteIndex + 5] = objectTypes[spawnBase + 2] << 16 | objectTypes[spawnBase + 3];
                        activeObjects++;
                        objectWriteIndex += 6;
                        if (objectWriteIndex >= 3072) {
                            objectWriteIndex = 0;
                        }
                    }
                    leftSpawnIndex += 4;
                    if (leftSpawnIndex == leftSpawnTable.length) {
                        leftSpawnIndex = 0;
                    }
                }
                // The timer counts generated rows, not frames.
                leftSpawnTimer -= newRows;
                // Roadside scenery on the right
                if (rightSpawnTimer <= 0) {
                    rightSpawnTimer = 50;
                    int spawnRow = (generatedTotal - 1) % 256;
                    if ((trackRows[spawnRow][3] & 0xff) == 0) {
                        int spawnType = rightSpawnTable[rightSpawnIndex + 0];
                        int spawnX = rightSpawnTable[rightSpawnIndex + 1] * (((trackRows[spawnRow][3] & 0xff00) >> 8) + 1) < 0
                                ? -(-(rightSpawnTable[rightSpawnIndex + 1] * (((trackRows[spawnRow][3] & 0xff00) >> 8) + 1)) + 128 >> 8)
                                : rightSpawnTable[rightSpawnIndex + 1] * (((trackRows[spawnRow][3] & 0xff00) >> 8) + 1) + 128 >> 8;
                        int spawnBase = spawnType * 9;
                        actorState[objectWriteIndex + 0] = objectTypes[spawnBase + 0] << 16 | instance.frameStarts[objectTypes[spawnBase + 0]][objectTypes[spawnBase + 1]];
                        actorState[objectWriteIndex + 1] = spawnType;
                        actorState[objectWriteIndex + 2] = spawnX * 196 < 0 ? -(-(spawnX * 196) + 128 >> 8) : spawnX * 196 + 128 >> 8;
                        actorState[objectWriteIndex + 3] = 0;
                        actorState[objectWriteIndex + 4] = spawnRow;
                        actorState[objectWriteIndex + 5] = objectTypes[spawnBase + 2] << 16 | objectTypes[spawnBase + 3];
                        activeObjects++;
                        objectWriteIndex += 6;
                        if (objectWriteIndex >= 3072) {
                            objectWriteIndex = 0;
                        }
                    }
                    rightSpawnIndex += 4;
                    if (rightSpawnIndex == rightSpawnTable.length) {
                        rightSpawnIndex = 0;
                    }
                }
                rightSpawnTimer -= newRows;
            }
            // Both the row fill and the height blend must finish before the next segment record is
            // read.
            if (!segmentRunning && !heightBlending) {
                segmentLoaded = false;
            }
            int effect = effectIndex;
            // All 50 entries are visited every frame, walking backward from effectIndex.
            for (int n = 0; n < 50; n++) {
                if (effect < 0) {
                    effect = 294;
                }
                if (effects[effect + 0] != -1) {
                    // Behaviour 0 removes the effect once field 5 passes 4, which is five frames
                    // when it starts at 0.
                    if (particleTypes[effects[effect + 0] * 3 + 0] == 0) {
                        effects[effect + 5]++;
                        if (effects[effect + 5] > 4) {
                            effects[effect + 0] = -1;
                        }
                    } else if (particleTypes[effects[effect + 0] * 3 + 0] == 1) {
                        // Behaviour 1 lowers field 4 by 256 per frame and removes the effect once
                        // field 4 >> 4 is below -80; starting from 0 that takes six frames.
                        effects[effect + 4] -= 256;
                        if (effects[effect + 2] + (effects[effect + 4] >> 4) < effects[effect + 2] - 80) {
                            effects[effect + 0] = -1;
                        }
                    }
                }
                effect -= 6;
            }
            // A sign stays up for 22 frames, and hudDirty is set on each of them.
            if (signTimer > 0) {
                signTimer--;
                if (signTimer == 0) {
                    signIndex = -1;
                }
                hudDirty = true;
            }
            if (finishing) {
                // Once the end is decided, finishDelay waits 30 frames and sets resultState (1 for
                // a knockout, 2 otherwise); the next frame then calls changeState(3) and returns.
                if (resultState != 0) {
                    changeState(3);
                    return;
                }
                finishDelay--;
                if (finishDelay == 0) {
                    resultState = 2;
                    if (knockedOut) {
                        resultState = 1;
                    }
                }
            } else {
                // The race clock runs only after the countdown and before the finish: it counts
                // down to 0 when saveData[65] is 2, and otherwise up to 9000.
                if (introStage == 5 && !finished) {
                    if (instance.saveData[65] == 2) {
                        if (raceTime != 0) {
                            raceTime--;
                        }
                    } else if (raceTime < 9000) {
                        raceTime++;
                    }
                }
                // With saveData[65] at 2, the clock reaching 0 is a knockout; 650 damage before
                // the finish is one in any mode. Neither applies when saveData[60] is 0 or
                // saveData[65] is 3.
                if (instance.saveData[65] == 2 && instance.saveData[60] != 0 && instance.saveData[65] != 3 && raceTime == 0) {
                    isBossFight = false;
                    levelFailed = true;
                    knockedOut = true;
                }
                if (damageLevel >= 650 && instance.saveData[60] != 0 && instance.saveData[65] != 3 && !finished) {
                    isBossFight = false;
                    levelFailed = true;
                    knockedOut = true;
                }
                // The end sequence starts only when the speed is exactly 0; in count-up modes, a
                // time above targetTime then marks the race lost.
                if (playerSpeed == 0 && (finished || levelFailed)) {
                    if (instance.saveData[65] != 2 && instance.saveData[60] != 0 && instance.saveData[65] != 3 && raceTime > targetTime) {
                        levelFailed = true;
                    }
                    finishing = true;
                    resultState = 0;
                    finishDelay = 30;
                }
            }
            // Open the pause menu
            if ((keyState & 0x10000000) != 0 || pauseRequested) {
                // Pausing opens page 0 with item 2 selected, and clears the pause bit so it is not
                // handled again.
                inMenu = true;
                menuItem = 2;
                menuPage = 0;
                savedMenuItem = menuPage;
                setMenuRows(highlightRows[1], highlightRows[2]);
                applyFont(null, 64, 0, -2147483631, 0, 13421772);
                keyState &= 0xefffffff;
            }
        }
        if (inMenu) {
            // menuPage is the page (2 scrolls helpTexts), menuItem the selected item, and
            // savedMenuItem the main-page item to restore on return.
            int menuAction = 0;
            int nextPage = menuPage;
            int refreshLabels = 0;
            if (menuPage == 2) {
                // Scrolling help text
                if ((keyState & 1) != 0 && --helpIndex < 0) {
                    helpIndex++;
                }
                // Scrolling down stops once the last line is visible. The bound is
                // helpTexts.length minus the number of font-height lines that fit in what remains
                // of 208 after the header and footer terms.
                if ((keyState & 2) != 0 && helpIndex + (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                        + (208 - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + getFontHeight() >> 1)
                        - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4 + 14)) / getFontHeight() < helpTexts.length) {
                    helpIndex++;
                }
                // Going back from help restores the remembered main-page item.
                if ((keyState & 0x20000000) != 0) {
                    menuPage = 0;
                    menuItem = savedMenuItem;
                    forceRedraw = true;
                    menuOffset = -18;
                    setMenuRows(highlightRows[1], highlightRows[2]);
                }
            } else {
                if ((keyState & 0x50000010) != 0) {
                    if (menuPage == 0) {
                        if (menuItem == 0) {
                            menuAction = 1;
                            nextPage = 2;
                            refreshLabels = 1;
                            menuOffset = 0;
                            setMenuRows(highlightRows[0], highlightRows[2]);
                            applyFont(null, 64, 0, -2147483640, 0, 13421772);
                            helpTexts = wrapText(new StringBuffer().append(getString(35)).append(getString(36)).append(getString(37)).toString(),
                                    181, 4);
                            applyFont(null, 64, 0, -2147483631, 0, 13421772);
                            helpIndex = 0;
                        } else if (menuItem == 2) {
                            inMenu = false;
                            forceRedraw = true;
                        } else if (menuItem == 1) {
                            menuAction = 1;
                            nextPage = 1;
                            setMenuRows(highlightRows[1], highlightRows[2]);
                            refreshLabels = 1;
                        } else {
                            menuAction = 1;
                            nextPage = 3;
                        }
                    } else if (menuPage == 1) {
                        if (menuItem == 0) {
                            // Toggles bit 0 of saveData[0], and the refresh below relabels the
                            // item.
                            instance.saveData[0] ^= 1;
                            playSound(4);
                        }
                        refreshLabels = 1;
                    } else if (menuPage != 2) {
                        // On page 3, item 1 exits the race; confirming any other item returns to
                        // the main page.
                        if (menuItem == 1) {
                            restartRequested = true;
                            changeState(3);
                            return;
                        }
                        menuAction = 2;
                    }
                }
                // Up and down wrap around the current page's item count.
                if ((keyState & 1) != 0 && --menuItem < 0) {
                    menuItem = menuItemCounts[menuPage] - 1;
                }
                if ((keyState & 2) != 0 && ++menuItem == menuItemCounts[menuPage]) {
                    menuItem = 0;
                }
                // Back on the main page resumes the race; on any other page it returns to the main
                // page.
                if ((keyState & 0x20000000) != 0) {
                    if (menuPage == 0) {
                        inMenu = false;
                        forceRedraw = true;
                    } else {
                        menuAction = 2;
                    }
                }
                // Leaving the menu drops the help lines and restores the race menu rows.
                if (!inMenu) {
                    helpTexts = null;
                    setMenuRows(highlightRows[8], highlightRows[0]);
                }
                // Enter a submenu
                if (menuAction == 1) {
                    savedMenuItem = menuItem;
                    menuItem = 0;
                    menuPage = nextPage;
                    forceRedraw = true;
                }
                // Back to the main menu
                if (menuAction == 2) {
                    menuPage = 0;
                    menuItem = savedMenuItem;
                    forceRedraw = true;
                }
                // Label 74 shows when saveData[0] is nonzero, and 75 otherwise.
                if (refreshLabels != 0) {
                    if (instance.saveData[0] != 0) {
                        menuTexts[1][1] = 74;
                    } else {
                        menuTexts[1][1] = 75;
                    }
                }
            }
            // Cleared on every menu frame, so a pause request made while already paused is
            // dropped.
            pauseRequested = false;
        }
        // One-time hints shown when a new kind of object first appears
        if (!inMenu && (instance.saveData[60] == 0 || instance.saveData[65] == 3)) {
            // While a hint is shown, confirming marks it seen, closes it and restores the menu
            // rows; pause requests are dropped.
            if (unlockShown) {
                if ((keyState & 0x50000010) != 0) {
                    unlockSeen[unlockIndex] = true;
                    unlockShown = false;
                    unlockIndex = -1;
                    forceRedraw = true;
                    setMenuRows(highlightRows[8], highlightRows[0]);
                }
                if (pauseRequested) {
                    pauseRequested = false;
                }
            } else if (unlockIndex != -1) {
                // A queued hint opens only if it has not been seen yet; otherwise the queue is
                // cleared.
                if (!unlockSeen[unlockIndex]) {
                    setMenuRows(highlightRows[1], highlightRows[0]);
                    applyFont(null, 64, 0, -2147483631, 0, 13421772);
                    unlockShown = true;
                    unlockLines = wrapText(getString(unlockIcons[unlockIndex * 3 + 1]), 181, 4);
                } else {
                    unlockIndex = -1;
                }
            }
        }
        // Set on every call, whichever branches ran.
        newHighScore = true;
    }

/*
 * Draws one frame of a pseudo-3D racing view on a 208×208 full-screen canvas. The road is drawn
 * one scanline at a time from the horizon down, and each line places the skyline, hills, tunnels,
 * roadside sprites, the player's car and its shadow in depth order. Particles, start lights,
 * messages, the HUD, an unlock popup and the pause or help menus are then drawn on top. The method
 * reads race state that other code keeps up to date (trackPosition, cameraX, speed, temperature,
 * the timers). It writes back the player's screen position and caches of the last drawn HUD
 * values, so unchanged HUD parts are not redrawn. All arithmetic is fixed point, and every setClip
 * call is copied into the clip fields.
 */

/**
 * One canvas object holds all race, HUD and menu state. Drawing code reaches shared sprite tables
 * and palettes through the static instance field, so that field must be set before painting.
 */

    /**
     * Paints the whole race screen. The 3D scene and HUD are drawn only while the race is visible,
     * and the menu overlay is drawn last.
     */
    private void paintRace(Graphics graphics) {
        if (!newHighScore) {
            return;
        }
        applyFont(graphics, 64, 0, -2147483631, 0, 13421772);
        graphics.setClip(0, 0, 208, 208);
        clipLeft = 0;
        clipTop = 0;
        clipRight = 208;
        clipBottom = 208;
        // With a menu open the scene is repainted only on a full repaint. Otherwise the menu is
        // drawn over whatever the canvas last showed.
        if (forceRedraw || !inMenu) {
            int inTunnel = 0;
            int playerDrawn = 0;
            // The road covers depth rows 0 to 78. The drawing loop goes from row 78, the farthest,
            // down to row 1, so nearer rows and sprites overdraw farther ones.
            int row = 78;
            int yFraction = 0;
            int scaleRow = 0;
            int lastFillY = -1;
            int lastRoadY = -1;
            int scaleAccum = 0;
            // ringPosition carries 8 fractional bits. For example, 0x1234 gives segment 0x12 =
            // 18.
            int segment = ringPosition >> 8;
            int fogLevel = 0;
            int rowIndex = 0;
            int curveSum = 0;
            int farSegment;
            // One subtraction of 256 wraps the ring only while segment plus a row depth stays
            // below 512.
            if ((farSegment = segment + rowDepths[78]) >= 256) {
                farSegment -= 256;
            }
            int nearSegment;
            if ((nearSegment = segment + rowDepths[0]) >= 256) {
                nearSegment -= 256;
            }
            horizonY = trackRows[nearSegment][1] << 8;
            // The top scanline of the road is the bottom line minus the 79 road rows minus the
            // height rise between the near and far segments. The last bracket is zero because
            // horizonY was just taken from the near segment. For example, roadBottom 190, far
            // height 10 and near height 4 give y = 190 − (6 + 79) = 105.
            int y = roadBottom - (trackRows[farSegment][1] - trackRows[nearSegment][1] + 79 - 0)
                    + ((horizonY >> 8) - trackRows[nearSegment][1]);
            // Road drawing is clipped to the band between the top and bottom HUD bars, y 38 to
            // 190.
            graphics.setClip(0, 38, 208, 152);
            clipLeft = 0;
            clipTop = 38;
            clipRight = 208;
            clipBottom = 190;
            // horizontal skyline scroll follows the track heading
            int skyX;
            // Pattern used throughout: x < 0 ? -((-x + r) >> s) : (x + r) >> s rounds both signs
            // the same way, away from zero, which a plain shift would not do for negatives. Here
            // the heading is rounded to 10 bits, scaled by skylineScroll, and reduced by 14 bits.
            // The skyline is then shifted one tile to the left, and a product of zero or less
            // starts it at x 0.
            if ((skyX = ((curveOffset + 2097152 >> 22 & 0x3ff) * skylineScroll < 0
                    ? -(-((curveOffset + 2097152 >> 22 & 0x3ff) * skylineScroll) + 8192 >> 14)
                    : (curveOffset + 2097152 >> 22 & 0x3ff) * skylineScroll + 8192 >> 14) - skylineWidth) <= -skylineWidth) {
                skyX = 0;
            }
            // The skyline moves by half of the road's rise (×128 >> 8). With the example above,
            // (190 − 79 − 105) = 6 gives 3, so skylineY = 190 − 79 − 96 − 3 = 12.
            skylineY = roadBottom - 79 - 96
                    - ((roadBottom - 79 - y) * 128 < 0 ? -(-((roadBottom - 79 - y) * 128) >> 8) : (roadBottom - 79 - y) * 128 >> 8);
            if (skylineY > 0) {
                graphics.setColor(skyColor);
                graphics.fillRect(0, 0, 208, skylineY);
            }
            // do/while draws at least one skyline tile, then repeats tiles to the right until the
            // 208-pixel width is covered.
            do {
                graphics.drawImage(skylineImage, skyX, skylineY, 0);
            } while ((skyX += skylineWidth) < 208);
            graphics.setColor(groundColor);
            if (y > skylineY + skylineHeight) {
                graphics.fillRect(0, skylineY + skylineHeight, 208, y - (skylineY + skylineHeight));
            }
            graphics.setColor(groundColor);
            graphics.fillRect(0, y, 208, roadBottom - y);
            // Every row's curve is measured relative to the heading of the segment under the
            // camera.
            int baseHeading = trackRows[segment][0];
            // accumulate the horizontal curve offset of every road row
            for (; rowIndex <= 78; rowIndex++) {
                int seg;
                if ((seg = segment + rowDepths[rowIndex]) >= 256) {
                    seg -= 256;
                }
                int angle;
                // Adding 1073741824 adds 256 steps, a quarter turn, to the relative heading. Each
                // nested conditional is one quarter-wave table lookup, rounded by 8 bits. The
                // cosine term reads the table at angle+256, and the inverse term divides 2^24 by
                // the rounded value at angle.
                int cosine = ((angle = trackRows[seg][0] - baseHeading + 1073741824 + 2097152 >> 22 & 0x3ff) + 256 >= 512
                        ? -((angle + 256 & 0x1ff) >= 256 ? sineTable[512 - (angle + 256 & 0x1ff)] : sineTable[angle + 256 & 0x1ff])
                        : (angle + 256 & 0x1ff) >= 256 ? sineTable[512 - (angle + 256 & 0x1ff)] : sineTable[angle + 256 & 0x1ff]) < 0
                        ? -(-(angle + 256 >= 512
                        ? -((angle + 256 & 0x1ff) >= 256 ? sineTable[512 - (angle + 256 & 0x1ff)] : sineTable[angle + 256 & 0x1ff])
                        : (angle + 256 & 0x1ff) >= 256 ? sineTable[512 - (angle + 256 & 0x1ff)] : sineTable[angle + 256 & 0x1ff]) + 128
                        >> 8)
                        : (angle + 256 >= 512
                        ? -((angle + 256 & 0x1ff) >= 256 ? sineTable[512 - (angle + 256 & 0x1ff)] : sineTable[angle + 256 & 0x1ff])
                        : (angle + 256 & 0x1ff) >= 256 ? sineTable[512 - (angle + 256 & 0x1ff)] : sineTable[angle + 256 & 0x1ff]) + 128
                        >> 8;
                int inverse = 16777216 / ((angle >= 512
                        ? -((angle & 0x1ff) >= 256 ? sineTable[512 - (angle & 0x1ff)] : sineTable[angle & 0x1ff])
                        : (angle & 0x1ff) >= 256 ? sineTable[512 - (angle & 0x1ff)] : sineTable[angle & 0x1ff]) < 0
                        ? -(-(angle >= 512 ? -((angle & 0x1ff) >= 256 ? sineTable[512 - (angle & 0x1ff)] : sineTable[angle & 0x1ff])
                        : (angle & 0x1ff) >= 256 ? sineTable[512 - (angle & 0x1ff)] : sineTable[angle & 0x1ff]) + 128 >> 8)
                        : (angle >= 512 ? -((angle & 0x1ff) >= 256 ? sineTable[512 - (angle & 0x1ff)] : sineTable[angle & 0x1ff])
                        : (angle & 0x1ff) >= 256 ? sineTable[512 - (angle & 0x1ff)] : sineTable[angle & 0x1ff]) + 128 >> 8);
                // Each row adds its rounded product to curveSum, so a row's offset includes the
                // bend of every nearer row.
                curveSum += cosine * (inverse < 0 ? -(-inverse + 128 >> 8) : inverse + 128 >> 8) < 0
                        ? -(-(cosine * (inverse < 0 ? -(-inverse + 128 >> 8) : inverse + 128 >> 8)) + 128 >> 8)
                        : cosine * (inverse < 0 ? -(-inverse + 128 >> 8) : inverse + 128 >> 8) + 128 >> 8;
                // Scales the running curve by 240/32768 with rounding, which gives the pixel
                // offset for the row.
                rowOffsets[rowIndex][0] = curveSum * 240 < 0 ? -(-(curveSum * 240) + 16384 >> 15) : curveSum * 240 + 16384 >> 15;
            }
            // Object records are walked backwards from the newest. The inner loop below stops at
            // the first object nearer than the current row and resumes there on the next row. This
            // relies on records getting nearer as the index goes down.
            int objectIndex = objectWriteIndex - 6;
            int objectsLeft = this.activeObjects;
            // draw the road from the far end towards the player
            for (; row > 0; row--) {
                int seg;
                // rawSeg keeps the unwrapped value, because the shadow window compares it against
                // segment+8 and segment+17 without wrapping.
                int rawSeg = seg = segment + rowDepths[row];
                if (seg >= 256) {
                    seg -= 256;
                }
                int prevSeg;
                if ((prevSeg = segment + rowDepths[row - 1]) >= 256) {
                    prevSeg -= 256;
                }
                // The road strip is 294 pixels wide with its centre at 147, so an offset of −43
                // puts the centre on screen column 104. The camera then shifts the strip by
                // cameraX·188/256, scaled by this row's rowScales value in 16.16.
                int roadX = rowOffsets[row][0] - 43 + (-(cameraX * 188 + 128 >> 8) * rowScales[scaleRow] < 0
                        ? -(-(-(cameraX * 188 + 128 >> 8) * rowScales[scaleRow]) + 32768 >> 16)
                        : -(cameraX * 188 + 128 >> 8) * rowScales[scaleRow] + 32768 >> 16);
                // The height change between neighbouring segments is kept in 16.16. Each whole
                // unit either moves the line up while drawing ground lines (a crest hides road) or
                // repeats the road line downwards (a slope stretches it).
                yFraction += trackRows[seg][1] - trackRows[prevSeg][1] << 16;
                // Picks the road texture row. With flag byte 0 the shift is scaleRow+5, so every
                // row reads laneOffsets[stripePhase]−5. With byte 255 the shift is about 0, so
                // the texture row follows scaleRow.
                int stripeShift = (scaleRow + 5) * (256 - ((trackRows[seg][3] & 0xff00) >> 8)) + 128 >> 8;
                for (; yFraction < 0; yFraction += 65536) {
                    // lastFillY and lastRoadY keep one screen line from being drawn twice when
                    // several steps land on the same y.
                    if (lastFillY != y) {
                        graphics.fillRect(0, y, 208, 1);
                        lastFillY = y;
                    }
                    y--;
                }
                for (; yFraction >= 65536; yFraction -= 65536) {
                    if (lastRoadY != y) {
                        graphics.drawRegion(roadImage, 0, laneOffsets[stripePhase] + scaleRow - stripeShift, 294, 1, 0, roadX, y, 0);
                        // The cross line and shadow are drawn in these repeated lines only on open
                        // road, not in a tunnel.
                        if ((trackRows[seg][3] & 0xff) == 0) {
                            if ((trackRows[seg][3] & 0x10000) != 0) {
                                // The line's half-width is 144 scaled by the row (8.8), centred on
                                // the road centre 147+roadX.
                                int lineHalf = 144 * rowScales[scaleRow] >> 8;
                                graphics.setColor(16777215);
                                graphics.fillRect(147 + roadX - lineHalf, y, lineHalf * 2, 1);
                                graphics.setColor(groundColor);
                            }
                            // The shadow covers rows whose segment is 9 to 17 ahead. It is hidden
                            // on odd immunityTimer values, during a crash, and when
                            // heightAboveGround is negative.
                            if (segment + 17 >= rawSeg && segment + 8 < rawSeg && (immunityTimer <= 0 || (immunityTimer & 1) == 0)
                                    && recoveryTimer <= 0 && heightAboveGround >= 0) {
                                // player's shadow
                                graphics.setColor(11046239);
                                // The shadow x uses the car's lateral projection plus a skew of (4
                                // − d)·6·steering, where d is 0 to 8. For example, d = 4 gives no
                                // skew, and the two ends lean opposite ways in proportion to
                                // steering.
                                int shadowX = 104 + (((playerPos - cameraX) * 188 + 128 >> 8) * rowScales[scaleRow] >> 16)
                                        + (((-(segment + 17 - rawSeg) + 4) * 6 * steering < 0
                                        ? -(-((-(segment + 17 - rawSeg) + 4) * 6 * steering) >> 16)
                                        : (-(segment + 17 - rawSeg) + 4) * 6 * steering >> 16) * 188 < 0
                                        ? -(-(((-(segment + 17 - rawSeg) + 4) * 6 * steering < 0
                                        ? -(-((-(segment + 17 - rawSeg) + 4) * 6 * steering) >> 16)
                                        : (-(segment + 17 - rawSeg) + 4) * 6 * steering >> 16) * 188) + 128 >> 8)
                                        : ((-(segment + 17 - rawSeg) + 4) * 6 * steering < 0
                                        ? -(-((-(segment + 17 - rawSeg) + 4) * 6 * steering) >> 16)
                                        : (-(segment + 17 - rawSeg) + 4) * 6 * steering >> 16) * 188 + 128 >> 8);
                                int shadowScale = shadowScales[segment + 17 - rawSeg] * 188 + 128 >> 8;
                                // The shadow reaches 36 scaled units left of shadowX and 30 right
                                // of it, so it is not symmetric.
                                int shadowLeft = 36 * shadowScale * rowScales[scaleRow] >> 16;
                                graphics.fillRect(shadowX - shadowLeft, y,
                                        shadowLeft + (30 * shadowScale * rowScales[scaleRow] >> 16), 1);
                                graphics.setColor(groundColor);
                            }
                        }
                        lastRoadY = y;
                    }
                    y++;
                }
                // A row's own line is drawn only while it is still above the bottom HUD bar.
                if (y < roadBottom) {
                    if ((trackRows[seg][3] & 0xff) != 0) {
                        // A tunnel is drawn once, at its first row. inTunnel suppresses the rest
                        // of its rows until open road returns.
                        if (inTunnel == 0) {
                            int tunnelId;
                            // Ids below 25 draw the full 30-pixel entrance followed by five
                            // repeats of the 8-pixel band at image rows 22 to 29.
                            if ((tunnelId = trackRows[seg][3] & 0xff) < 25) {
                                graphics.drawRegion(tunnelImage, 0, 0, 208, 30, 0, 0, y, 0);
                                for (int k = 0; k < 5; k++) {
                                    graphics.drawRegion(tunnelImage, 0, 22, 208, 8, 0, 0, y + 30 + k * 8, 0);
                                }
                            } else {
                                // For larger ids, the code counts how many far rows still lie
                                // deeper than the farthest depth minus the id, up to 30. It then
                                // crops that many rows off the top of the entrance. For example,
                                // skip 10 draws image rows 10 to 29 and then one band.
                                int tunnelDepth = rowDepths[78] - tunnelId;
                                int skip;
                                for (skip = 0; rowDepths[78 - skip] > tunnelDepth && skip <= 30; skip++) {}
                                if (skip < 30) {
                                    graphics.drawRegion(tunnelImage, 0, skip, 208, 30 - skip, 0, 0, y, 0);
                                    graphics.drawRegion(tunnelImage, 0, 22, 208, 8, 0, 0, y + (30 - skip), 0);
                                } else {
                                    for (int k = 0; k < 5; k++) {
                                        graphics.drawRegion(tunnelImage, 0, 22, 208, 8, 0, 0, y + 30 + k * 8, 0);
                                    }
                                }
                            }
                            inTunnel = 1;
                        }
                    } else {
                        // On leaving a tunnel, the rest of the area is filled with ground and the
                        // 4-pixel edge at image rows 30 to 33 is drawn just above y.
                        if (inTunnel != 0) {
                            if (y < roadBottom) {
                                graphics.fillRect(0, y, 208, roadBottom - y);
                                graphics.drawRegion(tunnelImage, 0, 30, 208, 4, 0, 0, y - 4, 0);
                            }
                            inTunnel = 0;
                        }
                        if (lastRoadY != y) {
                            graphics.drawRegion(roadImage, 0, laneOffsets[stripePhase] + scaleRow - stripeShift, 294, 1, 0, roadX, y, 0);
                            if ((trackRows[seg][3] & 0x10000) != 0) {
                                int lineHalf = 144 * rowScales[scaleRow] >> 8;
                                graphics.setColor(16777215);
                                graphics.fillRect(147 + roadX - lineHalf, y, lineHalf * 2, 1);
                                graphics.setColor(groundColor);
                            }
                            if (segment + 17 >= rawSeg && segment + 8 < rawSeg && (immunityTimer <= 0 || (immunityTimer & 1) == 0)
                                    && recoveryTimer <= 0 && heightAboveGround >= 0) {
                                graphics.setColor(11046239);
                                int shadowX = 104 + (((playerPos - cameraX) * 188 + 128 >> 8) * rowScales[scaleRow] >> 16)
                                        + (((-(segment + 17 - rawSeg) + 4) * 6 * steering < 0
                                        ? -(-((-(segment + 17 - rawSeg) + 4) * 6 * steering) >> 16)
                                        : (-(segment + 17 - rawSeg) + 4) * 6 * steering >> 16) * 188 < 0
                                        ? -(-(((-(segment + 17 - rawSeg) + 4) * 6 * steering < 0
                                        ? -(-((-(segment + 17 - rawSeg) + 4) * 6 * steering) >> 16)
                                        : (-(segment + 17 - rawSeg) + 4) * 6 * steering >> 16) * 188) + 128 >> 8)
                                        : ((-(segment + 17 - rawSeg) + 4) * 6 * steering < 0
                                        ? -(-((-(segment + 17 - rawSeg) + 4) * 6 * steering) >> 16)
                                        : (-(segment + 17 - rawSeg) + 4) * 6 * steering >> 16) * 188 + 128 >> 8);
                                int shadowScale = shadowScales[segment + 17 - rawSeg] * 188 + 128 >> 8;
                                int shadowLeft = 36 * shadowScale * rowScales[scaleRow] >> 16;
                                graphics.fillRect(shadowX - shadowLeft, y,
                                        shadowLeft + (30 * shadowScale * rowScales[scaleRow] >> 16), 1);
                                graphics.setColor(groundColor);
                            }
                            lastRoadY = y;
                        }
                    }
                }
                // The fog level rises at most one step per row and never past 8.
                if (fogLevel < 8 && rowDepths[row] < fogDepths[fogLevel]) {
                    fogLevel++;
                }
                // roadside objects that lie at this depth
                for (; objectsLeft > 0; objectsLeft--) {
                    if (objectIndex < 0) {
                        // Index 3066 is 511·6, so the object ring is walked as 512 records of six
                        // ints.
                        objectIndex = 3066;
                    }
                    int frame;
                    // An empty record is stepped over and still uses up one count.
                    if ((frame = actorState[objectIndex + 0]) != -1) {
                        int depth;
                        if ((depth = actorState[objectIndex + 4] - segment) < 0) {
                            depth += 256;
                        }
                        if (depth < rowDepths[row]) {
                            break;
                        }
                        int scaleDiff;
                        int lift;
                        // Lift is zero at the far row (scaleRow 0) and grows with how much larger
                        // this row's scale is than row 0's. Height is first scaled by 189/256.
                        if ((scaleDiff = rowScales[scaleRow] - rowScales[0]) <= 0) {
                            lift = 0;
                        } else {
                            lift = (actorState[objectIndex + 3] * 189 + 128 >> 8) * scaleDiff + 128 >> 8;
                        }
                        int paletteRef = actorState[objectIndex + 5];
                        // Objects are centred on the road centre 147+roadX plus their lateral
                        // position scaled to the row. The top bit of the frame value is masked off
                        // before the fog step is added.
                        drawSpriteFrames(graphics, 147 + roadX + ((actorState[objectIndex + 2] * 188 + 128 >> 8) * rowScales[scaleRow] + 128 >> 8),
                                y - lift, (frame & 0x7fffffff) + (8 - fogLevel), 0,
                                instance.palettes[paletteRef >> 16][paletteRef & 0xffff]);
                    }
                    objectIndex -= 6;
                }
                // the player's vehicle
                if (playerDrawn == 0 && 8 >= rowDepths[row] && recoveryTimer <= 0 && heightAboveGround > -60) {
                    playerDrawn = 1;
                    int scaleDiff;
                    int lift;
                    if ((scaleDiff = rowScales[scaleRow] - rowScales[0]) <= 0) {
                        lift = 0;
                    } else {
                        lift = (heightAboveGround * 189 + 128 >> 8) * scaleDiff + 128 >> 8;
                    }
                    // Pairs of frames per lean step 0 to 6: the first for a non-negative turn, the
                    // second for a negative one. The pair at 14 and 15 is used for skidding.
                    int[] leanFrames = {3, 3, 4, 4, 5, 5, 7, 7, 2, 2, 1, 1, 0, 0, 6, 6};
                    int leanIndex;
                    // Lean step 3 means level. The step is 3 plus cameraY·192/65536, rounded
                    // and clamped to 0..6. For example, cameraY 341 gives 98240 >> 16 = 1, so
                    // step 4.
                    if ((leanIndex = 3 + (cameraY * 192 < 0 ? -(-(cameraY * 192) + 32768 >> 16)
                            : cameraY * 192 + 32768 >> 16)) < 0) {
                        leanIndex = 0;
                    }
                    if (leanIndex > 6) {
                        leanIndex = 6;
                    }
                    // turn starts as steering/16. On the ground it also subtracts the car's lateral
                    // offset from the camera (·14/256) and sideKnock.
                    int turn = steering * 16 < 0 ? -(-(steering * 16) >> 8) : steering * 16 >> 8;
                    if (!airborne) {
                        turn = turn - ((playerPos - cameraX) * 14 < 0 ? -(-((playerPos - cameraX) * 14) >> 8)
                                : (playerPos - cameraX) * 14 >> 8) - sideKnock;
                    }
                    int frameIndex = leanFrames[(leanIndex << 1) + (turn < 0 ? 1 : 0)];
                    // The size of the turn, rounded by 8 bits, picks the frame within the
                    // animation. It is clamped to the frame count minus one, and on the ground
                    // minus one more, which leaves the last frame for airborne.
                    int frameOffset = abs(turn) + 128 >> 8;
                    int maxOffset = instance.frameStarts[7][frameIndex + 1] - instance.frameStarts[7][frameIndex] - 1;
                    if (!airborne) {
                        maxOffset--;
                    }
                    if (frameOffset > maxOffset) {
                        frameOffset = maxOffset;
                    }
                    if (frameOffset < 0) {
                        frameOffset = 0;
                    }
                    // Skidding above speed 179 overrides the lean. The frame comes from skidFrame,
                    // which has 8 fractional bits.
                    if (stunTimer > 0 && playerSpeed > 179) {
                        frameIndex = leanFrames[14 + (steering < 0 ? 1 : 0)];
                        frameOffset = skidFrame + 128 >> 8;
                    } else if (frameOffset == 0) {
                        turn = abs(turn);
                    }
                    // The row, y and x of the car are saved for the road particles drawn below.
                    carRow = scaleRow;
                    carY = y;
                    playerX = 104 + (((playerPos - cameraX) * 188 + 128 >> 8) * rowScales[scaleRow] >> 16);
                    if (immunityTimer <= 0 || (immunityTimer & 1) == 0) {
                        // While shakeTimer runs, the car moves up one pixel on every other frame.
                        // Its palette comes from saveData[66].
                        drawSpriteFrames(graphics, playerX, carY - lift - (shakeTimer > 0 ? raceFrames & 1 : 0),
                                (0x70000 | instance.frameStarts[7][frameIndex]) + frameOffset, turn < 0 ? 262144 : 0,
                                instance.palettes[4][0 + instance.saveData[66]]);
                    }
                }
                y++;
                // scaleAccum grows by scaleFactor per row, and scaleRow is its value rounded by 8
                // bits. For example, scaleFactor 384 gives 768 after two rows, so scaleRow 3.
                scaleRow = (scaleAccum += scaleFactor) + 128 >> 8;
            }
            // particles: type 0 lives on the road, type 1 on the screen
            int particle = this.effectIndex;
            // All 50 particle slots are walked backwards from effectIndex, and 294 (49·6) wraps
            // to the last record.
            for (int n = 0; n < 50; n++) {
                if (particle < 0) {
                    particle = 294;
                }
                if (effects[particle + 0] != -1) {
                    // Types other than 0 and 1 keep this far off-screen position, so the clip
                    // removes them.
                    int px = 524287;
                    int py = 524287;
                    if (particleTypes[effects[particle + 0] * 3 + 0] == 0) {
                        // Road particles are projected like the car, using its row scale and
                        // screen y as their baseline. Their height is measured against
                        // cameraHeight.
                        px = (effects[particle + 3] * 188 + 128 >> 8) + 147 - 43
                                + ((((effects[particle + 1] << 8) - cameraX) * 188 + 128 >> 8) * rowScales[carRow] >> 16);
                        py = carY + ((effects[particle + 4] + ((trackPosition - (effects[particle + 2] << 8)) * 160 >> 16))
                                * 189 + 128 >> 8);
                    }
                    if (particleTypes[effects[particle + 0] * 3 + 0] == 1) {
                        // Screen particles add their offsets, which carry 4 fractional bits and
                        // are rounded, to fixed screen coordinates.
                        px = effects[particle + 1] + ((effects[particle + 3] + 8 >> 4) * 188 + 128 >> 8);
                        py = effects[particle + 2] + ((effects[particle + 4] + 8 >> 4) * 189 + 128 >> 8);
                    }
                    drawSpriteFrames(graphics, px, py,
                            (0x90000 | instance.frameStarts[9][particleTypes[effects[particle + 0] * 3 + 1]]) + effects[particle + 5],
                            0, instance.palettes[6][particleTypes[effects[particle + 0] * 3 + 2]]);
                }
                particle -= 6;
            }
            graphics.setClip(0, 0, 208, 208);
            clipLeft = 0;
            clipTop = 0;
            clipRight = 208;
            clipBottom = 208;
            // signIndex −1 hides the sign, and the unlock popup also hides it.
            if (signIndex != -1 && !unlockShown) {
                drawSpriteFrames(graphics, signFrames[signIndex * 4 + 2], 83,
                        (0x90000 | instance.frameStarts[9][signFrames[signIndex * 4 + 0]]) + signFrames[signIndex * 4 + 1],
                        signFrames[signIndex * 4 + 3], instance.palettes[6][9]);
            }
            if (finishing) {
                if (resultState == 0) {
                    String text = getString(80);
                    if (levelFailed) {
                        text = getString(79);
                    }
                    fillBorderedRoundRect(graphics, 6, 208 - (instance.getFontHeight() * 320 >> 8) * 11 / 10 >> 1, 195,
                            (instance.getFontHeight() * 320 >> 8) * 11 / 10, 0, 16777215, 2,
                            (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                    drawText(graphics, text, 104, 104, 3);
                }
                if (resultState == 1) {}
            } else if (knockedOut) {
                fillBorderedRoundRect(graphics, 6, 208 - (instance.getFontHeight() * 320 >> 8) * 11 / 10 >> 1, 195,
                        (instance.getFontHeight() * 320 >> 8) * 11 / 10, 0, 16777215, 2,
                        (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                drawText(graphics, getString(106), 104, 104, 3);
            }
            int showAnnounce = 0;
            int announceFrame = 2;
            // Stages 2 to 4 show frame 0 while introTimer is below 12. Stages 0 and 1 keep
            // frame 2, which is never drawn. Stage 5 shows frame 1 while the timer is below 15.
            if (introStage < 5 && introTimer < 12) {
                if (introStage > 1) {
                    if (introStage < 5) {
                        announceFrame = 0;
                    }
                } else {
                    announceFrame = 2;
                }
                showAnnounce = 1;
            }
            if (introStage == 5 && introTimer < 15) {
                announceFrame = 1;
                showAnnounce = 1;
            }
            if (showAnnounce != 0 && announceFrame != 2) {
                drawSpriteChunk(graphics, (208 - instance.frameMetrics[0][9][90] >> 1) - instance.frameMetrics[2][9][90], 39,
                        0x90000 | 90 + announceFrame, 0, instance.palettes[6][3]);
            }
            graphics.setClip(0, 0, 208, 208);
            clipLeft = 0;
            clipTop = 0;
            clipRight = 208;
            clipBottom = 208;
            // HUD: each element is redrawn only when its value changed
            int redrawFrame = 0;
            // drawnValues[0] acts as a one-shot request. Redrawing both bar backgrounds resets it
            // and marks redrawFrame, so the gauge is refreshed as well.
            if (drawnValues[0] != 0 || hudDirty || forceRedraw) {
                graphics.drawImage((Image) resources[8][2], 0, 0, 0);
                graphics.drawImage((Image) resources[6][2], 0, 190, 0);
                redrawFrame = 1;
                drawnValues[0] = 0;
            }
            // Progress, offset by −239 and scaled by progressScale in 16.16, is mapped onto a bar
            // of at most 157 pixels.
            progressWidth = ((generatedTotal - 256 + 17) * progressScale >> 16) * 157 + 128 >> 8;
            if (progressWidth > 157) {
                progressWidth = 157;
            }
            if (drawnValues[1] != progressWidth || hudDirty || forceRedraw) {
                graphics.setColor(15155209);
                graphics.fillRect(26, 6, progressWidth, 3);
                drawnValues[1] = progressWidth;
            }
            int speedValue = 0;
            if (playerSpeed > 0) {
                // Speed is scaled by 292/4096 and then onto a 150/256 bar. For example, speed 180
                // gives 54608 >> 12 = 13 and a width of 2078 >> 8 = 8.
                speedValue = playerSpeed * 292 + 2048 >> 12;
            }
            speedBarWidth = speedValue * 150 + 128 >> 8;
            if (drawnValues[3] != speedBarWidth || hudDirty || forceRedraw) {
                drawNumber(graphics, speedBarWidth, drawnSpeedBar, 26, 16, 3, 0);
                drawnSpeedBar = speedBarWidth;
                drawnValues[3] = speedBarWidth;
            }
            // A cover 43 pixels wide shrinks as speedValue grows and is gone once speedValue
            // reaches 256.
            boostWidth = 43 - (speedValue * 43 + 128 >> 8);
            if (boostWidth < 0) {
                boostWidth = 0;
            }
            if (drawnValues[2] != boostWidth || hudDirty || forceRedraw) {
                drawSpriteChunk(graphics, 51, 15, 524326, 0, instance.palettes[5][1]);
                graphics.setColor(1188142);
                if (boostWidth > 0) {
                    graphics.fillRect(51 + (43 - boostWidth), 15, boostWidth - 0, 15);
                    graphics.fillRect(94, 15, 0, 15);
                } else {
                    graphics.fillRect(94 + (0 - boostWidth), 15, boostWidth, 15);
                }
                drawnValues[2] = boostWidth;
            }
            // blend the gauge palette between the cool and hot colours
            if (drawnDamage != damageLevel || redrawFrame != 0) {
                for (int k = 0; k < 4; k++) {
                    int coolRed = coolColors[k][0];
                    int coolGreen = coolColors[k][1];
                    int coolBlue = coolColors[k][2];
                    int hotRed = hotColors[k][0];
                    int hotGreen = hotColors[k][1];
                    int hotBlue = hotColors[k][2];
                    int red;
                    int green;
                    if (damageLevel <= 325) {
                        red = ((325 - damageLevel) * coolRed + damageLevel * hotRed) * 201 >> 16;
                        green = coolGreen;
                    } else {
                        red = hotRed;
                        green = ((650 - damageLevel) * coolGreen + (damageLevel - 325) * hotGreen) * 201 >> 16;
                    }
                    int blue = ((650 - damageLevel) * coolBlue + damageLevel * hotBlue) * 100 >> 16;
                    gaugePalette[k + 1] = (short) (0xf000 | red << 8 & 0xf00 | green << 4 & 0xf0 | blue << 0 & 0xf);
                }
                drawnDamage = damageLevel;
            }
            if (damageLevel >= 433) {
                // Above 433 the blink period shortens with heat. At 433 it is (16275·2419 >> 20) +
                // 5 = 42 frames, and at 650 it is 5 frames. On the last frame of each period the
                // gauge is covered.
                blinkPeriod = ((650 - damageLevel) * 15 * 5 * 2419 >> 20) + 5;
                blinkOffFrame = blinkPeriod - 1;
            }
            if (blinkFrame == 0 || redrawFrame != 0) {
                drawSpriteChunk(graphics, 100, 16, 524325, 0, gaugePalette);
            }
            graphics.setColor(1188142);
            if (damageLevel >= 433 && blinkFrame == blinkOffFrame) {
                graphics.fillRect(100, 16, 23, 13);
            }
            if (damageLevel >= 433) {
                blinkFrame++;
                if (blinkFrame >= blinkPeriod) {
                    blinkFrame = 0;
                }
            } else {
                blinkFrame = 0;
            }
            // The item icon blinks (3 of every 4 ticks) while itemTimer runs and stays lit while
            // itemCount is positive. The icon frame is 14 + (itemType − 12).
            if (itemTimer > 0 && (itemTimer & 3) != 0 || itemCount > 0) {
                drawSpriteChunk(graphics, 171, 16, 0x80000 | 14 + (itemType - 12), 0, instance.palettes[5][2]);
                if (itemCount > 0) {
                    String text = formatTime(itemCount, false, false, false, 1);
                    drawTextPair(graphics, text, text, 164, 19, 0, true);
                }
            }
            if (itemTimer > 0 && (itemTimer & 3) == 0 || itemTimer == 0 && itemCount == 0) {
                graphics.fillRect(164, 16, 22, 11);
                // Setting the count to −1, and the timer to −1 just below, clears the slot exactly
                // once when both reach zero. The warning and bonus timers do the same with −2.
                if (itemTimer == 0 && itemCount == 0) {
                    itemCount = -1;
                }
            }
            if (itemTimer == 0) {
                itemTimer = -1;
            }
            if (shieldTimer > 0 && (shieldTimer & 3) != 0) {
                drawSpriteChunk(graphics, 130, 16, 524301, 0, instance.palettes[5][2]);
            }
            if (shieldTimer > 0 && (shieldTimer & 3) == 0 || shieldTimer == 0) {
                graphics.fillRect(130, 16, 13, 11);
            }
            if (shieldTimer == 0) {
                shieldTimer = -2;
            }
            if (hopTimer > 0 && (hopTimer & 3) != 0) {
                drawSpriteChunk(graphics, 148, 16, 524327, 0, instance.palettes[5][1]);
            }
            if (hopTimer > 0 && (hopTimer & 3) == 0 || hopTimer == 0) {
                graphics.fillRect(148, 16, 13, 11);
            }
            if (hopTimer == 0) {
                hopTimer = -2;
            }
            if (drawnValues[4] != raceTime || hudDirty || forceRedraw) {
                // Ticks are scaled by 69905/2^20 (about 1/15) with rounding. For example, 150
                // ticks gives 11010038 >> 20 = 10.
                String text = formatTime(69905 * raceTime + 524288 >> 20, false, false, true, 3);
                drawTextPair(graphics, text, drawnTime, 101, 199, 0, true);
                drawnTime = text;
                drawnValues[4] = raceTime;
            }
            if (hudDirty || forceRedraw) {
                // The best time is redrawn only when the whole HUD is, using "999999" as the
                // previous text.
                drawTextPair(graphics, formatTime(bestTime, false, false, true, 3), "999999", 47, 199, 0, true);
            }
            if (drawnValues[4] != instance.saveData[69] || hudDirty || forceRedraw) {
                String text = formatTime(instance.saveData[69], true, false, false, 3);
                drawTextPair(graphics, text, drawnCoins, 160, 199, 0, true);
                drawnCoins = text;
                drawnValues[4] = instance.saveData[69];
            }
            hudDirty = false;
            // The popup height is 16 + icon height + one line (fontHeight·240/256) per text line +
            // 21, centred vertically. The icon height is read by following colData (low 12 bits)
            // into frameCoords, part +2, and then frameMetrics[1].
            if (unlockShown) {
                graphics.setClip(0, 0, 208, 208);
                clipLeft = 0;
                clipTop = 0;
                clipRight = 208;
                clipBottom = 208;
                applyFont(graphics, 64, 0, -2147483631, 0, 13421772);
                setColors(16777215, 16777215);
                fillBorderedRoundRect(graphics, 6,
                        (208 - (16 + instance.frameMetrics[1][9][instance.frameCoords[(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(instance.colData[(0x90000
                        | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) & 0xffff] & 0xfff) + 2]]
                        + (getFontHeight() * 240 >> 8) * unlockLines.length + 5 + 16) >> 1) + 0, 195,
                        16 + instance.frameMetrics[1][9][instance.frameCoords[(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(instance.colData[(0x90000
                        | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) & 0xffff] & 0xfff) + 2]]
                        + (getFontHeight() * 240 >> 8) * unlockLines.length + 5 + 16, 0, 6388154, 2,
                        (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                drawSpriteFrames(graphics, 104,
                        4 + ((208 - (16 + instance.frameMetrics[1][9][instance.frameCoords[(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(instance.colData[(0x90000
                        | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) & 0xffff] & 0xfff) + 2]]
                        + (getFontHeight() * 240 >> 8) * unlockLines.length + 5 + 16) >> 1) + 0 + 3 + 2
                        + instance.frameMetrics[1][9][instance.frameCoords[(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(instance.colData[(0x90000
                        | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) & 0xffff] & 0xfff) + 2]]),
                        0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]], unlockIcons[unlockIndex * 3 + 2],
                        instance.palettes[6][unlockPalettes[unlockIndex]]);
                graphics.setClip(0, 0, 208, 208);
                for (int line = 0; line < unlockLines.length; line++) {
                    drawText(graphics, unlockLines[line], 104,
                            4 + ((208 - (16 + instance.frameMetrics[1][9][instance.frameCoords[(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(instance.colData[(0x90000
                            | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) & 0xffff] & 0xfff)
                            + 2]] + (getFontHeight() * 240 >> 8) * unlockLines.length + 5 + 16) >> 1) + 0 + 3 + 2
                            + instance.frameMetrics[1][9][instance.frameCoords[(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(instance.colData[(0x90000
                            | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) & 0xffff] & 0xfff)
                            + 2]]) + (getFontHeight() >> 1) + 8 + line * (getFontHeight() * 240 >> 8), 3);
                }
            }
        }
        if (inMenu) {
            graphics.setClip(0, 0, 208, 208);
            clipLeft = 0;
            clipTop = 0;
            clipRight = 208;
            clipBottom = 208;
            applyFont(graphics, 64, 0, -2147483631, 0, 13421772);
            // Help page: a title box and a body box. The number of lines shown is the body's
            // usable height divided by fontHeight. For example, font 16 gives (189 − 44)/16 = 9
            // lines, starting at helpIndex.
            if (menuPage == 2) {
                // scrolling text page
                applyFont(graphics, 64, 0, -2147483640, 0, 13421772);
                fillBorderedRoundRect(graphics, 6, 4, 195, (instance.getFontHeight() * 320 >> 8) * 11 / 10, 0, 8942898, 2,
                        (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                setColors(16777215, 16777215);
                drawText(graphics, getString(menuTexts[menuPage][0]), 104, 4 + ((instance.getFontHeight() * 320 >> 8) * 11 / 10 >> 1), 3);
                fillBorderedRoundRect(graphics, 6, 4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4, 195,
                        208 - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) - 4, 0, 11512417, 2,
                        (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                setColors(0, 0);
                for (int line = 0; line < (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                        + (208 - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + getFontHeight() >> 1)
                        - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4 + 14)) / getFontHeight(); line++) {
                    if (line + helpIndex < helpTexts.length) {
                        drawText(graphics, helpTexts[line + helpIndex], 13,
                                4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4 + 14 + (getFontHeight() >> 1)
                                + line * getFontHeight() - 3, 6);
                    }
                }
                // Arrows appear when lines remain below the visible ones (first frame) or above
                // them (second frame).
                if (helpIndex + (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                        + (208 - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + getFontHeight() >> 1)
                        - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4 + 14)) / getFontHeight() < helpTexts.length) {
                    drawSpriteChunk(graphics, 104,
                            4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                            + (208 - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + getFontHeight() >> 1) - 4,
                            524291, 0, instance.palettes[5][0]);
                }
                if (helpIndex > 0) {
                    drawSpriteChunk(graphics, 93,
                            4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                            + (208 - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + getFontHeight() >> 1) - 4,
                            524292, 0, instance.palettes[5][0]);
                    return;
                }
            } else {
                // The list block is centred vertically. It is made of the title box, a 4-pixel gap
                // and the items box, which is (line − 2)·count plus the line height rounded down
                // to even. For example, font 16 with four items gives 22 + 4 + 92 = 118 pixels, so
                // the block starts at y 45.
                fillBorderedRoundRect(graphics, 6,
                        208 - (((instance.getFontHeight() * 320 >> 8) - 2) * menuItemCounts[menuPage] + (instance.getFontHeight() * 320 >> 8 >> 1 << 1)
                        + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) >> 1, 195,
                        (instance.getFontHeight() * 320 >> 8) * 11 / 10, 0, 8942898, 2,
                        (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                setColors(16777215, 16777215);
                drawText(graphics, getString(menuTexts[menuPage][0]), 104,
                        (208 - (((instance.getFontHeight() * 320 >> 8) - 2) * menuItemCounts[menuPage] + (instance.getFontHeight() * 320 >> 8 >> 1 << 1)
                        + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) >> 1) + ((instance.getFontHeight() * 320 >> 8) * 11 / 10 >> 1), 3);
                fillBorderedRoundRect(graphics, 6,
                        (208 - (((instance.getFontHeight() * 320 >> 8) - 2) * menuItemCounts[menuPage] + (instance.getFontHeight() * 320 >> 8 >> 1 << 1)
                        + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) >> 1) + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4, 195,
                        ((instance.getFontHeight() * 320 >> 8) - 2) * menuItemCounts[menuPage] + (instance.getFontHeight() * 320 >> 8 >> 1 << 1),
                        0, 11512417, 2, (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                for (int item = 0; item < menuItemCounts[menuPage]; item++) {
                    setColors(0, 0);
                    // Only the selected item gets a 165-pixel highlight box and white text, and
                    // the next item resets the colours.
                    if (menuItem == item) {
                        // highlight the selected entry
                        fillBorderedRoundRect(graphics, 21,
                                (208 - (((instance.getFontHeight() * 320 >> 8) - 2) * menuItemCounts[menuPage] + (instance.getFontHeight() * 320 >> 8 >> 1 << 1)
                                + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) >> 1) + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                                + (instance.getFontHeight() * 320 >> 8 >> 1) + item * ((instance.getFontHeight() * 320 >> 8) - 2), 165,
                                instance.getFontHeight() * 320 >> 8, 0, 8942898, 2, (instance.getFontHeight() * 320 >> 8) - 2,
                                instance.getFontHeight() * 320 >> 8);
                        setColors(16777215, 16777215);
                    }
                    drawText(graphics, getString(menuTexts[menuPage][item + 1]), 104,
                            (208 - (((instance.getFontHeight() * 320 >> 8) - 2) * menuItemCounts[menuPage] + (instance.getFontHeight() * 320 >> 8 >> 1 << 1)
                            + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) >> 1) + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                            + (instance.getFontHeight() * 320 >> 8 >> 1) + item * ((instance.getFontHeight() * 320 >> 8) - 2)
                            + (instance.getFontHeight() * 320 >> 8 >> 1), 3);
                }
            }
        }
    }

/*
 * Runs a full-screen canvas that handles what happens after a run and moves between runs, keeping
 * all progress in the 72-byte saveData array. registerKey turns raw key codes into action bits.
 * enterMenu resets the screen and enters a mode. setMode works out that mode's results, writes
 * them into saveData and saves the record. update is polled, acts on the bits in keyState, and can
 * re-enter setMode or leave through changeState. Index 67 of saveData selects the per-entry slots
 * at 5+ and 35+ and the row of the time-threshold table, and index 65 picks which result rules
 * apply.
 */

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
    private void enterMenu(int state) {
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
        inMenu = false;
        initialized = false;
        setMode(state);
    }

    /**
     * Modes 2, 0 and 1 each prepare their own text and menu rows. Mode 3 returns before
     * writeRecord, so only the other modes persist saveData.
     */
    private void setMode(int mode) {
        this.mode = mode;
        if (this.mode == 2) {
            setMenuRows(highlightRows[0], highlightRows[0]);
            reset();
            statusText = "";
            if (instance.saveData[59] == 0 && instance.saveData[65] != 3) {
                if (instance.saveData[65] == 2) {
                    statusText = getString(98);
                } else {
                    // Masking with 0x7fffffff makes the random value non-negative, so the text id
                    // falls in 84..97.
                    statusText = getString(84 + (random.nextInt() & 0x7fffffff) % 14);
                }
            } else {
                // Keeps the real entry index in slot 70 while slot 67 is forced to 20. Mode 0
                // copies it back when flag 59 is set.
                instance.saveData[70] = instance.saveData[67];
                instance.saveData[67] = 20;
                statusText = getString(130);
            }
        }
        if (this.mode == 0) {
            int textId;
            if (instance.saveData[59] != 0) {
                instance.saveData[60] = 1;
                instance.saveData[67] = instance.saveData[70];
                setMenuRows(highlightRows[1], highlightRows[2]);
                playSound(2);
                textId = 129;
            } else {
                if (!levelFailed) {
                    playSound(2);
                } else {
                    playSound(3);
                }
                if (instance.saveData[65] == 2 && 50 > instance.saveData[69]) {
                    inMenu = true;
                }
                resultCounter = 0;
                medalRank = -1;
                // ticks to seconds, rounded, at 15 ticks per second
                elapsedSeconds = 69905 * raceTime + 524288 >> 20;
                isBossFight = false;
                if (!levelFailed) {
                    // a/60*60 + a%60 equals a for any int in Java, so each test is simply
                    // elapsedSeconds against thresholds 0, 1 and 2 of the current row. If all
                    // three fail, medalRank stays -1.
                    if (elapsedSeconds <= ((int[][]) resources[57][2])[instance.saveData[67]][0] / 60 * 60
                            + ((int[][]) resources[57][2])[instance.saveData[67]][0] % 60) {
                        medalRank = 0;
                    } else if (elapsedSeconds <= ((int[][]) resources[57][2])[instance.saveData[67]][1] / 60 * 60
                            + ((int[][]) resources[57][2])[instance.saveData[67]][1] % 60) {
                        medalRank = 1;
                    } else if (elapsedSeconds <= ((int[][]) resources[57][2])[instance.saveData[67]][2] / 60 * 60
                            + ((int[][]) resources[57][2])[instance.saveData[67]][2] % 60) {
                        medalRank = 2;
                    }
                    // The stored best time is read as an unsigned byte, and 0 counts as no time
                    // yet, so any finish records. A time past 255 seconds is kept as 255.
                    if (elapsedSeconds < (saveData[5 + instance.saveData[67]] & 0xff) / 60 * 60
                            + (saveData[5 + instance.saveData[67]] & 0xff) % 60
                            || (saveData[5 + instance.saveData[67]] & 0xff) / 60 * 60
                                    + (saveData[5 + instance.saveData[67]] & 0xff) % 60 == 0) {
                        saveData[5 + instance.saveData[67]] = (byte) Math.min(elapsedSeconds, 255);
                        isBossFight = true;
                    }
                    // Adds the run to the 16-bit total in slots 27/28 and moves slot 4 to the next
                    // entry, raising the maximum in slot 58. This only happens under rule 0 with a
                    // medal.
                    if (instance.saveData[65] == 0 && medalRank >= 0) {
                        int newTotal = (short) ((short) (instance.saveData[27] & 0xff)
                                | (short) ((instance.saveData[28] & 0xff) << 8)) + elapsedSeconds;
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
                    // flag. The comparison uses the stored byte, unsigned, shifted right, and the
                    // write keeps the old bit 0.
                    newHighScore = instance.saveData[69] > (saveData[35 + instance.saveData[67]] & 0xff) >> 1;
                    if (newHighScore) {
                        byte packed = (byte) ((byte) (instance.saveData[69] << 1)
                                | (byte) (saveData[35 + instance.saveData[67]] & 1));
                        instance.saveData[35 + instance.saveData[67]] = packed;
                    }
                }
                // Bit 0 is only ever set here, and only on a successful run outside rule 2. Once
                // set it stays set, and the text choice below checks either source.
                specialPickup = specialPickup && !levelFailed && instance.saveData[65] != 2;
                if (specialPickup) {
                    saveData[35 + instance.saveData[67]] |= 1;
                }
                if (instance.saveData[65] == 2) {
                    if (levelFailed) {
                        if (damageLevel >= 650) {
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
                        if (damageLevel >= 650) {
                            textId = 102;
                        }
                    } else if (!specialPickup && (saveData[35 + instance.saveData[67]] & 1) == 0) {
                        textId = 100;
                    } else if (instance.saveData[69] < 10) {
                        textId = 99;
                    }
                }
                // After a medal on entry 14 or later under rule 0, the second row is -1, and
                // update ignores the code -7 exit in exactly this case.
                if (instance.saveData[65] == 0 && instance.saveData[67] >= 14 && medalRank >= 0) {
                    setMenuRows(highlightRows[1], highlightRows[0]);
                } else {
                    setMenuRows(highlightRows[1], highlightRows[2]);
                }
            }
            // Wrapping width is 208 pixels less the width of "@".
            unlockLines = wrapText(getString(textId), 208 - getStringWidth("@"), 4);
        }
        if (this.mode == 1) {
            setMenuRows(highlightRows[1], highlightRows[0]);
        }
        if (this.mode == 3) {
            setMenuRows(highlightRows[0], highlightRows[0]);
            return;
        }
        writeRecord("S", saveData, 61);
    }

    private void update() {
        // The load chain runs on the first poll after entering mode 2. It then returns without
        // reading keys, so a held key does not act in the same frame.
        if (mode == 2 && !initialized) {
            beginLoading();
            initGame();
            reset();
            setMenuRows(highlightRows[1], highlightRows[0]);
            initialized = true;
            return;
        }
        if (mode == 3) {
            changeState(2);
            return;
        }
        // Confirm handling. In mode 2 it clears pending input and switches to screen 4 with
        // menuOffset -18.
        if ((keyState & 0x50000010) != 0) {
            if (mode == 2 && initialized) {
                setMenuRows(highlightRows[8], highlightRows[0]);
                keyState = 0;
                pauseRequested = false;
                changeState(4);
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
                changeState(2);
                return;
            }
            if (mode == 0) {
                if (instance.saveData[59] == 0 && instance.saveData[65] != 3) {
                    // Success advances slot 67 and starts the next entry. After entry 14 under
                    // rule 0 it goes to mode 1, and under rules other than 0 it leaves for screen
                    // 2. Failure, no medal or a score that is too low replays the same entry.
                    if (!levelFailed && medalRank >= 0 && !inMenu) {
                        if (instance.saveData[65] == 0 && instance.saveData[67] == 14) {
                            mode = 1;
                            setMode(1);
                        } else {
                            if (instance.saveData[65] != 0) {
                                changeState(2);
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
                        changeState(2);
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
            changeState(2);
        }
    }

/**
 * Canvas that paints one of four full-screen layouts, chosen by mode, onto a fixed 208 by 208
 * area, placing every element from the current font height and a few bytes of saveData.
 */

     /**
      * Paints the screen for the current mode.
      */
     private void drawScreen(final Graphics g) {

          // Set clipping region
          g.setClip(0, 0, 208, 208);
          // Keeps a copy of the clip just set, so other code can know the full 208 by 208 area is
          // active without asking the Graphics.
          clipLeft = 0;
          clipTop = 0;
          clipRight = 208;
          clipBottom = 208;

          // Fill background
          g.setColor(12692068);
          g.fillRect(0, 0, 208, 208);

          // Font setup before the background image and body text; the header labels later call
          // applyFont again with the last two colour arguments swapped.
          applyFont(g, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772);
          // The background image comes from entry 9 of resources and is cast from whatever the
          // table holds at slot 2.
          g.drawImage((Image) this.resources[9][2], 0, 0, 0);

          g.setColor(0x000000);

          if (this.mode == 0) {
               // The recurring term (207 - (2H + 16 + 16 + 3S + 62)) / 5, with H = font height and
               // S = font height * 3/4 rounded, is the vertical gap G that spreads the rows
               // evenly; for a 16 px font S = 12, G = (207 - 162) / 5 = 9, and this header line
               // sits at 9 + 8 * 3 = 33.
               int levelLineY = (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                         + ((instance.getFontHeight() * 256 >> 8) * 2 >> 2) * 3;
               // Upper line of the header band, G plus a quarter of the band height; for a 16 px
               // font 9 + 8 = 17.
               int headerY = (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                         + ((instance.getFontHeight() * 256 >> 8) * 2 >> 2);
               String headerText;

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
                    int levelNumber = instance.saveData[67] + 1;
                    // Mode 2 uses fixed string 31 for the header; other modes map the item at byte
                    // 67 through groupTitleIds.
                    if (saveData[65] == 2) {
                         headerText = this.getString(31);
                         levelNumber -= 15;
                    } else {
                         headerText = this.getString(groupTitleIds[((Integer) this.levelDefs[instance.saveData[67]][9]).intValue()]);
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
                                   + 2, 131092, 0, instance.palettes[2][12]);
                    }
                    // Frame 24 of sprite set 8 is drawn at whichever box arrowY chose.
                    this.drawSpriteChunk(g, 15, arrowY, 131096, 0, instance.palettes[2][8]);

                    // A negative bonus hides this sprite; otherwise the frame is 21 + bonus from
                    // set 7, drawn at x 181 so its 13 px top aligns 3 px above the first
                    // underline.
                    if (instance.saveData[65] != 2 && medalRank >= 0) {
                         this.drawSpriteChunk(g, 181,
                                   (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + (instance.getFontHeight() * 256 >> 8) * 2
                                   + (207 - ((instance.getFontHeight() * 256 >> 8) * 2 + 16 + 16 + (getFontHeight() * 192 + 128 >> 8) * 3 + 62)) / 5
                                   + 16 - 1 - 2 - 13, 0x20000 | 21 + medalRank, 0, instance.palettes[2][7]);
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
                    // && binds tighter than ||, so this fires when the race was lost, when confirm is open,
                    // or when byte 65 is non-zero and bonus is negative.
                    if (levelFailed || instance.saveData[65] != 0 && medalRank < 0 || restartRequested) {
                         // Lifts the text block by three quarter-steps of S (9 px for a 16 px
                         // font) to make room for string 81 at y 183.
                         yOffset -= (getFontHeight() * 192 + 128 >> 8 >> 2) * 3;
                         this.drawText(g, this.getString(81), 104, 183, 33);
                    }

                    // In specialPickup mode the error lines are replaced by wrapped string 108,
                    // centred at y 118 for a 16 px font, plus an indexed text box and an item icon
                    // at y 145.
                    if (specialPickup) {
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
                         this.fillBorderedRoundRect(g, 52,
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
                         if (((Integer) this.levelDefs[instance.saveData[67]][9]).intValue() >= 2) {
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
                                   0x20000 | iconFrame, 0, instance.palettes[2][iconSet]);
                    } else {
                         // Outside specialPickup mode the stored unlockLines are centred on
                         // yOffset.
                         this.drawTextLines(g, this.unlockLines, 104, yOffset, 192, 0, -1, 131075);
                    }

                    // Text shown in place of the counters on the blinking frames
                    int hintText = 107;
                    if (levelFailed) {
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
                         // 7 to 14 show the hint instead when settings are open or the race was lost.
                         if (!inMenu && !levelFailed || resultCounter < 7) {
                              // Pads the remainder to two digits, so 125 renders as 2'05''.
                              this.drawText(g,
                                        "" + elapsedSeconds / 60 + "'" + (Integer.toString(elapsedSeconds % 60).length() == 1 ? "0" : "")
                                        + elapsedSeconds % 60 + "''", 104,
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
                    // Same half-period blink rule as the time, but keyed on isBossFight, drawing
                    // the counter in the first row.
                    if (!isBossFight && !levelFailed || resultCounter < 7) {
                         // Counter reads byte 69 over a fixed total, 50 in mode 2 and 10
                         // otherwise, e.g. "3 / 10".
                         String count = "" + instance.saveData[69] + " / ";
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
                    this.resultCounter++;
                    if (this.resultCounter >= 15) {
                         this.resultCounter = 0;
                    }

                    // Header text is drawn last, after switching the font colours, so it sits over
                    // the black band.
                    applyFont(g, 64, 0, -2147483631, 13421772, 0);
                    this.drawText(g, this.getString(60) + " " + levelNumber, 104, levelLineY, 3);
               } else {
                    // Short layout: band at fixed y 12, header centred in it (y 28 for a 16 px
                    // font) and string 129 wrapped below.
                    g.fillRect(0, 12, 208, (instance.getFontHeight() * 256 >> 8) * 2);
                    headerText = this.getString(128);
                    headerY = 12 + ((instance.getFontHeight() * 256 >> 8) * 2 >> 1);
                    // Centres the wrapped text between the band bottom and y 183: (183 + 44) >> 1
                    // = 113 for a 16 px font.
                    this.drawTextLines(g, this.wrapText(this.getString(129), 208 - this.getStringWidth("@"), 4), 104,
                              183 + (12 + (instance.getFontHeight() * 256 >> 8) * 2) >> 1, 192, 0, -1, 131075);
               }
               applyFont(g, 64, 0, -2147483631, 13421772, 0);
               this.drawText(g, headerText, 104, headerY, 3);
          }

          if (this.mode == 1) {
               // Row 1 gap A = (183 - 2H) / 8; for a 16 px font A = 18 and the title line is at 18
               // + 8 = 26.
               final int titleY = (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8
                         + (instance.getFontHeight() * 256 >> 8 >> 1);
               // Label line sits after the title band plus six gaps: 18 + 16 + 108 + 8 = 150 for a
               // 16 px font.
               final int labelY = (183 - ((instance.getFontHeight() * 256 >> 8) + (instance.getFontHeight() * 256 >> 8))) / 8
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
               this.drawText(g, this.getString(titleText), 104, titleY, 3);
               // Label centred in its box by halving the box width.
               this.drawText(g, this.getString(113) + ":",
                         0 + (getStringWidth(this.getString(113) + ":") + 4 >> 1), labelY, 3);
          }

          if (this.mode == 2) {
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
               // Title is first taken from groupTitleIds and is overwritten by string 31 in mode 2
               // or by string 128 in the short layout.
               String title = this.getString(groupTitleIds[((Integer) this.levelDefs[instance.saveData[67]][9]).intValue()]);
               int levelNumber = saveData[67] + 1;
               // Three ranked columns normally; mode 2 has two, the last of them a fixed target.
               int rankCount = 3;
               if (instance.saveData[65] == 2) {
                    title = this.getString(31);
                    levelNumber -= 15;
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
                         // Each column's value comes from the int[][] in resources entry 57,
                         // indexed by byte 67 and rank, formatted like the clock, e.g. 95 gives
                         // 1'35''.
                         String timeText = "" + ((int[][]) this.resources[57][2])[saveData[67]][rank] / 60 + "'"
                                   + (Integer.toString(((int[][]) this.resources[57][2])[saveData[67]][rank] % 60).length() == 1 ? "0" : "")
                                   + ((int[][]) this.resources[57][2])[saveData[67]][rank] % 60 + "''";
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
                         this.drawSpriteChunk(g, 69 * rank + textOffset + shiftPos, iconY, 0x20000 | frame, 0, instance.palettes[2][frameSet]);
                         this.drawText(g, timeText, 69 * rank + 15 + (textOffset << 1) + shiftPos, timeY, 6);
                    }
                    // Lower-cased string 60 plus the shown number, centred on the header's lower
                    // line.
                    this.drawText(g, this.getString(60).toLowerCase() + " " + levelNumber, 104, countY, 3);
               } else {
                    title = this.getString(128);
                    // Without the strip, the title is centred in the band rather than on its upper
                    // line.
                    titleY = 12 + ((instance.getFontHeight() * 256 >> 8) * 2 >> 1);
                    applyFont(g, 64, 0, -2147483631, 13421772, 0);
               }
               this.drawText(g, title, 104, titleY, 3);
          }

          if (this.mode == 3) {
               // Row 3 shows only the band with string 0 centred in it, y 28 for a 16 px font.
               g.fillRect(0, 12, 208, (instance.getFontHeight() * 256 >> 8) * 2);
               final int titleY = 12 + ((instance.getFontHeight() * 256 >> 8) * 2 >> 1);
               applyFont(g, 64, 0, -2147483631, 13421772, 0);
               this.drawText(g, this.getString(0), 104, titleY, 3);
          }
     }

/*
 * Runs a game drawn into a fixed 208×208 area on a full-screen canvas, with runGameLoop as the
 * driver. Each pass samples the key bits gathered by the key callbacks, steps the logic of the
 * current state (2, 3 or 4), asks for a repaint and yields until paint has run, then waits for a
 * frame deadline of roughly 66 ms. State changes go through changeState, which tears down the old
 * state before setting up the new one. hideNotify and showNotify pause and resume the loop, and a
 * moving loading strip is drawn along the bottom while loadingShown is true.
 */

    /**
     * The old value stays in state until the last line, so each block can compare it with
     * newState. Leaving state 2 or 4 turns the loading strip on and clears input before teardown.
     * Entering 4, or entering 3 with no game in progress, calls resetLoadState, which hides the
     * strip once setup has finished.
     */
    private void changeState(int newState)
    {
        if(state == 2)
        {
            beginLoading();
            heldKeys = 0;
            keyState = 0;
            resetSelection();
        }
        if(state == 3 && newState == 4)
        {
            // This runs only on the move from 3 to 4, before any setup for state 4.
            processItems(1, new Integer(31));
        }
        if(state == 4)
        {
            beginLoading();
            heldKeys = 0;
            keyState = 0;
            releaseResources();
        }
        if(newState == 2)
        {
            if(state == 3)
            {
                beginLoading();
            }
            setScreenState(2);
            updateState();
            // Wiping every key bit drops presses made during the switch, so they do not leak into
            // the new state.
            for(int i = 0; i < keyBits.length; i++)
            {
                keyBits[i] = 0;
            }
            resetLoadState();
        }
        if(newState == 3)
        {
            // The menu mode depends on where control came from: 2 when arriving from state 2, 3
            // while a game is still in progress, and 0 otherwise.
            if(state == 2)
            {
                enterMenu(2);
            } else
            if(restartRequested)
            {
                enterMenu(3);
            } else
            {
                enterMenu(0);
                resetLoadState();
            }
        }
        if(newState == 4)
        {
            updateGame();
            for(int i = 0; i < keyBits.length; i++)
            {
                keyBits[i] = 0;
            }
            resetLoadState();
        }
        if(newState == 5)
        {
            // This only raises the flag; runGameLoop sees it at the top of its next pass and runs
            // the shutdown steps.
            isQuitting = true;
        }
        state = newState;
    }

    MainCanvas(CTmidlet midlet)
    {   saveData = new byte[72];
        keyBits = new int[5];
        soundPlayer = new SoundPlayer();
        highlightGroup = -1;
        highlightBase = -1;
        menuOffset = 0;
        // Index 0 holds -1, which initialize and beginLoading pass to setMenuRows for both rows.
        highlightRows = (new int[] {
                -1, 0, 1, 2, 3, 4, 0, 6, 7
            });
        instance = this;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        repaintPending = false;
        forceRedraw = false;
        forcedPaints = 0;
        pauseRequested = false;
        isQuitting = false;
        paused = false;
        initializing = true;
        if(!initialize())
        {
            instance = null;
            return;
        } else
        {
            return;
        }
    }

    private boolean initialize()
    {
        // The initializing flag guards this, so the second call from runGameLoop returns at once
        // after the constructor has done the work.
        if(!initializing)
        {
            return true;
        }
        System.gc();
        clipLeft = 0;
        clipTop = 0;
        clipRight = 208;
        clipBottom = 208;
        setHighlight(0, 0, 0, 0);
        setMenuRows(highlightRows[0], highlightRows[0]);
        resetTimers();
        delayElapsed = true;
        random = new Random();
        loadMainData();
        loadSettings();
        // A save that fails the marker check is replaced by defaults before the locale bytes are
        // read below.
        if(hasValidSave() == false)
        {
            saveDefaults();
        }
        soundPlayer.init();
        // Store the midlet's locale choice once, on first run, when a string page serves it
        if(instance.saveData[3] == 0 && midlet.getLanguageIndex() != -1 && midlet.getLanguageIndex() < resourcePaths.length)
        {
            // Byte 2 keeps the index and byte 3 marks it as set, so later starts skip this block
            // and load strings from byte 2.
            instance.saveData[3] = 1;
            instance.saveData[2] = (byte)midlet.getLanguageIndex();
            writeRecord("S", saveData, 61);
        }
        if(instance.saveData[3] == 0)
        {
            loadStrings(0);
        } else
        {
            loadStrings(instance.saveData[2]);
        }
        soundPlayer.preloadSounds();
        lastTime = System.currentTimeMillis() << 16;
        frameCount = 0;
        allocateTables(10, 7);
        setScreenState(0);
        // State is set directly rather than through changeState, so no teardown or setup runs for
        // this first state.
        state = 2;
        resetLoadState();
        display.setCurrent(this);
        try
        {
            DeviceControl.setLights(0, 100);
        }
        catch(Exception exception2) { }
        System.gc();
        initializing = false;
        return true;
    }

    public final void runGameLoop()
    {
        if(!initialize())
        {
            return;
        }
        while(!isQuitting)
        {
            // Input is sampled once per frame before any logic, so every update in that frame sees
            // the same keyState and current.
            updateKeys();
            if(!paused)
            {
                if(state == 3)
                {
                    update();
                }
                if(state == 4)
                {
                	updateGame();
                }
                if(state == 2)
                {
                    updateState();
                }
            }
            soundPlayer.signal();
            if(!paused)
            {
                // paint clears repaintPending when it finishes, and the loop yields until then or
                // until a pause, so logic never runs more than one frame ahead of drawing.
                instance.repaintPending = true;
                instance.repaint(0, 0, 208, 208);
                try
                {
                    Thread.sleep(1L);
                }
                catch(Exception exception1) { }
                do
                {
                    Thread.yield();
                } while(instance.repaintPending && !instance.paused);
            } else
            {
                // While paused, no logic or drawing runs and the loop idles in 66 ms sleeps.
                try
                {
                    Thread.sleep(66L);
                }
                catch(Exception exception2) { }
            }
            frameCount++;
            if(!delayElapsed && System.currentTimeMillis() >= delayEnd)
            {
                delayElapsed = true;
            }
            // Times are in milliseconds shifted left by 16; each frame lasts about 66 ms
            long now;
            do
            {
                Thread.yield();
                now = System.currentTimeMillis() << 16;
            } while(lastTime > now);
            long late;
            // late is half of how far now has passed the deadline, capped at 0x210000 (33 ms). For
            // example, 10 ms late gives late = 5 ms and a next deadline of now + 71 ms, while 100
            // ms late hits the cap and gives now + 99 ms. The wait loop exits only once now reaches
            // lastTime, so late is never negative.
            if((late = now - lastTime >> 1) > 0x210000L)
            {
                late = 0x210000L;
            }
            lastTime = late + now + 0x420000L;
        }
        reset();
        soundPlayer.self = null;
        soundPlayer = null;
        try
        {
            DeviceControl.setLights(0, 0);
        }
        catch(Exception exception3) { }
    }
    
    protected final void paint(Graphics g)
    {
        g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        if(!initializing)
        {
            // After a resume, forcedPaints forces this many full paints even when the loop did not
            // request them.
            if(forcedPaints > 0)
            {
                forcedPaints--;
                repaintPending = true;
                forceRedraw = true;
            }
            // State drawing happens only for repaints the loop requested or forcedPaints forced;
            // other repaints refresh just the borders and the loading strip.
            if(repaintPending)
            {
                switch(state)
                {
                case 2:
                    paintScreen(g);
                    break;

                case 3:
                    drawScreen(g);
                    break;

                case 4:
                    paintRace(g);
                    break;
                }
                drawHighlights(g);
            }
        }
        // On screens wider or taller than 208 pixels, the spare area is filled black, and the clip
        // is widened first because the earlier clip stops at 208.
        if(getWidth() > 208)
        {
            g.setColor(0);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(208, 0, getWidth() - 208, getHeight());
        }
        if(getHeight() > 208)
        {
            g.setColor(0);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 208, getWidth(), getHeight() - 208);
        }
        if(loadingShown)
        {
            drawProgressBar(g);
        }
        // Clearing repaintPending releases the yield loop in runGameLoop.
        repaintPending = false;
        forceRedraw = false;
    }

    protected final synchronized void hideNotify()
    {
        if(paused || isQuitting || initializing)
        {
            return;
        }
        paused = true;
        System.gc();
        // Held and pending key bits are wiped so no key stays stuck down after the screen returns.
        reset();
        heldKeys = 0;
        keyState = 0;
        for(int i = 0; i < keyBits.length; i++)
        {
            keyBits[i] = 0;
        }
        if(!isQuitting)
        {
            pauseRequested = true;
        }
    }

    protected final synchronized void showNotify()
    {
        if(!paused || isQuitting || initializing)
        {
            return;
        }
        paused = false;
        System.gc();
        // Three forced paints redraw the whole screen, and lastTime restarts so the hidden time is
        // not counted as lateness.
        forcedPaints = 3;
        lastTime = System.currentTimeMillis() << 16;
    }

    private void updateKeys()
    {
        synchronized(this)
        {
            keyState = keyBits[1];
            heldKeys = keyBits[0];
            // keyState takes keyBits[1] (new presses) and heldKeys keyBits[0] (held keys). Bits of
            // [1] still set in [0] are then dropped. Bits of [2] are removed from [0] only after
            // keyState has copied it, so a bit set in both [0] and [2] is reported in one frame.
            keyBits[1] &= ~keyBits[0];
            keyBits[0] &= ~keyBits[2];
            keyBits[2] = 0;
        }
        if(paused)
        {
            heldKeys = 0;
            keyState = 0;
        }
        // Opposite directions pressed together cancel out
        if((heldKeys & 0xc) == 12)
        {
            // -13 is ~12 and -4 is ~3, so both bits of an opposing pair are cleared together.
            heldKeys &= -13;
        }
        if((heldKeys & 3) == 3)
        {
            heldKeys &= -4;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        if(paused || isQuitting || initializing)
        {
            return;
        } else
        {
            // The callbacks only pass the key code to registerKey with slot 0 or 2; logic reads the
            // result later through updateKeys on the loop thread.
            registerKey(keyCode, 0);
            return;
        }
    }

    protected final void keyReleased(int keyCode)
    {
        if(paused || isQuitting || initializing)
        {
            return;
        } else
        {
            registerKey(keyCode, 2);
            return;
        }
    }

    private void startTimer(int delay)
    {
        // delayElapsed stays false until runGameLoop sees the clock pass delayEnd. The delay
        // is in plain milliseconds, unlike lastTime.
        delayEnd = System.currentTimeMillis() + delay;
        delayElapsed = false;
    }

    private void resetTimers()
    {
        nextStripStep = 0L;
        stripOffset = 0;
        loadingShown = false;
        flashActive = false;
    }

    private void beginLoading()
    {
        setMenuRows(highlightRows[0], highlightRows[0]);
        // Timers reset only when the strip was not already showing, so a repeated call keeps the
        // block where it is.
        if(!loadingShown)
        {
            resetTimers();
        }
        loadingShown = true;
        advanceProgress();
    }

    private void resetLoadState()
    {
    	resetTimers();
    }

    private void drawProgressBar(Graphics g)
    {
        g.setClip(0, 201, 208, 7);
        g.setColor(0);
        g.fillRect(0, 201, 208, 7);
        if(!flashActive)
        {
            g.setColor(0x3c3c5a);
            g.fillRect(0, 201, 208, 7);
            g.setColor(0);
            g.fillRect(1, 202, 206, 5);
            int lastWidth = 0;
            int span;
            // The block is 62 pixels wide, starts at stripOffset+2, and is drawn as 5-pixel
            // segments every 6 pixels, with span keeping it on screen. With stripOffset at 196,
            // span is 12, and segments start at 198 (width 5) and 204 (width 4, since 209 passes
            // 208), which leaves lastWidth at 4.
            if(stripOffset + 62 > 208)
            {
                span = 208 - stripOffset;
            } else
            {
                span = 62;
            }
            for(int offset = 0; offset < span; offset += 6)
            {
                int segmentX;
                if((segmentX = 2 + offset + stripOffset) + 5 > 208)
                {
                    lastWidth = 5 - (segmentX + 5 - 208);
                } else
                {
                    lastWidth = 5;
                }
                g.setColor(0xf0e090);
                drawBevelRect(g, 0 + segmentX, 203, lastWidth, 3);
            }

            // The part of the moving block past the right edge wraps to the left
            int wrapped = (stripOffset + 62) - 208;
            // Continuing with stripOffset at 196: wrapped is 50, and because lastWidth is 4, a
            // 1-pixel piece goes at x 2, wrapped drops to 49 and wrapStart becomes 2, then full
            // segments follow from x 4 every 6 pixels. Below a stripOffset of 146, wrapped is
            // negative and nothing wraps.
            int wrapStart = 0;
            if(lastWidth < 5)
            {
                drawBevelRect(g, 2, 203, 5 - lastWidth, 3);
                wrapped -= 5 - lastWidth;
                wrapStart = 0 + (5 - lastWidth + 1);
            }
            for(int wrapOffset = 0; wrapOffset < wrapped; wrapOffset += 6)
            {
                drawBevelRect(g, 2 + wrapOffset + wrapStart, 203, 5, 3);
            }

        }
    }

    private static void drawBevelRect(Graphics g, int x, int y, int width, int height)
    {
        if(width < 0 || height < 0)
        {
            return;
        }
        // The height is split into three bands of height/3, from light to dark, with the last band
        // taking the remainder; height of 3 gives 1,1,1 and height of 5 gives 1,1,3.
        int band = height / 3;
        g.setColor(0xf0e090);
        g.fillRect(x, y, width, band);
        y += band;
        g.setColor(0xf0c040);
        g.fillRect(x, y, width, band);
        y += band;
        g.setColor(0xf09020);
        g.fillRect(x, y, width, height - (band + band));
    }
    
    private void advanceProgress()
    {
        if(!loadingShown || isQuitting)
        {
            return;
        }
        // Calls are throttled to at most one step every 200 ms, however often this is called.
        if(nextStripStep >= System.currentTimeMillis())
        {
            return;
        }
        nextStripStep = System.currentTimeMillis() + 200L;
        // Only the strip is repainted; with repaintPending false, paint skips state drawing and
        // redraws just the borders and the strip.
        instance.repaintPending = false;
        repaint(0, 201, 208, 7);
        try
        {
            Thread.sleep(1L);
        }
        catch(Exception _ex) { }
        // stripOffset moves 14 pixels per step and wraps to 14 when it reaches 208, so after the
        // first step it cycles 14, 28, …, 196.
        stripOffset += 14;
        if(stripOffset >= 208)
        {
            stripOffset = 14;
        }
    }

    // A save is valid when bytes 31..34 hold the little-endian marker value
    private boolean hasValidSave()
    {
        // Masking each byte with 0xff stops negative bytes from sign-extending into the higher
        // bits of the assembled value.
        if(((saveData[31] & 0xff) | ((saveData[32] & 0xff) << 8) | ((saveData[33] & 0xff) << 16) | ((saveData[34] & 0xff) << 24)) == 1195488557)
        {
            return true;
        }
        return false;
    }

/*
 * Drives a canvas screen through three states and draws each one. setScreenState stores the state
 * in screenState and sets up that state. updateState advances it on each tick, using delayElapsed
 * and the key bits in keyState. paintScreen draws the frame that matches. Sprites are stored per
 * group as chunks: a chunk is either a prebuilt Image or packed 2- or 4-bit palette indices that
 * are expanded to ARGB4444 when drawn. In state 2, the bits of pageFlags choose which input
 * handlers run. animTimer, transitionType and transitionStep are shared by updateState and
 * paintScreen to run slide transitions, and a confirm or back key waits in
 * queuedKeyState/queuedHeldKeys until the transition ends.
 */

/**
 * A Nokia FullCanvas subclass. Several methods reach their data through the static instance field
 * rather than through this, so that field must point at the object in use.
 */

    /**
     * Draws a multi-chunk sprite. packed holds the group in its high 16 bits and the entry in its
     * low 16. Example: colData 0x3010 gives offset 16 and count 3, so chunks are read from
     * frameCoords 16, 20 and 24.
     */
    private void drawSpriteFrames(Graphics graphics, int x, int y, int packed, int flags, short[] buf)
    {
        int group = packed >> 16;
        int item = packed & 65535;
        int offset = colData[group][item] & 4095;
        int count = (colData[group][item] & 61440) >> 12;
        int extraFlags = 0;
        int mirror = 0;
        // Flag bit 0x40000 asks for a mirrored sprite. Each chunk then gets 8192, the
        // DirectGraphics horizontal flip, and its x is reflected about x.
        if((flags & 262144) != 0)
        {
            extraFlags = 8192;
            mirror = 1;
        }
        while(count > 0)
        {
            count--;
            short index = frameCoords[group][offset + 2];
            int dx = frameCoords[group][offset + 0];
            short dy = frameCoords[group][offset + 1];
            if(mirror != 0)
                dx = -dx + (-frameMetrics[0][group][index] - frameMetrics[2][group][index] - frameMetrics[2][group][index]);
            drawSpriteChunk(graphics, x + dx, y + dy, index | group << 16, extraFlags, buf);
            offset += 4;
        }
    }

    /**
     * Draws one chunk at (x, y) plus its stored offset. buf is the palette for packed chunks, and
     * flags are DirectGraphics manipulation bits.
     */
    private void drawSpriteChunk(Graphics graphics, int x, int y, int packed, int flags, short[] buf)
    {
        int group = packed >> 16;
        int item = packed & 65535;
        int left = x + frameMetrics[2][group][item];
        int top = y + frameMetrics[3][group][item];
        // skip chunks lying completely outside the clip area
        if(left >= clipRight || top >= clipBottom || left + frameMetrics[0][group][item] <= clipLeft || top + frameMetrics[1][group][item] <= clipTop)
            return;
        // Prebuilt Images use the plain drawImage unless a flip or rotation is requested, which
        // needs DirectGraphics.
        if(chunkDepths[group][item] == 0)
        {
            if(flags != 0)
                DirectUtils.getDirectGraphics(graphics).drawImage(chunkImages[group][item], left, top, 0, flags);
            else
                graphics.drawImage(chunkImages[group][item], left, top, 0);
        } else
        {
            // A new pixel buffer is allocated on every draw, with 16 spare entries beyond
            // width*height. drawPixels then draws it as ARGB4444 (format 4444) with transparency.
            short[] pixels = new short[frameMetrics[0][group][item] * frameMetrics[1][group][item] + 16];
            DirectUtils.getDirectGraphics(graphics).drawPixels(unpackChunk(group, item, buf, pixels), true, 0, frameMetrics[0][group][item], left, top, frameMetrics[0][group][item], frameMetrics[1][group][item], flags, 4444);
        }
    }

    /**
     * Expands chunk (group, item) into out through the palette buf and returns out. Any bit depth
     * other than 2 or 4 returns null.
     */
    private short[] unpackChunk(int group, int item, short buf[], short out[])
    {
        switch(chunkDepths[group][item])
        {
        default:
            return null;

        case 2: // '\002'
            unpack2bitPixels(out, chunkPixels[group][item], buf);
            break;

        case 4: // '\004'
            unpack4bitPixels(out, chunkPixels[group][item], buf);
            break;
        }
        return out;
    }

    // each short holds four 4-bit palette indices
    private static void unpack4bitPixels(short dest[], short src[], short palette[])
    {
        int srcIndex = 0;
        int destIndex = 0;
        int length;
        if((length = src.length) != 0)
        {
            do
            {
                short packed = src[srcIndex++];
                dest[destIndex++] = palette[packed & 15];
                dest[destIndex++] = palette[packed >> 4 & 15];
                dest[destIndex++] = palette[packed >> 8 & 15];
                dest[destIndex++] = palette[packed >> 12 & 15];
            } while(--length != 0);
        }
    }

    // each short holds eight 2-bit palette indices
    private static void unpack2bitPixels(short dest[], short src[], short palette[])
    {
        int srcIndex = 0;
        int destIndex = 0;
        int length;
        if((length = src.length) != 0)
        {
            do
            {
                short packed = src[srcIndex++];
                dest[destIndex++] = palette[packed & 3];
                dest[destIndex++] = palette[packed >> 2 & 3];
                dest[destIndex++] = palette[packed >> 4 & 3];
                dest[destIndex++] = palette[packed >> 6 & 3];
                dest[destIndex++] = palette[packed >> 8 & 3];
                dest[destIndex++] = palette[packed >> 10 & 3];
                dest[destIndex++] = palette[packed >> 12 & 3];
                dest[destIndex++] = palette[packed >> 14 & 3];
            } while(--length != 0);
        }
    }

    /**
     * Turns count packed chunks, starting at entry item, into Images ahead of time, walking from
     * the last entry back to the first. Example: item 10, count 3 handles 12, 11, 10.
     */
    private void buildChunkImages(int packed, int count, short[] buf)
    {
        int group = packed >> 16;
        int item = packed & 65535;
        int index = item + count;
        while(count != 0)
        {
            // Runs a collection before each conversion, because each one allocates two full-size
            // pixel arrays.
            System.gc();
            count--;
            index--;
            if(chunkDepths[group][index] != 0 && chunkPixels[group][index] != null)
            {
                short buf2[] = unpackChunk(group, index, buf, new short[frameMetrics[0][group][index] * frameMetrics[1][group][index] + 16]);
                int argb[] = new int[frameMetrics[0][group][index] * frameMetrics[1][group][index]];
                // expand ARGB4444 pixels to ARGB8888
                for(int k = 0; k < argb.length; k++)
                    argb[k] = (buf2[k] & 0xf000) << 16 | (buf2[k] & 0xf00) << 12 | (buf2[k] & 0xf0) << 8 | (buf2[k] & 0xf) << 4;

                chunkImages[group][index] = Image.createRGBImage(argb, frameMetrics[0][group][index], frameMetrics[1][group][index], true);
                // Dropping the packed data and setting the depth to 0 makes drawSpriteChunk use
                // the Image path for this chunk from now on.
                chunkPixels[group][index] = null;
                chunkDepths[group][index] = 0;
            }
            // Called once per entry, including entries that were already Images and so were
            // skipped.
            advanceProgress();
        }
    }

    /**
     * Sets the sprite group, palette source and base row for the highlights, and hides both until
     * setMenuRows gives them rows.
     */
    private void setHighlight(int group, int paletteSet, int palette, int base)
    {
        leftHighlightRow = -1;
        rightHighlightRow = -1;
        highlightGroup = group;
        highlightPaletteSet = paletteSet;
        highlightPalette = palette;
        highlightBase = base;
    }

    private void setMenuRows(int leftRow, int rightRow)
    {
        leftHighlightRow = leftRow;
        rightHighlightRow = rightRow;
    }

    /**
     * Draws the left highlight at x 1 and the right one at x 182, lowered by menuOffset. Nothing
     * is drawn until delayElapsed is set.
     */
    private void drawHighlights(Graphics graphics)
    {
        if(!delayElapsed)
            return;
        if(leftHighlightRow >= 0)
        {
            graphics.setClip(0, 0, 208, 208);
            // The + binds tighter than |, so the entry is highlightBase + leftHighlightRow within
            // group highlightGroup.
            drawSpriteChunk(graphics, 1, 183 + menuOffset, highlightGroup << 16 | highlightBase + leftHighlightRow, 0, instance.palettes[highlightPaletteSet][highlightPalette]);
        }
        if(rightHighlightRow >= 0)
            drawSpriteChunk(graphics, 182, 183 + menuOffset, highlightGroup << 16 | highlightBase + rightHighlightRow, 0, instance.palettes[highlightPaletteSet][highlightPalette]);
    }

    private void loadMenuData()
    {
        pageTable = readIntArray(43);
        commandTable = readIntArray(44);
    }

    /**
     * Clearing screenUpdated and active means paintScreen draws nothing new until updateState has
     * run again for the new state.
     */
    private void setScreenState(int state)
    {
        screenState = state;
        dirtyFlags = 0;
        screenUpdated = false;
        active = false;
        switch(screenState)
        {
        default:
            break;

        case 0: // '\0'
            // State 0 waits 3000 before updateState moves on to state 1.
            processItems(0, new Integer(0));
            startTimer(3000);
            break;

        case 1: // '\001'
            processItems(0, new Integer(1));
            introShown = true;
            break;

        case 2: // '\002'
            processItems(1, new Integer(30));
            processItems(1, new Integer(27));
            loadFrames("/24", 5, 144);
            loadFrames("/24", 2, 432);
            loadFrames("/24", 3, 288);
            processItems(0, new Integer(2));
            setHighlight(8, 5, 0, 0);
            itemX = new short[100];
            itemY = new short[100];
            itemFlags = new short[100];
            itemCommands = new short[100];
            itemLabels = new String[100];
            lineCount = 0;
            currentItems = 0;
            levelRects = readShortMatrix(45);
            menuOffset = 0;
            pageStack = new int[30];
            // savedCursors and the product info are set up only on the first entry into state 2.
            // The per-page arrays above are rebuilt on every entry.
            if(!menuInitialized)
            {
                savedCursors = new int[20];
                midlet.loadProductInfo();
                saveData[62] = (byte)midlet.getCascadingMode();
            }
            loadMenuData();
            menuInitialized = true;
            // Picks the first page. The default is 0x80000000; saveData[71] == 0 picks 0x8000000B;
            // saveData[3] == 0 pushes 0x8000000B and opens 0x80000005 first.
            startPageId = 0x80000000;
            if(saveData[71] == 0)
                startPageId = 0x8000000B;
            pageStackDepth = 0;
            if(saveData[3] == 0)
            {
                pushValue(0x8000000B);
                startPageId = 0x80000005;
            }
            if(startPageId == 0x80000000)
                openPage(0x80000000, 0);
            else
                openPage(startPageId, -1);
            System.gc();
            break;
        }
    }

    /**
     * Hides both highlights through highlightRows[0], which is -1, and clears screenUpdated so
     * paintScreen stops at its first check.
     */
    private void resetSelection()
    {
        processItems(1, new Integer(29));
        setMenuRows(highlightRows[0], highlightRows[0]);
        screenUpdated = false;
        System.gc();
    }

    /**
     * Called once per tick. Setting screenUpdated lets paintScreen draw. States 0 and 1 move on to
     * the next state only after delayElapsed.
     */
    private void updateState()
    {
        screenUpdated = true;
        switch(screenState)
        {
        case 0: // '\0'
            active = true;
            if(delayElapsed)
            {
                startTimer(500);
                setScreenState(1);
                return;
            } else
            {
                return;
            }

        case 1: // '\001'
            active = true;
            if(delayElapsed)
            {
                startTimer(3000);
                setScreenState(2);
                return;
            } else
            {
                return;
            }

        case 2: // '\002'
            if(!delayElapsed)
                return;
            // The first tick after the delay in state 2 only resets keys and mode, then returns,
            // so a key held through the intro is not acted on.
            if(!active)
            {
                pauseRequested = false;
                active = true;
                heldKeys = 0;
                keyState = 0;
                if(pageStackDepth == 0 || pageStackDepth != 0 && startPageId == 0x80000000)
                    playSound(0);
                if(delayElapsed && introShown)
                {
                    processItems(1, new Integer(28));
                    introShown = false;
                }
                return;
            }
            if(pauseRequested && !paused)
            {
                // When pauseRequested is raised outside pause, the mode is chosen by page bits:
                // 0x40 pages get playSound(1), and pages without bit 4 get playSound(0).
                if((pageFlags & 0x40) != 0)
                {
                    playSound(1);
                } else
                {
                    if((pageFlags & 4) == 0)
                        playSound(0);
                }
                pauseRequested = false;
            }
            // input is ignored while a transition is running
            if(animTimer > 0)
                break;
            // Replays the keys stored before the closing transition, so the same press is handled
            // again below.
            if(queuedKeyState != 0)
                keyState = queuedKeyState;
            if(queuedHeldKeys != 0)
                heldKeys = queuedHeldKeys;
            // List cursor with wraparound. Bit 8 limits the range to the last two entries: with
            // currentItems 5, the cursor cycles 3, 4, 3.
            if((pageFlags & 9) != 0)
            {
                int first = 0;
                if((pageFlags & 8) != 0)
                    first = currentItems - 2;
                if((keyState & 2) != 0)
                {
                    setItemFlag(0, cursorIndex);
                    cursorIndex++;
                    if(cursorIndex >= currentItems)
                        cursorIndex = first;
                    setItemFlag(1, cursorIndex);
                    // Moving forward scrolls the window while the cursor is past its middle.
                    // Example: currentItems 10, windowRows 4 increments windowStart for cursors 3
                    // to 8.
                    // Wrapping to the first entry resets it to 0.
                    if((pageFlags & 1) != 0 && currentItems > windowRows)
                    {
                        if(cursorIndex > windowRows >> 1 && cursorIndex < currentItems - (windowRows >> 1) + ((windowRows & 1) != 1 ? 1 : 0))
                            windowStart++;
                        if(cursorIndex == first)
                            windowStart = 0;
                    }
                }
                if((keyState & 1) != 0)
                {
                    setItemFlag(0, cursorIndex);
                    cursorIndex--;
                    if(cursorIndex < first)
                        cursorIndex = currentItems - 1;
                    setItemFlag(1, cursorIndex);
                    if((pageFlags & 1) != 0 && currentItems > windowRows)
                    {
                        // Moving back scrolls the window up while the cursor is above the middle.
                        // Wrapping to the last entry shows the final window: currentItems 10,
                        // windowRows 4 gives windowStart 6.
                        if(cursorIndex >= windowRows >> 1 && cursorIndex - windowStart < windowRows >> 1)
                            windowStart--;
                        if(cursorIndex == currentItems - 1)
                            windowStart = currentItems - windowRows;
                    }
                }
            }
            if((pageFlags & 2) != 0)
            {
                // The lower limit is -(lineCount - 184 / font height). Example: lineCount 20 and
                // font height 16 give -(20 - 11) = -9. The *256>>8 leaves a non-negative height
                // unchanged.
                if((keyState & 2) != 0 && scrollOffset > -(lineCount - 184 / (instance.getFontHeight() * 256 >> 8)))
                {
                    scrollOffset--;
                    dirtyFlags |= 65535;
                }
                if((keyState & 1) != 0 && scrollOffset < 0)
                {
                    scrollOffset++;
                    dirtyFlags |= 65535;
                }
            }
            if((pageFlags & 0x10) != 0)
            {
                if((keyState & 4) != 0)
                {
                    // Rotation cycles saveData[66] through 0 to 3, where (x+3)%4 steps back with
                    // wraparound. The old value stays in previousPreview for the four-paint
                    // transition.
                    previousPreview = instance.saveData[66];
                    animTimer = 4;
                    transitionType = 4;
                    transitionStep = 4;
                    instance.saveData[66] = (byte)((instance.saveData[66] + 4 - 1) % 4);
                    dirtyFlags |= 65535;
                }
                if((keyState & 8) != 0)
                {
                    previousPreview = instance.saveData[66];
                    animTimer = 4;
                    transitionType = 3;
                    transitionStep = 4;
                    instance.saveData[66] = (byte)((instance.saveData[66] + 1) % 4);
                    dirtyFlags |= 65535;
                }
            }
            if((pageFlags & 0x20) != 0)
            {
                if((keyState & 5) != 0 || (keyState & 0xa) != 0)
                {
                    // Column 0 to 3 of the current pick, read from levelDefs entry 9. Sideways keys
                    // map the stepped column through the table in resources[55][2].
                    int group = ((Integer)levelDefs[instance.saveData[67]][9]).intValue();
                    int count = 15;
                    int base = 0;
                    // The pick normally ranges over 0 to 14. When saveData[65] is 2 it ranges over
                    // 15 to 19 and the sideways keys do nothing.
                    if(instance.saveData[65] == 2)
                    {
                        count += 5;
                        base += 15;
                    }
                    if((keyState & 1) != 0)
                    {
                        instance.saveData[67]--;
                        if(instance.saveData[67] < base)
                            instance.saveData[67] = (byte)(count - 1);
                    }
                    if((keyState & 2) != 0)
                    {
                        instance.saveData[67]++;
                        if(instance.saveData[67] >= count)
                            instance.saveData[67] = (byte)base;
                    }
                    if(instance.saveData[65] != 2)
                    {
                        if((keyState & 4) != 0)
                        {
                            if(--group < 0)
                                group = 3;
                            instance.saveData[67] = (byte)((int[])resources[55][2])[group];
                        }
                        if((keyState & 8) != 0)
                        {
                            if(++group >= 4)
                                group = 0;
                            instance.saveData[67] = (byte)((int[])resources[55][2])[group];
                        }
                    }
                    dirtyFlags |= 65535;
                }
                // Confirm does nothing while the pick is above saveData[58], except when
                // saveData[65] is 2.
                if((keyState & 0x50000010) != 0 && instance.saveData[65] != 2 && instance.saveData[67] > instance.saveData[58])
                    return;
            }
            if((pageFlags & 0x40) != 0)
            {
                if((keyState & 4) != 0)
                {
                    instance.saveData[68]--;
                    if(instance.saveData[68] < 0)
                        instance.saveData[68] = 3;
                    dirtyFlags |= 65535;
                }
                if((keyState & 8) != 0)
                {
                    instance.saveData[68]++;
                    if(instance.saveData[68] > 3)
                        instance.saveData[68] = 0;
                    dirtyFlags |= 65535;
                }
            }
            // Like the 0x40 block, but a change of saveData[68] also returns textScroll to 0.
            // textScroll has no upper bound here.
            if((pageFlags & 0x80) != 0)
            {
                if((keyState & 4) != 0)
                {
                    instance.saveData[68]--;
                    if(instance.saveData[68] < 0)
                        instance.saveData[68] = 3;
                    textScroll = 0;
                    dirtyFlags |= 65535;
                }
                if((keyState & 8) != 0)
                {
                    instance.saveData[68]++;
                    if(instance.saveData[68] >= 4)
                        instance.saveData[68] = 0;
                    textScroll = 0;
                    dirtyFlags |= 65535;
                }
                if((keyState & 1) != 0)
                {
                    textScroll--;
                    if(textScroll < 0)
                        textScroll = 0;
                    dirtyFlags |= 65535;
                }
                if((keyState & 2) != 0)
                {
                    textScroll++;
                    dirtyFlags |= 65535;
                }
            }
            // Product browsing wraps productIndex over CTmidlet.products and resets optionIndex.
            // optionIndex only cycles when optionCount is above 1.
            if((pageFlags & 4) != 0)
            {
                if((keyState & 4) != 0)
                {
                    productIndex--;
                    optionIndex = 0;
                    if(productIndex < 0)
                        productIndex = CTmidlet.products.length - 1;
                    updateIconState();
                    dirtyFlags |= 65535;
                }
                if((keyState & 8) != 0)
                {
                    productIndex++;
                    optionIndex = 0;
                    if(productIndex > CTmidlet.products.length - 1)
                        productIndex = 0;
                    updateIconState();
                    dirtyFlags |= 65535;
                }
                if((keyState & 1) != 0 && optionCount > 1)
                {
                    optionIndex--;
                    if(optionIndex < 0)
                        optionIndex = optionCount - 1;
                    dirtyFlags |= 65535;
                }
                if((keyState & 2) != 0 && optionCount > 1)
                {
                    optionIndex++;
                    if(optionIndex >= optionCount)
                        optionIndex = 0;
                    dirtyFlags |= 65535;
                }
                // With no entries in optionCount, confirm on this page is ignored.
                if(optionCount == 0 && (pageFlags & 0x4000) != 0 && (keyState & 0x50000010) != 0)
                    return;
            }
            // a confirm or back press first plays the closing transition, then is replayed
            if((((pageFlags & 0x8000) != 0 && (keyState & 0x20000000) != 0) || ((pageFlags & 0x4000) != 0 && (keyState & 0x50000010) != 0)) && (pageEntryId != 1 || pageEntryId == 1 && (keyState & 0x20000000) != 0 || pageEntryId == 1 && cursorIndex == currentItems - 1))
            {
                // A second pass with queued keys clears the queue and falls through to the
                // handlers below. The first pass starts the closing slide.
                if(queuedKeyState != 0 || queuedHeldKeys != 0)
                {
                    queuedKeyState = 0;
                    queuedHeldKeys = 0;
                } else
                {
                    animTimer = 4;
                    transitionType = 2;
                    transitionStep = 4;
                    // List pages stretch the transition by one paint per visible entry. Example:
                    // currentItems 10, windowRows 4 gives 4 + 10 - 6 = 8. Other pages get 7.
                    if((pageFlags & 9) != 0)
                    {
                        for(int step = 0; step < currentItems; step++)
                            animTimer++;

                        if((pageFlags & 1) != 0 && currentItems > windowRows)
                            animTimer -= currentItems - windowRows;
                    } else
                    {
                        animTimer += 3;
                    }
                    queuedKeyState = keyState;
                    queuedHeldKeys = heldKeys;
                    return;
                }
            }
            // Confirm runs the command list of the chosen entry. A result of 1 opens commandPage
            // and pops popCount entries, never letting pageStackDepth drop below 0. Any other
            // result leaves saveData[64] to pick an action.
            if((pageFlags & 0x4000) != 0 && (keyState & 0x50000010) != 0)
            {
                if(pageEntryId == 17)
                    saveData[68] = (byte)cursorIndex;
                saveData[64] = 0;
                int slot = cursorIndex;
                byte result;
                if((result = runCommands(itemCommands[cursorIndex], commandTable)) == 1)
                {
                    openPage(commandPage, 1);
                    if(popCount != 0)
                    {
                        pageStackDepth -= popCount;
                        if(pageStackDepth < 0)
                            pageStackDepth = 0;
                        popCount = 0;
                    }
                    return;
                }
                switch(saveData[64])
                {
                case 2: // '\002'
                    // Stores the low four bits of the chosen slot and marks saveData[3] before the
                    // settings are written, then loads and opens the entry page.
                    instance.saveData[2] = (byte)(slot & 0xf);
                    saveData[3] = 1;
                    writeRecord("S", saveData, 61);
                    beginLoading();
                    loadStrings(instance.saveData[2]);
                    resetLoadState();
                    openPage(rawPageId, -1);
                    return;

                case 5: // '\005'
                    // Builds the address from cataloguris with a scheme prefix. When optionIndex is
                    // 0 and a uris entry exists, that entry is used instead.
                    CTmidlet.uri = new StringBuffer().append("http://").append(CTmidlet.cataloguris[productIndex]).toString();
                    if(optionIndex == 0 && CTmidlet.uris[productIndex] != null)
                        CTmidlet.uri = new StringBuffer().append("http://").append(CTmidlet.uris[productIndex]).toString();
                    changeState(5);
                    return;

                case 6: // '\006'
                    CTmidlet.uri = null;
                    changeState(5);
                    return;

                case 8: // '\b'
                    resetState();
                    writeRecord("S", saveData, 61);
                    openPage(rawPageId, -1);
                    return;

                case 9: // '\t'
                    changeState(4);
                    return;

                case 10: // '\n'
                    changeState(3);
                    return;

                default:
                    break;

                case 11: // '\013'
                    // Opens 0x80000007 when the address that case 5 would use exists, otherwise
                    // 0x8000000D.
                    if(optionIndex == 0 && iconId == 47)
                    {
                        if(CTmidlet.uris[productIndex] != null)
                            openPage(0x80000007, 1);
                        else
                            openPage(0x8000000D, 1);
                    } else
                    if(CTmidlet.cataloguris[productIndex] != null)
                        openPage(0x80000007, 1);
                    else
                        openPage(0x8000000D, 1);
                    return;
                }
            }
            // From here on, only the back key on an 0x8000 page is handled.
            if((pageFlags & 0x8000) == 0 || (keyState & 0x20000000) == 0)
                return;
            // With saveData[3] still 0 there is nothing to go back to, so back leaves through
            // changeState(5) with no address.
            if(saveData[3] == 0)
            {
                CTmidlet.uri = null;
                changeState(5);
                return;
            }
            // Sets saveData[68] to 4, a value outside the 0 to 3 range that the 0x40 and 0x80
            // blocks cycle through.
            if(pageEntryId == 19)
                saveData[68] = 4;
            if((pageFlags & 0x40) != 0)
                playSound(0);
            if((pageFlags & 4) != 0)
            {
                playSound(0);
                productIndex = 0;
                optionIndex = 0;
            }
            // Back returns to page 0 when pageStackDepth is nonzero, otherwise to page 0x80000006.
            if(pageStackDepth != 0)
                openPage(0, 2);
            else
                openPage(0x80000006, 1);
            return;

        default:
            return;
        }
    }

    private void paintScreen(Graphics graphics)
    {
        // Until updateState has run, the only thing that may be drawn is the intro image, while
        // the delay is still pending.
        if(!screenUpdated)
        {
            if(!delayElapsed && introShown)
                graphics.drawImage((Image)resources[13][2], 0, 0, 0);
            return;
        }
        if(!active)
            return;
        graphics.setClip(0, 0, 208, 208);
        switch(screenState)
        {
        default:
            break;

        case 0: // '\0'
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            graphics.drawImage((Image)resources[5][2], 0, 0, 0);
            break;

        case 1: // '\001'
            graphics.drawImage((Image)resources[13][2], 0, 0, 0);
            break;

        case 2: // '\002'
            // Before the delay, state 2 shows the background with the banner centred horizontally
            // and moved by bannerOffset.
            if(!delayElapsed)
            {
                graphics.setColor(0xc1aa64);
                graphics.fillRect(0, 0, 208, 208);
                graphics.drawImage((Image)resources[9][2], 0, 0, 0);
                graphics.drawImage((Image)resources[35][2], 208 - ((Image)resources[35][2]).getWidth() >> 1, 0 + bannerOffset, 0);
                break;
            }
            if(forceRedraw)
                dirtyFlags = 65535;
            // 1 when the page stack is empty or no saved slot. It switches the right highlight to
            // highlightRows[3].
            int atRoot = pageStackDepth == 0 || saveData[3] == 0 ? 1 : 0;
            graphics.setClip(0, 0, 208, 208);
            if((dirtyFlags & 1) == 1 || transitionType != 0)
            {
                // & -2 clears only bit 1. Any running transition still forces this repaint on
                // every paint.
                dirtyFlags &= -2;
                graphics.setColor(0xc1aa64);
                graphics.fillRect(0, 0, 208, 208);
                if(pageEntryId == 19)
                    graphics.drawImage((Image)resources[34][2], 0, 0, 0);
                else
                    graphics.drawImage((Image)resources[9][2], 0, 0, 0);
                // On slide-in, bannerOffset = -h + h*frames/4 moves the banner up out of view as
                // frames count down from 4 to 0. Example: h 40, frames 2 gives -20. Pages with
                // 0x1000 use -h*frames/4 instead, bringing the banner down into place; 0x800 hides
                // it at once.
                if(transitionStep != -1 && transitionType == 1)
                    if((pageFlags & 0x1000) != 0)
                    {
                        if(bannerOffset != 0)
                            bannerOffset = 0 - ((Image)resources[35][2]).getHeight() * transitionStep / 4;
                    } else
                    if(bannerOffset != ((Image)resources[35][2]).getHeight())
                        if((pageFlags & 0x800) != 0)
                            bannerOffset = 0 - ((Image)resources[35][2]).getHeight();
                        else
                        if((pageFlags & 0x1000) != 0 || bannerOffset != 0 - ((Image)resources[35][2]).getHeight())
                            bannerOffset = 0 - ((Image)resources[35][2]).getHeight() + ((Image)resources[35][2]).getHeight() * transitionStep / 4;
                graphics.drawImage((Image)resources[35][2], 208 - ((Image)resources[35][2]).getWidth() >> 1, 0 + bannerOffset, 0);
            }
            menuOffset = 0;
            if(transitionType != 0)
            {
                // Slide-in lowers the rows by 24*frames/4, so 24 at frames 4 and 0 at frames 0.
                // Slide-out rises from 0 to 24. The clamp catches frames -1, where slide-in would
                // give -6.
                if(transitionType == 1)
                    menuOffset = 24 * transitionStep / 4;
                else
                if(transitionType == 2)
                    menuOffset = 24 - 24 * transitionStep / 4;
                if(menuOffset < 0)
                    menuOffset = 0;
            }
            if((dirtyFlags & 4) == 4 || transitionType != 0)
            {
                dirtyFlags &= -5;
                drawPanels(graphics);
            }
            if((dirtyFlags & 2) != 2 && transitionType == 0)
                break;
            dirtyFlags &= -3;
            int rowIndex = 0;
            int colIndex = 0;
            if((pageFlags & 2) != 0)
            {
                // Arrows show only when there is more to scroll. 524292 unpacks to group 8, entry
                // 4, and 524291 to group 8, entry 3.
                if(scrollOffset < 0)
                    drawSpriteChunk(graphics, 93, 195 + menuOffset, 524292, 0, instance.palettes[5][0]);
                if(scrollOffset > -(lineCount - 184 / (instance.getFontHeight() * 256 >> 8)))
                    drawSpriteChunk(graphics, 104, 195 + menuOffset, 524291, 0, instance.palettes[5][0]);
            }
            // highlightRows maps rowIndex 0 to -1 (hidden) and 1 to 0. colIndex 2 or 3 gives rows 1
            // or 2.
            if((pageFlags & 0x4000) != 0)
                if((pageFlags & 4) != 0 && optionCount == 0)
                    rowIndex = 0;
                else
                    rowIndex = 1;
            if((pageFlags & 0x8000) != 0)
            {
                colIndex = 2;
                if(atRoot != 0)
                    colIndex = 3;
            }
            setMenuRows(highlightRows[rowIndex], highlightRows[colIndex]);
            if((pageFlags & 9) != 0)
                drawMarkers(graphics, 7, 6, 4, 3);
            break;
        }
        // The counters tick once per paint and stop at -1. transitionType clears one paint after
        // updateState begins accepting input again.
        if(animTimer > -1)
            animTimer--;
        if(transitionStep > -1)
            transitionStep--;
        if(animTimer == -1)
            transitionType = 0;
    }
}
