// Stand-in for the kd.bos platform's ComboEdit: a field with a list of choices.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
	private List<ComboItem> items = new ArrayList<>();

	public void setComboItems(List<ComboItem> items) {
		this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
		show("items=" + items);
	}

	public List<ComboItem> getComboItems() {
		return items;
	}
}
