import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder art, palettes and sounds into the folder named by its argument, in the
 * formats MainCanvas and SoundPlayer read. Missing art is a blank placeholder: flat images with a
 * border, solid chunks, one colour per palette row.
 */
public class ArtGen {
	static File dir;

	public static void main(String[] args) throws Exception {
		dir = new File(args[0]);
		dir.mkdirs();
		images();
		palettes();
		car();
		previews();
		menuSprites();
		hud();
		raceObjects();
		sounds();
	}

	// Images (loadImage): name, width, height, colour.
	static final int[][] IMAGES = {
		{14, 208, 208, 0x556677}, {25, 208, 208, 0x665577}, {20, 208, 208, 0x4f6f5f}, {47, 208, 208, 0x5f5f7f},
		{55, 208, 36, 0x7f6f4f}, {33, 169, 94, 0x6f7f8f}, {34, 208, 220, 0x8f7f6f},
		{35, 69, 90, 0x8f6f6f}, {36, 69, 90, 0x6f8f6f}, {37, 69, 90, 0x6f6f8f}, {38, 69, 90, 0x8f8f6f},
		{26, 120, 60, 0x7f5f5f}, {27, 120, 60, 0x5f7f5f}, {28, 120, 60, 0x5f5f7f}, {29, 120, 60, 0x7f7f5f},
		{8, 208, 34, 0x404048}, {18, 208, 38, 0x3f4f5f}, {16, 208, 18, 0x3f4f5f},
		{30, 294, 168, 0x707070}, {31, 294, 168, 0x787068},
		{39, 176, 96, 0x6f8faf}, {40, 176, 96, 0x7f9fbf}, {41, 176, 96, 0x8f9faf}, {42, 176, 96, 0x6f7f9f},
		{43, 176, 96, 0x9f8f9f}, {44, 176, 96, 0x7faf9f}, {45, 176, 96, 0x5f6f8f}, {46, 176, 96, 0xaf9f8f}};

	// A flat fill with a 1-pixel darker border.
	static void images() throws Exception {
		for (int[] d : IMAGES) {
			BufferedImage img = new BufferedImage(d[1], d[2], BufferedImage.TYPE_INT_RGB);
			int dark = (d[3] >> 1) & 0x7f7f7f;
			for (int y = 0; y < d[2]; y++)
				for (int x = 0; x < d[1]; x++)
					img.setRGB(x, y, x == 0 || y == 0 || x == d[1] - 1 || y == d[2] - 1 ? dark : d[3]);
			ImageIO.write(img, "png", new File(dir, "" + d[0]));
		}
	}

	/**
	 * /24 (loadFrames): blocks at fixed byte offsets, each s16 width, s16 rows, then rows x 16
	 * ARGB4444 entries. Index 0 is transparent, 1 the row's colour, 2 a darker border, 3..14 other
	 * colours, 15 white.
	 */
	static void palettes() throws Exception {
		int[][] blocks = {{0, 4}, {144, 3}, {288, 4}, {432, 13}, {864, 10}};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int b = 0; b < blocks.length; b++) {
			while (out.size() < blocks[b][0])
				out.writeByte(0);
			out.writeShort(16);
			out.writeShort(blocks[b][1]);
			for (int r = 0; r < blocks[b][1]; r++) {
				int seed = b * 16 + r;
				out.writeShort(0);
				out.writeShort(argb4444(seed, 0.45f, 0.8f));
				out.writeShort(argb4444(seed, 0.45f, 0.45f));
				for (int i = 3; i < 15; i++)
					out.writeShort(argb4444(seed + i * 7, 0.5f, 0.7f));
				out.writeShort(0xffff);
			}
		}
		write("24", bytes.toByteArray());
	}

	static int argb4444(int seed, float sat, float bright) {
		int rgb = Color.HSBtoRGB(seed * 0.618034f % 1f, sat, bright);
		return 0xf000 | (rgb >> 12 & 0xf00) | (rgb >> 8 & 0xf0) | (rgb >> 4 & 0xf);
	}

	/**
	 * One packed-frame file (loadLevelData): a header of ten shorts, the chunks (depth 4, or a
	 * 0x4000 reference to an earlier chunk), then the anims, each a list of sprites of one
	 * placement.
	 */
	static class Frames {
		ByteArrayOutputStream chunkBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream animBytes = new ByteArrayOutputStream();
		DataOutputStream chunks = new DataOutputStream(chunkBytes);
		DataOutputStream anims = new DataOutputStream(animBytes);
		int nChunks, nAnims, nSprites;

		/** A chunk of w x h 4-bit palette indices, drawn at (x + xoff, y + yoff). */
		void chunk(int w, int h, int xoff, int yoff, int[] pixels) throws Exception {
			chunks.writeShort((pixels.length + 3) / 4);
			chunks.writeShort(w << 8 | h);
			chunks.writeShort(xoff);
			chunks.writeShort(yoff);
			for (int i = 0; i < pixels.length; i += 4) {
				int s = 0;
				for (int n = 0; n < 4 && i + n < pixels.length; n++)
					s |= (pixels[i + n] & 15) << 4 * n;
				chunks.writeShort(s);
			}
			nChunks++;
		}

		/** A solid chunk of colour fill with a 1-pixel border of colour border. */
		void box(int w, int h, int xoff, int yoff, int fill, int border) throws Exception {
			int[] pixels = new int[w * h];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = i % w == 0 || i < w || i % w == w - 1 || i >= w * (h - 1) ? border : fill;
			chunk(w, h, xoff, yoff, pixels);
		}

		/** A chunk with the metrics and pixels of the earlier chunk of. */
		void share(int of) throws Exception {
			chunks.writeShort(0x4000 | of);
			nChunks++;
		}

		/** An anim of one sprite per chunk, each one placement at (dx, dy). */
		void anim(int dx, int dy, int... chunk) throws Exception {
			anims.writeShort(chunk.length << 8);
			for (int c : chunk) {
				anims.writeShort(0x1000);
				anims.writeShort(dx);
				anims.writeShort(dy);
				anims.writeShort(c);
			}
			nAnims++;
			nSprites += chunk.length;
		}

		void write(String name) throws Exception {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// unused, unused, depth, chunks, anims, sprites, placements (one per sprite), 3 unused
			for (int v : new int[] {0, 0, 4, nChunks, nAnims, nSprites, nSprites, 0, 0, 0})
				out.writeShort(v);
			chunkBytes.writeTo(out);
			animBytes.writeTo(out);
			ArtGen.write(name, bytes.toByteArray());
		}
	}

	/** /5, map 7: the race car, bottom-centred; 8 lean anims of 3 frames, all one chunk. */
	static void car() throws Exception {
		Frames f = new Frames();
		f.box(24, 16, -12, -16, 1, 2);
		for (int a = 0; a < 8; a++)
			f.anim(0, 0, 0, 0, 0);
		f.write("5");
	}

	/**
	 * /21, maps 3-6: car previews, sprite 0 drawn at (47, top of the /33 strip + 2). Packed chunks
	 * must not cross the screen edge (the emulator's drawRGB throws), so the preview sits at x 88-120,
	 * which is wholly on or off the screen at each step of the 161-pixel slide.
	 */
	static void previews() throws Exception {
		Frames f = new Frames();
		f.box(32, 20, 0, 0, 1, 2);
		f.anim(41, 35, 0);
		f.write("21");
	}

	/**
	 * /22, map 2: menu sprites, sprite n = chunk n, drawn from their top left. 0-14 and 29 are the
	 * level pictures, drawn in a group's quarter (8 or 112, 18 or 81) or at (60, y) in a 103 x 62 box,
	 * so each is one piece of a 4 x 2 grid of 88 x 56; 15 and 20-24 are 15 x 13 icons; 16-19 the car
	 * slots, 25 the cursor behind a slot and 26, 27 the end caps of the select bar (drawn at x -8 and
	 * 162, so moved 10 pixels right to stay on the screen).
	 */
	static void menuSprites() throws Exception {
		Frames f = new Frames();
		for (int n = 0; n < 15; n++)
			f.box(21, 26, n % 4 * 22, n / 4 % 2 * 28, 1, 2);
		f.box(15, 13, 0, 0, 1, 2);
		f.box(28, 21, 1, 2, 1, 2);
		for (int n = 17; n < 25; n++)
			f.share(n < 20 ? 16 : 15);
		f.box(30, 25, 0, 0, 1, 2);
		f.box(20, 21, 10, 2, 1, 2);
		f.share(26);
		f.share(15);
		f.share(13);
		int[] sprites = new int[30];
		for (int n = 0; n < 30; n++)
			sprites[n] = n;
		f.anim(0, 0, sprites);
		f.write("22");
	}

	// 3 x 5 digit glyphs 0-9 and ':', rows of 3 bits from the top, leftmost pixel in bit 2.
	static final int[] GLYPHS = {075557, 026222, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717, 02020};

	/** A glyph at scale s in a w x h chunk; index 15 (white) on transparent. */
	static void glyph(Frames f, int g, int s, int w, int h) throws Exception {
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (x / s < 3 && y / s < 5 && (GLYPHS[g] >> (4 - y / s) * 3 + 2 - x / s & 1) != 0)
					pixels[y * w + x] = 15;
		f.chunk(w, h, 0, 0, pixels);
	}

	/**
	 * /17, map 8: HUD and menu chunks, no sprites. 0-7 softkeys and markers (y 183 and 195), 13-15
	 * and 39 HUD icons, 16-25 digits with an 8-pixel step, 26-35 digits with a 5-pixel step and 36
	 * ':', 37 the heat gauge (indices 0-4 only), 38 the boost bar.
	 */
	static void hud() throws Exception {
		Frames f = new Frames();
		for (int n = 0; n < 8; n++)
			f.box(11, 11, 0, 0, 3 + n, 2);
		for (int n = 8; n < 13; n++)
			f.share(0);
		for (int n = 13; n < 16; n++)
			f.box(13, 11, 0, 0, n - 12, 2);
		for (int n = 0; n < 10; n++)
			glyph(f, n, 2, 7, 10);
		for (int n = 0; n < 10; n++)
			glyph(f, n, 1, 4, 5);
		glyph(f, 10, 1, 2, 5);
		f.box(23, 13, 0, 0, 1, 2);
		f.box(43, 15, 0, 0, 1, 2);
		f.box(13, 11, 0, 0, 3, 2);
		f.write("17");
	}

	/**
	 * /23, map 9: race objects. 27 anims of 9 sprites, sprite k the k-th of 9 bottom-centred squares
	 * shrinking from 16 pixels (0 nearest). Chunks 0-8 hold the squares and every other chunk refers
	 * to one; each anim takes 9 chunks that one palette prebuilds, so an object keeps its colour.
	 * 90-92 are the start announcements, 96 x 20.
	 */
	static void raceObjects() throws Exception {
		int[] starts = {0, 9, 18, 27, 36, 45, 54, 63, 72, 81, 93, 102, 111, 120, 129, 138, 147, 163, 179};
		int[] size = new int[189];
		for (int s : starts)
			for (int k = 0; k < 9; k++)
				size[s + k] = k;
		Frames f = new Frames();
		for (int k = 0; k < 9; k++) {
			int w = (16 * (9 - k) + 4) / 9;
			f.box(w, w, -w / 2, -w, 1, 2);
		}
		for (int n = 9; n < 189; n++)
			if (n == 90)
				f.box(96, 20, -48, 0, 1, 2);
			else if (n == 91 || n == 92)
				f.share(90);
			else
				f.share(size[n]);
		for (int a = 0; a < 27; a++) {
			int s = starts[a % starts.length];
			f.anim(0, 0, s, s + 1, s + 2, s + 3, s + 4, s + 5, s + 6, s + 7, s + 8);
		}
		f.write("23");
	}

	/** Type 0 MIDI files of three notes for the audio/midi sounds, silent AMR files for the rest. */
	static void sounds() throws Exception {
		String[] midi = {"19", "56", "58", "15"};
		for (int i = 0; i < midi.length; i++) {
			int n = 60 + i * 2;
			byte[] track = {0, (byte) 0xc0, 0, 0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0,
				0, (byte) 0x90, (byte) (n + 4), 100, 48, (byte) 0x80, (byte) (n + 4), 0,
				0, (byte) 0x90, (byte) (n + 7), 100, 96, (byte) 0x80, (byte) (n + 7), 0, 0, (byte) 0xff, 0x2f, 0};
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBytes("MThd");
			out.writeInt(6);
			out.writeShort(0);
			out.writeShort(1);
			out.writeShort(96);
			out.writeBytes("MTrk");
			out.writeInt(track.length);
			out.write(track);
			write(midi[i], bytes.toByteArray());
		}
		// "#!AMR\n" and ten NO_DATA frames (0x7C)
		byte[] amr = {'#', '!', 'A', 'M', 'R', '\n', 0x7c, 0x7c, 0x7c, 0x7c, 0x7c, 0x7c, 0x7c, 0x7c, 0x7c, 0x7c};
		for (String name : new String[] {"0", "1", "2", "3", "4", "6", "7", "9", "10", "11", "12", "13", "57", "32"})
			write(name, amr);
	}

	static void write(String name, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(data);
		}
	}
}
