/*
 * Loads a bitmap font from a byte array and draws single characters with it, turning each glyph's
 * packed 1-bit data into an RGB image, optionally with a one-pixel outline or shadow in baseColor.
 * load must run first: it fills charCodes, the optional widths and bitmap. drawChar then uses
 * findGlyph to turn a character into a byte offset in bitmap, unpacks those bits into the shared
 * pixels buffer, pads them for the chosen style and builds an Image. Rendered images go into a
 * 64-slot static cache shared by every GlyphFont instance, keyed on character, drawing colour,
 * baseColor and style.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GlyphFont
{
  /**
   * Character code of each glyph in file order; its position is the glyph's index into widths and,
   * times glyphBytes, into bitmap.
   */
  private char[] charCodes;
  byte bitmap[];
  byte glyphBytes;
  byte size;
  int baseColor;
  byte style;
  int[] widths;
  int[] pixels;
  

  public final void load(byte[] data)
  {
    ByteReader reader = new ByteReader(data);
    
    // A first byte of 0 means each glyph record also carries a four-byte int that is stored in
    // widths.
    boolean hasWidths = reader.readUByte() == 0;
    this.size = (byte)reader.readUByte();
    int count = reader.readInt();

    charCodes = new char[count];
    if (hasWidths)
      widths = new int[count];
    for (int j = 0; j < count; j++)
    {
      charCodes[j] = (char)(reader.readUByte() << 8 | reader.readUByte());
      if (hasWidths)
        widths[j] = reader.readInt();
    }
    // Bytes per glyph, the size*size bit count rounded up to whole bytes: size 10 gives 100 bits,
    // so 12 + 1 = 13 bytes.
    this.glyphBytes = (byte)(this.size * this.size / 8 + (this.size * this.size % 8 != 0 ? 1 : 0));

    pixels = new int[this.size * this.size];

    bitmap = new byte[this.glyphBytes * count];
    try
    {
      reader.readBytes(this.bitmap, this.bitmap.length);
    }
    catch (Exception ex)
    {
    }
    reader.setPos(0);
    reader.setData(null);
  }

  public final int findGlyph(char c)
  {
    int glyphIndex = -1;

    for (int k = 0; k < this.charCodes.length; k++)
    {
      if (this.charCodes[k] == c)
      {
        glyphIndex = k;
        break;
      }
    }
    // Turns the glyph index into its byte offset in bitmap, e.g. index 3 with 13-byte glyphs gives
    // 39; index 0 maps to 0 either way, and a missing character stays -1.
    return (glyphIndex > 0 ? glyphIndex * this.glyphBytes : glyphIndex);
  }

  public final void fillPixel(int[] pixelBuffer, int x)
  {
    // Only pixels whose alpha byte is 0 are filled, so opaque glyph pixels are never covered by
    // the outline colour.
    if ((pixelBuffer[x] & 0xFF000000) == 0)
      pixelBuffer[x] = baseColor;
  }
  // Round-robin cache of rendered glyphs; cachedChars holds one char per slot ('\0' = empty).
  public static int cacheSize = 64;
  public static int cacheIndex;
  public static Image[] cachedImages = new Image[cacheSize];
  public static String cachedChars = new String(new char[cacheSize]);
  public static int[] cachedColors = new int[cacheSize];
  public static int[] cachedBaseColors = new int[cacheSize];
  public static int[] cachedStyles = new int[cacheSize];

  public final void drawChar(Graphics graphics, char c, int x, int y, int anchor)
  {

    if ((x < 0) || (x > 640) || (y < 0) || (y > 360))
    {
      return;
    }

    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();

    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();

    if (x + this.size < clipX)
      return;
    if (x > clipX + clipWidth)
      return;
    if (y + this.size < clipY)
      return;
    if (y > clipY + clipHeight)
      return;

    int currentColor = graphics.getColor() | 0xFF000000;
    // The cache is keyed on baseColor too.
    int currentBaseColor = this.baseColor;
    int currentStyle = this.style;
    Image image = null;

    int cachedIndex = cachedChars.indexOf(c);

    if (cachedIndex >= 0)
    {
      if ((cachedColors[cachedIndex] != currentColor)
              || (cachedBaseColors[cachedIndex] != currentBaseColor)
              || (cachedStyles[cachedIndex] != currentStyle))
      {

        // The first slot holding c has other attributes, so the later slots holding c are searched
        // for an exact match; once indexOf finds none it returns -1, the loop ends and missing
        // stays true.
        boolean missing = true;
        while ((cachedIndex >= 0) && (cachedIndex < cacheSize))
        {
          cachedIndex = cachedChars.indexOf(c, cachedIndex);
          if (cachedIndex < 0)
            continue;
          if ((cachedColors[cachedIndex] == currentColor)
                  && (cachedBaseColors[cachedIndex] == currentBaseColor)
                  && (cachedStyles[cachedIndex] == currentStyle))
          {
            missing = false;

            break;
          }

          cachedIndex++;
        }

        if (missing)
        {
          cachedIndex = -1;
        }
      }

    }

    if (cachedIndex >= 0)
      image = cachedImages[cachedIndex];

    if (image != null)
    {
      graphics.drawImage(image, x, y, anchor);
      return;
    }
    
    int idx = findGlyph(c);
    if (idx < 0) {
      // If '?' is absent too, idx stays -1, the bitmap read below throws and the empty catch
      // leaves the character undrawn.
      idx = findGlyph('?');
    }

    try
    {
      int pixel=0;
      int color = currentColor;
      int style = currentStyle;
      
      // Bits are unpacked least significant first, filling pixels row by row; a set bit becomes
      // the opaque drawing colour and a clear bit 0, which the RGB image treats as fully
      // transparent.
      for (int idx2 = idx; idx2 < idx + this.glyphBytes; idx2++)
      {
        byte bit = this.bitmap[idx2];
        for (int j2 = 0; j2 < 8; j2++)
        {
          if (pixel + 1 >= this.pixels.length) {
            break;
          }
          this.pixels[pixel++] = ((bit & 1 << j2) != 0 ? color : 0);
        }
      }

      int[] pixels = this.pixels;
      int size = this.size;

      // A style of -1 or below draws the bare glyph; any other value pads it by one pixel on each
      // side into a (size + 2)-square buffer.
      if (style > -1)
      {
        pixels = this.pixels;
        size = this.size;
        int dest = this.size + 2;

        int[] bordered = new int[dest * dest];
        for (int row = 0; row < size; row++)
        {
          for (int col = 0; col < size; col++)
          {
            int src = row * size + col;
            if (pixels[src] == 0)
            {
              continue;
            }

            // Glyph pixel (row, col) moves to (row + 1, col + 1); with size 12 the buffer is 14
            // wide, so (0, 0) lands at index 15 and a style-0 fill goes to 2 * 14 + 2 = 30, one
            // step down and right.
            bordered[(row + 1) * dest + col + 1] = pixels[src];

            // Style 4 outlines all four neighbours in baseColor; styles 0 to 3 add one shadow
            // pixel down-right, down-left, up-left or up-right. Glyph pixels are copied straight
            // in and fills skip opaque pixels, so the glyph always ends on top.
            if (style == 4)
            {
              fillPixel(bordered, row * dest + col + 1);
              fillPixel(bordered, row * dest + col + 1);
              fillPixel(bordered, (row + 2) * dest + col + 1);
              fillPixel(bordered, (row + 1) * dest + col);
              fillPixel(bordered, (row + 1) * dest + col + 2);
            }
            else if (style == 0)
            {
              fillPixel(bordered, (row + 2) * dest + col + 2);
            }
            else if (style == 1)
            {
              fillPixel(bordered, (row + 2) * dest + col);
            }
            else if (style == 2)
            {
              fillPixel(bordered, row * dest + col);
            }
            else if (style == 3)
            {
              fillPixel(bordered, row * dest + col + 2);
            }

          }

        }

        pixels = bordered;
        size = this.size + 2;
      }

      Image glyphImage = Image.createRGBImage(pixels, size, size, true);

      // The slot is advanced before writing, so slots are reused in turn and the 65th new image
      // overwrites the first one stored.
      cacheIndex = (cacheIndex + 1) % cacheSize;

      StringBuffer cacheBuffer = new StringBuffer(cachedChars);
      cacheBuffer.setCharAt(cacheIndex, c);
      cachedChars = cacheBuffer.toString();

      cachedColors[cacheIndex] = currentColor;
      cachedBaseColors[cacheIndex] = this.baseColor;
      cachedStyles[cacheIndex] = currentStyle;
      cachedImages[cacheIndex] = glyphImage;

      graphics.drawImage(glyphImage, x, y, anchor);
    }

    catch (Exception localException)
    {
    }

  }
}
