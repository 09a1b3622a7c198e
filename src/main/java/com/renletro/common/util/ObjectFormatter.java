package com.renletro.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;

/**
 * Text of the data that log records carry: maps, arrays, throwables with their stack, and
 * anything else through String.valueOf.
 */
public class ObjectFormatter {

    public static String format(Object data) {
        if (data instanceof Throwable) {
            StringWriter out = new StringWriter();
            ((Throwable) data).printStackTrace(new PrintWriter(out));
            return out.toString();
        }
        if (data instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            Iterator it = ((Map) data).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                sb.append(entry.getKey()).append('=').append(format(entry.getValue()));
                if (it.hasNext()) sb.append(", ");
            }
            return sb.append('}').toString();
        }
        if (data != null && data.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            int length = Array.getLength(data);
            for (int i = 0; i < length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(format(Array.get(data, i)));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(data);
    }
}
