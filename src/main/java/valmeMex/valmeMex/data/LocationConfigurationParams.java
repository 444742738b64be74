package valmeMex.valmeMex.data;

import valmeMex.valmeMex.helpers.Logger;

public class LocationConfigurationParams {
	private static final long SECOND_IN_MILLIS = 1000L;
	public long interval;
	public long fastestInterval;
	public int priorityMode;

	public LocationConfigurationParams(long interval, long fastestInterval, int priorityMode) {
		this.interval = interval * SECOND_IN_MILLIS;
		this.fastestInterval = fastestInterval * SECOND_IN_MILLIS;

		// maps the mode to a location request priority value
		switch (priorityMode) {
			case 0:
				this.priorityMode = 105; // no power
				break;
			case 1:
				this.priorityMode = 104; // low power
				break;
			case 2:
				this.priorityMode = 102; // balanced power accuracy
				break;
			case 3:
				this.priorityMode = 100; // high accuracy
				break;
			default:
				Logger.logDebug("LocationConfigurationParams: got unexpected priority mode: " + priorityMode + " using balanced mode");
				this.priorityMode = 102;
		}
	}
}
