/**
 * Exception for JSON reading and lookup failures, carrying one of thirteen error codes from
 * ERROR_END_OF_STRING (1000) to ERROR_CONSTRUCTOR_ARG (1012). toString subtracts
 * ERROR_END_OF_STRING from the code to index MESSAGES, so the codes and the message array must
 * stay contiguous and in the same order, and a code outside 1000..1012 indexes outside the array.
 * A given detail is appended in brackets: ERROR_KEY_NOT_FOUND (1009) with detail name prints
 * MESSAGES[9] followed by [name]. The constructors are package-private, so only classes in the
 * same package create these exceptions.
 */
public final class JsonException extends Exception
{
    /**
     *  标识读取字符串时已经到达字符串末尾
     */
    public static int ERROR_END_OF_STRING = 2 * 500;
    
    /**
     *   标识读取字符串的错误
     */
    public static int ERROR_READ_STRING = ERROR_END_OF_STRING + 1;
    
    /**
     *  标识读取数值错误
     */
    public static int ERROR_READ_NUMBER = ERROR_END_OF_STRING + 2;
    
    /**
     *  标识读取布尔值错误
     */
    public static int ERROR_READ_BOOLEAN = ERROR_END_OF_STRING + 3;
    
    /**
     *  标识读取null值错误
     */
    public static int ERROR_READ_NULL = ERROR_END_OF_STRING + 4;
    
    /**
     *  非法数据类型错误
     */
    public static int ERROR_DATA_TYPE = ERROR_END_OF_STRING + 5;
    
    /**
     *  非法分隔符
     */
    public static int ERROR_SEPARATOR = ERROR_END_OF_STRING + 6;
    
    /**
     *  没有找到对象结束标记
     */
    public static int ERROR_NO_OBJECT_END = ERROR_END_OF_STRING + 7;
    
    /**
     *  不是对象类型
     */
    public static int ERROR_NOT_OBJECT = ERROR_END_OF_STRING + 8;
    
    /**
     *  不存在的JSONKEY值
     */
    public static int ERROR_KEY_NOT_FOUND = ERROR_END_OF_STRING + 9;
    
    /**
     *  不是Json数组类型
     */
    public static int ERROR_NOT_ARRAY = ERROR_END_OF_STRING + 10;
    
    /**
     *  下标越界
     */
    public static int ERROR_INDEX_OUT_OF_BOUNDS = ERROR_END_OF_STRING + 11;
    
    /**
     *  构造函数的参数错误
     */
    public static int ERROR_CONSTRUCTOR_ARG = ERROR_END_OF_STRING + 12;
    
    /**
     *  异常信息
     */
    private static final String[] MESSAGES = { "到达字串结束", 
                                               "读取字串错误",
                                               "读取数值错误",
                                               "读取布尔错误",
                                               "读取NULL错误",
                                               "错误数据类型",
                                               "参数分割符错误",
                                               "没有对象结束标记",
                                               "不是对象",
                                               "不存在的对象key",
                                               "不是数组",
                                               "数组下标越界",
                                               "构造参数错误" };
    
    /**
     *  保存异常代码
     */
    private int errorCode;
    
    /**
     *  错误详情
     */
    private String detail;
    
    
    /**
     *  构造函数
     */
    JsonException( final int code )
    {
        this.detail = null;
        this.errorCode = code;
    }
    
    
    /**
     *  构造函数,指定了详细错误消息
     */
    JsonException( final int code, final String detail )
    {
        this.detail = detail;
        this.errorCode = code;
    }

    
    /**
     *  输出异常信息
     */
    public final String toString() 
    {
        if ( detail == null )
            return MESSAGES[ errorCode - JsonException.ERROR_END_OF_STRING ];
        else
            return new StringBuffer().append( MESSAGES[ errorCode - JsonException.ERROR_END_OF_STRING ] )
            .append( "[" ).append( detail ).append( "]" ).toString();
    }

}
