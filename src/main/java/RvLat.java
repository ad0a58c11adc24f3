/*
 * Measures request-response round-trip latency over a Rendezvous transport, run either as a server
 * that echoes requests or as a client that times them. main parses the arguments into instance
 * fields, initialize opens the environment, transport, queue and optional dispatcher, and
 * runDispatching then takes the path for the chosen role. The client announces itself on the init
 * subject, sends timestamped requests, and computes each round trip when the echoed message comes
 * back. The server answers the init message by building request and finish listeners, then replies
 * to each request with the request itself. A finish message carries the server's receive count
 * back, so the client can print its summary and stop.
 */
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;
import com.tibco.tibrv.TibrvVectorCallback;
import com.tibco.tibrv.TibrvVectorListener;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class RvLat {
	// subjects and field names
	int TIBRV_SUBJECT_MAX = 255;
	/**
	 * These strings serve as both subjects and field names: FIELD_INIT, the default request and
	 * response subjects and the finish pair are subjects, while FIELD_USESAMPLE and FIELD_USEINBOX
	 * name boolean fields in the init message.
	 */
	String FIELD_INIT = "RVLAT.I";
	String FIELD_DEFAULT_REQ = "RVLAT.R";
	String FIELD_DEFAULT_RESP = "RVLAT.RP";
	String FIELD_FIN = "RVLAT.F";
	String FIELD_FINRESP = "RVLAT.FR";
	String FIELD_USESAMPLE = "RVLAT.USR";
	String FIELD_USEINBOX = "RVLAT.UIB";

	private enum RunMode {
		SERIAL,
		BATCH,
		VECTOR;
	}

	private enum Role {
		SERVER,
		CLIENT;
	}

	/**
	 * The final value is settled at the end of getParameters: VECTOR is kept if chosen, otherwise
	 * BATCH when -batch was given and SERIAL when it was not.
	 */
	RunMode mode = RunMode.SERIAL;
	Role role;
	/**
	 * Seconds that sendInit waits for the server's reply to the init request before exiting.
	 */
	int SEARCH_TIMEOUT = 300;
	/**
	 * Passed to timedDispatch by the server loop, where a negative timeout means waiting without
	 * limit.
	 */
	int DATA_TIMEOUT = -1;

	TibrvTransport gTransport; // TRANSPORT

	/**
	 * Set only when CM options are given; it wraps gTransport and then carries the client's
	 * requests, the server's replies and the server's init listener.
	 */
	TibrvCmTransport gCmTransport = null;
	
	TibrvListener gFinishedEvent; // EVENT
	TibrvListener gRecvEvent; // EVENT
	TibrvVectorListener gRecvVectEvent; // EVENT
	TibrvQueue gRecvQueue; // EVENT QUEUE
	/**
	 * Created only when -batch was given, so that responses are dispatched on their own thread
	 * while sendData keeps sending.
	 */
	TibrvDispatcher gRecvDispatcher = null;
	/**
	 * Static and shared by every writer; null means spike and data-point lines go to stdout.
	 */
	static BufferedWriter tw = null;
	String gFilename = null;
	/**
	 * gIsFinished is set while holding this lock, and runDispatching polls the flag between
	 * dispatches.
	 */
	Object gDoneMux = new Object();
	Object gSerialMux = new Object();
	// request params
	String gService = null;
	String gNetwork = null;
	String gDaemonStr = null;
	String gReliability = null;
	String gDebugLevel = null;
	String gReusePort = null;

	int gMsgCount = 10000;
	int gBatchSize = 1;
	int gIntervalMSec = -1;
	/**
	 * These hold the -interval pause as whole milliseconds plus a nanosecond remainder; -1
	 * milliseconds with 0 nanoseconds means there is no pause between batches.
	 */
	int gAddNanoSec = 0;
	/**
	 * Cleared by -batch, which also selects BATCH mode, creates the dispatcher and makes the
	 * server sample its replies.
	 */
	boolean gIsSerial = true;
	boolean gIsTerse = false;
	boolean gPrDataPoints = false;
	boolean gIsTimed = false;

	/**
	 * Round-trip threshold in milliseconds; zero turns spike printing off.
	 */
	double gSpike = 0.0;

	// runtime
	boolean gIsFinished = false;

	String gInboxSubject = null;
	String gSendSubject = null;
	String gRecvSubject = null;
	/**
	 * A double summed across batches; the summary prints it as a long.
	 */
	double gMsgSent = 0.0;

	/**
	 * On the server this is overwritten by the client's init message, which sets it true only for
	 * a non-serial client.
	 */
	boolean gUseSampleRate = true;
	/**
	 * Parsed from a percentage and stored as a fraction, but the default of 100.0 exceeds every
	 * nextDouble value, so each request gets a reply until -sample lowers it.
	 */
	double gSampleRate = 100.0;
	boolean gUseSequence = false;
	boolean gUseInbox = false;
	// runtime analysis
	long last = 0;
	/**
	 * Sequence numbers of the current and previous requests, compared by the server to report a
	 * message that arrives with a lower sequence.
	 */
	long sqn = 0;
	long t0;

	// stats
	long begin; // when the run started
	long end; // when we stopped receiving
	double max = 0.0;
	/**
	 * Zero means unset: computeData replaces min with the first positive round trip.
	 */
	double min = 0.0;
	double sum = 0.0;
	double sum2 = 0.0;
	double count = 0;
	/**
	 * Counts every response the client reads, including ones later discarded; it is the divisor
	 * for the mean and the variance.
	 */
	long sampled = 0;
	/**
	 * Round trips that measure zero or less, which low clock resolution can produce.
	 */
	double discarded = 0;
	long recvCount = 0; // stats
	int gt1ms = 0;

	boolean firstMsg = true;

	// IPM
	int tBatchSize = 0;

	// Certified Messaging
	boolean gUseCm = false;
	String gCmName = null;
	String gCmLedger = null;
	boolean gCmSync = false;

	/**
	 * Extra payload bytes per request; zero adds no payload field.
	 */
	int gMsgSize = 0;
	// run for X secs or messages
	double gTotalTime = 0;

	/**
	 * Prints the option list and ends the process with exit status 0, so every parse error in
	 * getParameters stops the program here.
	 */
	void usage() {
		System.out.println("SUMMARY:");
		System.out
				.println("RVLat srv|cli OPTIONS\n");
		System.out.println("DESCRIPTION:");
		System.out
				.println("The client (cli) sends requests to the server (srv) who responds immediately");
		System.out
				.println("Latency is the round-trip-time of the request-response. Start the server first\n");
		System.out.println("OPTIONS:");
		System.out.println("[-network <string>]");
		System.out.println("[-service <int>]");

		if (Tibrv.isIPM()) {
			System.out
					.println("[-reliability <int>]    The multicast reliability window in seconds");
			System.out
					.println("[-reuse-port <int>]     Reuse port when using multiple IPM instances locally on a service");
			System.out
					.println("[-tb <int>]             Use IPM transport batch");
		} else {
			System.out.println("[-daemon <string>]");
		}
		System.out
		    .println("[-vectored]             Use vector API to send and receive");
		System.out
		    .println("[-cm]                   Use Certified Messaging");
		System.out
	        .println("[-cm-name <string>]     Name for TibrvCmTransport constructor");
		System.out
        .println("[-cm-ledger <filename>] Ledger for TibrvCmTransport constructor");
		System.out
		    .println("[-cm-sync]              Use sync mode for TibrvCmTransport constructor");
		System.out.println("\nserver-only (srv) options:");
		System.out
				.println("[-sample <double>]      Random sample response-rate (default=100%%)");
		System.out.println("\nclient-only (cli) options:");
		System.out
				.println("[-messages <int>]       Run duration based on message count");
		System.out
				.println("[-time <double>]        Run duration based on time in seconds (holds precendence)");
		System.out.println("[-size <int>]           Message payload size in bytes");
		System.out
				.println("[-batch <int>]          Batch size");
		System.out
				.println("[-interval <double>]    Batch interval in seconds");
		System.out
				.println("[-terse]                Limited comma-separated output");

		System.out.println("[-datapoints]           Print {rtt} data-points");
		System.out
				.println("[-spikes <double>]      Print {sqn, rtt} greater-than <spikes> milliseconds");
		System.out
				.println("[-w <filename>]         Replace stdout with file");
		System.out
				.println("[-inbox]                Use INBOX (ptp)");
		System.exit(0);
	}

	void getParameters(String[] argv) {
		// make sure we have at least one parameter
		if (argv.length < 1) {
			// A missing or unknown role ends in usage, so role is always set once parsing goes on.
			usage();
		}
		// parse for cli or srv mode
		if ("srv".equals(argv[0])) {
			role = Role.SERVER;
		} else if ("cli".equals(argv[0])) {
			role = Role.CLIENT;
		} else {
			usage();
		}
		// parse the rest of parameters
		for (int i = 1; i < argv.length; ++i) {
			// Any parse exception, such as a NumberFormatException from a non-numeric count, falls
			// to the catch below and ends in usage.
			try {
				if ("-service".equals(argv[i])) {
					if (++i >= argv.length)
						usage();
					gService = argv[i];
				} else if ("-network".equals(argv[i])) {
					if (++i >= argv.length)
						usage();
					gNetwork = argv[i];
				} else if ("-vectored".equals(argv[i])) {
					// Each side of the vector/CM conflict is checked when the second option
					// appears, so the clash is caught in either order.
					if (gUseCm) {
					    System.err.println("Argument conflict: vector and CM options are mutual exclusive");
					    usage();
					}
					this.mode = RunMode.VECTOR;
				} else if ("-cm".equals(argv[i])) {
					if (this.mode == RunMode.VECTOR) {
					    System.err.println("Argument conflict: vector and CM options are mutual exclusive");
					    usage();
					}
					this.gUseCm = true;
				} else if ("-cm-name".equals(argv[i])) {
					if (++i >= argv.length) usage();
					if (this.mode == RunMode.VECTOR) {
					    System.err.println("Argument conflict: vector and CM options are mutual exclusive");
					    usage();
					}
					this.gCmName = argv[i];
					this.gUseCm = true;
				} else if ("-cm-ledger".equals(argv[i])) {
					if (++i >= argv.length) usage();
					if (this.mode == RunMode.VECTOR) {
					    System.err.println("Argument conflict: vector and CM options are mutual exclusive");
					    usage();
					}
					this.gCmLedger = argv[i];
					this.gUseCm = true;
				} else if ("-cm-sync".equals(argv[i])) {
					if (this.mode == RunMode.VECTOR) {
					    System.err.println("Argument conflict: vector and CM options are mutual exclusive");
					    usage();
					}
					this.gCmSync = true;
					this.gUseCm = true;
				} else if ("-daemon".equals(argv[i])) {
					// -daemon is accepted only in non-IPM builds, while the IPM-only options below
					// are refused in other builds.
					if (++i >= argv.length || Tibrv.isIPM()) {
						usage();
					}
					gDaemonStr = argv[i];
				} else if ("-reuse-port".equals(argv[i])) {
					if (++i >= argv.length || !Tibrv.isIPM()) {
						usage();
					}
					gReusePort = argv[i];
				} else if ("-debug".equals(argv[i])) {
					if (++i >= argv.length || !Tibrv.isIPM()) {
						usage();
					}
					gDebugLevel = argv[i];
				} else if ("-reliability".equals(argv[i])) {
					if (++i >= argv.length || !Tibrv.isIPM()) {
						usage();
					}
					gReliability = argv[i];
				} else if ("-tb".equals(argv[i])) {
					if (++i >= argv.length || !Tibrv.isIPM()) {
						usage();
					}
					tBatchSize = Integer.parseInt(argv[i]);
				} else if ((role == Role.SERVER) && ("-sequence".equals(argv[i]))) {
					gUseSequence = true;
				} else if ((role == Role.SERVER) && ("-sample".equals(argv[i]))) {
					if (++i >= argv.length)
						usage();
					gSampleRate = Double.parseDouble(argv[i]);
					if ((gSampleRate > 100.0) || (gSampleRate < 0.0)) {
						usage();
					} else {
						// For example, -sample 25 stores 0.25, so about one request in four gets a
						// reply.
						gSampleRate = gSampleRate / 100.0;
					}
				} else if ((role == Role.CLIENT) && ("-messages".equals(argv[i]))) {
					if (++i >= argv.length)
						usage();
					gMsgCount = Integer.parseInt(argv[i]);
				} else if ((role == Role.CLIENT) && ("-w".equals(argv[i]))) {
					if (++i >= argv.length)
						usage();
					gFilename = argv[i];
				} else if ((role == Role.CLIENT) && ("-batch".equals(argv[i]))) {
					if (++i >= argv.length)
						usage();
					gBatchSize = Integer.parseInt(argv[i]);
					gIsSerial = false;
				} else if ((role == Role.CLIENT) && ("-interval".equals(argv[i]))) {
					if (++i >= argv.length)
						usage();
					double value = Double.parseDouble(argv[i]);
					double nsec = Math.rint(value * 1000000000.0);
					// Splits the interval into whole milliseconds plus a nanosecond remainder for
					// Thread.sleep. For example, 0.0015 s gives 1 ms and 1,500,000 % 1,000,000 =
					// 500,000 ns.
					gIntervalMSec = (int) (nsec / 1000000.0);
					gAddNanoSec = (int) (nsec % 1000000.0);
				} else if ((role == Role.CLIENT) && ("-time".equals(argv[i]))) {
					if (++i >= argv.length)
						usage();
					gTotalTime = Double.parseDouble(argv[i]);
					gIsTimed = true;
				} else if ((role == Role.CLIENT) && ("-terse".equals(argv[i]))) {
					gIsTerse = true;
				} else if ((role == Role.CLIENT) && ("-datapoints".equals(argv[i]))) {
					gPrDataPoints = true;
				} else if ((role == Role.CLIENT) && ("-size".equals(argv[i]))) {
					if (++i >= argv.length)
						usage();
					gMsgSize = Integer.parseInt(argv[i]);
				} else if ((role == Role.CLIENT) && ("-inbox".equals(argv[i]))) {
					gUseInbox = true;
				} else if ((role == Role.CLIENT) && ("-spikes".equals(argv[i]))) {
					if (++i >= argv.length)
						usage();
					gSpike = Double.parseDouble(argv[i]);
				}
				// catch all; print usage
				else if ("-help".equals(argv[i]) || "-h".equals(argv[i])) {
					usage();
				} else {
					System.out.println("Unknown option:" + argv[i]);
					usage();
				}
			} // end try
			catch (Exception e) {
				System.out.println("Error parsing options " + e.getMessage());
				usage();

			}
		} // end for loop
		// Mode is decided after the loop, so -batch gives the same result whether it comes before
		// or after other options, while -vectored still takes precedence.
		if (this.mode != RunMode.VECTOR) {
			if (!gIsSerial) {
				this.mode = RunMode.BATCH;
			} else {
				this.mode = RunMode.SERIAL;
			}
		}
	}

	// initialise environment, transport, queue, writer and dispatcher
	void initialize() {
		try {
			// IPM parameters are passed as name/value pairs; for example, -reliability 5 becomes
			// two entries.
			List<String> argList = new ArrayList<String>();
			if (gReliability != null) {
				argList.add("-reliability");
				argList.add(gReliability);
			}
			if (gDebugLevel != null) {
				argList.add("-debug");
				argList.add(gDebugLevel);
			}
			if (gReusePort != null) {
				argList.add("-reuse-port");
				argList.add(gReusePort);
			}

			// setRVParameters runs before Tibrv.open so that its values apply; an exception here
			// is ignored and the open still goes ahead.
			try {
				if (Tibrv.isIPM()) {
					Tibrv.setRVParameters(argList
							.toArray(new String[argList.size()]));
				}
			} catch (TibrvException e) {
			}
			Tibrv.open(); // OPEN
		} // end try
		catch (TibrvException e) {
			System.out.println("Failed to open Rendezvous Environment");
			e.printStackTrace();
			System.exit(1);
		} // end catch

		try {
			gRecvQueue = new TibrvQueue(); // CREATE QUEUE
			// Only -batch clears gIsSerial, and -batch is client-only, so a server never gets a
			// dispatcher thread.
			if (!gIsSerial) {
				gRecvDispatcher = new TibrvDispatcher(gRecvQueue); // CREATE DISPATCHER
			}
			gTransport = new TibrvRvdTransport(gService, gNetwork, gDaemonStr);

            // Wraps the rvd transport just built, so the cast always holds.
            if (gUseCm) {
            	// Name, ledger and sync mode come from the -cm options; a name or ledger that was
            	// not given is passed as null.
            	this.gCmTransport =
            				new TibrvCmTransport((TibrvRvdTransport) gTransport,
            				gCmName, false, gCmLedger, gCmSync);
            }

			// Transport batching applies only when -tb was given with a positive size.
			if (tBatchSize > 0) {
				gTransport.setBatchSize(tBatchSize);
			}
			// One inbox per process: the server returns it as the reply subject of its init
			// response and listens on it when the client asks for inbox mode.
			gInboxSubject = gTransport.createInbox();
			if (gFilename != null) {
				openLogfile(gFilename);
			}
		} // end try
		catch (TibrvException e) {
			System.out.println("Failed to create NetTransport");
			e.printStackTrace();
			System.exit(1);
		}
	} // end initialize

	void closeLogfile() {
		try {
			if (tw != null) {
				tw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void openLogfile(String fname) {
		if (fname == null) {
			return;
		}
		try {
			// The file name gets ".csv" appended, so -w run1 writes run1.csv; if opening fails, tw
			// stays null and output stays on stdout.
			tw = new BufferedWriter(new FileWriter(fname + ".csv"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// called for every message received
	void computeData(long t0, long now) {
		// convert nanoseconds to milliseconds
		double rtt = (now - t0) / 1000000.0;
		// rtt is in milliseconds: t0 = 1,000,000 ns and now = 2,500,000 ns give 1.5 ms, which also
		// counts toward the over-1-ms tally below.
		if (rtt > 0.0) {
			// compute stats
			if ((min == 0.0) || (rtt < min)) {
				min = rtt;

			}
			if (rtt > max) {
				max = rtt;

			}
			// Spike lines are written as "sampled,rtt", so the first number is the count of
			// responses read so far, not the sequence field.
			if ((gSpike > 0.0) && (rtt > gSpike)) {
				if (tw == null) {
					System.out.println(sampled + "," + rtt);
				} else {
					try {
						tw.write(sampled + "," + rtt + "\n");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (gPrDataPoints) {
				if (tw == null) {
					System.out.println("" + rtt);
				} else {
					try {
						tw.write("" + rtt + "\n");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// test for long-tail
			if (rtt > 1) {
				gt1ms++;
			}

			// The sum and the sum of squares are enough for printSummary to derive the mean and
			// variance without storing every point.
			sum += rtt;
			sum2 += (rtt * rtt);

		} else {
			discarded++;
		}
	}

	// callback used for response
	public class ResponseVectCB extends TibrvVectorCallback {
		/**
		 * Handles a vector of responses in order, taking each arrival time inside the loop and
		 * stopping once the sampled count reaches gMsgCount.
		 */
		public void onMsgs(TibrvMsg[] msgs) {
			long now = 0;
			long t0 = 0;

			for (int i = 0; i < msgs.length; i++) {
				try {
					now = System.nanoTime();
					// Field id 2 holds the client's send time, which comes back unchanged because
					// the server replies with the request message itself.
					t0 = msgs[i].getLong(null, 2);
					sampled++;
					msgs[i].dispose();
				} // end try
				catch (TibrvException e) {
					e.printStackTrace();
				}

				computeData(t0, now);

				if (sampled == gMsgCount) {
					break;
				}
			}
		}
	}

	public class ResponseCB implements TibrvMsgCallback {
		public void onMsg(TibrvListener listener, TibrvMsg msg) {
			// The arrival time is taken before any field is read, so decoding is not counted in
			// the round trip.
			long now = System.nanoTime();
			long t0 = 0;

			try {
				t0 = msg.getLong(null, 2);
				sampled++;
				msg.dispose();
			} // end try
			catch (TibrvException e) {
				e.printStackTrace();
			}

			computeData(t0, now);

			if (sampled == gMsgCount) {
				return;
			}
		} // end onMsg
	} // end ResponseCB

	public class FinRequestCB implements TibrvMsgCallback {
		/**
		 * Server side of the finish exchange: it reports its own rate, appends its receive count
		 * as field id 3, replies on the finish message's reply subject, and then clears the count
		 * for the next run.
		 */
		public void onMsg(TibrvListener listener, TibrvMsg msg) {
			double elapsed = 0.0;
			double msgPerSec = 0.0;
			long finish = System.nanoTime();
			try {

				// begin here is the server's time of the first request in the run, set by the
				// request callbacks.
				elapsed = (finish - begin) / 1000000000.0;
				msgPerSec = recvCount / elapsed;

				System.out.println(recvCount + " count,"
						+ formatDouble(elapsed) + "s elapsed,"
						+ formatDouble(msgPerSec) + " msgs/s");
				msg.add("C", recvCount, 3);
				gTransport.sendReply(msg, msg);
				// reset
				recvCount = 0;
			} // end try
			catch (Exception e) {
				e.printStackTrace();
			}
		} // end onMsg
	} // end FinRequestCB

	static String formatDouble(double d) {
		// Prints up to four decimal places; for example, 1.23456 prints as 1.2346 and 2.0 prints
		// as 2.
		return new DecimalFormat("#.####").format(d);
	}

	// print run summary
	// isTerse prints comma-separated list for spreadsheet input
	void printSummary(long numRecv, double msgsPerSec, double elapsed,
			boolean isTerse) {
		String rc = null;
		// Variance is the mean of the squares minus the square of the mean: round trips of 1 and 3
		// ms give 10/2 − 2² = 1, so the stddev is 1 ms.
		double variance = sum2 / sampled - (sum / sampled) * (sum / sampled);
		System.out.println("Summary :");

		if (!isTerse) {
			rc = formatDouble(max) + "ms max, " + formatDouble(min)
					+ "ms min, " + formatDouble(sum / sampled) + "ms mean, "
					+ formatDouble(Math.sqrt(variance)) + "ms stddev, " + gt1ms
					+ " >1ms, " + sampled + " sampled, " + discarded
					+ " discarded, " + numRecv + " received, " + (long) gMsgSent
					+ " sent, " + formatDouble(1000 * elapsed) + "ms total time, "
					+ formatDouble(msgsPerSec) + " msgs/s" + "\n";
		} else {
			// Terse output keeps the verbose field order without labels, but here elapsed is in
			// seconds, while the verbose line gives milliseconds.
			rc = formatDouble(max) + ", " + formatDouble(min) + ", "
					+ formatDouble(sum / sampled) + ", "
					+ formatDouble(Math.sqrt(variance)) + ", " + gt1ms + ", "
					+ sampled + ", " + discarded + ", " + numRecv + ", "
					+ (long) gMsgSent + ", "
					+ formatDouble(elapsed) + ", "
					+ formatDouble(msgsPerSec) + "\n";
		}
		System.out.println(rc);
	}

	/**
	 * Marks the run finished and destroys the dispatcher thread if one exists, which ends the join
	 * in sendData.
	 */
	void setFinishFlag() {
		synchronized (gDoneMux) {
			gIsFinished = true;
			gDoneMux.notify();
		}
		if (gRecvDispatcher != null) {
			gRecvDispatcher.destroy();
		}
	}

	public class FinResponseCB implements TibrvMsgCallback {
		/**
		 * Client side of the finish exchange: field id 3 carries the server's receive count, which
		 * the summary reports as received, and the rate is that count divided by the time since
		 * the client began sending.
		 */
		public void onMsg(TibrvListener listener, TibrvMsg msg) {
			double elapsed = 0.0;
			double msgPerSec = 0.0;
			System.out.println(" Preparing to end.....");
			try {
				end = System.nanoTime();

				recvCount = msg.getLong(null, 3);
				elapsed = (end - begin) / 1000000000.0;
				msgPerSec = recvCount / elapsed;
			} // end try
			catch (Exception e) {
				e.printStackTrace();
				return;
			}
			printSummary(recvCount, msgPerSec, elapsed, gIsTerse);
			if (!gIsTerse) {
				if (discarded > 0) {
					System.out
							.println("WARNING: discarded data points may  indicate low clock resolution ");
				}
			}
			// Setting the flag ends the polling loop in runDispatching, which then releases the
			// resources.
			setFinishFlag();
		} // end onMsg
	} // end FinResponseCB

	public class RequestVectCB extends TibrvVectorCallback {

		/**
		 * Each callback object keeps its own generator, which is used only when the client asked
		 * for sampling.
		 */
		Random sampleRand = null;

		RequestVectCB() {
			sampleRand = new Random();
		}

		boolean randomSample() {
			// Returns true with probability gSampleRate; at 0.25, for example, it does so about a
			// quarter of the time.
			if (sampleRand.nextDouble() > gSampleRate) {
				return false;
			} else {
				return true;
			}
		}

		public void onMsgs(TibrvMsg[] msgs) {
			for (int i = 0; i < msgs.length; i++) {
				try {
					// Timing starts at the first request of each run, because SearchCB resets
					// recvCount to zero.
					recvCount++;
					if (recvCount == 1) {
						begin = System.nanoTime();
					}
					// The reply is the request itself, so the client's timestamp in field id 2
					// returns unchanged; vector mode replies on the plain transport because it
					// cannot be combined with CM.
					if (!gUseSampleRate) {
						gTransport.sendReply(msgs[i], msgs[i]);
					} else {
						if (randomSample()) {
							gTransport.sendReply(msgs[i], msgs[i]);
						}
					}
					// With -sequence, field id 1 is the client's running number, and a value lower
					// than the previous one is reported.
					if (gUseSequence) {
						sqn = msgs[i].getLong(null, 1);
						if (sqn < last) {
							System.out.println("seq=" + sqn
									+ " appears to be a duplicate message(possible rollover)");
						}
						last = sqn;
					}
					msgs[i].dispose();
				} // end try
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class RequestCB implements TibrvMsgCallback {
		Random sampleRand = null;

		RequestCB() {
			sampleRand = new Random();
		}

		boolean randomSample() {
			if (sampleRand.nextDouble() > gSampleRate) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Follows the same steps as RequestVectCB for a single message, except that replies go
		 * through the CM transport when -cm is in use.
		 */
		public void onMsg(TibrvListener listener, TibrvMsg msg) {
			recvCount++;
			if (recvCount == 1) {
				begin = System.nanoTime();
			}
			try {
				if (!gUseSampleRate) {
					if (gUseCm) {
						gCmTransport.sendReply(msg, msg);
					} else {
						gTransport.sendReply(msg, msg);
					}
				} else {
					if (randomSample()) {
						if (gUseCm) {
							gCmTransport.sendReply(msg, msg);
						} else {
							gTransport.sendReply(msg, msg);
						}
					}
				}
				if (gUseSequence) {
					sqn = msg.getLong(null, 1);
					if (sqn < last) {
						System.out.println("seq=" + sqn
								+ " appears to be a duplicate message(possible rollover)");
					}
					last = sqn;
				}
				msg.dispose();
			} // end try
			catch (Exception e) {
				e.printStackTrace();
			}
		} // end onMsg
	} // end RequestCB

	// listens on FIELD_INIT for a client starting a run
	public class SearchCB implements TibrvMsgCallback {
		/**
		 * Each init message starts a new run: counters are reset and the request and fin listeners
		 * are rebuilt, on the subject that this run asks for.
		 */
		public void onMsg(TibrvListener listener, TibrvMsg msg) {
			System.out.println("Run started ...\n");
			// reset the counters
			recvCount = 0;
			last = 0;
			sqn = 0;
			try {
				// Listeners from the previous run are destroyed first, so only one request
				// listener and one finish listener exist at a time.
				if (gRecvEvent != null) {
					gRecvEvent.destroy();
					gRecvEvent = null;
				}
				if (gRecvVectEvent != null) {
					gRecvVectEvent.destroy();
					gRecvVectEvent = null;
				}
				if (gFinishedEvent != null) {
					gFinishedEvent.destroy();
					gFinishedEvent = null;
				}
				// determine run type
				// use grandfathered subjects if in doubt
				gRecvSubject = FIELD_DEFAULT_REQ;
				gUseInbox = msg.getBoolean(FIELD_USEINBOX, 0);
				// use inbox subject name because cli added it to
				// PTP call
				if (gUseInbox) {
					// In inbox mode the server listens on its own inbox, and the reply below tells
					// the client to send there.
					gRecvSubject = gInboxSubject;
				}
				if (mode == RunMode.VECTOR) {
					if (gRecvVectEvent == null) {
						gRecvVectEvent = new TibrvVectorListener(gRecvQueue,
								new RequestVectCB(), gTransport, gRecvSubject, null);
					}
				} else {	
					if (gRecvEvent == null) {
						gRecvEvent = new TibrvListener(gRecvQueue,
								new RequestCB(), gTransport, gRecvSubject, null);
					}
				}

				// FinRequestCB answers on the reply subject that the client set on the finish
				// message.
				gFinishedEvent = new TibrvListener(gRecvQueue,
						new FinRequestCB(), gTransport, FIELD_FIN, null);
				gUseSampleRate = msg.getBoolean(FIELD_USESAMPLE, 0);
				// respond and wait for data listener
				TibrvMsg msgResponse = new TibrvMsg();
				// The reply subject of this response carries the server inbox; the client reads it
				// only in inbox mode.
				msgResponse.setReplySubject(gInboxSubject);
				gTransport.sendReply(msgResponse, msg);
			} // end try
			catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		} // end onMsg
	}// end SearchCB

	void sendInit() {
		try {
			System.out.println("Locating server ...");
			// SEND 'SEARCH' REQUEST
			TibrvMsg msg = new TibrvMsg();
			// The init message goes to the well-known subject that waitCli listens on.
			msg.setSendSubject(FIELD_INIT);
			// subscribe to grandfathered response subjects
			gRecvSubject = FIELD_DEFAULT_RESP;
			// The default subjects pair with the server's: requests go to FIELD_DEFAULT_REQ and
			// replies come back on FIELD_DEFAULT_RESP, the reply subject set on every request.
			gSendSubject = FIELD_DEFAULT_REQ;

			// Asks the server to sample its replies only when this client runs in batches.
			msg.add(FIELD_USESAMPLE, !gIsSerial);

			if (gUseInbox) {
				msg.add(FIELD_USEINBOX, true, 0);
			} else {
				msg.add(FIELD_USEINBOX, false, 0);
			}

			// Blocks for up to SEARCH_TIMEOUT seconds; a null reply means no server answered, and
			// the process exits.
			TibrvMsg msgResponse = gTransport.sendRequest(msg, SEARCH_TIMEOUT);
			if (msgResponse == null) {
				System.out.println("No response from server");
				System.exit(1);
			}
			if (gUseInbox) {
			    // get the seeded inbox subject from server
			    // and use it for sending the data
			    gSendSubject = msgResponse.getReplySubject();
			    System.out.println("Response subject "+ gSendSubject);
			}
			//Runtime data listener
			if (this.mode == RunMode.VECTOR) {
				// Response listeners are created before any data is sent, so no early echo is
				// missed.
				gRecvVectEvent = new TibrvVectorListener(gRecvQueue,
				    new ResponseVectCB(), gTransport, gRecvSubject, null);
			} else {
				gRecvEvent = new TibrvListener(gRecvQueue, new ResponseCB(),
					gTransport, gRecvSubject, null);
			}
			// Listens for the server's answer to the finish message, which ends the run.
			gFinishedEvent = new TibrvListener(gRecvQueue,
					new FinResponseCB(), gTransport, FIELD_FINRESP, null);
			System.out.println("Server Found!\n");
		} // end try
		catch (TibrvException e) {
			System.out.println("Failed to create listener:");
			e.printStackTrace();
			System.exit(1);
		}
	}

	// send the request messages in batches, then the finish message
	private void sendData() {
		try {
			long t0 = 0;
			int sequence_run = 0;

			// finish message
			TibrvMsg msg = new TibrvMsg();
			// The finish message is built here but sent only after the last batch, and its reply
			// subject routes the server's count to FinResponseCB.
			msg.setSendSubject(FIELD_FIN);
			msg.setReplySubject(FIELD_FINRESP);
			// Requests are built once and reused; each pass rewrites only the sequence and
			// timestamp fields.
			TibrvMsg[] batch = new TibrvMsg[gBatchSize];
			byte byteArray[] = null;
			if (gMsgSize > 0) {
				byteArray = new byte[gMsgSize];
				// The payload is a constant fill, so only its length affects the run.
				Arrays.fill(byteArray, (byte) 14);
			}
			for (int i = 0; i < gBatchSize; i++) {
				batch[i] = new TibrvMsg();
				batch[i].setSendSubject(gSendSubject);
				batch[i].setReplySubject(FIELD_DEFAULT_RESP);
				// add sequence and timestamp fields
				batch[i].add("sqn", i, 1);
				// Field ids 1 and 2 are fixed here so that update(null, value, id) and the
				// server's getLong(null, id) find them by id.
				batch[i].add("t0", System.nanoTime(), 2);
				if (gMsgSize > 0) {
					batch[i].add(null, byteArray);
				}
			} // end for loop
			int toSend = 0;
			// For example, 10 messages with -batch 4 are sent as 4, then 4, then 2.
			int msgsToSend = gMsgCount;
			begin = System.nanoTime();
			// loop until done, sending msgs
			while (true) {
				// timed runs
				if (gIsTimed) {
					// no risk of overshoot
					toSend = gBatchSize;
				} else if (gIsSerial) {
					// Serial mode keeps gBatchSize at 1 because -batch clears gIsSerial, so each
					// pass sends one request.
					toSend = gBatchSize;
				} else {
					// message run, avoid sending too many messages
					toSend = (msgsToSend < gBatchSize) ? msgsToSend
							: gBatchSize;
				}
				for (int i = 0; i < toSend; i++) {
					sequence_run++;
					// only bother updating what changes
					batch[i].update(null, sequence_run, 1);
					// t0 is taken just before each send, and its last value also drives the
					// timed-run check.
					t0 = System.nanoTime();
					batch[i].update(null, t0, 2);
					// special case if running serial mode
					switch (mode) {
					case SERIAL:
						if (!gUseCm) {
							gTransport.send(batch[i]);
						} else {
							gCmTransport.send(batch[i]);
						}
						// Serial mode waits up to 5 seconds for one event, normally this request's
						// response, before sending the next, so only one request is in flight.
						gRecvQueue.timedDispatch(5.0);
						break;
					// Batch mode does not wait here; the dispatcher thread handles responses as
					// they arrive.
					case BATCH:
						if (!gUseCm) {
							gTransport.send(batch[i]);
						} else {
							gCmTransport.send(batch[i]);
						}
						break;
					}
				}
				// Vector mode rewrites fields in the loop above without sending, then sends the
				// first toSend messages in one call; without a dispatcher, its responses wait in
				// the queue until runDispatching dispatches them.
				if (mode == RunMode.VECTOR) {
					gTransport.send(Arrays.copyOf(batch, toSend));
				}
				msgsToSend = msgsToSend - toSend;
				gMsgSent += toSend;
				// is timed run
				if (gIsTimed) {
					// compare the last send time with the run duration
					if (((t0 - begin) / 1000000000.0) >= gTotalTime) {
						// A timed run ends after the batch whose last send time reaches gTotalTime
						// seconds after begin, so it can run up to one batch past that time.
						break;
					}
				} else {
					// is not timed and messages run
					if (msgsToSend <= 0) {
						break;
					}
				}
				// -interval 0 still sleeps for zero time, because gIntervalMSec becomes 0 rather
				// than -1.
				if ((gIntervalMSec > -1) || (gAddNanoSec > 0)) {
					Thread.sleep(gIntervalMSec, gAddNanoSec);
				}
			}
			// send finished
			System.out.println("Sending finish message ...");

			// The finish message goes out on the plain transport even in CM mode.
			gTransport.send(msg);
			if (gRecvDispatcher != null) {
				// When -batch created a dispatcher, this blocks until that thread ends, which
				// happens when FinResponseCB calls setFinishFlag.
				gRecvDispatcher.join();
			}
		}// end try
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	// cli will listen on a well known subject
	void waitCli() {
		try {
			// In CM mode only the init listener uses the CM transport; the data and finish
			// listeners created in SearchCB use gTransport.
			if (gUseCm) {
				new TibrvCmListener(gRecvQueue, new SearchCB(), gCmTransport,
				    FIELD_INIT, null);
			} else {
				new TibrvListener(gRecvQueue, new SearchCB(), gTransport,
				    FIELD_INIT, null);
			}

			// Dispatches forever, so the server serves run after run, and this method returns only
			// if dispatching throws.
			while (true) {
				gRecvQueue.timedDispatch(DATA_TIMEOUT);
			}

		} // end try
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 1) cli sends init message
	// 2) client creates response listener
	// 3) srv sees init message and creates request listener
	// 4) client/srv swapped places from here on
	void runDispatching() {
		// conditional flavour
		switch (this.role) {
		case SERVER:
			// waitCli blocks, so the server reaches the code below only after an exception.
			waitCli();
			break;
		case CLIENT:
			// The client must find the server and build its listeners in sendInit before sendData
			// starts sending.
			sendInit();
			sendData();
			break;
		default:
			usage();
			break;
		}
		try {
			do {
				// Dispatches until the finish reply has set gIsFinished; without a dispatcher
				// thread, this is where that reply, and in vector mode the responses, are handled.
				gRecvQueue.timedDispatch(5.0);
				if (gIsFinished) {
					break;
				}
			} while (true);

		} // end try
		catch (Exception e) { /* gobble */
		}
		try {

			// Teardown runs in a single try, so an exception from an earlier step skips the later
			// ones, including closing the log file.
			gRecvQueue.destroy();
			if (gRecvEvent != null) {
				gRecvEvent.destroy();
			}
			gFinishedEvent.destroy();
			if (gRecvDispatcher != null) {
				gRecvDispatcher.destroy();
			}

			// Closing the writer flushes buffered spike and data-point lines to the .csv file.
			closeLogfile();
			Tibrv.close();
		} catch (Exception e) { /* gobble */
		}
	} // end runDispatching

	// initialise and dispatch on currently active events
	public static void main(String[] argv) {
		// Create the client or server
		RvLat app = new RvLat();
		System.out
				.println("\nTIB/Rendezvous latency analysis program\n");

		// The version is printed before parsing, so it appears even when usage ends the process.
		System.out.println("\nVersion " + Tibrv.getVersion() + "\n");
		// Parse the parameters
		app.getParameters(argv);
		// Initialize environment and transport
		app.initialize();
		// Dispatch to event queue
		// blocks and listens for data
		app.runDispatching();
	}// end main
} // end RvLat
