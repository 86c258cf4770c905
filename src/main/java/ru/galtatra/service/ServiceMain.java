/*
 * Runs the connector service: main locates connector.xml and registers a shutdown hook, then start
 * reads the config into a new ServiceParameters, sets up the logger and starts the HTTP server and
 * the optional config watcher. stop tears these down as hook, watcher, server, then logger.
 * restart chains stop and start, and a shared flag keeps the wait loop in main alive meanwhile.
 */
package ru.galtatra.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.threads.FileWatcher;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Config;

public class ServiceMain {
	
	private static FileWatcher fileWatcher;

	private static File configFile = new File("connector.xml");
	private static ServiceParameters parameters = null;

	private static Log logger = Log.getInstance();
	
	public static final String Version = "2.0.12.3";
	private static AtomicBoolean restart = new AtomicBoolean(false);
	/**
	 * Runs stop at JVM exit; stop removes this hook when called from another thread, so a normal
	 * stop is not repeated at exit.
	 */
	private static Thread hookThread = new Thread() {
		@Override
		public void run() {
			Thread.currentThread().setName(
					"shutdown-" + Thread.currentThread().getId());
			try {
				ServiceMain.stop(null);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
	};
	private static Scheduler scheduler;

	public static void main(String[] args) {
		for (String string : args) {
			if (string.equalsIgnoreCase("--version")) {
				version();
				logger.close();
				return;
			}
		}
		
		String configFolder = Utils.getConfigFolder();
		System.out.println(
				"Search " + configFile + " in " + Utils.getConfigFolder());
		if (configFolder != null) {
			File dir = new File(configFolder);
			try {
				// listFiles returns null for a missing folder, so the loop throws the
				// NullPointerException handled below; names match ignoring case, so CONNECTOR.XML
				// is found.
				for (File file : dir.listFiles()) {
					if (file.getName().equalsIgnoreCase(configFile.getName())) {
						configFile = file;
						System.out.println(configFile + " exists!");
					}
				}
			} catch (NullPointerException e) {
				System.out.println(dir + " doesn't exist!");
			}			
		}		
		
		//при завершении программы останавливаем сервис
		Runtime.getRuntime().addShutdownHook(hookThread);
		scheduler = Scheduler.startScheduler();
		start(args);
		ServiceHttpNanoServer nano = ServiceHttpNanoServer.getInstance();
		if (nano != null && nano.isCancelled()) {
			stop(null);
		}
		
		// Polls once a second and exits only when the server is stopped and no restart is running,
		// since a restart leaves the server briefly stopped.
		while (true) {
			if (nano.isStopped() && !restart.get()) { break; }
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println(e.getMessage());
				stop(null);
			}
		}		
	}
	
	/**
	 * Чтение настроечных параметров из configFile
	 * @param parameters
	 */
	private static void readConfig(IParameters parameters) {
		readConfig(parameters, configFile);
	}
	
	/**
	 * On a read error the message is logged and the parameters keep their previous values.
	 */
	private static void readConfig(IParameters parameters, File file) {		
		try (FileInputStream fis = new FileInputStream(file);) {				
			Config config = new Config(fis);
			parameters.fill(config.getParams());
		} catch (IOException e) {
			logger.e("Default config" + System.lineSeparator() + e.getMessage());
		}
	}
		
	/**
	 * Strips control characters and trims the name, so " shop1\n" becomes "shop1" and <config
	 * dir>/shop1/connector.xml is read only if it exists; a null or empty name does nothing.
	 */
	public static void readConfig(IParameters parameters, String subFolder) {
		if (!(Utils.isNullOrEmpty(subFolder))) {
			subFolder = subFolder.replaceAll("\\p{C}", "").trim();
			File sbFile = new File(configFile.getParentFile(),
					subFolder + File.separator + configFile.getName());
			if (sbFile.exists()) {
				readConfig(parameters, sbFile);
			}			
		}		
	}
	
	public static void serviceStartServer(String[] args) throws Exception{
		main(args);		
	}
	
	/**
	 * stop приложения в демоне
	 * @param args
	 * @throws Exception
	 */
	public static void serviceStopServer(String[] args) throws Exception{
		logger.e("serviceStopServer");
		stop(args);
	}

	private static void stop(String[] args) {
		// Removing the hook keeps stop from running again at JVM exit. Inside the running hook it
		// cannot be removed (IllegalStateException), so there it is left alone.
		if (Thread.currentThread() != hookThread) {
			Runtime.getRuntime().removeShutdownHook(hookThread);
		}
		ServiceHttpNanoServer http = ServiceHttpNanoServer.getInstance();
		if (fileWatcher != null) {
			fileWatcher.stopThread();
			fileWatcher = null;
		}
		logger.e("ServiceHttpServer.stop");
		http.stop();
		System.out.println("stop");
		logger.close();
	}
	
	/**
	 * Each call builds fresh parameters from the file, so a restart picks up edits; the server
	 * starts only if setConfig accepts them.
	 */
	public static void start(String[] args) {
		if (args != null) {
			for (String s : args) {
				System.out.println(s + " ");
			}
			if (args.length > 0) {
				System.out.println();
			}
			System.out.println(ServiceMain.class.getName());
		}
		try {
			parameters = new ServiceParameters();
			readConfig(parameters);
			logger.setLogLevel(parameters.getLogType());
			logger.setLogClearTime(parameters.getLogClearTime());
			logger.setLogPath(parameters.getLogPath());
			logger.i("JVM version: " +
					System.getProperty("java.version"));
			ServiceHttpNanoServer http = ServiceHttpNanoServer.getInstance();
			if (http.setConfig(parameters)) {
				http.start(parameters);
			}
			if(parameters.isConfigWatcher()){
				fileWatcher = new FileWatcher(configFile);
				fileWatcher.start();
				logger.v("Config file watcher");
			}	
		} catch (IllegalArgumentException e) {
			logger.e("logger exception", e);
		} 
	}
	
	/**
	 * The flag is set before stop so main keeps waiting, and Log.restart reopens the logger that
	 * stop closed before start logs again.
	 */
	public static void restart(String[] args) {
		restart.set(true);
		stop(args);
		Log.restart();
		start(args);
		// stop removed the hook; JVM exit must stop the restarted server too.
		Runtime.getRuntime().addShutdownHook(hookThread);
		restart.set(false);
	}
	
	public static void version(){
		System.out.println("Service version " + Version);
	}
	
	/**
	 * Cancelling first keeps a single scheduler running.
	 */
	public static void updateScheduler() {
		//перезапускаем планировщик
		if (scheduler != null) {
			scheduler.cancel();
		}
		scheduler = Scheduler.startScheduler();
	}
}
