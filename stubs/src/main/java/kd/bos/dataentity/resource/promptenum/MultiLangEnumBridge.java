// Stand-in for the kd.bos platform's MultiLangEnumBridge: an enum caption in the one language here.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
	private final String text;

	public MultiLangEnumBridge(String text, String key, String project) {
		this.text = text;
	}

	public String loadKDString() {
		return text;
	}
}
