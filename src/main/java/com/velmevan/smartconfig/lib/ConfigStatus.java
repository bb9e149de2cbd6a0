package com.velmevan.smartconfig.lib;

/**
 * The outcome of a smart-config run: the MAC of the device that answered (single mode) and how
 * many devices answered (multiple mode).
 */
public class ConfigStatus {
	/**
	 * Both fields start at the Java defaults, null and 0, until a run fills them.
	 */
	public String mac;

	public int successAmount;
}
