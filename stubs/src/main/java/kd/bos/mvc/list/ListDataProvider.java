// Stand-in for the kd.bos platform's ListDataProvider: gives a list the rows of a page; a plug-in may change them.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ListDataProvider {
	private List<DynamicObject> rows;
	private DynamicObjectType type;

	/** The host hands the list's rows to the provider before the list asks for a page. */
	public void setRows(DynamicObjectType type, List<DynamicObject> rows) {
		this.type = type;
		this.rows = rows;
	}

	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection page = new DynamicObjectCollection(type, null);
		for (int i = start; i < rows.size() && (limit < 0 || i < start + limit); i++) {
			page.add(rows.get(i));
		}
		return page;
	}
}
