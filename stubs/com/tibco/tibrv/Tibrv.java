// Stand-in for the messaging library's environment, written from RvLat's calls; see README.md.
// There is no daemon to start: each transport starts the loopback relay on demand.
package com.tibco.tibrv;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tibrv {
	static final List<Closeable> opened = new CopyOnWriteArrayList<>();
	// Kept as given; on loopback they change nothing.
	static String[] parameters = new String[0];

	/**
	 * This stub has an empty body; the library's open starts its internal machinery and must be
	 * called before any transport or queue is created.
	 */
	public static void open() throws TibrvException {
	}

	public static void close() throws TibrvException {
		try {
			for (Closeable transport : opened) {
				transport.close();
			}
		} catch (IOException e) {
			throw new TibrvException("close failed: " + e);
		} finally {
			opened.clear();
		}
	}

	public static String getVersion() {
		return "stand-in (loopback relay, no daemon)";
	}

	// The IPM flavour is chosen with -Dtibrv.ipm=true.
	public static boolean isIPM() {
		return Boolean.getBoolean("tibrv.ipm");
	}

	public static void setRVParameters(String[] args) throws TibrvException {
		parameters = args.clone();
	}

	// Every thread of the stand-in is a daemon thread; an exception (a closed socket) ends it.
	static void startDaemon(String name, Callable<?> body) {
		Thread thread = new Thread(() -> {
			try {
				body.call();
			} catch (Exception e) {
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}
}
