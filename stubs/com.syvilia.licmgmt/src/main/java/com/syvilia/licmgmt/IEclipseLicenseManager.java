/*
 * Stand-in for the licence management library: the licence manager handed to the licence UI.
 */
package com.syvilia.licmgmt;

public interface IEclipseLicenseManager extends ILicenseManager {
}
