package app.bundle;

import android.os.Bundle;

import java.util.Map;

import app.model.BundleConfiguration;
import app.model.ConfigValue;
import app.model.ValueType;

import util.BundleValueWriter;
import util.StringUtils;

/**
 * Turns a bundle configuration and context data into Android Bundles handed to a React application
 * at start.
 */
public class BundleConverter {

	/**
	 * Adds an entry from a configuration to the given bundle.
	 * 
	 * @param bundle bundle which entry shall be added to bundle
	 * @param bundleValueEntry entry which shall be added to bundle
	 */
	public static void putConfigEntry(Bundle bundle, Map.Entry<String, ConfigValue> bundleValueEntry) {
		if (bundle == null || bundleValueEntry == null) {
			throw new IllegalArgumentException("addBundleValueEntry2Bundle() requires non null values for bundle and bundleValueEntry.");
		}
		String key = bundleValueEntry.getKey();
		ConfigValue value = bundleValueEntry.getValue();
		ValueType type = value.getValueType();
		// A null value or an unlisted type adds nothing, so the key is absent rather than present
		// with a null value.
		switch (type) {
			case INT:
				Integer intValue = ConfigValue.getInt(value);
				if (intValue != null) {
					// INT values are stored as long. Readers must use getLong, because getInt on
					// this key returns its default.
					bundle.putLong(key, intValue);
				}
				break;
			case FLOAT:
				Double floatValue = ConfigValue.getDouble(value);
				if (floatValue != null) {
					bundle.putDouble(key, floatValue);
				}
				break;
			case STRING:
				String stringValue = ConfigValue.getString(value);
				if (stringValue != null) {
					bundle.putString(key, stringValue);
				}
				break;
			case BOOLEAN:
				Boolean booleanValue = ConfigValue.getBoolean(value);
				if (booleanValue != null) {
					bundle.putBoolean(key, booleanValue);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Converts a given configuration to a bundle.
	 * 
	 * @param configuration configuration which shall be converted to bundle
	 * @return bundle an instance of bundle
	 */
	public static Bundle toBundle(BundleConfiguration configuration) {
		// A null configuration or values map returns null, so buildTriggerBundle omits
		// "configuration". An empty map still gives an empty bundle, which is added.
		if (configuration == null || configuration.getValues() == null) {
			return null;
		}

		Bundle bundle = new Bundle();
		for (Map.Entry<String, ConfigValue> bundleValueEntry : configuration.getValues().entrySet()) {
			putConfigEntry(bundle, bundleValueEntry);
		}

		return bundle;
	}

	/**
	 * Converts a given contextData to a bundle.
	 * 
	 * @param contextData data context which shall be converted to bundle
	 * @return bundle an instance of bundle
	 */
	public static Bundle toContextBundle(Map<String, Object> contextData) {
		if (contextData == null) {
			return null;
		}

		Bundle bundle = new Bundle();
		for (Map.Entry<String, Object> contextDataEntry : contextData.entrySet()) {
			BundleValueWriter.put(bundle, contextDataEntry.getKey(), contextDataEntry.getValue());
		}

		return bundle;
	}

	/**
	 * Builds a trigger bundle.
	 * 
	 * @return a bundle with configuration, trigger, listener name and context data.
	 */
	public static Bundle buildTriggerBundle(BundleConfiguration configuration, String trigger, String listener, Map<String, Object> contextData) {
		// The outer bundle is always returned. Each part is left out when null or empty; for
		// example, trigger "" adds no "trigger" key.
		Bundle bundle = new Bundle();
		Bundle configurationBundle = toBundle(configuration);
		if (configurationBundle != null) {
			bundle.putBundle("configuration", configurationBundle);
		}
		if (!StringUtils.isEmpty(trigger)) {
			bundle.putString("trigger", trigger);
		}
		if (!StringUtils.isEmpty(listener)) {
			bundle.putString("listener", listener);
		}
		Bundle contextDataBundle = toContextBundle(contextData);
		if (contextDataBundle != null) {
			bundle.putBundle("contextData", contextDataBundle);
		}
		return bundle;
	}

}
