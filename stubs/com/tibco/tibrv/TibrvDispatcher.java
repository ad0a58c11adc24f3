// Stand-in for the messaging library's dispatcher thread, written from RvLat's calls; see README.md.
package com.tibco.tibrv;

import java.util.concurrent.CountDownLatch;

public class TibrvDispatcher {
	private final CountDownLatch ended = new CountDownLatch(1);
	private volatile boolean destroyed;

	public TibrvDispatcher(TibrvQueue queue) {
		Tibrv.startDaemon("TibrvDispatcher", () -> {
			try {
				while (!destroyed) {
					queue.timedDispatch(0.1);
				}
			} finally {
				ended.countDown();
			}
			return null;
		});
	}

	// May be called from a callback on the dispatcher's own thread: the loop ends after it.
	public void destroy() {
		destroyed = true;
	}

	public void join() throws InterruptedException {
		ended.await();
	}
}
