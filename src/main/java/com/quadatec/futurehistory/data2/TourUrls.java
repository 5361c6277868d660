package com.quadatec.futurehistory.data2;

public class TourUrls {

	/**
	 * The host the backend and directions URLs are built on: the given one, unless the system
	 * property "futurehistory.host" points the app at another server (a local stand-in).
	 */
	public static String host(String givenHost) {
		return System.getProperty("futurehistory.host", givenHost);
	}

	public static String buildToursUrl(boolean loadSights) {
		// The sights parameter is always sent, as either true or false.
		return host("https://www.sights-backend.example") + "/api/1_0/tour/all" + (loadSights ? "?sights=true" : "?sights=false");
	}

}
