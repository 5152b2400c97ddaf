/*
 * Two fixed constants, MILK and WINE, with no extra data.
 */
package com.lordalia;

public enum Beverage
{
	MILK,
	WINE
	;
}
