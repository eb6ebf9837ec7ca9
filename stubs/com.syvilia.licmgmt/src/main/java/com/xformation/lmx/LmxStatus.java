/*
 * Stand-in for the licence server client library: the outcome of a licence request.
 * Only the constant names the bridge needs plus a few failures of our own choosing.
 */
package com.xformation.lmx;

public enum LmxStatus {
	LMX_SUCCESS, LMX_SERVER_UNAVAILABLE, LMX_REFUSED, LMX_FEATURE_UNKNOWN
}
