// Stand-in for the messaging library's message callback, written from RvLat's calls; see README.md.
package com.tibco.tibrv;

public interface TibrvMsgCallback {
	void onMsg(TibrvListener listener, TibrvMsg msg);
}
