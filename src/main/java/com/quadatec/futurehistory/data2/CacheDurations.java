/*
 * Holds the shared cache lifetime, one hour or 3600000 ms, in a mutable public static field.
 */
package com.quadatec.futurehistory.data2;

import java.util.concurrent.TimeUnit;

public class CacheDurations {

	public static long cacheDurationMs = (int)TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

	static {
		TimeUnit.MILLISECONDS.convert(4, TimeUnit.HOURS);
	}

}
