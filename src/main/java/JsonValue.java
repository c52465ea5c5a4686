/*
 * Represents one node of a JSON tree, where the type field picks the live storage: a Hashtable of
 * child nodes for objects, a Vector for arrays, or the raw text for strings, numbers, booleans and
 * null. Trees are built with put and addElement and read back with findValue, which follows a
 * dotted path of keys and [index] segments. toString writes them out by recursing through the
 * children.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * JsonValue 对应的是JSON当中的每一项Value。<br>
 */

public final class JsonValue
{
    /**
     *  定义数据类型
     */
    public static int TYPE_OBJECT = 1;
    
    public static int TYPE_ARRAY = 2;
    
    public static int TYPE_STRING = 3;
    
    public static int TYPE_NUMBER = 4;
    
    public static int TYPE_BOOLEAN = 5;
    
    public static int TYPE_NULL = 6;

    
    /**
     *  保存当前数据类型
     */
    public int type;
    
    /**
     *  保存当前的字符串值
     */
    private String value;
    
    
    /**
     *  保存Value包含的子项,当JsonValue类型为数组的时候有效
     */
    private Vector values;
    
    
    /**
     *  保存JsonKey TO JsonValue的映射,当JsonValue类型为对象的时候有效
     */
    private Hashtable map;

    
    /**
     *  构造函数
     */
    JsonValue( final int type )
    {
        this.type = type;
        if ( type == TYPE_ARRAY )
            values = new Vector();
        else
        {
            if ( type == TYPE_OBJECT )
                map = new Hashtable();
        }
    } //Object/Array Constructor 

    //Value Constructor
    JsonValue( final int type, final String value ) throws JsonException
    {
        // Containers need the Vector or Hashtable that only the one-argument constructor creates,
        // so array and object types are refused here with ERROR_CONSTRUCTOR_ARG.
        if ( type == TYPE_ARRAY || type == TYPE_OBJECT )
            throw new JsonException( JsonException.ERROR_CONSTRUCTOR_ARG );

        this.type = type;
        this.value = value;
    }

    
    /**
     *  加入到对象列表
     */
    public final void put(final String key, final JsonValue value)
    {
        // map exists only for TYPE_OBJECT values, so put works only on objects; putting an
        // existing key replaces its value.
        map.put(key, value);
    }
    
    /**
     *  加入到数组列表
     */
    public final void addElement(JsonValue value)
    {
        values.addElement(value);
    }
    
    /**
     * Splits the path at dots and walks one segment at a time: for items.[1].name it looks up key
     * items, takes element 1 of that array, then looks up key name. An empty path returns this
     * node.
     */
    public final JsonValue findValue(final String path) throws JsonException
    {
        //按 '.' 拆分路径
        int separator = 46;
        int length;
        String parts[];
        if((length = path.length()) == 0)
        {
            parts = new String[0];
        } else
        {
            int start = 0;
            Vector vector = new Vector();
            int dot = path.indexOf(separator);
            for(; start < dot; dot = path.indexOf(separator, start))
            {
                vector.addElement(path.substring(start, dot));
                start = dot + 1;
            }

            vector.addElement(path.substring(start, length));
            parts = new String[vector.size()];
            vector.copyInto(parts);
        }
        String keys[] = parts;
        JsonValue result = this;

        for(int kc = 0; kc < keys.length; kc++)
        {
            //数组处理
            if(keys[kc].charAt(0) == '[')
            {
                if(keys[kc].charAt(keys[kc].length() - 1) != ']')
                    throw new JsonException(JsonException.ERROR_NO_OBJECT_END);
                if(result.type != TYPE_ARRAY)
                    throw new JsonException(JsonException.ERROR_NOT_ARRAY);
                // parseInt throws NumberFormatException, not a JsonException, when the brackets do
                // not hold an integer.
                int arrayIndex = Integer.parseInt(keys[kc].substring(1, keys[kc].length() - 1));
            // The type check above leaves only the array branch of this bound live, so the index
            // is compared with values.size(): with three elements [0]..[2] succeed and [3] throws
            // ERROR_INDEX_OUT_OF_BOUNDS.
            if (arrayIndex < ((result.type == TYPE_OBJECT) ? result.map.size() : (result.type == TYPE_ARRAY) ? result.values.size() : 1) ) //Checks array contains item
                {
                    result = (JsonValue)result.values.elementAt(arrayIndex);
                }
                else
                throw new JsonException(JsonException.ERROR_INDEX_OUT_OF_BOUNDS);
               
            }
            else //非数组处理
            {
                if(result.type != TYPE_OBJECT)
                    throw new JsonException(JsonException.ERROR_NOT_OBJECT);
                // The missing key is passed as detail, so the exception text ends with that key in
                // brackets.
                if((result = (JsonValue)result.map.get(keys[kc])) == null)
                    throw new JsonException(JsonException.ERROR_KEY_NOT_FOUND, keys[kc]);
            }
        }

        return result;
    }
    
    /**
     * Object members come out in Hashtable enumeration order, not insertion order, and keys are
     * written without escaping; only string values escape quotes and backslashes.
     */
    public final String toString()
    {
        StringBuffer strBuffer = new StringBuffer();
        if ( type == TYPE_OBJECT )
        {
            strBuffer.append( "{" );
            Enumeration keys = map.keys();
            int count= 0;
            while ( keys.hasMoreElements() )
            {
                if ( count != 0 )
                    strBuffer.append( ',' );
                
                String key = (String)keys.nextElement();
                JsonValue val = (JsonValue)map.get( key );
                
                //以 {"key":value} 的方式输出
                strBuffer.append( new StringBuffer().append( "\"" ).append( key ).append( "\":" ).append( val.toString() ).toString() );
                
                count++;
            }
            strBuffer.append( "}" );
        }
        else
        if ( type == TYPE_ARRAY )
        {
            strBuffer.append( "[" );
            for ( int i = 0; i < values.size(); i++ )
            {
                if ( i != 0 )
                    strBuffer.append( ',' );
                
                JsonValue val = (JsonValue)values.elementAt( i  );
                
                strBuffer.append( val.toString() );
            }
            strBuffer.append( "]" );
        }
        else
        if ( type == TYPE_STRING )
        {
            // Quotes and backslashes inside the string are written escaped.
            strBuffer.append( "\"" );
            for ( int i = 0; i < value.length(); i++ )
            {
                char c = value.charAt( i );
                if ( c == '"' || c == '\\' )
                    strBuffer.append( '\\' );
                strBuffer.append( c );
            }
            strBuffer.append( "\"" );
        }
        else
        if ( type == TYPE_NUMBER )
        {
            // Numbers, booleans and null are printed unquoted, exactly as the text given to the
            // constructor.
            strBuffer.append( value );
        }
        else
        if ( type == TYPE_BOOLEAN )
        {
            strBuffer.append( value );
        }
        else
        if ( type == TYPE_NULL )
        {
            strBuffer.append( value );
        }
        
        return strBuffer.toString();
    }

}
