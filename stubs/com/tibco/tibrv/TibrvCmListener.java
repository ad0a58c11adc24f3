// Stand-in for the messaging library's certified listener, written from RvLat's calls; see README.md.
// It hears what the certified transport's wrapped transport hears.
package com.tibco.tibrv;

public class TibrvCmListener extends TibrvListener {
	public TibrvCmListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvCmTransport transport,
			String subject, Object closure) throws TibrvException {
		super(queue, callback, transport.transport, subject, closure);
	}
}
