/*
 * Tests TextTCP over real loopback sockets. Each test starts the plugin on a free port, queues
 * expected requests through waitingForCallback, then acts as a client and checks both the bytes
 * sent back and the Results the plugin reports through its framework callback. The tests expect
 * queued requests to be served in queue order, one at a time across all connections. The @After
 * method terminates the plugin after every test.
 */
package cmg.tools.ffs.plugins.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.util.ResultAndData;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class TextTCPTest {

	private TextTCP plugin = new TextTCP();
	/**
	 * Collects every reported Result; tests poll it with a timeout, so a missing report fails the
	 * test instead of hanging it.
	 */
	private final BlockingQueue<Result> reported = new LinkedBlockingQueue<>();
	private int port;
	/**
	 * Used by send and read, so it must match the plugin's "charset" argument, as in the UTF-16BE
	 * test.
	 */
	private Charset charset = StandardCharsets.UTF_8;

	@After
	public void terminate() {
		plugin.terminate();
	}

	private void init(String... keyValues) throws Exception {
		// Port 0 makes the OS pick a free port; the socket is closed right away so the plugin can
		// bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Map<String, Object> arguments = map(keyValues);
		arguments.put("listeningPort", port);
		// Set before init, so any Result reported from then on lands in reported.
		plugin.setFrameworkCallback(reported::add);
		plugin.init(false, arguments);
	}

	private static Map<String, Object> map(String... keyValues) {
		Map<String, Object> map = new HashMap<>();
		// Reads keys and values in pairs: map("a", "1", "b", "2") gives {a=1, b=2}.
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * Returns the queued Result so tests can match reports against it; Result does not override
	 * equals, so assertEquals compares identity.
	 */
	private Result expect(String... keyValues) {
		Result result = new Result();
		plugin.waitingForCallback(result, map(keyValues));
		return result;
	}

	private Socket connect() throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		// With a 2 s read timeout, a missing reply fails with SocketTimeoutException rather than
		// blocking.
		socket.setSoTimeout(2000);
		return socket;
	}

	private void send(Socket socket, String text) throws IOException {
		socket.getOutputStream().write(text.getBytes(charset));
	}

	private String read(Socket socket, int bytes) throws IOException {
		// readNBytes blocks until exactly that many bytes arrive or the stream ends, so the count
		// is in bytes: one per character for ASCII in UTF-8, two in UTF-16BE.
		return new String(socket.getInputStream().readNBytes(bytes), charset);
	}

	private static void assertNoReply(Socket socket) throws IOException {
		// Any byte or end of stream within 300 ms fails the test; only a timeout passes, after
		// which the usual 2 s timeout is restored.
		socket.setSoTimeout(300);
		try {
			fail("Unexpected reply: " + socket.getInputStream().read());
		} catch (SocketTimeoutException expected) {
			socket.setSoTimeout(2000);
		}
	}

	private static Map<String, Object> groups(String... values) {
		Map<String, Object> groups = new HashMap<>();
		// groups("PING 7\n", "7") gives {group-0=PING 7\n, group-1=7}, the whole match followed by
		// each capture group.
		for (int i = 0; i < values.length; i++) {
			groups.put("group-" + i, values[i]);
		}
		return groups;
	}

	@Test
	public void answersQueuedRequestsInOrderWithOwnOrPluginWideRegexp() throws Exception {
		// The plugin-wide regexp applies to requests without their own: the first request
		// overrides it, the second and third use it.
		init("incomming-regexp", "PING (\\d+)\n");
		Result first = expect("incomming-regexp", "HELLO (\\w+)\n", "outdata", "HI\n");
		Result second = expect("outdata", "PONG\n");
		// A request with no outdata is expected to be matched and reported but to send nothing
		// back.
		Result silent = expect();
		try (Socket client = connect()) {
			send(client, "HELLO bob\n");
			assertEquals("HI\n", read(client, 3));
			send(client, "PING 7\n");
			assertEquals("PONG\n", read(client, 5));
			send(client, "PING 8\n");
			assertNoReply(client);
		}
		assertEquals(first, reported.poll(2, TimeUnit.SECONDS));
		assertEquals(second, reported.poll(2, TimeUnit.SECONDS));
		assertEquals(silent, reported.poll(2, TimeUnit.SECONDS));
		assertEquals(Result.CodeTypes.OK, first.getCode());
		assertEquals(groups("HELLO bob\n", "bob"), first.getIncommingTrafficData());
		assertEquals("HI\n", first.getOutgoingTrafficData());
		assertEquals(Result.CodeTypes.OK, second.getCode());
		assertEquals(groups("PING 7\n", "7"), second.getIncommingTrafficData());
		assertEquals("PONG\n", second.getOutgoingTrafficData());
	}

	@Test
	public void answersOnlyWholeMatchingTextThatIsWaitedFor() throws Exception {
		// Three connections: text sent before any request is queued, text the head request does
		// not match, and a request split across two writes.
		init();
		try (Socket unexpected = connect(); Socket wrong = connect(); Socket split = connect()) {
			send(unexpected, "PING 0\n");
			assertNoReply(unexpected);

			Result result = expect("incomming-regexp", "PING (\\d+)\n", "outdata", "PONG\n");
			send(wrong, "HELLO\n");
			assertNoReply(wrong);

			send(split, "PING 1");
			assertNoReply(split);
			// "PING 1" lacks the newline, so it does not match yet; the later "2\n" completes
			// "PING 12\n".
			assertNull(reported.poll());
			send(split, "2\n");
			assertEquals("PONG\n", read(split, 5));
			assertEquals(result, reported.poll(2, TimeUnit.SECONDS));
			assertEquals(groups("PING 12\n", "12"), result.getIncommingTrafficData());
		}
	}

	@Test
	public void clientsSendingAtOnceAreCheckedAndAnsweredOneRequestAtATime() throws Exception {
		// Holds each client thread just after it peeked, until the other one has peeked too.
		CyclicBarrier peeked = new CyclicBarrier(2);
		// Holds each client thread after it peeks, until the other has peeked too or 500 ms pass,
		// so both see the PING request at the head together. Only one of them may consume it; the
		// other PING must not match OTHER, so nothing more is reported.
		plugin = new TextTCP() {
			@Override
			protected ResultAndData peekNextCallback() {
				ResultAndData next = super.peekNextCallback();
				try {
					peeked.await(500, TimeUnit.MILLISECONDS);
				} catch (Exception alone) {
				}
				return next;
			}
		};
		init();
		Result ping = expect("incomming-regexp", "PING\n", "outdata", "PONG\n");
		expect("incomming-regexp", "OTHER\n", "outdata", "WRONG\n");
		try (Socket first = connect(); Socket second = connect()) {
			send(first, "PING\n");
			send(second, "PING\n");
			assertEquals(ping, reported.poll(2, TimeUnit.SECONDS));
			assertNull(reported.poll(300, TimeUnit.MILLISECONDS));
		}
	}

	@Test
	public void decodesAndEncodesWithTheCharset() throws Exception {
		charset = StandardCharsets.UTF_16BE;
		init("charset", charset.name());
		Result result = expect("incomming-regexp", "HÄJ (\\d+)\n", "outdata", "SVÅR\n");
		try (Socket client = connect()) {
			byte[] request = "HÄJ 5\n".getBytes(charset);
			// Three bytes end in the middle of the two-byte "Ä", so the decoder must keep the
			// partial character until the rest arrives.
			client.getOutputStream().write(request, 0, 3);
			assertNoReply(client);
			client.getOutputStream().write(request, 3, request.length - 3);
			// "SVÅR\n" is 5 characters, 10 bytes in UTF-16BE.
			assertEquals("SVÅR\n", read(client, 10));
		}
		assertEquals(result, reported.poll(2, TimeUnit.SECONDS));
		assertEquals(groups("HÄJ 5\n", "5"), result.getIncommingTrafficData());
	}

	@Test
	public void answersExactRequestContentsPluginWideOrPerRequest() throws Exception {
		// Exact-text matching reports the received string itself as incoming data, not a groups
		// map.
		init("requestContents", "HELLO\n");
		Result pluginWide = expect("outdata", "HI\n");
		Result perRequest = expect("requestContents", "BYE\n", "outdata", "CIAO\n");
		try (Socket client = connect(); Socket other = connect()) {
			send(client, "HELLO\n");
			assertEquals("HI\n", read(client, 3));
			// The head request is now BYE\n, so HELLO\n from another connection gets no reply.
			send(other, "HELLO\n");
			assertNoReply(other);
			send(client, "BYE\n");
			assertEquals("CIAO\n", read(client, 5));
		}
		assertEquals(pluginWide, reported.poll(2, TimeUnit.SECONDS));
		assertEquals("HELLO\n", pluginWide.getIncommingTrafficData());
		assertEquals(perRequest, reported.poll(2, TimeUnit.SECONDS));
		assertEquals("BYE\n", perRequest.getIncommingTrafficData());
	}

	@Test
	public void answersEndOfStreamRequestOnceClientStopsSending() throws Exception {
		init();
		// With endOfStream, the reply waits until the client shuts down its output; the regexp is
		// matched against everything received before that.
		Result result = expect("endOfStream", "true", "incomming-regexp", "PING (\\d+)\n", "outdata", "PONG\n");
		try (Socket client = connect()) {
			send(client, "PING 1");
			send(client, "2\n");
			assertNoReply(client);
			client.shutdownOutput();
			assertEquals("PONG\n", read(client, 5));
		}
		assertEquals(result, reported.poll(2, TimeUnit.SECONDS));
		assertEquals(groups("PING 12\n", "12"), result.getIncommingTrafficData());
	}

	@Test
	public void terminateClosesListeningPortAndClients() throws Exception {
		init();
		expect("incomming-regexp", "PING\n", "outdata", "PONG\n");
		try (Socket client = connect()) {
			send(client, "PING\n");
			assertEquals("PONG\n", read(client, 5));

			// Called here and again in @After, so terminate must tolerate a second call.
			plugin.terminate();

			// -1 shows the plugin closed the open client connection; the refused connect that
			// follows shows the listening port is closed too.
			assertEquals(-1, client.getInputStream().read());
			try (Socket refused = new Socket("127.0.0.1", port)) {
				fail("Connected after terminate");
			} catch (ConnectException expected) {
			}
		}
	}

}
