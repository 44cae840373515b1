/*
 * Stand-in for the ads service's request, which no package registry serves. It carries nothing.
 */
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}
}
