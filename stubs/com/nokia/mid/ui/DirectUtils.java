// Stand-in for the Nokia UI API (which no registry serves), written from the program's calls.
// DirectGraphics is done with MIDP 2.0: a manipulation (flips first, then a counter-clockwise
// rotation) becomes a mirror and a clockwise rotation, as in Sprite.TRANS_*.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Direct(g);
	}

	static boolean mirrored(int manipulation) {
		return ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0) != ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0);
	}

	/** Clockwise quarter turns after the mirror: a vertical flip is a mirror and half a turn. */
	static int quarterTurns(int manipulation) {
		int cw = ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0 ? 180 : 0) + 360 - (manipulation & 0x1ff);
		return cw % 360 / 90;
	}

	private static final class Direct implements DirectGraphics {
		private static final int[] TRANS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
		private static final int[] TRANS_MIRROR = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
		private final Graphics g;

		Direct(Graphics g) {
			this.g = g;
		}

		public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
			int t = (mirrored(manipulation) ? TRANS_MIRROR : TRANS)[quarterTurns(manipulation)];
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
				int x, int y, int width, int height, int manipulation, int format) {
			if (format != TYPE_USHORT_4444_ARGB)
				throw new IllegalArgumentException("format " + format);
			boolean mirror = mirrored(manipulation);
			int turns = quarterTurns(manipulation);
			int w = turns % 2 == 0 ? width : height;
			int h = turns % 2 == 0 ? height : width;
			int[] argb = new int[width * height];
			for (int sy = 0; sy < height; sy++) {
				for (int sx = 0; sx < width; sx++) {
					int p = pixels[offset + sy * scanlength + sx];
					int c = ((p >> 12 & 15) * 0x11000000) | ((p >> 8 & 15) * 0x110000) | ((p >> 4 & 15) * 0x1100) | ((p & 15) * 0x11);
					if (!transparency)
						c |= 0xff000000;
					int mx = mirror ? width - 1 - sx : sx;
					int dx = turns == 0 ? mx : turns == 1 ? height - 1 - sy : turns == 2 ? width - 1 - mx : sy;
					int dy = turns == 0 ? sy : turns == 1 ? mx : turns == 2 ? height - 1 - sy : width - 1 - mx;
					argb[dy * w + dx] = c;
				}
			}
			// Cut to the clip first, as a phone does: the emulator's drawRGB does not clip.
			int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
			int right = Math.min(x + w, g.getClipX() + g.getClipWidth()), bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
			if (left < right && top < bottom)
				g.drawRGB(argb, (top - y) * w + left - x, w, left, top, right - left, bottom - top, true);
		}
	}
}
