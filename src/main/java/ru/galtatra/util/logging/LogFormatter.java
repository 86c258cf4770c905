/*
 * Turns each LogRecord into one line: when fileFormat is on, a date-time stamp, an optional
 * description of the current thread and a one-letter level tag, then the message and, if an
 * exception is attached, either its message or its full stack trace. Log sets the three flags
 * before attaching handlers.
 */
package ru.galtatra.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

	private boolean fullFormat = false;
	private boolean fileFormat = true;
	private boolean addThreadInfo = true;

	public void setFullFormat(boolean fullFormat) {
		this.fullFormat = fullFormat;
	}

	public void setFileFormat(boolean fileFormat){
		this.fileFormat = fileFormat;
	}

	public void setThreadInfoFormat(boolean threadInfo){
		this.addThreadInfo = threadInfo;
	}

	@Override
    public String format(LogRecord record) {
        java.util.Formatter formatter;
        formatter = new java.util.Formatter();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(record.getMillis());

        if (fileFormat) {
	        StringBuilder sbPrefix = new StringBuilder();
	        // Seven %t conversions consume the seven calendar arguments below, giving
	        // day.month.two-digit-year then hours:minutes:seconds.milliseconds.
	        sbPrefix.append("%td.%tm.%ty %tH:%tM:%tS.%tL ");

	        Character prefix = ' ';
	        // Levels not listed, such as FINER or FINEST, keep a blank tag; OFF is tagged like
	        // INFO.
	        switch (record.getLevel().intValue()) {
		        case Integer.MIN_VALUE -> prefix = 'v'; // ALL -> Integer.MIN_VALUE
		        case 500 -> prefix = 'd'; // FINE -> 500
		        case 800 -> prefix = 'i'; // INFO -> 800
		        case 900 -> prefix = 'w'; // WARNING -> 900
		        case 1000 -> prefix = 'e'; // SEVERE -> 1000
		        case 700 -> prefix = 'c'; // CONFIG -> 700
		        case Integer.MAX_VALUE -> prefix = 'i'; // OFF -> Integer.MAX_VALUE
	        }

	        if (addThreadInfo) {
		        sbPrefix.append(Thread.currentThread());
	        }
	        sbPrefix.append(" ").append(prefix).append(" ");

	        formatter.format(sbPrefix.toString(),
			        calendar, calendar, calendar, calendar, calendar, calendar, calendar);
        }

        // The StringWriter is held as an Object so its accumulated text is concatenated through
        // toString.
        Object exceptionMessage = null;
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            StringWriter sw = new StringWriter();
            exceptionMessage = sw;
            if (fullFormat) {
                try (PrintWriter pw = new PrintWriter(sw)) {
                    // The full stack trace starts on its own line; closing the PrintWriter only
                    // flushes into the StringWriter.
                    pw.println();
                    thrown.printStackTrace(pw);
                }

            } else {
                // String.valueOf turns a null exception message into the text "null".
                sw.write(String.valueOf(thrown.getMessage()));
            }
        }

        // Without fileFormat the java.util.Formatter is empty, so only the message appears;
        // getMessage is used raw, so {0}-style parameters are not substituted.
        String message = formatter +
                record.getMessage() +
                (exceptionMessage == null ? "" : exceptionMessage) +
                System.lineSeparator();

        formatter.close();
        return message;
    }
}
