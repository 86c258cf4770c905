/*
 * Logs the thread name and the throwable whenever a thread it is installed on dies from an
 * uncaught exception.
 */
package ru.galtatra.threads;

import ru.galtatra.util.logging.Log;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static Log logger = Log.getInstance();

	Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.e("Error thread " + t.getName(), e);
	}
}
