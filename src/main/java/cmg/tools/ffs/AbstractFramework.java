package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Superclass of all plugins. The engine creates the plugin, hands it the
 * framework callback, calls init() and at the end terminate().
 */
public abstract class AbstractFramework {

	private final Logger logger;
	private FrameworkCallback frameworkCallback;

	public AbstractFramework(String loggerPrefix) {
		logger = Logger.getLogger(loggerPrefix);
	}

	public abstract void init(boolean logData, Map<String, Object> arguments) throws Exception;

	public abstract Result exec(Map<String, Object> data, Result result);

	public abstract void terminate();

	public FrameworkCallback getFrameworkCallback() {
		return frameworkCallback;
	}

	public void setFrameworkCallback(FrameworkCallback frameworkCallback) {
		this.frameworkCallback = frameworkCallback;
	}

	/**
	 * Logs the parts joined as one message, a Throwable part is logged as the
	 * thrown one.
	 */
	protected void log(Level level, Object... parts) {
		// Returns before joining the parts when the level is off, so callers pay little for
		// disabled logging.
		if (!logger.isLoggable(level)) {
			return;
		}
		StringBuilder message = new StringBuilder();
		Throwable thrown = null;
		for (Object part : parts) {
			if (part instanceof Throwable) {
				// Throwables are left out of the message text; when several are given, only the
				// last one is logged.
				thrown = (Throwable) part;
			} else {
				message.append(part);
			}
		}
		// With no Throwable among the parts, thrown stays null and no stack trace is logged.
		logger.log(level, message.toString(), thrown);
	}

}
