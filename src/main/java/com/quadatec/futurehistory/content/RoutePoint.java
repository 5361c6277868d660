package com.quadatec.futurehistory.content;

import java.io.Serializable;

public class RoutePoint implements Serializable {
    /**
     * Defaults to -1, a value no list position can take.
     */
    public int index = -1;
    /* Location in latitude */
    public double latitude;
    /* Location in longitude */
    public double longitude;
}
