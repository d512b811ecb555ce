package com.privavik.pulse2.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A simple formatter
 */
public class ConsoleLogFormatter extends Formatter {
    private final DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
    private final Calendar calendar = Calendar.getInstance();

    @Override
    public synchronized String format(LogRecord record) {
        StringBuffer sb = new StringBuffer(1000);
        calendar.setTimeInMillis(record.getMillis()); 
        sb.append(formatter.format(calendar.getTime())).append(" ");
        sb.append(formatMessage(record));
        sb.append(" - ");
        sb.append(record.getLevel()).append("@");
        sb.append(extractClass(record.getSourceClassName())).append(".").append(record.getSourceMethodName());
        sb.append("\n");
        // If printing the stack trace fails, the exception is swallowed and the line already built
        // is still returned.
        if (record.getThrown() != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            } catch (Exception ex) {
                // do nothing about it
            }
        }
        return sb.toString();
    }

    /**
     * Strips the package, then any outer-class prefix: "com.x.Outer$Inner" becomes "Outer$Inner"
     * and then "Inner". A '$' in the first position is left in place. A null source returns null,
     * which StringBuffer appends as "null".
     */
    private String extractClass(final String src) {
        if (src == null) return null;
        String cls = src.substring(src.lastIndexOf('.') + 1 );
        int dlr = cls.lastIndexOf('$');
        if(dlr > 0) {
            // if it's an inner class, just extract its name
            cls = cls.substring(dlr + 1);
        }
        return cls;
    }
    
}
