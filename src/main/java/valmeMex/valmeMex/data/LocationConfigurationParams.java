/*
 * Converts location settings given in seconds, plus a numeric mode from 0 to 3, into millisecond
 * intervals and a LocationRequest priority constant.
 */
package valmeMex.valmeMex.data;

import com.google.android.gms.location.LocationRequest;

import valmeMex.valmeMex.helpers.Logger;

public class LocationConfigurationParams {
	private static final long SECOND_IN_MILLIS = 1000L;
	public long interval;
	public long fastestInterval;
	public int priorityMode;

	public LocationConfigurationParams(long interval, long fastestInterval, int priorityMode) {
		// Seconds become milliseconds, so 5 becomes 5000.
		this.interval = interval * SECOND_IN_MILLIS;
		this.fastestInterval = fastestInterval * SECOND_IN_MILLIS;

		// maps the mode to a location request priority value
		switch (priorityMode) {
			case 0:
				this.priorityMode = LocationRequest.PRIORITY_NO_POWER;
				break;
			case 1:
				this.priorityMode = LocationRequest.PRIORITY_LOW_POWER;
				break;
			case 2:
				this.priorityMode = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
				break;
			case 3:
				this.priorityMode = LocationRequest.PRIORITY_HIGH_ACCURACY;
				break;
			// Any mode outside 0 to 3, including a negative one, is logged and falls back to
			// balanced accuracy.
			default:
				Logger.logDebug("LocationConfigurationParams: got unexpected priority mode: " + priorityMode + " using balanced mode");
				this.priorityMode = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
		}
	}
}
