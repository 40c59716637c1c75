package cmg.tools.ffs.util;

import java.util.Map;

/**
 * Typed reads of a plugin's or a request's arguments, given either as values
 * of their own type or as strings.
 */
public class Arguments {

	private final Map<String, Object> arguments;

	public Arguments(Map<String, Object> arguments) {
		this.arguments = arguments;
	}

	/**
	 * @return the value as an Integer, null if the key is absent.
	 */
	public Integer getAsInt(String key) {
		Object value = arguments.get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			// Fractions are truncated and longs wrap, e.g. 7.9 gives 7.
			return ((Number) value).intValue();
		}
		// Strings are trimmed first, so " 7000 " gives 7000; a non-numeric string throws
		// NumberFormatException.
		return Integer.valueOf(value.toString().trim());
	}

	public String getAsString(String key, String defaultValue) {
		Object value = arguments.get(key);
		return value == null ? defaultValue : value.toString();
	}

	public boolean getAsBoolean(String key, boolean defaultValue) {
		Object value = arguments.get(key);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Only "true", in any case, gives true; "yes" or "1" give false.
		return Boolean.parseBoolean(value.toString().trim());
	}

}
