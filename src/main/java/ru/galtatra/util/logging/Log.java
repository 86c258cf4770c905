/*
 * Wraps a java.util.logging Logger behind one shared instance: the first getInstance call fixes
 * the logger name, whether records also go to a dated file, and whether a daily rollover task
 * runs. Construction and restart pick the file prefix, create the log folder, attach a console
 * handler and, for file logging, a FileHandler named prefix plus yyyyMMdd plus ".log", then delete
 * expired log files. Most state is static and shared with the single LogFormatter, so arguments to
 * later getInstance calls are ignored once an instance exists. The scheduled task, setLogPath and
 * changeLogFolder swap the FileHandler for one opened in the current folder.
 */
package ru.galtatra.util.logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import ru.galtatra.util.Utils;

public class Log {

	private static Log log;

	/**
	 * One formatter serves both the console and file handlers, so its flags affect both outputs.
	 */
	private static final LogFormatter formatter = new LogFormatter();
	private static String logPath;
	private static String logPrefix;
	private static FileHandler fileHandler = null;
	private static ConsoleHandler consoleHandler = null;
	/**
	 * Age limit in days for log files; setLogClearTime only affects deletions run after it is
	 * changed.
	 */
	private static Integer logLifetime = 30;
	private static Logger logger;

	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> schedulerHandle = null;

	/**
	 * Passed to every constructor and restart call; decides whether exceptions are written with a
	 * full stack trace or only their message.
	 */
	private static boolean errorFullFormat = false;

	private static final String LOG_PREFIX = "Connector";
	private static final String LOG_EXT = ".log";
	public static final String GLOBAL_NAME = "DualConnectorService";
	public static final String LOG_ZIP = "dc.log.zip";

	//The function checks if the passed file name starts with the log prefix and has the log extension.
	private static boolean isLogFile(File file){
		// Uses contains rather than endsWith, so FileHandler's ".log.lck" lock files with the same
		// prefix also count as log files.
		return  (file.getName().startsWith(Log.logPrefix) &&
				file.getName().contains(LOG_EXT));
	}

	//The function returns the names of the log files in the log folder
	public static List<String> getLogFileNames(){
		File f = new File(logPath);
		List<String> fNames = new ArrayList<>();

		// listFiles yields null when the path is not a readable directory; callers then get an
		// empty list.
		File[] files = f.listFiles();
		if (files == null) {
			return fNames;
		}

		//We form a list of files that match the template
		for(File ff: files){
			if (ff.isFile())
				if (isLogFile(ff)){
					fNames.add(ff.getName());
				}
		}

		return fNames;
	}

	/**
	 * Synchronized so concurrent first calls build only one instance; this variant enables file
	 * logging and the daily rollover.
	 */
	public static synchronized Log getInstance() {
		if (log == null) {
			log = new Log(true, GLOBAL_NAME, true, errorFullFormat);
		}
		return log;
	}

	public static synchronized Log getInstance(boolean fileLog) {
		if (log == null) {
			log = new Log(fileLog, GLOBAL_NAME, true, errorFullFormat);
		}
		return log;
	}

	/**
	 * Non-global names get no scheduler, so their file keeps the name of the day it was opened.
	 */
	public static synchronized Log getInstance(String lName) {
		if (log == null) {
			log = new Log(true, lName, false, errorFullFormat);
		}
		return log;
	}

	public static synchronized Log getInstance(boolean fileLog, String lName) {
		if (log == null) {
			log = new Log(fileLog, lName, false, errorFullFormat);
		}
		return log;
	}

	/**
	 * Needs an instance already created by getInstance; reapplies the global defaults to it.
	 */
	public static synchronized void restart() {
		log.restart(true, GLOBAL_NAME, true, errorFullFormat);
	}

	@SuppressWarnings("SameParameterValue")
	private Log(boolean fileLog, String lName, boolean isScheduler, boolean errorFullFormat) {
		// A custom name becomes the file prefix and turns thread info off in the shared formatter.
		if (GLOBAL_NAME.equals(lName)) {
			logPrefix = LOG_PREFIX;
		} else {
			logPrefix = lName;
			formatter.setThreadInfoFormat(false);
		}
		logger = Logger.getLogger(lName);

		try {
			// create a log folder
			logPath = Utils.getLogFolder();
			File fl = new File(logPath);
			if (!fl.exists()) {
				if (!fl.mkdirs()) {
					logPath = "";
				}
			}
			// Stops records from also reaching the root logger's handlers, which would print them
			// twice.
			logger.setUseParentHandlers(false);
			formatter.setFullFormat(errorFullFormat);
			formatter.setFileFormat(fileLog);

			consoleHandler = new ConsoleHandler();
			consoleHandler.setFormatter(formatter);
			logger.addHandler(consoleHandler);

			//Working with the log folder
			if (fileLog) {
				// The handler is added before cleanup; today's file was just modified, so it is
				// never older than the expiry date.
				addLogFolder();
				deleteOldLogFiles();
				if (isScheduler)
					createScheduler();
			}

		} catch (SecurityException | IOException e) {
			// On failure both handlers are detached and closed, leaving the logger without these
			// outputs; the error only goes to stderr.
			if (consoleHandler != null) {
				logger.removeHandler(consoleHandler);
				consoleHandler.close();
			}
			if (fileHandler != null) {
				logger.removeHandler(fileHandler);
				fileHandler.close();
			}
			e.printStackTrace();
		}
	}

	@SuppressWarnings("SameParameterValue")
	private void restart(boolean fileLog, String lName, boolean isScheduler, boolean errorFullFormat) {
		if (GLOBAL_NAME.equals(lName)) {
			logPrefix = LOG_PREFIX;
		} else {
			logPrefix = lName;
			formatter.setThreadInfoFormat(false);
		}
		logger = Logger.getLogger(lName);

		// close() shuts the executor down, and a shut-down executor rejects new tasks, so a fresh
		// single-thread pool is needed before createScheduler.
		if (scheduler.isShutdown()){
			scheduler = Executors.newScheduledThreadPool(1);
		}
		try {
			// create a log folder
			logPath = Utils.getLogFolder();
			File fl = new File(logPath);
			if (!fl.exists()) {
				if (!fl.mkdirs()) {
					logPath = "";
				}
			}
			logger.setUseParentHandlers(false);
			formatter.setFullFormat(errorFullFormat);
			formatter.setFileFormat(fileLog);

			consoleHandler = new ConsoleHandler();
			consoleHandler.setFormatter(formatter);
			logger.addHandler(consoleHandler);

			//Working with the log folder
			if (fileLog) {
				addLogFolder();
				deleteOldLogFiles();
				if (isScheduler)
					createScheduler();
			}

		} catch (SecurityException | IOException e) {
			if (consoleHandler != null) {
				logger.removeHandler(consoleHandler);
				consoleHandler.close();
			}
			if (fileHandler != null) {
				logger.removeHandler(fileHandler);
				fileHandler.close();
			}
			e.printStackTrace();
		}
	}

	public void setLogClearTime(Integer lTime) {
		logLifetime = lTime;
	}

	private boolean checkFileToDelete (File file, Date expDate) {
		boolean isLogFile = isLogFile(file);
		boolean fileToDelete = false;

		if (isLogFile) {
			try {
				// lastModified returns 0 for a missing or unreadable file, which is before any
				// expiry date and so marks it for deletion.
				long fileTime = file.lastModified();
				if (fileTime < expDate.getTime()) {
					fileToDelete = true;
				}
			} catch (SecurityException ex) {
				ex.printStackTrace();
			}
		}
		return  fileToDelete;
	}

	//The function removes expired log files. Only files that match the log file template are removed
	private void deleteOldLogFiles() {
		// calculate the expiration date
		Calendar cal = Calendar.getInstance();
		// With a 30-day lifetime, a run at 10:00 sets the cut-off to 10:00 thirty days earlier; a
		// lifetime of 0 expires every matching file modified before now.
		cal.add(Calendar.DATE, -logLifetime);
		Date expDate = cal.getTime();

		// get the list of files
		File f = new File(logPath);
		File[] files = f.listFiles();
		// checking for files to delete
		if (files != null) {
			for(File ff: files) {
				// The result of delete is ignored, so files that cannot be removed simply remain
				// until the next pass.
				if (ff.isFile())
					if (checkFileToDelete(ff, expDate))
						//	delete the file
						ff.delete();
			}
		}
	}

	private void createScheduler() {

		Runnable task = new Runnable() {

			@Override
			public void run() {
				// Runs on the scheduler thread; changeLogFolder is synchronized, so it cannot
				// interleave with setLogPath.
				v("Changing log filename");
				changeLogFolder();
				deleteOldLogFiles();
			}
		};

		// calculating delay from now to 00:00:30 of the next day
		Calendar calendar = Calendar.getInstance();
		long dCreate = calendar.getTimeInMillis();

		// The target is 00:00:30 tomorrow, so the new file name already carries the new date;
		// created at 14:20:00, the delay is 9 h 40 min 30 s, or 34,830,000 ms.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.set(Calendar.SECOND, 30);

		long oneDayMSec = 86400000;
		calendar.add(Calendar.DATE, 1);
		long dChange = calendar.getTimeInMillis();

		long delay = dChange - dCreate;

		// The period is a fixed 86,400,000 ms, so later runs follow elapsed time rather than the
		// wall clock.
		schedulerHandle = scheduler.scheduleAtFixedRate(task, delay, oneDayMSec, TimeUnit.MILLISECONDS);
	}

	// closing thread and streams
	public synchronized void close() {
		if (consoleHandler != null) {
			logger.removeHandler(consoleHandler);
			consoleHandler.close();
		}
		if (fileHandler != null) {
			logger.removeHandler(fileHandler);
			fileHandler.close();
		}
		// The executor is shut down only when a task was scheduled; restart checks isShutdown
		// before reuse.
		if (schedulerHandle != null) {
			schedulerHandle.cancel(true);
			scheduler.shutdown();
		}
	}

	/**
	 * Mapped to JUL levels in isLoggable and setLogLevel: SYSTEM to SEVERE, ADVANCED to INFO,
	 * DEBUG to FINE, VERBOSE to ALL.
	 */
	public enum LogLevel {
		OFF, SYSTEM, ADVANCED, DEBUG, VERBOSE
	}

	public boolean isLoggable(LogLevel lvl) {
		if (lvl == null) {
			return false;
		}
		Level javaLvl;
		switch (lvl) {
			case SYSTEM -> javaLvl = Level.SEVERE;
			case ADVANCED -> javaLvl = Level.INFO;
			case DEBUG -> javaLvl = Level.FINE;
			case VERBOSE -> javaLvl = Level.ALL;
			case OFF -> javaLvl = Level.OFF;
			default -> javaLvl = Level.SEVERE;
		}
		return logger.isLoggable(javaLvl);
	}

	public void v(String msg) {
		// Level.ALL has the lowest value, so verbose messages pass only when the level is VERBOSE.
		if (logger.isLoggable(Level.ALL)) {
			logger.log(Level.ALL, msg);
		}
	}

	public void d(String info, byte[] m) {
		if (logger.isLoggable(Level.FINE)) {
			// The hex conversion runs only when FINE is enabled, avoiding the cost otherwise.
			logger.log(Level.FINE, info + " " + Utils.byteToHexString(m));
		}
	}

	public void d(String info, byte[] m, int mLength) {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, info + " " + Utils.byteToHexString(m, mLength));
		}
	}

	public void d(String msg) {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, msg);
		}
	}

	public void i(String msg) {
		if (logger.isLoggable(Level.INFO)) {
			LogRecord logRecord = new LogRecord(Level.INFO, msg);
			logger.log(logRecord);
		}
	}

	public void w(String msg) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.log(Level.WARNING, msg);
		}
	}

	public void e(String msg) {
		if (logger.isLoggable(Level.SEVERE)) {
			LogRecord logRecord = new LogRecord(Level.SEVERE, msg);
			logger.log(logRecord);
		}
	}

	public void e(String msg, Throwable tr) {
		if (logger.isLoggable(Level.SEVERE)) {
			// The trailing space separates the message from the exception text that LogFormatter
			// appends.
			LogRecord logRecord = new LogRecord(Level.SEVERE, msg + " ");
			logRecord.setThrown(tr);
			logger.log(logRecord);
		}
	}

	public void setLogLevel(LogLevel lvl) {
		if (lvl == null) {
			return;
		}
		Level javaLvl;
		switch (lvl) {
			case SYSTEM -> javaLvl = Level.SEVERE;
			case ADVANCED -> javaLvl = Level.INFO;
			case DEBUG -> javaLvl = Level.FINE;
			case VERBOSE -> javaLvl = Level.ALL;
			case OFF -> javaLvl = Level.OFF;
			default -> javaLvl = Level.SEVERE;
		}
		try {
			logger.setLevel(javaLvl);
			// The confirmation is emitted only if the new level still allows INFO, so SYSTEM and
			// OFF suppress it.
			log.i("Log level is " + lvl);
		} catch (SecurityException e) {
			e(e.getMessage(), e);
		}
	}

	private String getFileLogName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String currentDateAndTime = sdf.format(new Date());
		// Gives the prefix, an eight-digit date and ".log", for example "Connector" followed by
		// yyyyMMdd.
		return logPrefix + currentDateAndTime + LOG_EXT;
	}

	public synchronized void setLogPath(String logPathUI) {
		// A null or empty request falls back to Utils.getLogFolder, unless the current path
		// already equals it.
		if (logPathUI == null || logPathUI.isEmpty()) {
			if (logPath == null || logPath.isEmpty() || !logPath.equals(Utils.getLogFolder()))
				logPathUI = Utils.getLogFolder();
			else {
				v("Log Path already sets");
				return;
			}
		}
		try {
			// Resolve the canonical paths of the new and old log directories
			File fNewDir = (new File(logPathUI)).getCanonicalFile();
			// Canonical forms make paths like "a/../b" and "b" compare equal; an empty logPath
			// resolves to the working directory.
			File fOldDir = (new File(logPath)).getCanonicalFile();

			//If the attempt to set the normal path equals the old one, then ...
			if (fOldDir.equals(fNewDir)) {
				v("The paths to new and old logs equals");
				return;
			}
			System.out.println(logPathUI);
			// Create the new log directory if it does not exist
			if (!fNewDir.exists()) {
				// If the folder cannot be created, logPath and the open file stay unchanged.
				if (!fNewDir.mkdirs()) {
					return;
				}
			}
			// The string is stored as given, not in canonical form; expired files in the new
			// folder are removed before the handler moves there.
			logPath = logPathUI;
			// Delete old log files
			deleteOldLogFiles();
			changeLogFolder();
		} catch (IOException e) {
			e(e.getMessage(), e);
		}
	}

	private synchronized void changeLogFolder() {
		FileHandler oldFileHandler = fileHandler;
		try {
			// Logger.removeHandler returns silently for null, which covers the case where file
			// logging never started.
			logger.removeHandler(oldFileHandler);
			// The old file is closed only once the new one is open, so a failure keeps logging to
			// the old file.
			addLogFolder();
			if (oldFileHandler != null) {
				oldFileHandler.close();
			}
		} catch (AccessDeniedException e) {
			// addLogFolder assigns fileHandler only after the new handler opens, so on failure the
			// field still holds the old handler, which is reattached.
			e.printStackTrace();
			e("Возможно нет доступа к папке '" + logPath + "'. Ошибка доступа к файлу " + e.getMessage());
			logger.addHandler(oldFileHandler);
		} catch (IOException e) {
			e.printStackTrace();
			e("Ошибка чтения/записи файла " + e.getMessage());
			logger.addHandler(oldFileHandler);
		}
	}

	private synchronized void addLogFolder() throws IOException {
		if (logPath.isEmpty()) {
			// Arguments mean no size limit, one file and append mode, so restarts on the same day
			// add to the existing file; the name is a FileHandler pattern, so "%" sequences in it
			// are expanded.
			fileHandler = new FileHandler(getFileLogName(), 0, 1, true);
		} else {
			fileHandler = new FileHandler(logPath + File.separator + getFileLogName(), 0, 1, true);
		}
		fileHandler.setFormatter(formatter);
		logger.addHandler(fileHandler);
	}
}
