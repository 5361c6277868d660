package com.quadatec.futurehistory.content;

import java.io.Serializable;

public class RoutePoint implements Serializable {
    /**
     * Distance in metres from the current location; -1 while unknown.
     */
    public int distance = -1;
    /* Location in latitude */
    public double latitude;
    /* Location in longitude */
    public double longitude;
}
