/*
 * Serializes caching progress as JSON with the keys total and cached: 10 files with 4 done gives
 * {"total":10,"cached":4}.
 */
package valmeMex.valmeMex.data;

import com.google.gson.JsonObject;

public class CachingProgressInfo {
	private final int totalFiles;
	private final int cachedFiles;

	public CachingProgressInfo(int totalFiles, int cachedFiles) {
		this.totalFiles = totalFiles;
		this.cachedFiles = cachedFiles;
	}

	public String toJSON() {
		JsonObject json = new JsonObject();
		json.addProperty("total", totalFiles);
		json.addProperty("cached", cachedFiles);
		return json.toString();
	}
}
