/*
 * Lock flags with distinct bit masks 1, 2 and 4, combinable together.
 */
package com.lordalia;

public enum LockState
{
	LOCKED(1), MONITERED(2), STARTUP(4);
	private final int mask;

	private LockState(int mask)
	{
		this.mask = mask;
	}

	public int getMask()
	{
		return mask;
	}
}
