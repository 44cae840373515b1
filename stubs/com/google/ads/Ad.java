/*
 * Stand-in for the ads service's Ad type, which no package registry serves: what an ad
 * listener is told about.
 */
package com.google.ads;

public interface Ad {
}
