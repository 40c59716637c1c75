package cmg.tools.ffs.engine.result;

/**
 * The outcome of one expected request: how it ended and the traffic that was
 * seen for it.
 */
public class Result {

	/**
	 * A Result's code stays null until markAs is called.
	 */
	public enum CodeTypes {
		OK
	}

	/**
	 * Volatile because a Result is filled on one thread and read on another; the tests read it
	 * after taking it from the callback's queue.
	 */
	private volatile CodeTypes code;
	private volatile Object incommingTrafficData;
	private volatile Object outgoingTrafficData;

	public void markAs(CodeTypes code) {
		this.code = code;
	}

	public CodeTypes getCode() {
		return code;
	}

	public void setIncommingTrafficData(Object incommingTrafficData) {
		this.incommingTrafficData = incommingTrafficData;
	}

	public Object getIncommingTrafficData() {
		return incommingTrafficData;
	}

	public void setOutgoingTrafficData(Object outgoingTrafficData) {
		this.outgoingTrafficData = outgoingTrafficData;
	}

	public Object getOutgoingTrafficData() {
		return outgoingTrafficData;
	}

}
