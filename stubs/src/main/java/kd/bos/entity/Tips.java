// Stand-in for the kd.bos platform's Tips: a tip shown beside a control.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
	private String type;
	private LocaleString content;

	public Tips() {
	}

	public Tips(String type, LocaleString content) {
		this.type = type;
		this.content = content;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setContent(LocaleString content) {
		this.content = content;
	}

	public LocaleString getContent() {
		return content;
	}

	@Override
	public String toString() {
		return String.valueOf(content);
	}
}
