/*
 * Matches text arriving on the server's client connections against the oldest queued request and
 * answers it. The received fragments are decoded with the configured charset, and each request's
 * data can override the defaults read in init for the exact expected contents, a regexp and
 * whether to wait for end of stream. A match reports the queued result as OK with the text or
 * regexp groups, and that request's outdata is sent back as the reply.
 */
package cmg.tools.ffs.plugins.generic;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.util.Arguments;
import cmg.tools.ffs.util.ResultAndData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextTCP extends TCP {

	private static final String KEY_OUTDATA = "outdata";
	private static final String KEY_END_OF_STREAM = "endOfStream";
	private static final String KEY_REGEXP = "incomming-regexp";
	private static final String KEY_REQUEST_CONTENTS = "requestContents";

	// overall config for the plugin
	private Charset charset;

	// default config
	private String overallRegexp;
	private boolean overallRequireEndOfStream;
	private String overallRequestContents;

	public TextTCP() {
		super("cmg.tools.ffs.plugins.generic.TextTCP");
	}

	@Override
	public void init(boolean logData, Map<String, Object> arguments) throws Exception {
		super.init(logData, arguments);

		Arguments args = new Arguments(arguments);
		charset = getCharset(args.getAsString("charset", null));

		// Default Request Config
		overallRegexp = args.getAsString(KEY_REGEXP, null);
		overallRequireEndOfStream = args.getAsBoolean(KEY_END_OF_STREAM, false);

		overallRequestContents = args.getAsString(KEY_REQUEST_CONTENTS, null);
	}

	private Charset getCharset(String charsetAsString) {
		if (charsetAsString == null) {
			// With no charset argument, the JVM default charset is used.
			return Charset.defaultCharset();
		}

		return Charset.forName(charsetAsString);
	}

	@Override
	synchronized byte[] incommingData(ArrayList<byte[]> fragments, boolean endOfStream) {
		ResultAndData peekNextCallback = peekNextCallback();

		if (peekNextCallback == null) {
			log(Level.WARNING, "Got data, but nothing in queue that we are waiting for.");
			return null;
		}

		Arguments arguments = new Arguments(peekNextCallback.getData());
		String regexp = arguments.getAsString(KEY_REGEXP, overallRegexp);
		boolean requireEndOfStream = arguments.getAsBoolean(KEY_END_OF_STREAM, overallRequireEndOfStream);
		String requestContents = arguments.getAsString(KEY_REQUEST_CONTENTS, overallRequestContents);

		// Returning null keeps the fragments buffered; the client thread calls again with
		// endOfStream true once the peer closes.
		if (requireEndOfStream && !endOfStream) {
			return null;
		}

		String data = byteArrayListToString(fragments, charset);

		Object reportData = data;

		boolean ok = false;

		// An exact match wins over the regexp; equals on a null requestContents is false, so only
		// the regexp can accept then.
		if (data.equals(requestContents)) {
			ok = true;
		}

		if (!ok && regexp != null) {
			Matcher matcher = Pattern.compile(regexp).matcher(data);
			// The whole text must match, e.g. regexp "OK (\\d+)" on "OK 42" reports group-0 "OK
			// 42" and group-1 "42".
			if (matcher.matches()) {
				HashMap<String, Object> dataMap = new HashMap<>();

				int groupCount = matcher.groupCount();
				for (int i = 0; i <= groupCount; i++) {
					dataMap.put("group-" + i, matcher.group(i));
				}

				reportData = dataMap;
				ok = true;
			}
		}

		if (ok) {
			return reportNext(reportData, Result.CodeTypes.OK);
		} else {
			return null;
		}

	}

	private String byteArrayListToString(ArrayList<byte[]> fragments, Charset charset) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] a : fragments) {
			bytes.write(a, 0, a.length);
		}

		return new String(bytes.toByteArray(), charset);
	}

	@Override
	protected Object dataForLog(ArrayList<byte[]> fragments) {
		return byteArrayListToString(fragments, charset);
	}

	@Override
	protected byte[] getOutgoingData(ResultAndData next) {
		Arguments arguments = new Arguments(next.getData());
		// Without outdata an empty reply is returned, which is still non-null, so the data counts
		// as accepted and the buffer is cleared.
		String outString = arguments.getAsString(KEY_OUTDATA, "");

		next.getResult().setOutgoingTrafficData(outString);

		return outString.getBytes(charset);
	}

}
