/*
 * Copies a Location's latitude, longitude, altitude, accuracy, speed, bearing and fix time into a
 * JSON string. Values keep Location's units: degrees, metres, metres per second, and milliseconds
 * since the epoch for time.
 */
package valmeMex.valmeMex.data;

import android.location.Location;

import com.google.gson.JsonObject;

public class LocationModel {
	private final Location location;

	public LocationModel(Location location) {
		this.location = location;
	}

	public String toJSON() {
		JsonObject json = new JsonObject();
		json.addProperty("latitude", location.getLatitude());
		json.addProperty("longitude", location.getLongitude());
		json.addProperty("altitude", location.getAltitude());
		json.addProperty("accuracy", location.getAccuracy());
		json.addProperty("speed", location.getSpeed());
		json.addProperty("bearing", location.getBearing());
		json.addProperty("time", location.getTime());
		return json.toString();
	}
}
