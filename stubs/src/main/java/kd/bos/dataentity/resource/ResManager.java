// Stand-in for the kd.bos platform's ResManager: the text in the one language here.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
