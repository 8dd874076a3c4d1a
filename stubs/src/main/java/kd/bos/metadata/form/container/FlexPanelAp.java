// Stand-in for the kd.bos platform's FlexPanelAp: the design of a panel, its field controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.control.FieldAp;

public class FlexPanelAp {
	private String key;
	private final List<FieldAp> items = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<FieldAp> getItems() {
		return items;
	}
}
