// Stand-in for the messaging library's vector callback, written from RvLat's calls; see README.md.
package com.tibco.tibrv;

public abstract class TibrvVectorCallback {
	public abstract void onMsgs(TibrvMsg[] msgs);
}
