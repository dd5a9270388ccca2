/* Stand-in for the host platform's ResManager: no translations, the text itself. */
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project) {
		return text;
	}
}
