package com.selletor.tgcsapi;

/**
 * A device of the loaded configuration, by the logical name that open() takes.
 */
public class ConfiguredDevice {
	private String logicalName;

	/**
	 * Kept as given, with no check here.
	 */
	public ConfiguredDevice(String logicalName) {
		this.logicalName = logicalName;
	}

	public String getLogicalName() {
		return logicalName;
	}
}
