/*
 * Callbacks for selecting a tour and, nested, for filter changes that deliver tour ids and a
 * title.
 */
package com.quadatec.futurehistory.ui.fragments;

import com.quadatec.futurehistory.content.Tour;

import java.util.List;

public interface FilterListener {
    interface FilterChangeListener {
        void onFilterChanged(List<Integer> tourIds, CharSequence title);
    }
    void onTourSelected(Tour tour);
}
