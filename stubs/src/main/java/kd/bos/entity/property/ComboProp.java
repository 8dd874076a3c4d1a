// Stand-in for the kd.bos platform's ComboProp: a field with a list of choices (from the form's metadata).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
	private final List<ValueMapItem> comboItems = new ArrayList<>();

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}
}
