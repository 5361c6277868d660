package com.quadatec.futurehistory.data2;

public class TourUrls {

	public static String buildToursUrl(boolean loadSights) {
		// The sights parameter is always sent, as either true or false.
		return "https://www.sights-backend.example/api/1_0/tour/all" + (loadSights ? "?sights=true" : "?sights=false");
	}

}
