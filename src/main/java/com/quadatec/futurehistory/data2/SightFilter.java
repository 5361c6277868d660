/*
 * Decides whether a sight passes a user's filter, and picks an icon label showing which filter
 * groups are in use. Year bounds at Integer.MIN_VALUE and MAX_VALUE, with empty lists, mean "not
 * set"; reset sets up this state and isActive tests for it. copyFrom copies list contents, so a
 * copy does not share the source's lists.
 */
package com.quadatec.futurehistory.data2;

import android.content.Context;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;

import java.util.ArrayList;
import java.util.List;

public class SightFilter {
	/**
	 * Inclusive year bounds: matches rejects a sight only when its year lies strictly outside
	 * them.
	 */
	public int minYear;
	public int maxYear;

	public boolean withAudio;
	public boolean withVideo;
	public boolean withOverlayImage;

	public List<Integer> requiredTagIds;
	public List<String> requiredAuthors;

	public SightFilter() {
		reset();
	}

	public SightFilter(SightFilter src) {
		// The lists must exist before copyFrom runs, because copyFrom clears and fills them rather
		// than creating them.
		requiredTagIds = new ArrayList<>();
		requiredAuthors = new ArrayList<>();
		copyFrom(src);
	}

	private boolean hasBoundsSet() {
		// Moving either bound off its extreme counts as set: minYear 1900 with maxYear at
		// MAX_VALUE is set.
		return minYear > Integer.MIN_VALUE || maxYear < Integer.MAX_VALUE;
	}

	public void clearMinValue() {
		minYear = Integer.MIN_VALUE;
	}

	public void clearMaxValue() {
		maxYear = Integer.MAX_VALUE;
	}

	public void copyFrom(SightFilter source) {
		minYear = source.minYear;
		maxYear = source.maxYear;

		withAudio = source.withAudio;
		withVideo = source.withVideo;
		withOverlayImage = source.withOverlayImage;

		requiredTagIds.clear();
		requiredTagIds.addAll(source.requiredTagIds);

		requiredAuthors.clear();
		requiredAuthors.addAll(source.requiredAuthors);
	}

	public String getLabel(Context context) {
		if (!isActive()) {
			return "";
		}

		boolean boundsSet = hasBoundsSet();
		boolean tagsSet = requiredTagIds.size() > 0;
		boolean mediaFilterModeActive = withAudio || withVideo || withOverlayImage;

		// For the label, the feature options count as tag selections.
		tagsSet = tagsSet || mediaFilterModeActive;
		boolean categoriesSet = requiredAuthors.size() > 0;

		// Only a year range gives the date range icon; a year range plus an author gives the check
		// icon, as does any other mix of two or more groups.
		if (boundsSet && !tagsSet && !categoriesSet)
			return context.getString(R.string.material_icon_date_range);
		else if (!boundsSet && tagsSet && !categoriesSet)
			return context.getString(R.string.material_icon_label);
		else if (!boundsSet && !tagsSet && categoriesSet)
			return context.getString(R.string.material_icon_group);
		else
			return context.getString(R.string.material_icon_check);
	}

	public boolean isActive() {
		return hasBoundsSet()
			|| requiredTagIds.size() > 0
			|| requiredAuthors.size() > 0
			|| withAudio
			|| withVideo
			|| withOverlayImage;
	}

	public boolean matches(Sight sight, String taxonomy) {
		if (sight.getYear() < minYear) {
			return false;
		}
		if (sight.getYear() > maxYear) {
			return false;
		}
		// features filter
		if (withAudio) {
			if (!sight.hasAudio(taxonomy)) {
				return false;
			}
		}
		if (withVideo) {
			if (!sight.hasVideo(taxonomy)) {
				return false;
			}
		}
		// Every required tag must be among the sight's categories, whereas below, any one matching
		// author is enough.
		for (int i = 0, count = requiredTagIds.size(); i < count; i++) {
			Integer tag = requiredTagIds.get(i);
			if (!sight.getCategories().contains(tag)) {
				return false;
			}
		}
		// classification filter
		if (requiredAuthors.size() > 0) {
			boolean foundCategoryMatch = false;
			for (String cat : requiredAuthors) {
				// A sight with no user name matches no author, so any author filter rejects it.
				if (sight.getUserName() != null && sight.getUserName().equals(cat)) {
					foundCategoryMatch = true;
					break;
				}
			}
			if (!foundCategoryMatch) {
				return false;
			}
		}
		return true;
	}

	public void reset() {
		// defaults under which the filter is not active
		minYear = Integer.MIN_VALUE;
		maxYear = Integer.MAX_VALUE;

		// features filter
		withAudio = false;
		withVideo = false;
		withOverlayImage = false;

		// categories filter
		requiredTagIds = new ArrayList<>();

		// classification filter
		requiredAuthors = new ArrayList<>();
	}
}
