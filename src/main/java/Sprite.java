/*
 * Loads one sprite entry from a shared byte array, turns its palette-indexed modules into RGB
 * images for each marked palette only when first needed, and draws frames and multi-line bitmap
 * text. load must run first, then setBounds marks the palettes that need images, and the first
 * drawModule after that builds all of them. style and spacing are state shared by paint and
 * drawText, so callers set them before drawing. A text line ends at byte 10, and byte 125 ends the
 * whole text even if bytes follow.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite and bitmap-font class: modules (palette-indexed pixel blocks) placed into
 * frames, drawn with one of several palettes; a font is a sprite whose modules are its glyphs.
 *
 * Binary format (one .dd entry; u8 unless marked, multi-byte values little-endian):
 *   M, then M x (w, h)                          modules
 *   F, then F x (n, n x (module, s8 x, s8 y))   frames: module placements; frame box = their union
 *   P, then P x (n, n x u32 ARGB)               palettes; colour index 0 is transparent
 *   M x (w*h palette indices, row by row)        module pixels
 *   G, then G x 4 bytes                          glyphTable (G = 0: not a font)
 * Glyph g (byte 33+g) is module glyphTable[4g]; its advance is glyphWidths[module] -
 * glyphTable[4g+1] + glyphTable[1]. glyphWidths[0] is the line height, and plus glyphTable[1]
 * the width of a space.
 */
final class Sprite {
	/** The width of every module (for a font: of every glyph image). */
	public byte[] glyphWidths;
	/** 4 bytes per glyph: module, signed trim, 2 unused. [1] is also the tracking. */
	public byte[] glyphTable;
	private byte[] heights;
	private byte[][] frames;
	private int[][] palettes;
	/**
	 * Kept so build can read module pixels later; load copies only the frames and the glyph table
	 * out of it.
	 */
	private byte[] data;
	/**
	 * Start in data of each module's w*h pixel bytes, found in load by summing the module sizes.
	 */
	private int[] pixelOffsets;
	private Image[][] images;
	/**
	 * Cleared when setBounds adds a palette, so the next drawModule rebuilds every marked palette.
	 */
	private boolean built;
	private int style;
	private int spacing;

	void load(byte[] data, int offset) {
		this.data = data;
		int p = offset;
		int m = data[p++] & 0xff;
		glyphWidths = new byte[m];
		heights = new byte[m];
		for (int i = 0; i < m; i++) {
			glyphWidths[i] = data[p++];
			heights[i] = data[p++];
		}
		frames = new byte[data[p++] & 0xff][];
		for (int i = 0; i < frames.length; i++) {
			// Each placement is 3 bytes, so a count of 2 copies 6 bytes.
			int n = 3 * (data[p++] & 0xff);
			frames[i] = new byte[n];
			System.arraycopy(data, p, frames[i], 0, n);
			p += n;
		}
		palettes = new int[data[p++] & 0xff][];
		for (int i = 0; i < palettes.length; i++) {
			palettes[i] = new int[data[p++] & 0xff];
			for (int c = 0; c < palettes[i].length; c++, p += 4) {
				// Little-endian, so bytes 00 00 FF FF give 0xFFFF0000.
				palettes[i][c] = (data[p] & 0xff) | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff) << 16 | (data[p + 3] & 0xff) << 24;
			}
		}
		images = new Image[palettes.length][];
		pixelOffsets = new int[m];
		for (int i = 0; i < m; i++) {
			// Pixel blocks follow the palettes back to back; a 3x2 module moves p on by 6.
			pixelOffsets[i] = p;
			p += (glyphWidths[i] & 0xff) * (heights[i] & 0xff);
		}
		// The count byte times 4 gives the table size, e.g. 94 glyphs take 376 bytes.
		glyphTable = new byte[(data[p++] & 0xff) << 2];
		System.arraycopy(data, p, glyphTable, 0, glyphTable.length);
	}

	/** Marks palette for build(). The callers always pass 0, -1, -1 (all modules) for the rest. */
	void setBounds(int palette, int firstModule, int lastModule, int unused) {
		// Only a palette with no array yet clears built, so repeated calls cause no rebuild.
		if (images[palette] == null) {
			images[palette] = new Image[glyphWidths.length];
			built = false;
		}
	}

	/** Makes the module images of every palette marked by setBounds (paint calls it if needed). */
	void build() {
		for (int p = 0; p < images.length; p++) {
			if (images[p] == null) {
				continue;
			}
			for (int i = 0; i < glyphWidths.length; i++) {
				int w = glyphWidths[i] & 0xff;
				int h = heights[i] & 0xff;
				// An empty module keeps a null image, which drawModule skips.
				if (w == 0 || h == 0) {
					continue;
				}
				int[] argb = new int[w * h];
				for (int k = 0; k < argb.length; k++) {
					int c = data[pixelOffsets[i] + k] & 0xff;
					// Index 0 always becomes ARGB 0, fully transparent, whatever entry 0 of the
					// palette holds.
					argb[k] = c == 0 ? 0 : palettes[p][c];
				}
				images[p][i] = Image.createRGBImage(argb, w, h, true);
			}
		}
		built = true;
	}

	/** Selects the palette that paint and drawText use. */
	void setStyle(int palette) {
		style = palette;
	}

	/** Sets the extra px between text lines. */
	void setSequence(int lineSpacing) {
		spacing = lineSpacing;
	}

	int getSequence() {
		return spacing;
	}

	/** Draws frame at x, y. The last three arguments are 0 at every call and are not used. */
	void paint(Graphics g, int frame, int x, int y, int unused1, int unused2, int unused3) {
		byte[] f = frames[frame];
		for (int i = 0; i < f.length; i += 3) {
			drawModule(g, f[i] & 0xff, x + f[i + 1], y + f[i + 2]);
		}
	}

	private void drawModule(Graphics g, int module, int x, int y) {
		// Builds lazily, on the first draw after a setBounds that added a palette.
		if (!built) {
			build();
		}
		Image im = images[style][module];
		if (im != null) {
			g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Left edge of the frame box, relative to the paint origin. */
	int frameX(int frame, int unused) {
		return box(frame, 0);
	}

	/** Top edge of the frame box, relative to the paint origin. */
	int frameY(int frame, int unused) {
		return box(frame, 1);
	}

	int frameWidth(int frame) {
		return box(frame, 2) - box(frame, 0);
	}

	int frameHeight(int frame) {
		return box(frame, 3) - box(frame, 1);
	}

	// side 0 left, 1 top, 2 right, 3 bottom edge of the union of the frame's modules.
	private int box(int frame, int side) {
		byte[] f = frames[frame];
		int edge = 0;
		for (int i = 0; i < f.length; i += 3) {
			// side & 1 reads the y offset for top and bottom and the x offset for left and right.
			int e = f[i + 1 + (side & 1)];
			if (side == 2) {
				e += glyphWidths[f[i] & 0xff] & 0xff;
			} else if (side == 3) {
				e += heights[f[i] & 0xff] & 0xff;
			}
			// The first placement seeds edge, then left and top keep the minimum and right and
			// bottom the maximum. Modules at x 0 (w 8) and x -2 (w 4) give left -2, right 8 and
			// width 10.
			if (i == 0 || (side < 2 ? e < edge : e > edge)) {
				edge = e;
			}
		}
		return edge;
	}

	/** Glyph index of an unsigned byte 33..255; the same for every font. */
	static int charIndex(int ch) {
		return ch - 33;
	}

	// Advance of byte ch; with icons, '|' is the width of icon frame iconFrames[k].
	private int advance(int ch, Sprite icons, int[] iconFrames, int k) {
		// Byte 124 is an icon only when icons is given; otherwise it advances like any glyph.
		if (ch == 124 && icons != null) {
			return icons.frameWidth(iconFrames[k]) + glyphTable[1];
		}
		if (ch == 32) {
			// glyphWidths[0] also sets the space: with 7 and tracking 1 a space moves 8 px.
			return (glyphWidths[0] & 0xff) + glyphTable[1];
		}
		// Control bytes take no room.
		if (ch < 32) {
			return 0;
		}
		int g = charIndex(ch) << 2;
		// For 'A' (65) the table is read at 128 and 129: module width 9, trim 1 and tracking 1
		// give 9.
		return (glyphWidths[glyphTable[g] & 0xff] & 0xff) - glyphTable[g + 1] + glyphTable[1];
	}

	// Width of the line that starts at pos; k is the index of its first icon.
	private int lineWidth(byte[] text, int pos, Sprite icons, int[] iconFrames, int k) {
		int w = 0;
		for (; pos < text.length && text[pos] != 10 && text[pos] != 125; pos++) {
			w += advance(text[pos] & 0xff, icons, iconFrames, k);
			if (text[pos] == 124) {
				k++;
			}
		}
		return w;
	}

	// Start of the line after the one at pos, or -1 if the text ends first.
	private static int nextLine(byte[] text, int pos) {
		while (pos < text.length && text[pos] != 10 && text[pos] != 125) {
			pos++;
		}
		// Returns -1 after byte 125 as well as at the end, so nothing after a 125 is ever measured
		// or drawn.
		return pos < text.length && text[pos] == 10 ? pos + 1 : -1;
	}

	/** Width of line number line (0 = first), or of the widest line for -1. '|' counts as a glyph. */
	int textWidth(byte[] text, int line) {
		int max = 0;
		// Walks lines until nextLine gives -1; a line number past the last one returns 0.
		for (int pos = 0, n = 0; pos >= 0; pos = nextLine(text, pos), n++) {
			int w = lineWidth(text, pos, null, null, 0);
			if (n == line) {
				return w;
			}
			if (w > max) {
				max = w;
			}
		}
		return line < 0 ? max : 0;
	}

	int textHeight(byte[] text) {
		int rows = 1;
		for (int pos = nextLine(text, 0); pos >= 0; pos = nextLine(text, pos)) {
			rows++;
		}
		// 3 rows with line height 10 and spacing 2 give 3*10 + 2*2 = 34.
		return rows * (glyphWidths[0] & 0xff) + (rows - 1) * spacing;
	}

	/** Top y that centres the text block on cy. */
	int textCenterY(byte[] text, int cy) {
		return cy - (textHeight(text) >> 1);
	}

	void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
		drawText(g, text, x, y, anchor, null, null);
	}

	/** Draws text at anchor (Graphics constants; horizontal per line); the k-th '|' is icon frame iconFrames[k]. */
	void drawText(Graphics g, byte[] text, int x, int y, int anchor, Sprite icons, int[] iconFrames) {
		int lineHeight = glyphWidths[0] & 0xff;
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= textHeight(text);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= textHeight(text) >> 1;
		}
		int k = 0;
		// Each line moves y down by line height plus spacing, and k carries across lines so icons
		// keep their order.
		for (int pos = 0; pos >= 0; pos = nextLine(text, pos), y += lineHeight + spacing) {
			int px = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				px -= lineWidth(text, pos, icons, iconFrames, k) >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				px -= lineWidth(text, pos, icons, iconFrames, k);
			}
			for (int i = pos; i < text.length && text[i] != 10 && text[i] != 125; i++) {
				int ch = text[i] & 0xff;
				if (ch == 124 && icons != null) {
					int f = iconFrames[k];
					// Puts the icon frame box's left edge at px and centres the box in the line:
					// (lineHeight - frame height) / 2, less the box's top offset.
					icons.paint(g, f, px - icons.frameX(f, 0), y + (lineHeight - icons.frameHeight(f) >> 1) - icons.frameY(f, 0), 0, 0, 0);
				} else if (ch > 32) {
					// Bytes 33..255 draw their glyph module; space and control bytes only advance
					// px.
					drawModule(g, glyphTable[charIndex(ch) << 2] & 0xff, px, y);
				}
				px += advance(ch, icons, iconFrames, k);
				if (ch == 124) {
					k++;
				}
			}
		}
	}
}
