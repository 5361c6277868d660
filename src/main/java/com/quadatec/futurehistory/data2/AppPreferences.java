/*
 * Reads and writes app settings through inherited helpers, with one named key per setting: the
 * last map bounds, the last broadcast channel, a queue of tour ids to download, reminder and
 * rating values, onboarding and tutorial flags, the language, and cached response text. Compound
 * values are split over several keys, such as the four bound coordinates or the three broadcast
 * fields, and are rebuilt from them on read. The download queue is held as one ';'-joined string;
 * each change reads it, edits it as a list and writes it back whole. Cached content is paired with
 * a load time under a second key so that its freshness can be judged later.
 */
package com.quadatec.futurehistory.data2;

import android.content.Context;
import android.text.TextUtils;

import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.model.broadcast.BroadcastRole;
import com.quadatec.futurehistory.support.JsonUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Saves and reads application settings.
 */
public class AppPreferences extends f.a.a.e_2 {

	public AppPreferences(Context context) {
		super();
		f(context);
	}

	public LatLngBounds getLastUserBounds() {
		// Only the north-east latitude key is checked; when it is absent, no bounds are built and
		// null is returned.
		if (a_4.contains("LAST_USER_BOUNDS_NE_LAT")) {
			LatLng sw = new LatLng(
				b("LAST_USER_BOUNDS_SW_LAT", 0),
				b("LAST_USER_BOUNDS_SW_LNG", 0)
			);
			LatLng ne = new LatLng(
				b("LAST_USER_BOUNDS_NE_LAT", 0),
				b("LAST_USER_BOUNDS_NE_LNG", 0)
			);
			return new LatLngBounds(sw, ne);
		} else {
			return null;
		}
	}

	public void setLastUserBounds(LatLngBounds bounds) {
		// Each coordinate is cast to float, so a later getLastUserBounds gives back
		// float-precision values rather than the original doubles.
		k("LAST_USER_BOUNDS_SW_LAT", (float) bounds.southwest.latitude);
		k("LAST_USER_BOUNDS_SW_LNG", (float) bounds.southwest.longitude);
		k("LAST_USER_BOUNDS_NE_LAT", (float) bounds.northeast.latitude);
		k("LAST_USER_BOUNDS_NE_LNG", (float) bounds.northeast.longitude);

	}


	public BroadcastRole getBroadcastRole() {
		// Rebuilt from the three values that setLastBroadcastChannel wrote: the channel name, the
		// role's toString text and the guide index.
		return BroadcastRole.of(getLastBroadcastChannelName(), getLastBroadcastChannelRole(), getLastBroadcastChannelGuideId());
	}

	/**
	 * broadcastRole must not be null, since its toString is stored. A GuestRole keeps only its
	 * channel name and guide id -1; a GuideRole also keeps its index; any other role keeps an
	 * empty name and -1.
	 */
	public void setLastBroadcastChannel(BroadcastRole broadcastRole) {
		String channelName = "";
		int guideId = -1;

		if (broadcastRole instanceof BroadcastRole.GuestRole) {
			channelName = ((BroadcastRole.GuestRole) broadcastRole).channelName;
		} else if (broadcastRole instanceof BroadcastRole.GuideRole) {
			channelName = ((BroadcastRole.GuideRole) broadcastRole).channelName;
			guideId = ((BroadcastRole.GuideRole) broadcastRole).index;
		}
		setLastBroadcastChannelName(channelName);
		setLastBroadcastChannelRole(broadcastRole.toString());
		setLastBroadcastChannelGuideId(guideId);
	}

	public void clearLastBroadcastChannel() {
		// Writes the same empty name, empty role and -1 that the getters pass as their fallbacks.
		setLastBroadcastChannelName("");
		setLastBroadcastChannelRole("");
		setLastBroadcastChannelGuideId(-1);
	}

	private String getLastBroadcastChannelName() {
		Timber.d("getLastBroadcastChannelName()");
		return e("BROADCAST_LAST_CHANNEL_NAME", "");
	}

	private void setLastBroadcastChannelName(String channelName) {
		Timber.d("setLastBroadcastChannelName(" + channelName + ")");
		n("BROADCAST_LAST_CHANNEL_NAME", channelName);
	}

	private String getLastBroadcastChannelRole() {
		Timber.d("getLastBroadcastChannelRole()");
		return e("BROADCAST_LAST_CHANNEL_ROLE", "");
	}

	private void setLastBroadcastChannelRole(String channelRole) {
		Timber.d("setLastBroadcastChannelRole(" + channelRole + ")");
		n("BROADCAST_LAST_CHANNEL_ROLE", channelRole);
	}

	private Integer getLastBroadcastChannelGuideId() {
		Timber.d("getLastBroadcastChannelGuideId()");
		return c("BROADCAST_LAST_CHANNEL_GUIDE_ID", -1);
	}

	private void setLastBroadcastChannelGuideId(Integer channelGuideId) {
		Timber.d("setLastBroadcastChannelGuideId(" + channelGuideId + ")");
		l("BROADCAST_LAST_CHANNEL_GUIDE_ID", channelGuideId);
	}



	public List<Integer> getTourIdsToDownload() {
		String ids = e("TOUR_IDS_TO_DOWNLOAD", "");
		// Wrapped in a new ArrayList because Arrays.asList is fixed-size; this lets the add and
		// remove methods below change the list before rejoining it.
		return new ArrayList<>(Arrays.asList(f.a.a.e_2.o(ids, ";")));
	}

	public long getLastRemindTime() {
		return d("SETTING_LAST_REMIND_TIME", 0);
	}

	public int getRatingCount() {
		return c("SETTING_RATING_COUNT", 0);
	}

	public boolean isRemindMode() {
		return getBoolean("SETTING_REMIND_MODE", false);
	}

	public boolean isRemindCanceled() {
		return getBoolean("SETTING_REMIND_CANCELED", false);
	}

	public boolean isFirebaseEnabled() {
		return getBoolean("ANALYTICS_ENABLED", true);
	}

	public boolean hasShownOnBoardingMapMenuItem() {
		return getBoolean("preferencesHasShownOnBoardingMapMenuItem", false);
	}

	public boolean hasShownOnBoardingEyeMenu() {
		return getBoolean("preferencesHasShownOnBoardingEyeMenu", false);
	}

	public boolean hasFinishedMainTutorial() {
		return getBoolean("HAS_FINISHED_MAIN_TUTORIAL", false);
	}

	/**
	 * Returns the stored detail JSON of a sight, or null when none is stored.
	 */
	JSONObject getSightDetail(int sightId) {
		String data = e("SIGHT_DETAIL" + sightId, null);
		return data != null ? JsonUtils.parseJsonObject(data) : null;
	}

	public String getLanguage() {
		return e("LANGUAGE", null);
	}

	public void setLanguage(String language) {
		n("LANGUAGE", language);
	}

	public void removeTourIdToDownload(int tourId) {
		List<Integer> ids = getTourIdsToDownload();
		if (ids.contains(tourId)) {
			// Removes by the index that indexOf returns, so only the first matching id goes; for
			// ids [3, 5, 7], removing 5 stores "3;7".
			ids.remove(ids.indexOf(tourId));
			n("TOUR_IDS_TO_DOWNLOAD", TextUtils.join(";", ids));
		}
	}

	public void incrementRatingCount() {
		int currentValue = getRatingCount();
		l("SETTING_RATING_COUNT", currentValue + 1);
	}

	public void setRemindMode(boolean inRemindMode) {
		putBoolean("SETTING_REMIND_MODE", inRemindMode);
	}

	public void setRemindCanceled(boolean isRemindCanceled) {
		putBoolean("SETTING_REMIND_CANCELED", isRemindCanceled);
		if (!isRemindCanceled) {
			// The remind time is kept in seconds, not milliseconds, when reminding is switched
			// back on.
			m("SETTING_LAST_REMIND_TIME", System.currentTimeMillis() / 1000L);
		}
	}

	public void setFirebaseEnabled(boolean isEnabled) {
		putBoolean("ANALYTICS_ENABLED", isEnabled);
	}

	public void setHasShownVideoInfo(int tourId, boolean hasShown) {
		putBoolean("HAS_SHOWN_VIDEO_INFO_" + tourId, hasShown);
	}

	public boolean hasShownVideoInfo(int tourId) {
		return getBoolean("HAS_SHOWN_VIDEO_INFO_" + tourId, false);
	}

	public void setHasShownOnBoardingMapMenuItem(boolean hasShown) {
		putBoolean("preferencesHasShownOnBoardingMapMenuItem", hasShown);
	}

	public void setHasShownOnBoardingEyeMenu(boolean hasShown) {
		putBoolean("preferencesHasShownOnBoardingEyeMenu", hasShown);
	}

	public void setHasFinishedMainTutorial(boolean hasFinished) {
		putBoolean("HAS_FINISHED_MAIN_TUTORIAL", hasFinished);
	}

	public void setDownloadedTourChangedAt(Tour tour) {
		l("DOWNLOADED_TOUR_CHANGED_AT" + tour.getId(), tour.getLastModified());
	}

	public void resetDownloadedTourChangedAt(int tourId) {
		i("DOWNLOADED_TOUR_CHANGED_AT" + tourId);
	}


	public void addTourIdToDownload(int tourId) {
		List<Integer> ids = getTourIdsToDownload();
		int previousIndex = ids.indexOf(tourId);
		// An id already in the queue is moved rather than duplicated: for [3, 5, 7], adding 5
		// gives [5, 3, 7], stored as "5;3;7".
		if (previousIndex > -1) {
			ids.remove(previousIndex);
		}
		ids.add(0, tourId);
		n("TOUR_IDS_TO_DOWNLOAD", TextUtils.join(";", ids));
	}

	public void setFixedTourId(int id) {
		l("FIXED_TOUR_ID", id);
	}

	public int getActiveTourId() {
		return c("FIXED_TOUR_ID", -1);
	}

	public void cacheContent(String url, String data) {
		// The key is "CACHE_" plus the full url, and the load time is written right after under
		// "URL_LOAD_TIME_" plus the url; getCachedContentIfFresh compares against that time.
		n("CACHE_" + url, data);

		setUrlLoadTime(url, System.currentTimeMillis());
	}

	private void setUrlLoadTime(String url, long time) {
		m("URL_LOAD_TIME_" + url, time);
	}

	private long getUrlLoadTime(String url) {
		return d("URL_LOAD_TIME_" + url, 0);
	}

	public String getCachedContent(String url) {
		return e("CACHE_" + url, "");
	}

	/**
	 * Attempts to load previously cached content. Returns the data if the recency is good enough,
	 * otherwise returns null.
	 */
	public String getCachedContentIfFresh(String url, long maxAge) {
		// A zero or negative maxAge always counts as stale.
		if (maxAge <= 0) {
			return null;
		}
		long existingTime = getUrlLoadTime(url);
		// maxAge is in milliseconds: content cached at time T with a maxAge of 3600000 is returned
		// up to T+3600000, and null is returned once the age exceeds that.
		if (System.currentTimeMillis() - existingTime > maxAge) {
			return null;
		}
		return getCachedContent(url);
	}

	public void saveLastViewedSight(Sight sight) {
		l("LAST_VIEWED_SIGHT_ID", sight.getId());
	}

}
