// Stand-in for ARCore's Plane (com.google.ar:core, not served): a detected surface.
package com.google.ar.core;

public class Plane implements Trackable {
    /** Stand-in constructor (the real ARCore session makes planes); the stand-in ArFragment calls it. */
    public Plane() {
    }
}
