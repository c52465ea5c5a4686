public final class ByteReader {
  byte[] data;
  int pos;

  public ByteReader(byte[] data) {
    this.data = data;
    this.pos = 0;
  }

  /**
   * Masks to 0..255 so negative bytes are not sign-extended; running past the array end throws.
   */
  public final int readUByte() {
    return this.data[this.pos++] & 0xff;
  }

  /**
   * Big-endian: the first byte read is the most significant.
   */
  public final int readInt() {
    return this.readUByte() << 24 | this.readUByte() << 16 | this.readUByte() << 8 | this.readUByte();
  }

  public final byte readByte() {
    return this.data[this.pos++];
  }

  public final short readShort() {
    return (short)(this.readUByte() << 8 | this.readUByte());
  }

  public final long readUnsignedInt() {
    return (long)this.readInt() & 0xffffffffL;
  }

  public final long readLong() {
    return (long)this.readInt() << 32 | this.readUnsignedInt();
  }

  /**
   * One byte 0..127, or two bytes with the top bit of the first set: 0x8000 | value.
   */
  public final int readCompactShort() {
    int b = this.readUByte();
    if (b < 0x80) {
      return b;
    }
    return (b & 0x7f) << 8 | this.readUByte();
  }

  /**
   * 0xxxxxxx: 7 bits; 10xxxxxx + 1 byte: 14 bits; 110xxxxx + 2 bytes: 21 bits; otherwise the
   * first byte is a marker followed by a full 4-byte int.
   */
  public final int readCompactInt() {
    int b = this.readUByte();
    if (b < 0x80) {
      return b;
    }
    if (b < 0xc0) {
      return (b & 0x3f) << 8 | this.readUByte();
    }
    if (b < 0xe0) {
      return (b & 0x1f) << 16 | this.readUByte() << 8 | this.readUByte();
    }
    return this.readInt();
  }

  /**
   * Reads byteLen bytes as text; mode 0 is UTF-8, any other mode reads one char per byte.
   */
  public final String readString(int mode, int byteLen) {
    if (byteLen <= 0) {
      return "";
    }
    byte[] bytes = new byte[byteLen];
    this.readBytes(bytes, byteLen);
    if (mode == 0) {
      return GameUtils.fromBytes(bytes, "UTF-8");
    }
    char[] chars = new char[byteLen];
    for (int i = 0; i < byteLen; i++) {
      chars[i] = (char)(bytes[i] & 0xff);
    }
    return new String(chars);
  }

  /**
   * A short byte length followed by that many UTF-8 bytes.
   */
  public final String readUtf() {
    return this.readString(0, this.readShort() & 0xffff);
  }

  public final void readBytes(byte[] target, int length) {
    System.arraycopy(this.data, this.pos, target, 0, length);
    this.pos += length;
  }

  public final void setData(byte[] data) {
    this.data = data;
  }

  public final void setPos(int pos) {
    this.pos = pos;
  }
}
