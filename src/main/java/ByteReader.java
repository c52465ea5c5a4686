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
}
