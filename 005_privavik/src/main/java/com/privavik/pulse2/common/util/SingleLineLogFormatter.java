/*
 * Formats a log record as one line: level, then the source method if enabled, then the date and
 * time to the millisecond, the thread id in brackets, the source class fixed at 30 characters if
 * enabled, and the message. Any stack trace follows on later lines. format is synchronized because
 * the date formatter and calendar are reused across calls.
 */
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
public class SingleLineLogFormatter extends Formatter {
    private final DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Set once by the constructor; the no-argument constructor turns it on.
     */
    private boolean includeSource; 
    
    public SingleLineLogFormatter() {
        this(true);
    }
    
    public SingleLineLogFormatter(boolean includeSource) {
        this.includeSource = includeSource;
    }

    @Override
    public synchronized String format(LogRecord record) {
        StringBuffer sb = new StringBuffer(1000);
        sb.append(record.getLevel()).append(": ");
        if( includeSource) {
            sb.append(record.getSourceMethodName()).append(" ");
        }

        calendar.setTimeInMillis(record.getMillis()); 
        sb.append(formatter.format(calendar.getTime())).append(" ");

        // and thread id
        sb.append("[").append(record.getThreadID()).append("] ");

        if( includeSource) {
            sb.append(reduceLength(record.getSourceClassName())).append(" ");
        }
        sb.append(formatMessage(record)).append("");

        // Each line ends with a space before the newline.
        sb.append(" \n");
        if (record.getThrown() != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                
                // stack trace is already ended with new line
                sb.append(sw.toString());
            } catch (Exception ex) {
                // do nothing about it
            }
        }
        return sb.toString();
    }

    /**
     * Keeps the last 30 characters of long names and left-pads shorter ones with spaces, so the
     * message column lines up. A 40-character class name loses its first 10 characters, and "Foo"
     * becomes 27 spaces followed by "Foo". null passes through and is appended as "null".
     */
    private String reduceLength(String line) {
        if( line == null)
            return null;
        
        if( line.length() > 30) 
            return line.substring(line.length() - 30);

        while( line.length() < 30) 
            line = " " + line;
        
        return line;
    }
    
}
