// Stand-in for the kd.bos platform's Lang: the one language of the console host.
package kd.bos.lang;

public enum Lang {
	zh_CN;

	public static Lang get() {
		return zh_CN;
	}
}
