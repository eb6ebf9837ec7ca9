/*
 * Stand-in for the license server client library: the outcome of a license request.
 * The constant the bridge names and the failure that the refusing stand-in reports.
 */
package com.xformation.lmx;

public enum LmxStatus {
	LMX_SUCCESS, LMX_SERVER_UNAVAILABLE
}
