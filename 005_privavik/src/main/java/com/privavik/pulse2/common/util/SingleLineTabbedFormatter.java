/*
 * Formats each log record as a "yyyy-MM-dd HH:mm:ss.SSS" timestamp, a tab and the message on one
 * line, leaving out the level, the source and any attached exception. format is synchronized
 * because the date formatter and calendar are shared across calls.
 */
package com.privavik.pulse2.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A simple formatter
 */
public class SingleLineTabbedFormatter extends Formatter {
    private final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final Calendar calendar = Calendar.getInstance();

    @Override
    public synchronized String format(LogRecord record) {
        StringBuffer sb = new StringBuffer(1000);
        calendar.setTimeInMillis(record.getMillis());
        sb.append(formatter.format(calendar.getTime()));
        sb.append('\t');
        sb.append(formatMessage(record));
        sb.append('\n');
        return sb.toString();
    }

}
