/*
 * Watches the directory holding the config file on its own thread and, on the first modification
 * event, restarts the whole service through ServiceMain.restart. The stop flag is shared with
 * whoever calls stopThread and is checked between polls.
 */
package ru.galtatra.threads;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.util.logging.Log;

public class FileWatcher extends Thread {
	private static final String LOG_TAG = ServiceHttpNanoServer.class
			.getSimpleName();

	private static final Log logger = Log.getInstance();

	private AtomicBoolean stop = new AtomicBoolean(false);

	private final File pathFile;

	public FileWatcher(final File pathFile) {
		this.pathFile = pathFile;
	}

	public boolean isStopped() {
		return stop.get();
	}

	public void stopThread() {
		stop.set(true);
	}

	/**
	 * Sets the stop flag before restarting; restart stops this watcher and, if watching is
	 * enabled, starts a new one, so this thread then leaves its loop.
	 */
	public void doOnChange() {
		logger.i(LOG_TAG + " Restart Service");
		stopThread();
		ServiceMain.restart(null);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("Restart");
		try (WatchService watchService = FileSystems.getDefault()
				.newWatchService()) {
			Path path = pathFile.toPath().toAbsolutePath().getParent();
			path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
			while (true) {
				if (isStopped()) {
					break;
				}
				WatchKey key;
				try {
					// The 30 second timeout bounds how long a stopThread call takes to take
					// effect; an interrupt ends the thread.
					key = watchService.poll(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return;
				}
				if (key == null) {
					Thread.yield();
					continue;
				}

				for (WatchEvent<?> event : key.pollEvents()) {
					WatchEvent.Kind<?> kind = event.kind();

					@SuppressWarnings("unchecked")
					WatchEvent<Path> ev = (WatchEvent<Path>) event;
					Path fileName = ev.context();

					if (kind == StandardWatchEventKinds.OVERFLOW) {
						Thread.yield();
					} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
						// Leaves the event batch after the first change; the outer loop then sees
						// the stop flag and exits.
						doOnChange();
						break;
					}

					boolean valid = key.reset();
					if (!valid) {
						break;
					}
				}
				Thread.yield();
			}
		} catch (Throwable e) {
			logger.e(LOG_TAG + " Error: " + e.getMessage(), e);
		}
	}
}
