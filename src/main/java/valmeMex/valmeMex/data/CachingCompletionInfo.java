/*
 * Serializes the completion type as JSON by its enum constant name, e.g.
 * {"completionType":"CacheChanged"}.
 */
package valmeMex.valmeMex.data;

import com.google.gson.JsonObject;

public class CachingCompletionInfo {
	private final CachingCompletionType completionType;

	public CachingCompletionInfo(CachingCompletionType completionType) {
		this.completionType = completionType;
	}

	public String toJSON() {
		JsonObject json = new JsonObject();
		json.addProperty("completionType", completionType.name());
		return json.toString();
	}
}
