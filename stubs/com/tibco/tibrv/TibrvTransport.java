// Stand-in for the messaging library's transport, written from RvLat's calls; see README.md.
// A transport is a TCP link to the relay (see TibrvRvdTransport). Each frame that it writes is a
// length, then the Java serialization of its service, its subject and the message; the relay
// hands every frame to every link, and a transport keeps those of its own service and of a
// subject that one of its listeners takes.
package com.tibco.tibrv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public abstract class TibrvTransport {
	private static final String INBOX = "_INBOX.";
	private final String inboxPrefix = INBOX + UUID.randomUUID() + ".";
	private final AtomicLong inboxCount = new AtomicLong();
	private final Map<Consumer<TibrvMsg>, String> listeners = new ConcurrentHashMap<>();
	private final String service;
	private final Socket socket;
	private final DataOutputStream out;

	TibrvTransport(String service, Socket socket) throws TibrvException {
		this.service = service == null ? "" : service;
		this.socket = socket;
		try {
			socket.setTcpNoDelay(true);
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			Tibrv.opened.add(socket);
			Tibrv.startDaemon("TibrvTransport reader", () -> {
				while (true) {
					deliver(readFrame(in));
				}
			});
		} catch (IOException e) {
			throw new TibrvException("transport failed: " + e);
		}
	}

	static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		return frame;
	}

	// One frame at a time: writes from several threads do not interleave.
	static void writeFrame(DataOutputStream out, byte[] frame) throws IOException {
		synchronized (out) {
			out.writeInt(frame.length);
			out.write(frame);
			out.flush();
		}
	}

	private void deliver(byte[] frame) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(frame));
		if (!service.equals(in.readUTF())) {
			return;
		}
		String subject = in.readUTF();
		if (subject.startsWith(INBOX) && !subject.startsWith(inboxPrefix) || !listeners.containsValue(subject)) {
			return;
		}
		TibrvMsg msg = (TibrvMsg) in.readObject();
		msg.sendSubject = subject;
		listeners.forEach((sink, listened) -> {
			if (listened.equals(subject)) {
				sink.accept(msg);
			}
		});
	}

	void listen(String subject, Consumer<TibrvMsg> sink) {
		listeners.put(sink, subject);
	}

	void unlisten(Consumer<TibrvMsg> sink) {
		listeners.remove(sink);
	}

	private void send(TibrvMsg msg, String subject) throws TibrvException {
		if (subject == null) {
			throw new TibrvException("no subject to send to");
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream frame = new ObjectOutputStream(bytes)) {
				frame.writeUTF(service);
				frame.writeUTF(subject);
				frame.writeObject(msg);
			}
			writeFrame(out, bytes.toByteArray());
		} catch (IOException e) {
			throw new TibrvException("send failed: " + e);
		}
	}

	public void send(TibrvMsg msg) throws TibrvException {
		send(msg, msg.getSendSubject());
	}

	public void send(TibrvMsg[] msgs) throws TibrvException {
		for (TibrvMsg msg : msgs) {
			send(msg);
		}
	}

	// Sent to the request's reply subject; the reply keeps its own reply subject.
	public void sendReply(TibrvMsg reply, TibrvMsg request) throws TibrvException {
		send(reply, request.getReplySubject());
	}

	// Returns the first message on a fresh inbox, or null after timeout seconds.
	public TibrvMsg sendRequest(TibrvMsg msg, double timeout) throws TibrvException {
		String inbox = createInbox();
		BlockingQueue<TibrvMsg> replies = new LinkedBlockingQueue<>();
		Consumer<TibrvMsg> sink = replies::offer;
		listen(inbox, sink);
		try {
			msg.setReplySubject(inbox);
			send(msg);
			return replies.poll((long) (timeout * 1e9), TimeUnit.NANOSECONDS);
		} catch (InterruptedException e) {
			throw new TibrvException("request interrupted");
		} finally {
			unlisten(sink);
		}
	}

	// A unique subject that only this transport's listeners hear.
	public String createInbox() {
		return inboxPrefix + inboxCount.incrementAndGet();
	}

	// n > 0 lets the socket gather small writes instead of sending each message at once.
	public void setBatchSize(int n) throws TibrvException {
		try {
			socket.setTcpNoDelay(n <= 0);
		} catch (IOException e) {
			throw new TibrvException("batch size failed: " + e);
		}
	}
}
