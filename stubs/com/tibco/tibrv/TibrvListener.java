// Stand-in for the messaging library's listener, written from RvLat's calls; see README.md.
// Puts each message sent on its subject (exact match) to its transport on its queue.
package com.tibco.tibrv;

import java.util.function.Consumer;

public class TibrvListener {
	private final Object callback;
	private final TibrvTransport transport;
	private final Consumer<TibrvMsg> sink;

	/**
	 * The stub drops closure, while the library keeps it and returns it from getClosure.
	 */
	public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport,
			String subject, Object closure) throws TibrvException {
		this(queue, (Object) callback, transport, subject);
	}

	// The callback is set before the transport can hand this listener a message.
	TibrvListener(TibrvQueue queue, Object callback, TibrvTransport transport, String subject)
			throws TibrvException {
		this.callback = callback;
		this.transport = transport;
		sink = msg -> queue.put(this, msg);
		transport.listen(subject, sink);
	}

	void dispatch(TibrvMsg[] msgs) {
		if (callback instanceof TibrvVectorCallback vector) {
			vector.onMsgs(msgs);
		} else {
			((TibrvMsgCallback) callback).onMsg(this, msgs[0]);
		}
	}

	public void destroy() {
		transport.unlisten(sink);
	}
}
