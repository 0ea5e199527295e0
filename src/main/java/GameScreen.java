/*
 * Holds the whole state of a full-screen Nokia canvas as fields: large constant tables built
 * inline at construction, many counters and flags, and a single shared input stream for reading
 * bundled resources. The tables refer to each other by position. resourceGroups lists rows of
 * resourceTable, and the rows of carTable and unlockGroups line up with particular groups. The
 * methods shown are small helpers. stopEngine and setWaitingState write the shared state field,
 * and openResource and skipInput reopen and position the one input stream. Any read must therefore
 * follow an openResource call, and every new open replaces the stream opened before it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Every table is built again for each new instance, because only digitIds and instance are static.
 * Changing a row's position in one table shifts the meaning of every index that other tables hold
 * for it.
 */
final class GameScreen extends FullCanvas {
   /**
    * The helpers shown write 3 here (setWaitingState) and 5 here (stopEngine), and no other value.
    */
   int state;
   /**
    * Written only by setWaitingState, in the same call that sets state to 3, so its value goes
    * with that state.
    */
   int stateArg;
   /**
    * Created eagerly with the field, so stopEngine's null check only fails if something later
    * assigns null here.
    */
   GameEngine engine = new GameEngine();
   int[] intTable;
   /**
    * One stream for the whole object: openResource replaces it, and skipInput and later reads all
    * act on whatever stream is current.
    */
   DataInputStream input;
   /**
    * A fixed 27685-byte buffer allocated once at construction; nothing shown resizes it, so
    * anything written into it must fit that length.
    */
   byte[] dataBuffer = new byte[27685];
   // Resource entries: {type, loaded, payload or path, ...}; types 1 are images, 2 bytes, 3 shorts, 4 ints, 8 packed ranges
   Object[][] resourceTable = {{new Integer(0), new Boolean(false), "/21", new Integer(4), new Integer(1)},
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
   // Groups of indices into resourceTable
   byte[][] resourceGroups = {{5}, {13}, {55, 56, 57, 7, 11, 10, 0, 1, 2, 9, 35, 20, 22, 23, 24, 25, 21, 34, 14, 15, 16, 17, 90},
         {55, 56, 57, 7, 3, 12, 8, 6, 4, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92}, {58, 19, 33}, {59, 19, 27},
         {60, 18, 32}, {61, 19, 28}, {62, 18, 31}, {63, 19, 30}, {64, 18, 29}, {65, 18, 26}, {66, 19, 27},
         {67, 18, 31}, {68, 18, 29}, {69, 19, 30}, {70, 18, 31}, {71, 19, 28}, {72, 18, 29}, {73, 19, 28},
         {74, 18, 31}, {75, 19, 30}, {76, 18, 32}, {77, 19, 27}, {78, 19, 30}, {7, 11, 9}, {9}, {5}, {13}, {3},
         {11, 9}, new byte[0]};
   /**
    * None of these six paths appears in resourceTable, so they are opened some other way than
    * through a table row.
    */
   String[] extraPaths = {"/50", "/51", "/49", "/52", "/53", "/54"};
   /**
    * Starts null with a count of zero, so code that reads strings must handle the case where
    * nothing has been loaded yet.
    */
   String[] strings = null;
   short stringCount = 0;
   int[][] intGrid = null;
   Font font;
   int viewX;
   int viewY;
   int viewWidth;
   int viewHeight;
   int centerX;
   int centerY;
   int frameCount;
   short[][][] spriteFrames;
   short[][][] spriteParts;
   short[][] animFrames;
   short[][] animTimes;
   short[][] animOffsets;
   byte[][] animFlags;
   short[][][] spriteRects;
   Image[][] imageSets;
   int cameraX;
   int cameraY;
   int selectedItem = -1;
   int hoverItem = -1;
   int pendingItem = -1;
   int lastItem = -1;
   int menuIndex = 0;
   /**
    * Maps an index to a value one lower for 1 to 5 and for 7 and 8, while index 6 also gives 0 and
    * index 0 gives -1; for example keyMap[3] is 2 and keyMap[6] is 0.
    */
   int[] keyMap = {-1, 0, 1, 2, 3, 4, 0, 6, 7};
   int[] rowStarts;
   int[] rowEnds;
   int scrollX;
   int scrollY;
   int scrollSpeed;
   int targetX;
   int targetY;
   int targetSpeed;
   int[] pathX;
   int[] pathY;
   int pathLength;
   int pathIndex;
   short[] trackX;
   short[] trackY;
   short[] trackZ;
   short[] trackAngle;
   String[] menuTexts;
   int textScroll;
   boolean soundEnabled;
   boolean vibraEnabled;
   boolean gamePaused;
   int playerX;
   int playerY;
   int playerSpeed;
   int playerAngle;
   int playerLap;
   boolean playerBoosting;
   int raceTime;
   int bestTime;
   int lapTime;
   int racePosition;
   int lapCount;
   short[][] lapRecords;
   /**
    * Static, so every instance shares this one array and a change made through one instance is
    * seen by all.
    */
   static int[] digitIds = {62, 63, 64, 65};
   int opponentCount;
   int opponentIndex;
   int countdown;
   int countdownTimer;
   int gear;
   int rpm;
   int throttle;
   int brake;
   int steer;
   int steerTarget;
   int roadCurve;
   int roadHill;
   int roadOffset;
   int segmentIndex;
   int segmentCount;
   Image backgroundImage;
   int horizonY;
   int skyOffset;
   int hillOffset;
   int cloudOffset;
   int shakeX;
   int shakeY;
   int shakeTimer;
   boolean crashed;
   boolean finished;
   int crashTimer;
   int finishTimer;
   int resultIndex;
   int resultTimer;
   boolean newRecord;
   boolean showResult;
   int blinkTimer;
   /**
    * Nine entries, symmetric about the middle: 256 for the centre five, falling to 240 and then
    * 224 at each end.
    */
   short[] scaleCurve = {224, 240, 256, 256, 256, 256, 256, 240, 224};
   int menuState;
   int menuItem;
   int menuOffset;
   int menuTimer;
   int menuScroll;
   int menuCount;
   byte difficulty;
   byte trackIndex;
   boolean trackUnlocked;
   int selectedCar;
   int carCount;
   /**
    * Read in groups of four, giving seven records; each starts with 15. The second value runs 0,
    * 1, 2, 3, then 0, 1, 2, and the fourth is 0 for the first four records and 262144 for the last
    * three.
    */
   int[] hudLayout = {15, 0, 124, 0, 15, 1, 145, 0, 15, 2, 166, 0, 15, 3, 104, 0, 15, 0, 84, 262144, 15, 1, 63, 262144, 15,
         2, 42, 262144};
   /**
    * Has 21 rows, one for each group resourceGroups[4] to resourceGroups[24]. Row i's seventh and
    * eighth values equal the last two entries of group 4+i, and that group begins with table row
    * 58+i. For example, row 0 holds 19 and 33, which matches group {58, 19, 33}. The fifth value
    * pairs with the seventh: 12828268 always goes with 19, and 16769168 with 18. The last value
    * runs 0, 0, then four 1s, five 2s and nine 3s, and ends with 0.
    */
   Object[][] carTable = {{new Integer(4), new Integer(0), new Integer(6), new Integer(864), new Integer(12828268),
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
   int carIndex;
   short[] carStats;
   int statsX;
   int statsY;
   int statsWidth;
   /**
    * Read in triples, giving nine records: two start with 0 (26,7 and 25,7), and seven start with
    * 1.
    */
   int[] textLayout = {0, 26, 7, 0, 25, 7, 1, 10, 1, 1, 13, 1, 1, 9, 1, 1, 20, 1, 1, 8, 1, 1, 14, 4, 1, 6, 5};
   int[] textWidths;
   int textX;
   int textY;
   int[] opponentSlots;
   int opponentTimer;
   int opponentDelay;
   /**
    * Row 0 is one four-value record ending in Integer.MAX_VALUE. Row 1 holds fourteen four-value
    * records, each with 1 as its third value, for example 5, 520, 1, 11. Code that steps through a
    * row in fours covers a whole row only if it uses that length.
    */
   int[][] aiProfiles = {{-1, 0, 0, Integer.MAX_VALUE},
         {5, 520, 1, 11, 5, 460, 1, 10, 3, 510, 1, 12, 4, 425, 1, 10, 0, 500, 1, 11, 5, 520, 1, 8, 7, 350, 1, 10, 0,
         500, 1, 10, 3, 500, 1, 11, 5, 350, 1, 8, 3, 510, 1, 10, 3, 470, 1, 9, 5, 520, 1, 10, 0, 500, 1, 10}};
   int aiIndex;
   int aiCount;
   int[] aiTargets;
   /**
    * Nine values, each about 0.73 of the one before it: 243 × 0.73 ≈ 178, 178 × 0.73 ≈ 130, down
    * to 18.
    */
   final short[] perspectiveScale = {243, 178, 130, 95, 68, 49, 35, 26, 18};
   byte[] particleTable = {9, 5, 6, 6, 70, 100, 70, 12, 12, 9, 4, 6, 6, 80, -96, 100, 24, 16, 9, 3, 6, 6, -106, -1, 0, 24, 40,
         9, 23, 6, 6, 40, 60, 25, 24, 10, 9, 22, 6, 6, 50, 80, 25, 12, 12, 9, 21, 6, 6, 70, -106, 25, 16, 16, 9, 2,
         6, 6, 80, 100, 0, 8, 40, 9, 1, 6, 6, -6, -1, 0, 12, 80, 9, 0, 6, 6, 25, 80, -86, 40, 8, 9, 11, 6, 7, 0, 0,
         -1, 20, 14, 9, 12, 6, 6, 15, 50, 0, 20, 1, 9, 10, 6, 1, 0, 0, 0, 14, 28, 9, 13, 6, 1, 0, 0, 0, 14, 28, 9, 9,
         6, 1, 0, 0, 0, 14, 28, 9, 20, 6, 1, 0, 0, 0, 14, 28, 9, 8, 6, 1, 0, 0, 0, 14, 28, 9, 24, 6, 4, 0, 0, 0, 12,
         54, 9, 6, 6, 5, 0, 0, 0, 10, 26};
   Image offscreenImage;
   Image overlayImage;
   int particleCount;
   int particleX;
   int particleY;
   int particleLife;
   int particleType;
   int particleSpeed;
   int particleTimer;
   int[] particleData;
   int drawX;
   int drawY;
   int drawWidth;
   int drawHeight;
   int clipX;
   int clipY;
   int clipWidth;
   int clipHeight;
   int anchorX;
   int anchorY;
   int tileX;
   int tileY;
   int tileWidth;
   int tileHeight;
   int mapWidth;
   int mapHeight;
   int mapOffsetX;
   int mapOffsetY;
   boolean keyUp;
   boolean keyDown;
   boolean keyLeft;
   boolean keyRight;
   int keyFire;
   int keyCode;
   int lastKeyCode;
   int keyRepeat;
   int keyTimer;
   int inputDelay;
   int scoreValue;
   int scoreShown;
   int bonusValue;
   int bonusTimer;
   int comboCount;
   int comboTimer;
   int coinCount;
   int coinTimer;
   int distance;
   int distanceTarget;
   int speedDisplay;
   int speedLimit;
   int[][] collisionBoxes;
   /**
    * 79 entries counting up by 3 from 21. There is one step of 4, from 147 to 151, so the last
    * entry is exactly 256.
    */
   final short[] depthTable = {21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 51, 54, 57, 60, 63, 66, 69, 72, 75, 78, 81, 84, 87, 90,
         93, 96, 99, 102, 105, 108, 111, 114, 117, 120, 123, 126, 129, 132, 135, 138, 141, 144, 147, 151, 154, 157,
         160, 163, 166, 169, 172, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 205, 208, 211, 214, 217, 220,
         223, 226, 229, 232, 235, 238, 241, 244, 247, 250, 253, 256};
   /**
    * Also 79 entries, so any index from 0 to 78 is valid here and in depthTable. Values never
    * decrease, rising slowly from 0 and then faster to 255.
    */
   final short[] fadeTable = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 4, 5, 6, 6, 7, 7, 8, 9, 9, 10, 11, 12, 13, 14, 15, 16,
         17, 18, 19, 20, 22, 23, 24, 26, 28, 29, 31, 33, 35, 37, 39, 42, 44, 46, 49, 52, 55, 58, 61, 65, 68, 72, 76,
         81, 85, 90, 95, 100, 105, 111, 117, 123, 130, 137, 144, 152, 160, 169, 178, 187, 197, 208, 219, 230, 243,
         255};
   int[][] spawnTable;
   int spawnIndex;
   int spawnTimer;
   int spawnDelay;
   int spawnCount;
   int laneCount;
   int laneIndex;
   int laneOffset;
   short[] laneWidths;
   int[] laneTargets;
   boolean laneChanging;
   int[][] objectPositions;
   int[][] objectStates;
   short[] objectTypes;
   int objectCount;
   int objectIndex;
   int itemX;
   int itemY;
   int itemType;
   int itemTimer;
   int itemCount;
   int itemLimit;
   String message;
   String subMessage;
   boolean messageVisible;
   int messageTimer;
   int messageX;
   int messageY;
   boolean loading;
   boolean loaded;
   boolean loadFailed;
   /**
    * Every value falls in 66 to 77, inside the run of rows 58 to 78 that start the carTable
    * groups. Subtracting 58 gives the matching carTable row, so 66 maps to row 8 and 77 to row 19.
    */
   int[][] unlockGroups = {{66, 70, 71, 72, 73}, {67, 74}, {68}, {69, 77, 76}};
   /**
    * One count per unlockGroups row. No count is larger than its row's length: 4 of 5, 1 of 2, 1
    * of 1 and 2 of 3.
    */
   byte[] unlockCounts = {4, 1, 1, 2};
   int unlockIndex;
   int unlockTimer;
   int unlockLevel;
   String[] helpTexts;
   int helpPage;
   boolean helpVisible;
   int pageCount;
   int pageIndex;
   int lineCount;
   int lineIndex;
   int lineHeight;
   int lineWidth;
   boolean optionSound;
   boolean optionVibra;
   boolean optionLights;
   boolean optionAuto;
   int optionIndex;
   /**
    * Read in triples, giving twelve records. The middle values run 116 to 127 in order, and the
    * third value is 262144 only in the first record and 0 in all the others.
    */
   int[] optionLayout = {18, 116, 262144, 16, 117, 0, 17, 118, 0, 19, 119, 0, 10, 120, 0, 13, 121, 0, 9, 122, 0, 20, 123, 0, 8,
         124, 0, 24, 125, 0, 6, 126, 0, 11, 127, 0};
   /**
    * Twelve limits, one per optionLayout record in the same order: 9 for the first four, 1 for the
    * next five, then 4, 5 and 7.
    */
   int[] optionLimits = {9, 9, 9, 9, 1, 1, 1, 1, 1, 4, 5, 7};
   boolean[] optionFlags;
   String[] optionTexts;
   int dialogX;
   int dialogY;
   int dialogWidth;
   int dialogHeight;
   boolean dialogOpen;
   boolean dialogConfirm;
   boolean dialogCancel;
   boolean dialogResult;
   String dialogText;
   String[] dialogLines;
   /**
    * A static reference, null until something assigns it; it is shared by the whole class rather
    * than held by each screen.
    */
   public static GameScreen instance = null;
   CTmidlet midlet;
   Display display;
   /**
    * These flags and tickCount are volatile, so a write made on one thread is seen by other
    * threads without a lock. A check followed by a separate update still is not atomic.
    */
   volatile boolean running;
   volatile boolean suspended;
   volatile boolean repaintPending;
   volatile boolean threadStarted;
   volatile boolean quitRequested;
   boolean firstPaint;
   volatile int tickCount;
   int frameDelay;
   Random random;
   int randomSeed;
   int randomValue;
   int loadStep;
   int loadTotal;
   long frameStart;
   boolean frameSkipped;
   int frameTime;
   long lastFrameTime;
   /**
    * A fixed 72-byte buffer; bestScores holds five ints alongside it, and nothing shown changes
    * either size.
    */
   byte[] saveData = new byte[72];
   int[] bestScores = new int[5];
   int recordIndex;
   int recordCount;
   long pauseTime;
   int pauseTimer;
   boolean soundLoaded;
   boolean imagesLoaded;

   /**
    * Sets state to 5 and halts the engine. When engine is null it does nothing, and state is left
    * unchanged.
    */
   private void stopEngine() {
      if (engine != null) {
         // State is changed before halt is called, so anything halt triggers already sees state 5.
         state = 5;
         engine.halt();
      }
   }

   /**
    * Sets state and its argument together, so a reader that finds state 3 also finds the argument
    * that goes with it.
    */
   private void setWaitingState(int arg) {
      state = 3;
      stateArg = arg;
   }

   /**
    * Replaces intTable with whatever loadIntResource(18) returns, dropping any earlier table.
    */
   private void loadIntTable() {
      intTable = loadIntResource(18);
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
         input = new DataInputStream(getClass().getResourceAsStream(new String(path)));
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
            input.skipBytes(count);
         } catch (Exception e) {
         }
      }
   }
}
