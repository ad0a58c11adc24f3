// Stand-in for the messaging library's daemon transport, written from RvLat's calls; see README.md.
// The daemon's stand-in is a relay on loopback TCP that writes each frame it reads to every
// connection. When nothing listens on the daemon's port, the transport starts the relay inside its
// own process, as the daemon is started on demand, then connects.
package com.tibco.tibrv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TibrvRvdTransport extends TibrvTransport {
	// network is accepted and unused: the stand-in stays on loopback.
	public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException {
		super(service, connect(daemon));
	}

	// daemon is "tcp:PORT", "tcp:HOST:PORT" or "PORT", null meaning tcp:7500; only the port counts.
	private static Socket connect(String daemon) throws TibrvException {
		try {
			int port = Integer.parseInt(daemon == null ? "7500" : daemon.substring(daemon.lastIndexOf(':') + 1));
			InetAddress loopback = InetAddress.getLoopbackAddress();
			for (int attempt = 1;; attempt++) {
				try {
					return new Socket(loopback, port);
				} catch (ConnectException e) {
					if (attempt == 50) {
						throw e;
					}
				}
				try {
					startRelay(new ServerSocket(port, 50, loopback));
				} catch (BindException e) {
					// another process is starting its relay on this port
					Thread.sleep(100);
				}
			}
		} catch (IOException | RuntimeException | InterruptedException e) {
			throw new TibrvException("no daemon at " + daemon + ": " + e);
		}
	}

	private static void startRelay(ServerSocket server) {
		List<DataOutputStream> links = new CopyOnWriteArrayList<>();
		Tibrv.startDaemon("relay", () -> {
			while (true) {
				Socket socket = server.accept();
				socket.setTcpNoDelay(true);
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				links.add(out);
				Tibrv.startDaemon("relay link", () -> {
					try (socket) {
						while (true) {
							byte[] frame = readFrame(in);
							for (DataOutputStream link : links) {
								try {
									writeFrame(link, frame);
								} catch (IOException e) {
									links.remove(link);
								}
							}
						}
					} finally {
						links.remove(out);
					}
				});
			}
		});
	}
}
