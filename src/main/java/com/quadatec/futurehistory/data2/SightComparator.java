package com.quadatec.futurehistory.data2;

import com.quadatec.futurehistory.content.Sight;

import java.util.Comparator;

public class SightComparator implements Comparator<Sight> {

	public enum SortOrder {DISTANCE, TIME, AR}

	/**
	 * DISTANCE is the default order. Ties are broken by view direction, then year.
	 */
	public SortOrder sortOrder = SortOrder.DISTANCE;

	@Override
	public int compare(Sight a, Sight b) {
		switch (sortOrder) {
			// TIME sorts by year, then distance, then view direction.
			case TIME:
				if (a.getYear() != b.getYear()) {
					return a.getYear() - b.getYear();
				} else {
					if (a.distance != b.distance) {
						return a.distance - b.distance;
					} else {
						return Double.compare(a.getViewDirection(), b.getViewDirection());
					}
				}
			// AR sorts by view direction, then year.
			case AR:
				if (a.getViewDirection() != b.getViewDirection()) {
					return Double.compare(a.getViewDirection(), b.getViewDirection());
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
					if (a.getViewDirection() != b.getViewDirection()) {
						return Double.compare(a.getViewDirection(), b.getViewDirection());
					} else {
						return a.getYear() - b.getYear();
					}
				}
		}
	}
}
