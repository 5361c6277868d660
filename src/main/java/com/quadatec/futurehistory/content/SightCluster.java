/*
 * Groups sights under one map position. findCluster scans a list of clusters and returns the first
 * one that holds a sight with the same id, or null when none does. copy and getPoints hand out new
 * lists, so callers can't change a cluster's own list.
 */
package com.quadatec.futurehistory.content;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SightCluster {
    private LatLng position;
    private List<Sight> points = new ArrayList<>();

    public static SightCluster findCluster(List<SightCluster> clusters, Sight point) {
        for (SightCluster c : clusters) {
            if (c.containsPointId(point.getId())) {
                return c;
            }
        }
        return null;
    }

    public void addPoint(Sight sight) {
        points.add(sight);
    }

    public boolean containsPointId(int id) {
        int count = points.size();
        for (int i = 0; i < count; i++) {
            Sight sight = points.get(i);
            if (sight.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public SightCluster copy() {
        SightCluster cluster = new SightCluster();
        // position must be set before copy; the Sight objects themselves are shared with the
        // original, not duplicated.
        cluster.position = new LatLng(position.latitude, position.longitude);
        for (Sight p : points) {
            cluster.points.add(p);
        }
        return cluster;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public ArrayList<Sight> getPoints() {
        return new ArrayList(points);
    }
}
