// Stand-in for the kd.bos platform's ISVInfo: the developer (ISV) of this environment.
package kd.bos.isv;

public class ISVInfo {
	private final String name;

	public ISVInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
