/*
 * Draws text from fonts whose glyphs are sets of filled triangles, scaled by an 8.8 fixed-point
 * factor where 256 means unit size. load parses a packed big-endian table into per-font metrics,
 * glyph records, a point array, a triangle index array and a 256-entry character map, and makes
 * that font current. drawString offsets the start by the anchor, then steps through the
 * characters, handing each visible glyph to drawTriangles. A static mirror flag turns the layout
 * so text runs down the screen and each glyph is rotated a quarter turn.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class VectorFont {
	private short[][] metrics; // Metrics: [0]height, [1]baseline, [2]fixed spacing, [3]space, [4]letter spacing, [5]scale
	private short[][] points;
	private short[][] triangles;
	private short[][][] glyphs; //CharWidth 0, FontWidth 1, num Tri 2, start Tri 3
	private short[][] charMap;
	private byte current = -1;
	private byte count;
	private Font font;
	
	/**
	 * Set from the Graphics clip at the start of each drawString and read by its loops.
	 */
	private static int clipLeft, clipTop, clipRight, clipBottom;
	private static byte mirror = 0;

	
	public VectorFont(byte count) {
		this.count = count;
		this.metrics = new short[this.count][6];
		this.points = new short[this.count][];
		this.triangles = new short[this.count][];
		this.glyphs = new short[this.count][][];
		this.charMap = new short[this.count][256];
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}
		
	/**
	 * Layout: glyph count, 2-byte height, then baseline, fixed spacing and space bytes, 2 padding
	 * bytes, 4 bytes per glyph, a 2-byte point total, 2 padding bytes, points and triangle indices
	 * as 2-byte values, one character code per glyph, then pairs of character code and glyph
	 * index.
	 */
	public void load(byte fontType, byte[] vft) {
		// Load font data from byte buffer
		int p = 0;
		
		short charCount = (short) (vft[p++] & 0xFF);
		this.glyphs[fontType] = new short[charCount][4];

		this.metrics[fontType][0] = (short) ((vft[p++] & 0xFF) << 8 | (vft[p++] & 0xFF));
		this.metrics[fontType][1] = (short) (vft[p++] & 0xFF);
		this.metrics[fontType][2] = (short) (vft[p++] & 0xFF);
		this.metrics[fontType][3] = (short) (vft[p++] & 0xFF);
		this.metrics[fontType][4] = 0;
		// Scale is applied as value * scale >> 8, so -256 negates every coordinate until setScale
		// changes it.
		this.metrics[fontType][5] = -256;

		p += 2; // Padding
		
		short totalTriangles = 0;
		for (int t=0; t<charCount; t++) {
			this.glyphs[fontType][t][0] = (short) (vft[p++] & 0xFF);
			this.glyphs[fontType][t][1] = (short) (vft[p++] & 0xFF);
			short triangleCount = (short) ((vft[p++] & 0xFF) << 8 | (vft[p++] & 0xFF));
			this.glyphs[fontType][t][2] = triangleCount;
			// Each glyph records where its entries start in triangles: counts 6 and 9 give starts
			// 0 and 6.
			this.glyphs[fontType][t][3] = totalTriangles;
			totalTriangles += triangleCount;
		}

		short totalPoints = (short) ((vft[p++] & 0xFF) << 8 | (vft[p++] & 0xFF));
		p += 2; // Padding
		
		// totalPoints counts shorts, with x at even and y at odd positions.
		this.points[fontType] = new short[totalPoints];

		for (int i=0; i<totalPoints; i++) {
			this.points[fontType][i] = (short) ((vft[p++] & 0xFF) << 8 | (vft[p++] & 0xFF));
		}
		
		this.triangles[fontType] = new short[totalTriangles];
		for (int t=0; t<totalTriangles; t++) {
			this.triangles[fontType][t] = (short) ((vft[p++] & 0xFF) << 8 | (vft[p++] & 0xFF));
		}

		for (int i=0; i<this.charMap[fontType].length; i++) {
			this.charMap[fontType][i] = -1; // Reset CharMap
		}

		for (short i=0; i<charCount; i++) {
			this.charMap[fontType][vft[p++] & 0xFF] = i; // CharMap to Glyph data
		}
		
		while (p < vft.length) { // Glyphs have been exhausted, add remaining special chars
			this.charMap[fontType][vft[p++] & 0xFF] = (short) (vft[p++] & 0xFF);
		}
		
		this.current = fontType;
	}
	
	public void setCurrent(byte fontType) {
		this.current = fontType;
	}

	public void setScale(int scl) {
		// Affects only the current font; 512 draws at double size.
		this.metrics[current][5] = (short) scl;
	}
	
	public int getTextWidth(String text) {
		return getTextWidth(this.current, text);
	}

	public int getTextWidth(int fontType, String text) {
		if (text == null) {
			return 0;
		}
		int pixels = 0;
		short charVector = 0;
		
		for (int i=0; i<text.length(); i++) {
			charVector = this.charMap[fontType][text.charAt(i)];
			// The shift is applied per character, so rounding accumulates. With scale 256, [0] 1,
			// [1] 10 and spacing 0 a glyph adds 9; an unmapped character adds the space width
			// metrics[3].
			pixels += (((charVector < 0) ? this.metrics[fontType][3] : this.glyphs[fontType][charVector][1] - this.glyphs[fontType][charVector][0]) + this.metrics[fontType][4]) * this.metrics[fontType][5] >> 8;
		}
		return pixels;
	}
		
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawString(g, this.current, text, x, y, anchor);
	}
	
	public void drawString(Graphics g, int fontType, String text, int x, int y, int anchor) {	
		clipLeft = g.getClipX();
		clipTop = g.getClipY();
		clipRight = clipLeft + g.getClipWidth();
		clipBottom = clipTop + g.getClipHeight();

		if (fontType < 0) {
			return;
		}
		
		// Mirrored, the anchors shift the other axis: HCENTER and RIGHT move y, TOP and VCENTER
		// move x.
		if (mirror == 0) {
			if ((anchor & Graphics.TOP) == Graphics.TOP) {
				y += (this.metrics[fontType][0] * this.metrics[fontType][5]) >> 8;
			}
			if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
				y -= (this.metrics[fontType][1] * this.metrics[fontType][5]) >> 8;
			}
			if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) { // Horizontal centering
				x -= this.getTextWidth(fontType, text) >> 1;
			}
			if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) { // Vertical centering
				y += ((this.metrics[fontType][0] >> 1) * this.metrics[fontType][5]) >> 8;
			}
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
				x -= this.getTextWidth(fontType, text);
			}
		} else {
			// Mirrored
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
				y -= (this.metrics[fontType][0] * this.metrics[fontType][5]) >> 8;
			}
			if ((anchor & Graphics.TOP) == Graphics.TOP) {
				x -= (this.metrics[fontType][0] * this.metrics[fontType][5]) >> 8;
			}
			if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) { // Horizontal centering
				y -= this.getTextWidth(fontType, text) >> 1;
			}
			if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) { // Vertical centering
				x -= ((this.metrics[fontType][0] >> 1) * this.metrics[fontType][5]) >> 8;
			}
		}
		
		short charVector = 0;
		// height holds the scaled space width, used as the advance for unmapped characters.
		int height = (this.metrics[fontType][3] * this.metrics[fontType][5]) >> 8;
		int len = text.length();

		if (mirror == 0) {
			for (int i=0; i<len; i++) {
				charVector = this.charMap[fontType][text.charAt(i)];
				// Example at scale 256 with letter spacing 0: x 20, [0] 1, [1] 10 gives cx 19 and
				// next x 29, the 9 pixels getTextWidth counts. Glyphs ending left of the clip
				// still advance.
				int cx = x - (charVector < 0 ? 0 : (this.glyphs[fontType][charVector][0] * this.metrics[fontType][5]) >> 8);
				int cxr = (charVector < 0 ? height : (this.glyphs[fontType][charVector][1] * this.metrics[fontType][5]) >> 8);
				if (cx + cxr > clipLeft) {
					drawTriangles(g, fontType, charVector, cx, y);
				}
				x = cx + (cxr - (charVector < 0 ? 0 : this.metrics[fontType][4]));

				if (x > clipRight) {
					break;
				}
			}
		} else {
			// Same stepping along y, so text runs downward and stops below the clip's bottom edge.
			for (int i=0; i<len; i++) {
				charVector = this.charMap[fontType][text.charAt(i)];
				int cyr = (charVector < 0 ? height : (this.glyphs[fontType][charVector][1] * this.metrics[fontType][5]) >> 8);
				int cy = y - (charVector < 0 ? 0 : (this.glyphs[fontType][charVector][0] * this.metrics[fontType][5]) >> 8);
				if (cy + cyr > clipTop) {
					drawTriangles(g, fontType, charVector, x, cy);
				}
				y = cy + (cyr - (charVector < 0 ? 0 : this.metrics[fontType][4]));

				if (y > clipBottom) {
					break;
				}
			}
		}
	}

	private void drawTriangles(Graphics g, int fontType, int charVector, int x, int y) {
		if (charVector < 0 || charVector >= this.glyphs[fontType].length) {
			return;
		}
		int tp = this.glyphs[fontType][charVector][3];
		// Each triangle takes three vertex indices, so cp is the number of triangles.
		int cp = this.glyphs[fontType][charVector][2] / 3;
		
		if (mirror == 0) {
			// Arguments are evaluated left to right, so each x and y pair reads the same index
			// before tp++ moves on. Vertex k reads points 2k and 2k+1, scaled and added to the pen
			// position.
			for (int t = 0; t < cp; t++) {
				g.fillTriangle(x + ((this.points[fontType][(this.triangles[fontType][tp] << 1)] * this.metrics[fontType][5]) >> 8), y + ((this.points[fontType][(this.triangles[fontType][tp++] << 1) + 1] * this.metrics[fontType][5]) >> 8),
						x + ((this.points[fontType][(this.triangles[fontType][tp] << 1)] * this.metrics[fontType][5]) >> 8), y + ((this.points[fontType][(this.triangles[fontType][tp++] << 1) + 1] * this.metrics[fontType][5]) >> 8),
						x + ((this.points[fontType][(this.triangles[fontType][tp] << 1)] * this.metrics[fontType][5]) >> 8), y + ((this.points[fontType][(this.triangles[fontType][tp++] << 1) + 1] * this.metrics[fontType][5]) >> 8));
			}
		} else {
			// The screen x comes from the point's y times the negated scale and the screen y from
			// its x: point (3, 5) at scale 256 lands at x - 5, y + 3.
			for (int t = 0; t < cp; t++) {
				g.fillTriangle(x + ((this.points[fontType][(this.triangles[fontType][tp] << 1) + 1] * -this.metrics[fontType][5]) >> 8), y + ((this.points[fontType][(this.triangles[fontType][tp++] << 1)] * this.metrics[fontType][5]) >> 8),
						x + ((this.points[fontType][(this.triangles[fontType][tp] << 1) + 1] * -this.metrics[fontType][5]) >> 8), y + ((this.points[fontType][(this.triangles[fontType][tp++] << 1)] * this.metrics[fontType][5]) >> 8),
						x + ((this.points[fontType][(this.triangles[fontType][tp] << 1) + 1] * -this.metrics[fontType][5]) >> 8), y + ((this.points[fontType][(this.triangles[fontType][tp++] << 1)] * this.metrics[fontType][5]) >> 8));
			}
		}
	}
	
	/**
	 * mirror is static, so this switches every VectorFont instance.
	 */
	public void setMirror(byte _mirror) {
		mirror = _mirror;
	}
}
