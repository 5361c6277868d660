package com.quadatec.futurehistory.switchmap;

import com.quadatec.futurehistory.content.Tour;

public final class TourTypeSwitchMap {
	// Case index for each tour type, looked up by the type's ordinal
	public static final int[] CASE_BY_TOUR_TYPE = new int[Tour.TourType.values().length];

	static {
		// Case values start at 1, so any tour type left out of this block keeps the array default
		// of 0.
		CASE_BY_TOUR_TYPE[Tour.TourType.SELF_GUIDED_COMMERCIAL.ordinal()] = 1;
		CASE_BY_TOUR_TYPE[Tour.TourType.WITH_GUIDE.ordinal()] = 2;
		CASE_BY_TOUR_TYPE[Tour.TourType.WITH_GUIDE_AND_BROADCAST.ordinal()] = 3;
		CASE_BY_TOUR_TYPE[Tour.TourType.SELF_GUIDED_FREE.ordinal()] = 4;
	}
}
