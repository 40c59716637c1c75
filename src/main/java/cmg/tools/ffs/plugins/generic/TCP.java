package cmg.tools.ffs.plugins.generic;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.util.Arguments;
import cmg.tools.ffs.util.NamedThreadFactory;
import cmg.tools.ffs.util.ResultAndData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Helper superclass that handles most of the nitty-gritty details for matching
 * up requests and responses on a TCP socket.
 * 
 * The exec() is not implemented, users can directly use the inherited methods.
 * 
 */
public abstract class TCP extends AbstractFramework {

	/**
	 * Configuration key for the port of the optional server socket. Without it no server is
	 * started and this plugin only matches responses on whatever the subclass feeds in.
	 */
	private static final String LISTENING_PORT = "listeningPort";

	/**
	 * Cached pool: each accepted connection gets its own thread running a ClientRunnable until the
	 * peer closes the stream or terminate() closes the socket.
	 */
	private final ExecutorService clientThreads = Executors.newCachedThreadPool(new NamedThreadFactory(
			this.getClass().getSimpleName() + "-Clients", this.getClass().getSimpleName() + "-Client"));
	private final Collection<ClientRunnable> clientRunnables = new ConcurrentLinkedQueue<ClientRunnable>();
	private ServerRunnable serverRunnable;

	/**
	 * FIFO of outstanding requests. Responses are matched strictly in order, so the first
	 * registered request is always the one the next accepted response is reported against.
	 */
	private final Queue<ResultAndData> orderdCallback = new LinkedBlockingQueue<ResultAndData>();

	public TCP(String loggerPrefix) {
		super(loggerPrefix);
	}

	public void init(boolean logData, Map<String, Object> arguments) throws Exception {

		Arguments args = new Arguments(arguments);

		// Setup server socket if configured.
		setupServerSocket(args);

	}

	private void setupServerSocket(Arguments args) throws IOException {
		Integer listeningPort = args.getAsInt(LISTENING_PORT);

		if (listeningPort != null) {
			ServerSocket serverSocket = new ServerSocket(listeningPort);
			serverRunnable = new ServerRunnable(serverSocket);
			serverRunnable.start();
		}
	}

	/**
	 * Not implmented, users can use the methods directly.
	 */
	@Override
	public Result exec(Map<String, Object> data, Result result) {
		throw new RuntimeException("Exec not implmented yet!");
	}

	/**
	 * Reporting method for subclasses. Keeps track of the request and adds the
	 * result to a internal queue which will be later used when handling the
	 * response.
	 */
	public void waitingForCallback(Result result, Map<String, Object> data) {
		orderdCallback.offer(new ResultAndData(result, data));
	}

	/**
	 * Method that implmentions call whenever a response has been received
	 * (whatever that means, in the case of TCP default just means receiving
	 * anything). The next queued result is marked and passed to the framework
	 * callback, and the response data for it is returned.
	 */
	protected byte[] reportNext(Object incommingData, Result.CodeTypes codeType) {
		// An empty queue gives null and is only logged. The caller then sends nothing and the data
		// counts as processed.
		ResultAndData next = orderdCallback.poll();

		if (next != null) {
			Result result = next.getResult();
			// Outgoing data is taken before the result is marked and handed to the framework, so
			// it is recorded on the result before the callback sees it.
			byte[] response = getOutgoingData(next);
			result.setIncommingTrafficData(incommingData);
			result.markAs(codeType);
			getFrameworkCallback().callback(result);
			return response;
		} else {
			log(Level.SEVERE, "Got incomming data without any result in callback queue.");
		}

		// TODO: How should we handle not expected stuff.
		return null;
	}

	/**
	 * Method that is called just before the Result is reported to the
	 * framework. Returns the data to send as response.
	 */
	protected abstract byte[] getOutgoingData(ResultAndData next);

	protected ResultAndData peekNextCallback() {
		return orderdCallback.peek();
	}

	@Override
	public void terminate() {
		if (serverRunnable != null) {
			// The server is stopped first so no new ClientRunnable is added while the existing
			// ones are being closed.
			serverRunnable.stop();
		}
		List<Runnable> shutdownNow = clientThreads.shutdownNow();

		// Interrupting a thread does not unblock a socket read. Closing the socket makes the
		// blocked read throw, which ends the client thread.
		for (ClientRunnable client : clientRunnables) {
			client.stop();
		}

		try {
			clientThreads.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			log(Level.WARNING, "Got interuppted while waiting for client threads to stop.");
		}

		// shutdownNow only returns tasks that never started running, so these clients never read
		// from their sockets.
		for (Runnable runnable : shutdownNow) {
			if (runnable instanceof ClientRunnable) {
				ClientRunnable client = (ClientRunnable) runnable;
				if (!client.isDone()) {
					log(Level.WARNING, "Client is not done! ", client);
				}
			}
		}

		if (serverRunnable == null) {
			return;
		}
		try {
			serverRunnable.aWaitTerminationAndInterrupt();
		} catch (InterruptedException e) {
			log(Level.WARNING, "Was waiting for ServerRunnable but got interrupted.", e);
		}
	}

	/**
	 * Method called when we have received an incomming data. If data are
	 * accepted and a result returned a non null reply should be returned. If
	 * not null is returned you are waiting for more data. This should normally
	 * not return null if the endOfStream flag is set.
	 * 
	 * @param fragments
	 *            the data thus far (last element is the most recently received
	 *            data)
	 * @param endOfStream
	 *            is this the end of the stream.
	 * @return if we have accepted the data and a response should be send, the
	 *         response data. If the data was not accepeted null.
	 */
	abstract byte[] incommingData(ArrayList<byte[]> fragments, boolean endOfStream);

	/**
	 * Runnable that listens to a server socket and creates ClientRunnables for
	 * each incomming connection.
	 */
	public class ServerRunnable implements Runnable {

		private final ServerSocket socket;
		private transient boolean shallRun = false;
		private CountDownLatch doneLatch = new CountDownLatch(1);
		private Thread serverThread;

		public ServerRunnable(ServerSocket socket) {
			this.socket = socket;

			// Created here but started only by start(), so shallRun is false until run0() begins.
			serverThread = new Thread(this, "TCP-ServerRunnable");
		}

		public void start() {
			serverThread.start();
		}

		public void stop() {
			shallRun = false;
			try {
				socket.close();
			} catch (IOException e) {
				log(Level.WARNING, "Exception while closing ServerSocket: ", socket);
			}
		}

		/**
		 * Gives the accept loop 200 ms to notice the closed socket, then interrupts it and waits
		 * up to 2 more seconds. The result of the second wait is ignored.
		 */
		public void aWaitTerminationAndInterrupt() throws InterruptedException {
			if (!doneLatch.await(200, TimeUnit.MILLISECONDS)) {
				serverThread.interrupt();
				doneLatch.await(2000, TimeUnit.MILLISECONDS);
			}
		}

		@Override
		public void run() {
			try {
				run0();
			} catch (IOException e) {
				if (shallRun) {
					log(Level.SEVERE, "Got fatal exception in ServerRunnable, shutting it down. ", e);
				} else {
					log(Level.FINEST, "Got exception in ServerRunnable but it has been shutdown. ", e); // expected
				}
			} finally {
				// Counted down even on failure, so aWaitTerminationAndInterrupt() never waits the
				// full time for a thread that has already ended.
				doneLatch.countDown();
			}
		}

		public void run0() throws IOException {
			shallRun = true;
			log(Level.FINE, "Listening on server socket. ", socket);
			while (shallRun) {
				Socket accept = socket.accept();
				// stop() may run while accept() is returning a connection. In that case no
				// ClientRunnable is created.
				if (!shallRun) {
					return;
				}

				log(Level.FINE, "Got an incomming connection from: ", accept.getRemoteSocketAddress(),
						", creating a ClientRunnable");

				ClientRunnable clientRunnable = new ClientRunnable(accept);
				clientRunnables.add(clientRunnable);
				clientThreads.execute(clientRunnable);

			}
		}
	}

	/**
	 * Runnable responsible for handling one (TCP) connection.
	 */
	public class ClientRunnable implements Runnable {
		private final Socket socket;
		private transient boolean done;
		private Thread currentThread;

		public ClientRunnable(Socket socket) {
			this.socket = socket;
		}

		public void stop() {
			try {
				// done is set before closing so the IOException the blocked read then throws is
				// not logged as SEVERE.
				done = true;
				socket.close();
			} catch (IOException e) {
				log(Level.FINER, "Exception while closing ClientSocket. ", e);
			}
		}

		public void interrupt() {
			currentThread.interrupt();
		}

		@Override
		public void run() {

			try {
				// Used to be able to interrupt
				currentThread = Thread.currentThread();

				done = false;
				run0();

			} catch (IOException e) {
				if (!done) {
					log(Level.SEVERE, "Got an Exception in a ClientRunner, shutting it down. ", e);
				}
			} finally {
				done = true;
				try {
					socket.close();
				} catch (IOException e) {
					log(Level.WARNING, "Exception while closing ClientSocket", socket);
				}
				// Runs on every exit path, so clientRunnables holds only clients that have not
				// finished.
				clientRunnables.remove(this);
			}

		}

		private void run0() throws IOException {

			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();

			ArrayList<byte[]> arrays = new ArrayList<byte[]>();

			byte[] buffer = new byte[1024];

			int read;
			// read returns -1 at end of stream. The buffer is reused, so each read is copied: 300
			// bytes read gives a 300-byte fragment.
			while ((read = inputStream.read(buffer)) >= 0) {
				log(Level.FINEST, "Client,", socket.getRemoteSocketAddress(), ", Read data from socket, got ", read,
						" bytes.");

				arrays.add(Arrays.copyOf(buffer, read));

				// Fragments are only cleared once data is accepted, so every call sees all bytes
				// received since the last accepted response.
				byte[] responseData = incommingData(arrays, false);
				if (responseData != null) {
					arrays.clear();
					log(Level.FINEST, "Data was accepted! Sending response.");
					outputStream.write(responseData);
				} else {
					log(Level.FINER, "Data was not accepted, waiting for more.");
				}
			}

			// Always called once at end of stream, even with no pending fragments, so
			// implementations that wait for the stream end get their chance.
			byte[] responseData = incommingData(arrays, true);
			if (responseData != null) {
				outputStream.write(responseData);
			}
			if (responseData != null || arrays.isEmpty()) {
				log(Level.FINE, "Client socket closed, ", socket.getRemoteSocketAddress());
			} else {
				log(Level.WARNING, "Client socket closed, with unprocessed data. [", dataForLog(arrays), "]");
			}

		}

		public boolean isDone() {
			return done;
		}
	}

	protected Object dataForLog(ArrayList<byte[]> fragments) {
		return fragments;
	}

}
