/*
 * Stand-in for the license management library: the license manager handed to the license UI.
 */
package com.syvilia.licmgmt;

public interface IEclipseLicenseManager extends ILicenseManager {
}
