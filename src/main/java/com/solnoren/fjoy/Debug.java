/*
 * Static final constant false, so code guarded by it is skipped.
 */
package com.solnoren.fjoy;

public class Debug {
	public static final boolean D = false;
}
