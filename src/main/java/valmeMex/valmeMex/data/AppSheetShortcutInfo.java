package valmeMex.valmeMex.data;

/**
 * The server's shortcut description of an app; the field names are those of its JSON.
 */
public class AppSheetShortcutInfo {
	/**
	 * Gson maps by field name, so these must match the server's JSON keys exactly.
	 */
	public String IconUrl;
	public String HomescreenAppName;
}
