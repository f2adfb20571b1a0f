package com.ZensaRix.Deluxe.util;

/**
 * Represents the status of a load task.
 */

public enum LoadStatus {
	/**
	 * Declaration order fixes ordinal() and values() order; reordering changes both.
	 */
	S, LO, ER
}
