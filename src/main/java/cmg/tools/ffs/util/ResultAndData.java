package cmg.tools.ffs.util;

import cmg.tools.ffs.engine.result.Result;

import java.util.Map;

/**
 * A queued Result together with the data of its request.
 */
public class ResultAndData {

	private final Result result;
	private final Map<String, Object> data;

	/**
	 * Keeps the given map itself, so later changes to it show through getData.
	 */
	public ResultAndData(Result result, Map<String, Object> data) {
		this.result = result;
		this.data = data;
	}

	public Result getResult() {
		return result;
	}

	public Map<String, Object> getData() {
		return data;
	}

}
