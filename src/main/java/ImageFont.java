/*
 * Draws text from bitmap fonts whose glyphs all sit in one source image per font slot. loadImage
 * parses a packed byte table into per-glyph rectangles and offsets, a 256-entry character-to-glyph
 * map and line metrics, and setCurrent picks the slot the short overloads use. drawText shifts the
 * start point by the anchor, then walks the string, handing each glyph to drawImageChar, which
 * clips the whole image down to that glyph's cell. getTextWidth applies the same per-glyph
 * advance, so centered and right-anchored text lines up with what is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFont {
   private Image[] images;
   private short[][] metrics;
   /**
    * Per slot and glyph: [1] Y offset within the line, [2] width, [3] height, [4] left and [5]
    * right trims, [6] and [7] the glyph's position inside the image.
    */
   private short[][][] glyphs;
   /**
    * Maps a character code 0-255 to a glyph index, or -1 when the font has no glyph for it.
    */
   private short[][] charMap;
   private byte current = -1;
   private byte count;
   /**
    * Static, so every slot of every instance gets the same advance for unmapped characters.
    */
   private static byte spaceWidth = 5;
   
   public ImageFont(byte count) {
      this.count = count;
      this.images = new Image[this.count];
      this.metrics = new short[this.count][5];
      this.glyphs = new short[this.count][][];
      this.charMap = new short[this.count][256];
   }
   
   /**
    * Data layout: a glyph count, five header bytes, seven bytes per glyph, one character code per
    * glyph in glyph order, then optional pairs of character code and glyph index. Left, right and
    * spacing are read as signed bytes, the rest unsigned.
    */
   public void loadImage(byte fontType, Image src, byte[] dta) {
      this.images[fontType] = src;
      int p = 0;
      
      short charCount = (short) (dta[p++] & 0xFF);
      this.glyphs[fontType] = new short[charCount][8];
      
      short minY = (short) (dta[p++] & 0xFF);
      short minRight = (short) (dta[p++] & 0xFF);
      short minBottom = (short) (dta[p++] & 0xFF);
      short spacing = dta[p++];
      short maxY = (short) (dta[p++] & 0xFF);
      
      for (int i=0; i<charCount; i++) {
         this.glyphs[fontType][i][6] = (short) (dta[p++] & 0xFF); // XOffset
         this.glyphs[fontType][i][7] = (short) (dta[p++] & 0xFF); // YOffset
         this.glyphs[fontType][i][2] = (short) (dta[p++] & 0xFF);
         this.glyphs[fontType][i][3] = (short) (dta[p++] & 0xFF);
         this.glyphs[fontType][i][4] = dta[p++]; // Left
         this.glyphs[fontType][i][5] = dta[p++]; // Right
         this.glyphs[fontType][i][1] = (short) (dta[p++] & 0xFF); // Y
      }  
      
      // Clearing to -1 first means characters absent from this table fall back to the space
      // advance instead of keeping an earlier font's mapping.
      for (int i=0; i<this.charMap[fontType].length; i++) {
         this.charMap[fontType][i] = -1;
      }  
      
      for (short i=0; i<charCount; i++) {
         this.charMap[fontType][dta[p++] & 0xFF] = i;
      }

      // The array index is evaluated before the right side, so the first byte of each pair is the
      // character code and the second its glyph index.
      while (p < dta.length) { // Glyphs have been exhausted, add remaining special chars
         this.charMap[fontType][dta[p++] & 0xFF] = (short) (dta[p++] & 0xFF);
      }

      // The byte cast keeps only the low 8 bits, so the height must stay within 127. metrics[0] is
      // added after every glyph as spacing, and metrics[1] is the advance drawText uses for
      // unmapped characters.
      this.metrics[fontType][1] = spaceWidth;
      // Example: minY 2 and maxY 13 give a line height of 12.
      this.metrics[fontType][3] = (byte) ((maxY-minY) + 1);
      this.metrics[fontType][2] = 0;
      this.metrics[fontType][0] = spacing;
   }
   
   public void setCurrent(byte fontType) {
      this.current = fontType;
   }
   
   public byte getCurrent() {
      return this.current;
   }
   
   public short getCurrentHeight() {
      return this.metrics[this.current][3];
   }
   
   public short getHeight(byte fontType) {
      return this.metrics[fontType][3];
   }
   
   public short getSpaceWidth(byte fontType) {
      return this.metrics[fontType][1];
   }
   
   public int getTextWidth(String text) {
      return getTextWidth(this.current, text);
   }

   /**
    * Characters must be below 256. A glyph adds width - left - right + spacing; e.g. width 12,
    * left 1, right 2, spacing 0 gives 9. Characters mapped to -1 advance by metrics[1] plus the
    * spacing, as drawText draws them.
    */
   public int getTextWidth(int fontType, String text) {
      if (text == null) {
         return 0;
      }
      int pixels = 0;
      short ch = 0;
      
      for (int i=0; i<text.length(); i++) {
         ch = this.charMap[fontType][text.charAt(i)];
         pixels += (((ch < 0) ? this.metrics[fontType][1] : this.glyphs[fontType][ch][2] - this.glyphs[fontType][ch][5] - this.glyphs[fontType][ch][4]) + this.metrics[fontType][0]);
      }
      
      return pixels;
   }
      
   public void drawText(Graphics g, String text, int x, int y, int anchor) {
      drawText(g, this.current, text, x, y, anchor);
   }
   
   public void drawText(Graphics g, int fontType, String text, int x, int y, int anchor) {
      // current starts at -1, so drawing through the short overload before setCurrent ends here.
      if (fontType < 0) {
         System.out.println("No Font selected!");
         return;
      }
      
      if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) { // Horizontal centering
         x -= this.getTextWidth(fontType, text) >> 1;
      }
      if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) { // Vertical centering
         y -= this.metrics[fontType][3] >> 1;
      }
      if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
         x -= this.getTextWidth(fontType, text);
      }
      if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
         y -= this.metrics[fontType][3];
      }

      short ch;
      for (int i=0; i<text.length(); i++) {
         ch = this.charMap[fontType][text.charAt(i)];

         // sx pulls the cell left by its left trim. A cell lying wholly left of the clip is not
         // drawn, but x still advances. Example: x 10, left 1, width 12, right 2, spacing 0 gives
         // sx 9 and next x 19.
         int sx = x - (ch < 0 ? 0 : this.glyphs[fontType][ch][4]);
         int sxr = ch < 0 ? this.metrics[fontType][1] : this.glyphs[fontType][ch][2];
         if (sx + sxr > g.getClipX()) {
            drawImageChar(g, fontType, ch, sx, y);
         }
         x = sx + (sxr - (ch < 0 ? 0 : this.glyphs[fontType][ch][5]) + this.metrics[fontType][0]);

         // Once the pen passes the clip's right edge no later glyph can show, so the loop stops.
         if (x > (g.getClipX() + g.getClipWidth())) {
            break;
         }
      }
   }
   
   private void drawImageChar(Graphics g, int fontType, int charIndex, int sx, int sy) {
      // Unmapped characters arrive as -1 and draw nothing; drawText has already advanced past
      // them.
      if (charIndex < 0 || charIndex >= this.glyphs[fontType].length) {
         return;
      }
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int rectX = sx;
      int rectY;
      int rectX2 = rectX+this.glyphs[fontType][charIndex][2];
      int rectY2 = (rectY = sy+this.glyphs[fontType][charIndex][1])+this.glyphs[fontType][charIndex][3];
      
      if (rectX2 >= clipX && rectY2 >= clipY && rectX < clipX + clipW && rectY < clipY + clipH) { // We have an intersection
         int w = this.glyphs[fontType][charIndex][2];
         int h = this.glyphs[fontType][charIndex][3];
         
         // Narrows the cell to its overlap with the current clip, so the temporary clip never
         // widens what the caller allowed.
         if (rectX < clipX) {
             w -= clipX - rectX;
             rectX = clipX;
         }
         if (rectY < clipY) {
             h -= clipY - rectY;
             rectY = clipY;
         }
         if (rectX + w > clipX + clipW) {
             w = clipX + clipW - rectX;
         }
         if (rectY + h > clipY + clipH) {
             h = clipY + clipH - rectY;
         }

         // Drawing the whole font image offset by the glyph's image position leaves only this
         // glyph inside the temporary clip; restoring the caller's clip afterwards keeps later
         // drawing from being confined to this cell.
         g.setClip(rectX, rectY, w, h);
         g.drawImage(this.images[fontType], sx - (this.glyphs[fontType][charIndex][6]), sy + this.glyphs[fontType][charIndex][1] - (this.glyphs[fontType][charIndex][7]), Graphics.LEFT|Graphics.TOP);
         g.setClip(clipX, clipY, clipW, clipH);
      }
   }

   /**
    * After this the instance cannot draw or load.
    */
   public void release() {
      for (int i = 0; i < this.count; i++) {
         this.images[i] = null;
         this.metrics[i] = null;
         this.glyphs[i] = null;
      }
      this.images = null;
      this.metrics = null;
      this.glyphs = null;
   }

}
