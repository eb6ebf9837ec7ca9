/*
 * Build year and month, kept as package-visible compile-time constants.
 */
package com.syvilia.bridges.ea.core.internal.lic;

interface Build {
	short YEAR 	= 2022;
	byte MONTH 	= 06;
}
