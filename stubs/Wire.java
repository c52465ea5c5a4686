// Stand-in for the game's server: the body encoding the client's PacketHandler and ByteReader use
// (big-endian; str = short length + UTF-8, bstr = byte length + UTF-8, cshort, cint).
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Writes a packet body. */
final class Out {
  private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

  Out b(int v) {
    buf.write(v);
    return this;
  }

  Out bool(boolean v) {
    return b(v ? 1 : 0);
  }

  Out s(int v) {
    return b(v >> 8).b(v);
  }

  Out i(int v) {
    return s(v >> 16).s(v);
  }

  Out l(long v) {
    return i((int) (v >> 32)).i((int) v);
  }

  Out str(String t) {
    byte[] u = t.getBytes(StandardCharsets.UTF_8);
    s(u.length);
    buf.write(u, 0, u.length);
    return this;
  }

  Out bstr(String t) {
    byte[] u = t.getBytes(StandardCharsets.UTF_8);
    b(u.length);
    buf.write(u, 0, u.length);
    return this;
  }

  /** One byte 0..127, or two bytes 0x8000 | v. */
  Out cs(int v) {
    return v < 128 ? b(v) : s(0x8000 | v);
  }

  /** One byte 0..127, 10xxxxxx + a byte, 110xxxxx + 2 bytes, or 0xE0 + a full int. */
  Out ci(int v) {
    if (v >= 0 && v < 0x80) {
      return b(v);
    }
    if (v >= 0 && v < 0x4000) {
      return b(0x80 | v >> 8).b(v);
    }
    if (v >= 0 && v < 0x200000) {
      return b(0xc0 | v >> 16).s(v);
    }
    return b(0xe0).i(v);
  }

  byte[] bytes() {
    return buf.toByteArray();
  }
}

/** Reads a request body. */
final class In {
  private final byte[] d;
  private int p;

  In(byte[] d) {
    this.d = d;
  }

  boolean more() {
    return p < d.length;
  }

  int b() {
    return d[p++];
  }

  boolean bool() {
    return b() != 0;
  }

  int s() {
    return (short) ((d[p++] & 255) << 8 | (d[p++] & 255));
  }

  int i() {
    return (s() & 0xffff) << 16 | (s() & 0xffff);
  }

  long l() {
    return (long) i() << 32 | (i() & 0xffffffffL);
  }

  String str() {
    int n = s() & 0xffff;
    String t = new String(d, p, n, StandardCharsets.UTF_8);
    p += n;
    return t;
  }

  /** The next int, left unread (for a group that handles only some values of a shared request). */
  int peekInt() {
    return peekInt(0);
  }

  /**
   * The int after the next `skip` ints, left unread (a shared request told apart by a later int);
   * 0 past the body's end.
   */
  int peekInt(int skip) {
    if (p + 4 * skip + 4 > d.length) {
      return 0;
    }
    int at = p;
    p += 4 * skip;
    int v = i();
    p = at;
    return v;
  }
}

