// Stand-in for the messaging library's event queue, written from RvLat's calls; see README.md.
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TibrvQueue {
	private record Event(TibrvListener listener, TibrvMsg msg) {
	}

	private final LinkedList<Event> events = new LinkedList<>();
	private boolean destroyed;

	synchronized void put(TibrvListener listener, TibrvMsg msg) {
		if (!destroyed) {
			events.add(new Event(listener, msg));
			notifyAll();
		}
	}

	/**
	 * Dispatches one event, waiting up to timeout seconds for it; a negative timeout waits
	 * indefinitely. A vector listener's event takes along the events of that listener queued
	 * right behind it.
	 */
	public void timedDispatch(double timeout) throws TibrvException, InterruptedException {
		List<TibrvMsg> msgs = new ArrayList<>();
		Event first;
		synchronized (this) {
			long end = System.nanoTime() + (long) (timeout * 1e9);
			while (events.isEmpty()) {
				if (destroyed) {
					throw new TibrvException("queue destroyed");
				}
				long left = end - System.nanoTime();
				if (timeout < 0) {
					wait();
				} else if (left > 0) {
					TimeUnit.NANOSECONDS.timedWait(this, left);
				} else {
					return;
				}
			}
			first = events.poll();
			msgs.add(first.msg());
			while (first.listener() instanceof TibrvVectorListener && !events.isEmpty()
					&& events.peek().listener() == first.listener()) {
				msgs.add(events.poll().msg());
			}
		}
		first.listener().dispatch(msgs.toArray(new TibrvMsg[0]));
	}

	public synchronized void destroy() {
		destroyed = true;
		events.clear();
		notifyAll();
	}
}
