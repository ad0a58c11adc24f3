// Stand-in for the messaging library's certified transport, written from RvLat's calls; see README.md.
// Certified sends and replies go through the wrapped transport, whose TCP link already delivers in
// order. The stand-in keeps no ledger file: cmName, requestOld, ledgerName and syncLedger are unused.
package com.tibco.tibrv;

public class TibrvCmTransport {
	final TibrvRvdTransport transport;

	public TibrvCmTransport(TibrvRvdTransport transport, String cmName, boolean requestOld, String ledgerName,
			boolean syncLedger) throws TibrvException {
		this.transport = transport;
	}

	public void send(TibrvMsg msg) throws TibrvException {
		transport.send(msg);
	}

	public void sendReply(TibrvMsg reply, TibrvMsg request) throws TibrvException {
		transport.sendReply(reply, request);
	}
}
