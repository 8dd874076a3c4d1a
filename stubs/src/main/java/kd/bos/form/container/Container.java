// Stand-in for the kd.bos platform's Container: a panel of controls (its items are named in the form's metadata).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.host.Meta;

public class Container extends Control {
	public List<Control> getItems() {
		List<Control> items = new ArrayList<>();
		for (String k : Meta.items(view.getFormShowParameter().getFormId(), key)) {
			items.add(view.getControl(k));
		}
		return items;
	}

	public void addTips(Tips tips) {
		show("tips=" + tips);
	}
}
