// Stand-in for the product core's RiskItem: one risk the health check looks for: its number, the check item
// (of the health-check form) it belongs to, its group, the entity of the resources it finds and how to show them.
package kd.isc.iscb.platform.core.rc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class RiskItem {
	public final String number;
	final String item;
	final GroupEnum group;
	final String title;
	private final String entity;
	private final String showType;
	/** The resources at risk: {id, number, name} each. */
	final Supplier<List<Object[]>> finder;

	RiskItem(String number, String item, GroupEnum group, String title, String entity, String showType,
			Supplier<List<Object[]>> finder) {
		this.number = number;
		this.item = item;
		this.group = group;
		this.title = title;
		this.entity = entity;
		this.showType = showType;
		this.finder = finder;
	}

	public String getEntity() {
		return entity;
	}

	/** How to open a resource found: {showtype, entity, title, params}. */
	public Map<String, Object> getShowParams(String id) {
		Map<String, Object> params = new HashMap<>();
		params.put("id", id);
		Map<String, Object> map = new HashMap<>();
		map.put("showtype", showType);
		map.put("entity", entity);
		map.put("title", title);
		map.put("params", params);
		return map;
	}
}
