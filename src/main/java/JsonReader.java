/**
 * Reads JSON scalar values by hand from one string, keeping the cursor in pos and the string's
 * length cached. Each reader skips whitespace first and advances pos past what it used. readValue
 * picks string, number, null or boolean from the next character and wraps the text in a JsonValue.
 * Running out of text or a mismatch throws JsonException, and mismatches carry the failing
 * position in the message.
 */
final class JsonReader {
    private String    text;
    private int       length;
    int           pos;

    JsonReader(JsonParser jParser, String string) {
        // 初始化
        text = string;

        length = string.length();
        pos = 0;
    }

    /**
     * Moves past whitespace but not past the character itself, and lowers its case so callers can
     * match 't' and 'T' alike; it throws at the end of the text.
     */
    public final char peekLower() throws JsonException {
        skipSpaces();
        char c = peekChar();
        // 返回小写的内容
        return Character.toLowerCase(c);
    }

    public final boolean atEnd() {
        if (pos >= length) {
            return true;
        }
        return false;
    }

    private char peekChar() throws JsonException {
        if (atEnd()) {
            throw new JsonException(JsonException.ERROR_END_OF_STRING);
        } else {
            return text.charAt(pos);
        }
    }

    public final char readChar() throws JsonException {
        if (atEnd()) {
            throw new JsonException(JsonException.ERROR_END_OF_STRING);
        } else {
            return text.charAt(pos++);
        }
    }

    /**
     * Only space, newline, carriage return and tab count as whitespace.
     */
    public final void skipSpaces() {
        while (!atEnd()) {
            char c = text.charAt(pos);
            if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                break;
            }
            pos++;
        }
    }

    public final String readString() throws JsonException {
        skipSpaces();
        char c;
        StringBuffer strBuffer = new StringBuffer();
        if ((c = readChar()) == 34) {
            // 读到结尾位
            while (!atEnd()) {
                if ((c = readChar()) == 34) {
                    return strBuffer.toString();
                }
                if (c == '\\' && "bfnrt".indexOf(peekChar()) >= 0) {
                    // \b, \f, \n, \r and \t stand for their control characters
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(readChar()));
                } else if (c == '\\' && (c = readChar()) == 'u') {
                    // 读取unicode字符
                    StringBuffer strBuffer1;
                    (strBuffer1 = new StringBuffer()).append(readChar());
                    strBuffer1.append(readChar());
                    strBuffer1.append(readChar());
                    strBuffer1.append(readChar());
                    c = (char) Integer.parseInt(strBuffer1.toString(), 16);
                }
                strBuffer.append(c);

            }
        }

        // 没有字符串内容，抛出异常
        throw new JsonException(JsonException.ERROR_READ_STRING, "错误位置：" + pos);
    }

    /**
     * Gathers digits, signs, '.', 'e' and 'E' without checking their order, and stops before the
     * first other character, which stays unread. So "12.5," gives "12.5" with pos on the comma.
     * Reaching the end of the text inside a number throws ERROR_READ_NUMBER.
     */
    private String readNumber() throws JsonException {
        skipSpaces();
        char c;
        StringBuffer strBuffer = new StringBuffer();

        while (!atEnd()) {
            if ((c = peekChar()) == ' ') {
                return strBuffer.toString();
            } else if (c != '+' && c != '-' && c != '.' && c != 'e' && c != 'E' && !Character.isDigit(c)) {
                return strBuffer.toString();
            } else {
                // 保存下来
                strBuffer.append(readChar());
            }
        }
        // 没有数字结尾，抛出异常
        throw new JsonException(JsonException.ERROR_READ_NUMBER, "错误位置：" + pos);
    }

    /**
     * Dispatches on the next non-space char regardless of case: a quote, t/f, n, or a digit or
     * sign. Anything else, including '[' and '{', throws ERROR_DATA_TYPE.
     */
    public final JsonValue readValue() throws JsonException {

        skipSpaces();
        char c;
        // 获得小写
        if ((c = Character.toLowerCase(peekChar())) == '"') {
            return new JsonValue(JsonValue.TYPE_STRING, readString());
        } else if (c != 't' && c != 'f') {
            if (c == 'n') {
                int type = JsonValue.TYPE_NULL;

                skipSpaces();
                if ((c = Character.toLowerCase(readChar())) == 'n') {

                    // Checks the three characters after 'n' in any case, so "NULL" is accepted and
                    // stored as "null". With fewer than three characters left, substring throws
                    // StringIndexOutOfBoundsException.
                    String v = this.text.substring(this.pos, this.pos + 3).toLowerCase();
                    if (v.equals("ull")) {
                        this.pos += 3;
                        return new JsonValue(type, "null");
                    }

                }
                throw new JsonException(JsonException.ERROR_READ_NULL, "错误位置：" + pos);
            } else if (Character.isDigit(c) || c == '+' || c == '-') {
                return new JsonValue(JsonValue.TYPE_NUMBER, readNumber());
            } else {
                throw new JsonException(JsonException.ERROR_DATA_TYPE, "错误位置：" + pos);
            }

        } else {
            int type = JsonValue.TYPE_BOOLEAN;
            skipSpaces();
            if ((c = Character.toLowerCase(this.readChar())) == 't') {
                String v = this.text.substring(this.pos, this.pos + 3).toLowerCase();
                if (v.equals("rue")) {
                    this.pos += 3;
                    return new JsonValue(type, "true");
                }
            } else if (c == 'f') {
                // After 'f', four more characters must read "alse"; the stored text is always
                // lower case.
                String v = this.text.substring(this.pos, this.pos + 4).toLowerCase();
                if (v.equals("alse")) {
                    this.pos += 4;
                    return new JsonValue(type, "false");
                }
            }
          
            throw new JsonException(JsonException.ERROR_READ_BOOLEAN, "错误位置：" + pos);
        }
    }

}
