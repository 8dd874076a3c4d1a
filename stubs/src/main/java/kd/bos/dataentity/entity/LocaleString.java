// Stand-in for the kd.bos platform's LocaleString: a text in one language here.
package kd.bos.dataentity.entity;

public class LocaleString {
	private String value;

	public LocaleString() {
	}

	public LocaleString(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}

	public String getLocaleValue_zh_CN() {
		return value;
	}

	public void setLocaleValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
