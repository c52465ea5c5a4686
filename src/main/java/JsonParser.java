/**
 * Parses JSON text into a tree of JsonValue nodes held in root. parse treats the input as the body
 * of a top-level array: it creates root as an array and appends a closing bracket, so the values
 * or objects in the text become root's elements. parseContainer recurses once per nesting level.
 * It starts just after a container's opening bracket and returns after consuming the matching
 * closing one, so the caller goes straight on to its separator.
 */
public final class JsonParser
{
  public JsonValue root;

  public JsonParser()
  {
  }

  /**
   * Returns true or throws. Example: "{}" is read as "{}]", which gives root one element, an empty
   * object.
   */
  public final boolean parse(String jsonString) throws JsonException
  {
    this.root = new JsonValue(JsonValue.TYPE_ARRAY);
    JsonReader reader = new JsonReader(this, jsonString + "]");
    this.parseContainer(this.root, reader);
    return true;
  }

  private void parseContainer(JsonValue node, JsonReader reader) throws JsonException
  {
    if(node.type == JsonValue.TYPE_OBJECT)
    {
      char ch = 0;

      // An empty object ends at its closing brace.
      if(reader.peekLower() == '}')
      {
        reader.readChar();
        return;
      }

      do
      {
        // If the input runs out mid-object, this level ends without an error and keeps the entries
        // read so far.
        if(reader.atEnd())
        {
          return;
        }

        String key = reader.readString();
        reader.skipSpaces();

        // Each key must be followed by a colon; any other character aborts with the reader
        // position appended to the message.
        if((ch = reader.readChar()) != ':')
        {
          throw new JsonException(JsonException.ERROR_SEPARATOR, new StringBuffer().append("\u9519\u8bef\u4f4d\u7f6e\uff1a").append(reader.pos).toString());
        }

        // The child is attached to its parent before it is filled, and its opening bracket is
        // consumed so that the recursive call starts inside it.
        ch = reader.peekLower();

        JsonValue subNode;

        if(ch == '{')
        {
          subNode = new JsonValue(JsonValue.TYPE_OBJECT);
          node.put(key, subNode);
          reader.readChar();
          this.parseContainer(subNode, reader);
        }
        else if(ch == '[')
        {
          subNode = new JsonValue(JsonValue.TYPE_ARRAY);
          node.put(key, subNode);
          reader.readChar();
          this.parseContainer(subNode, reader);
        }
        else
        {
          node.put(key, reader.readValue());
        }

        // After a value or a nested container, a comma continues the loop and anything else must
        // be the closing brace.
        reader.skipSpaces();
        ch = reader.readChar();
      }
      while(ch == ',');

      if(ch != '}')
      {
        throw new JsonException(JsonException.ERROR_NO_OBJECT_END, new StringBuffer().append("\u9519\u8bef\u4f4d\u7f6e\uff1a").append(reader.pos).toString());
      }
    }
    else
    {
      if(node.type == JsonValue.TYPE_ARRAY)
      {
        char ch = 0;

        // An empty array ends at its closing bracket.
        if(reader.peekLower() == ']')
        {
          reader.readChar();
          return;
        }

        do
        {
          if(reader.atEnd())
          {
            return;
          }

          ch = reader.peekLower();

          JsonValue subNode;

          if(ch == '{')
          {
            subNode = new JsonValue(JsonValue.TYPE_OBJECT);
            node.addElement(subNode);
            reader.readChar();
            this.parseContainer(subNode, reader);
          }
          else if(ch == '[')
          {
            subNode = new JsonValue(JsonValue.TYPE_ARRAY);
            node.addElement(subNode);
            reader.readChar();
            this.parseContainer(subNode, reader);
          }
          else
          {
            node.addElement(reader.readValue());
          }

          reader.skipSpaces();
          ch = reader.readChar();
        }
        while(ch == ',');

        if(ch != ']')
        {
          throw new JsonException(JsonException.ERROR_NO_OBJECT_END, new StringBuffer().append("\u9519\u8bef\u4f4d\u7f6e\uff1a").append(reader.pos).toString());
        }
      }
      else
      {
        // Only object and array nodes can be filled; a node of any other type is rejected.
        throw new JsonException(JsonException.ERROR_DATA_TYPE, new StringBuffer().append("\u9519\u8bef\u4f4d\u7f6e\uff1a").append(reader.pos).toString());
      }
    }
  }
}
