/*
 * Does the part of the engine that loads plugins, for TextTCP: creates it, hands it a framework
 * callback that prints each reported Result, calls init, queues the expected requests and calls
 * terminate once every one of them has been reported.
 *
 * java -cp target/classes examples/TextTCPExample.java listeningPort=7000 [key=value ...] -- key=value ... [-- key=value ...]
 */
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.generic.TextTCP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class TextTCPExample {

	/**
	 * Each "--" starts a new group, so the first group holds the init arguments and each later
	 * group holds one expected request.
	 */
	public static void main(String[] args) throws Exception {
		// The init arguments, then the data of each expected request.
		List<Map<String, Object>> groups = new ArrayList<>();
		groups.add(new HashMap<>());
		for (String arg : args) {
			if (arg.equals("--")) {
				groups.add(new HashMap<>());
			} else {
				// Splits at the first '=', so a value may itself contain '='; an argument with no
				// '=' makes indexOf return -1 and substring throw.
				int split = arg.indexOf('=');
				groups.get(groups.size() - 1).put(arg.substring(0, split), arg.substring(split + 1));
			}
		}

		// One count per expected request; with no "--" the count is zero and await returns at
		// once.
		CountDownLatch reported = new CountDownLatch(groups.size() - 1);
		TextTCP plugin = new TextTCP();
		plugin.setFrameworkCallback(result -> {
			System.out.println(result.getCode() + " incomming: " + oneLine(result.getIncommingTrafficData())
					+ " outgoing: " + oneLine(result.getOutgoingTrafficData()));
			reported.countDown();
		});
		plugin.init(false, groups.get(0));
		for (Map<String, Object> data : groups.subList(1, groups.size())) {
			plugin.waitingForCallback(new Result(), data);
		}

		reported.await();
		// The reply is written just after the report: give it a moment before closing the connections.
		Thread.sleep(500);
		plugin.terminate();
		System.exit(0);
	}

	private static String oneLine(Object data) {
		// Escapes line breaks so each report prints on one line; a null value prints as "null".
		return String.valueOf(data).replace("\r", "\\r").replace("\n", "\\n");
	}

}
