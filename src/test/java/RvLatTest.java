/*
 * Runs RvLat end to end as separate JVM processes. Before each test, pickPort reserves a free
 * loopback port and turns it into a tcp:PORT daemon string. startServer launches the srv process
 * and polls until the relay accepts a connection and the server's output shows a Version line. run
 * then launches one client, waits up to a minute, requires exit code 0 and returns the client's
 * output. Each process writes stdout and stderr together into a file in the temporary directory,
 * which the assertions read, and stopServer kills the server after every test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs RvLat as users start it: a server, then clients, each a process of its own. */
class RvLatTest {
	/**
	 * Child processes use the same Java installation as the test run.
	 */
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * When this is the first argument, start moves it ahead of the class name, so it becomes a
	 * system property of the child JVM, which the stub's Tibrv.isIPM reads.
	 */
	static final String IPM = "-Dtibrv.ipm=true";

	@TempDir
	Path dir;
	Process server;
	/**
	 * Numbers the clients so each one gets its own output file (client1, client2, ...); JUnit
	 * makes a new instance per test, so the count restarts at zero.
	 */
	int clients;
	int port;
	String daemon;

	@AfterEach
	void stopServer() {
		if (server != null) {
			// A missing handle means the process has already ended, so there is nothing to kill.
			ProcessHandle.of(server.pid()).ifPresent(ProcessHandle::destroyForcibly);
		}
	}

	/** java -cp CLASSES [-Dtibrv.ipm=true] RvLat args, its output in the file name. */
	Process start(String name, String... args) throws Exception {
		// The classpath is the location RvLat was loaded from, so the child sees the same classes
		// as the test.
		List<String> command = new ArrayList<>(List.of(JAVA, "-cp",
				Path.of(RvLat.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString()));
		// first is 1 only when the arguments start with IPM, e.g. (IPM, cli, -daemon, tcp:5000)
		// gives java -cp X -Dtibrv.ipm=true RvLat cli -daemon tcp:5000.
		int first = args.length > 0 && args[0].equals(IPM) ? 1 : 0;
		command.addAll(Arrays.asList(args).subList(0, first));
		command.add("RvLat");
		command.addAll(Arrays.asList(args).subList(first, args.length));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(name).toFile())
				.start();
	}

	String output(String name) throws IOException {
		return Files.readString(dir.resolve(name));
	}

	String run(String... args) throws Exception {
		String name = "client" + ++clients;
		Process client = start(name, args);
		// A client still running after 60 s is killed and reaped, so exitValue below cannot throw,
		// and the failing assertion shows its output.
		if (!client.waitFor(60, TimeUnit.SECONDS)) {
			client.destroyForcibly().waitFor();
		}
		assertEquals(0, client.exitValue(), output(name));
		return output(name);
	}

	@BeforeEach
	void pickPort() throws IOException {
		// Binding port 0 lets the OS pick a free port; the socket is closed at once so that the
		// server's relay can bind that port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		daemon = "tcp:" + port;
	}

	/** Starts the server and waits for it: its relay on the port and its first lines printed. */
	void startServer(String... args) throws Exception {
		server = start("server", args);
		// Polls every 100 ms. A refused connection fails the test only once the 30 s deadline has
		// passed, while an accepted connection keeps looping until the server's output holds
		// Version.
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);; Thread.sleep(100)) {
			try (Socket relay = new Socket(InetAddress.getLoopbackAddress(), port)) {
				if (output("server").contains("Version")) {
					break;
				}
			} catch (IOException e) {
				assertTrue(System.nanoTime() < end, "no relay on " + port);
			}
		}
		// the server's listener follows its transport at once
		Thread.sleep(500);
	}

	/**
	 * Returns group 1 of the first match, failing the test with the pattern and the whole output
	 * when nothing matches.
	 */
	static String field(String output, String regex) {
		Matcher m = Pattern.compile(regex).matcher(output);
		assertTrue(m.find(), regex + " in " + output);
		return m.group(1);
	}

	@Test
	void usageAndConflicts() throws Exception {
		// No arguments, -h, an unknown mode, and -tb without the IPM property must each print the
		// usage and exit 0 without trying to reach a server.
		for (String[] args : new String[][] { {}, { "cli", "-h" }, { "xyz" }, { "cli", "-tb", "1" } }) {
			String out = run(args);
			assertTrue(out.contains("SUMMARY:") && out.contains("[-daemon <string>]"), out);
			assertFalse(out.contains("Locating server"), out);
		}
		assertTrue(run("srv", "-bogus").contains("Unknown option:-bogus"));
		assertTrue(run("cli", "-vectored", "-cm").contains("Argument conflict"));
		assertTrue(run("cli", "-cm-ledger", "x", "-vectored").contains("Argument conflict"));
	}

	static void assertAllAnswered(String out, int n) {
		// Every request came back only when n were sampled, 0.0 discarded, n received and n sent.
		assertTrue(out.contains(n + " sampled, 0.0 discarded, " + n + " received, " + n + " sent"), out);
	}

	@Test
	void serverAnswersSuccessiveSerialBatchAndTimedRuns() throws Exception {
		startServer("srv", "-daemon", daemon);
		assertAllAnswered(run("cli", "-daemon", daemon, "-messages", "100"), 100);
		String batch = run("cli", "-daemon", daemon, "-batch", "10", "-interval", "0.002", "-messages", "100");
		assertAllAnswered(batch, 100);
		// nine pauses of 2 ms fall between the ten batches
		assertTrue(Double.parseDouble(field(batch, "([\\d.]+)ms total time")) >= 18, batch);
		// pauses past 2^31 ns, and of a millisecond count that the seconds give only after rounding
		for (String interval : new String[] { "2.2", "1.025" }) {
			assertAllAnswered(run("cli", "-daemon", daemon, "-interval", interval, "-messages", "2"), 2);
		}
		// -terse prints the summary as one comma-separated line of 11 values; the 6th and 8th
		// values are compared as counts, and the 10th is read as elapsed seconds.
		String[] terse = field(run("cli", "-daemon", daemon, "-time", "0.5", "-terse"), "Summary :\\s+(.+)").split(", ");
		assertEquals(11, terse.length);
		assertEquals(terse[5], terse[7], "each request answered");
		double elapsed = Double.parseDouble(terse[9]);
		assertTrue(elapsed >= 0.5 && elapsed < 1, "elapsed seconds " + elapsed);
		Matcher counts = Pattern.compile("(\\d+) count,[\\d.]+s elapsed,[\\d.]+ msgs/s").matcher(output("server"));
		// The server prints one count line per finished client run, in order: the two 100-message
		// runs, the two 2-message runs, then the timed run, whose count must equal terse[7].
		for (String count : new String[] { "100", "100", "2", "2", terse[7] }) {
			assertTrue(counts.find() && counts.group(1).equals(count), output("server"));
		}
	}

	@Test
	void dataPointsAndSpikesGoToTheCsvFile() throws Exception {
		startServer("srv", "-daemon", daemon);
		// With a spike threshold this low, every response is written as a spike, and -w rtt names
		// the file rtt.csv, so 50 responses give 100 lines.
		assertAllAnswered(run("cli", "-daemon", daemon, "-messages", "50", "-size", "512", "-datapoints", "-spikes",
				"0.000001", "-w", dir.resolve("rtt").toString()), 50);
		List<String> lines = Files.readAllLines(dir.resolve("rtt.csv"));
		assertEquals(100, lines.size());
		// a spike line {sqn, rtt}, then the data point {rtt}, for each response
		assertEquals("1," + lines.get(1), lines.get(0));
		assertEquals("50," + lines.get(99), lines.get(98));
	}

	@Test
	void sampledServerAnswersPartOfAVectoredBatchRun() throws Exception {
		startServer("srv", "-daemon", daemon, "-sample", "50", "-sequence");
		String out = run("cli", "-daemon", daemon, "-vectored", "-batch", "10", "-messages", "25");
		// vectors of ten, ten, then the last five alone
		assertTrue(out.contains(" 25 received, 25 sent"), out);
		long sampled = Long.parseLong(field(out, "(\\d+) sampled"));
		// Part of the 25 requests, but not none and not all, must be sampled, while all 25 are
		// still received and sent.
		assertTrue(sampled > 0 && sampled < 25, out);
		// The server's output must not contain the word duplicate anywhere.
		assertFalse(output("server").contains("duplicate"), output("server"));
	}

	@Test
	void vectoredRun() throws Exception {
		startServer("srv", "-daemon", daemon, "-vectored");
		assertAllAnswered(run("cli", "-daemon", daemon, "-vectored", "-messages", "100"), 100);
	}

	@Test
	void certifiedRun() throws Exception {
		startServer("srv", "-daemon", daemon, "-cm", "-cm-name", "srv", "-cm-ledger", dir.resolve("srv").toString(),
				"-cm-sync");
		assertAllAnswered(run("cli", "-daemon", daemon, "-cm", "-cm-name", "cli", "-cm-ledger",
				dir.resolve("cli").toString(), "-cm-sync", "-messages", "100"), 100);
	}

	@Test
	void ipmOptionsOnAServiceOfItsOwn() throws Exception {
		// An IPM client given -daemon prints the usage, which in this mode lists -reliability.
		String refused = run(IPM, "cli", "-daemon", daemon);
		assertTrue(refused.contains("SUMMARY:") && refused.contains("[-reliability <int>]"), refused);
		// startServer polls port, so it is set to 7500, the relay port that the stub's transport
		// falls back to when no daemon string is given.
		port = 7500;
		// A service name unique to this test JVM keeps its frames apart on the shared relay,
		// because the stub's transport drops frames of any other service.
		String service = "rvlat-test-" + ProcessHandle.current().pid();
		startServer(IPM, "srv", "-service", service, "-reliability", "5", "-reuse-port", "1", "-debug", "1", "-tb", "1");
		assertAllAnswered(run(IPM, "cli", "-service", service, "-reliability", "5", "-reuse-port", "1", "-debug", "1",
				"-tb", "1", "-messages", "20"), 20);
	}

	@Test
	void inboxRunSendsToTheServersInbox() throws Exception {
		startServer("srv", "-daemon", daemon);
		String out = run("cli", "-daemon", daemon, "-inbox", "-messages", "10");
		// The printed response subject starts with the inbox prefix, so the client sent its
		// requests to an inbox rather than to a fixed subject.
		assertTrue(out.contains("Response subject _INBOX."), out);
		assertAllAnswered(out, 10);
	}
}
