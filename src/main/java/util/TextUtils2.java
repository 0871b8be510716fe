package util;

import java.util.Formatter;

public final class TextUtils2
{
    public static final String LINE_SEPARATOR;
    /**
     * "%n" gives the platform line separator; "\n" is kept if formatting throws.
     */
    static
    {
        String v = "\n";
        try
        {
            v = new Formatter().format("%n").toString();
        }
        catch (Exception ignored)
        {
        }
        LINE_SEPARATOR = v;
    }

    public static String toSingleLine(Object obj)
    {
        return obj == null ? null : collapseControlChars(obj.toString());
    }

    public static String collapseControlChars(String str)
    {
        if (str == null)
        {
            return null;
        }

        boolean hasControlChar = false;
        // Fast path: input without control characters is returned as the same instance.
        for (int i = str.length() - 1; i >= 0; i--)
        {
            if (Character.isISOControl(str.charAt(i)))
            {
                hasControlChar = true;
                break;
            }
        }
        if (! hasControlChar)
        {
            return str;
        }

        StringBuilder strbuf = new StringBuilder(str.length());
        int i = 0;
        // 머릿말 제거..
        for (i = 0; i < str.length(); i++)
        {
            if (! Character.isISOControl(str.charAt(i)))
            {
                break;
            }
        }
        // Leading and trailing control characters are dropped, and each inner run becomes one
        // space: "\r\nab\r\n\tc\n" gives "ab c".
        boolean insertedSpace = false;
        for (; i < str.length(); i++)
        {
            if (Character.isISOControl(str.charAt(i)))
            {
                insertedSpace = true;
            }
            else
            {
                if (insertedSpace)
                {
                    strbuf.append(' ');
                    insertedSpace = false;
                }
                strbuf.append(str.charAt(i));
            }
        }

        return strbuf.toString();
    }

}
