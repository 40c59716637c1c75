package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

/**
 * Handed to a plugin by the engine; the plugin reports each finished Result
 * through it.
 */
public interface FrameworkCallback {

	/**
	 * The example and the tests expect one call per expected request.
	 */
	void callback(Result result);

}
