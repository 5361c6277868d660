package com.quadatec.futurehistory.data2;

import com.quadatec.futurehistory.content.Sight;

import java.util.Comparator;

public class SightComparator implements Comparator<Sight> {

	public enum SortOrder {DISTANCE, TIME, AR}

	/**
	 * DISTANCE is the default order. Ties are broken by trigger radius, then year.
	 */
	public SortOrder sortOrder = SortOrder.DISTANCE;

	@Override
	public int compare(Sight a, Sight b) {
		switch (sortOrder) {
			// TIME sorts by year, then distance, then trigger radius.
			case TIME:
				if (a.getYear() != b.getYear()) {
					return a.getYear() - b.getYear();
				} else {
					if (a.distance != b.distance) {
						return a.distance - b.distance;
					} else {
						return Double.compare(a.getTriggerRadius(), b.getTriggerRadius());
					}
				}
			// AR sorts by trigger radius, then year.
			case AR:
				if (a.getTriggerRadius() != b.getTriggerRadius()) {
					return Double.compare(a.getTriggerRadius(), b.getTriggerRadius());
				} else {
					if (a.getYear() != b.getYear()) {
						return a.getYear() - b.getYear();
					} else {
						return 0;
					}
				}
			case DISTANCE:
			default:
				if (a.distance != b.distance) {
					return a.distance - b.distance;
				} else {
					if (a.getTriggerRadius() != b.getTriggerRadius()) {
						return Double.compare(a.getTriggerRadius(), b.getTriggerRadius());
					} else {
						return a.getYear() - b.getYear();
					}
				}
		}
	}
}
