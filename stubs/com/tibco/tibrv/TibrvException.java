// Stand-in for the messaging library's exception, written from RvLat's calls; see README.md.
package com.tibco.tibrv;

public class TibrvException extends Exception {
	public TibrvException(String message) {
		super(message);
	}
}
