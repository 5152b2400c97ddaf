/*
 * Three access modes for an app: blocked, allowed or unlocked.
 */
package com.lordalia;

public enum AccessPolicy
{
	BLOCK, ALLOW, UNLOCKED;
}
