// Stand-in for the product core's ApiToXmlUtil: the properties of integration objects (prop_entryentity) as an
// API's documentation shows them: entries by their alias, and the API's names of data types.
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class ApiToXmlUtil {
	private ApiToXmlUtil() {
	}

	/** The aliases (property names) of the entries of a data copy's source and target objects. */
	public static List<String> getAlias(DynamicObject schema) {
		List<String> aliases = new ArrayList<>();
		for (DynamicObject meta : metas(schema)) {
			for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
				String name = D.s(p.get("prop_name"));
				if (isEntries(D.s(p.get("data_type"))) && name != null && !aliases.contains(name)) {
					aliases.add(name);
				}
			}
		}
		return aliases;
	}

	/** The integration object of the entry with the alias (by its data_schema number, in the same data source); null if none. */
	public static DynamicObject getMetaByAlias(DynamicObject schema, String alias) {
		for (DynamicObject meta : metas(schema)) {
			for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
				if (alias.equals(D.s(p.get("prop_name"))) && isEntries(D.s(p.get("data_type")))) {
					QFilter filter = new QFilter("number", "=", D.s(p.get("data_schema"))).and(new QFilter("group", "=", meta.getLong("group_id")));
					DynamicObject[] found = BusinessDataServiceHelper.load("isc_metadata_schema", "id", new QFilter[] { filter });
					if (found.length == 1) {
						return BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), "isc_metadata_schema");
					}
				}
			}
		}
		return null;
	}

	/** A field (data_type, prop_label ...) of the object's property with the name; null if there is none. */
	public static String getProperty(DynamicObject meta, String propName, String field) {
		if (meta != null) {
			for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
				if (propName.equals(D.s(p.get("prop_name")))) {
					return D.s(p.get(field));
				}
			}
		}
		return null;
	}

	/** The API's name of a data type; an unknown one as it is. */
	public static String translateType(String dataType) {
		if (dataType == null) {
			return null;
		}
		if (isEntries(dataType)) {
			return "Array";
		}
		String kind = DataTypeUtil.kind(dataType);
		if (kind == null) {
			return dataType;
		}
		switch (kind) {
			case "string":
				return "String";
			case "int":
				return "Integer";
			case "long":
				return "Long";
			case "decimal":
				return "BigDecimal";
			case "double":
				return "Double";
			case "boolean":
				return "Boolean";
			case "date":
				return "Date";
			case "time":
				return "Time";
			default:
				return "DateTime";
		}
	}

	public static boolean isEntries(String dataType) {
		return "ENTRIES".equalsIgnoreCase(dataType);
	}

	private static List<DynamicObject> metas(DynamicObject schema) {
		List<DynamicObject> metas = new ArrayList<>();
		for (String field : new String[] { "source_schema", "target_schema" }) {
			Object ref = schema.get(field);
			Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
			DynamicObject meta = id == null ? null : BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
			if (meta != null) {
				metas.add(meta);
			}
		}
		return metas;
	}
}
