// Stand-in for ARCore's Trackable (com.google.ar:core, not served): something ARCore tracks in the world.
package com.google.ar.core;

/**
 * Empty here; ARCore's Trackable declares getTrackingState, getAnchors and createAnchor.
 */
public interface Trackable {
}
