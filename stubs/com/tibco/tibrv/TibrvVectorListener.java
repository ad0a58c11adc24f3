// Stand-in for the messaging library's vector listener, written from RvLat's calls; see README.md.
// Its callback gets each run of its messages that stands together in the queue, in one array.
package com.tibco.tibrv;

public class TibrvVectorListener extends TibrvListener {
	public TibrvVectorListener(TibrvQueue queue, TibrvVectorCallback callback, TibrvTransport transport,
			String subject, Object closure) throws TibrvException {
		super(queue, callback, transport, subject);
	}
}
