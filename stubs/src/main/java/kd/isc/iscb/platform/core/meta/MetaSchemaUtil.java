// Stand-in for the product core's MetaSchemaUtil: the id of an integration object (isc_metadata_schema), a hash of its type, data source and name; and the sync of a TABLE or VIEW object's properties from its database over JDBC.
package kd.isc.iscb.platform.core.meta;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;

public class MetaSchemaUtil {
	/** A positive id (under 2^31) that the same type, data source and name always give. */
	public static long getHashId(Enum<?> type, long dataSourceId, String name) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256")
					.digest((type.name() + '/' + dataSourceId + '/' + name).getBytes(StandardCharsets.UTF_8));
			long id = 0;
			for (int i = 0; i < 4; i++) {
				id = id << 8 | (h[i] & 0xFF);
			}
			id &= Integer.MAX_VALUE;
			return id == 0 ? 1 : id;
		} catch (NoSuchAlgorithmException e) {
			throw new IscBizException(e);
		}
	}

	/** Reads the object's columns from its database and writes them as its properties (labels kept). */
	public static void syncMetaSchema(Object id) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
		MetaTable mt = MetaTable.of(meta);
		Table table;
		try (ConnectionWrapper cn = mt.connect()) {
			table = cn.getTable(mt.getTable());
		}
		DynamicObjectCollection props = meta.getDynamicObjectCollection("prop_entryentity");
		Map<String, String> labels = new HashMap<>();
		for (DynamicObject p : props) {
			labels.put(p.getString("prop_name").toLowerCase(), p.getString("prop_label"));
		}
		props.clear();
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			String name = c.getBinding().toLowerCase();
			DynamicObject p = props.addNew();
			p.set("seq", i + 1);
			p.set("prop_index", i + 1);
			p.set("prop_name", name);
			p.set("prop_label", labels.getOrDefault(name, name));
			p.set("data_type", dataType(c.getOrginalSqlType()));
			p.set("is_primary_key", c.isPrimaryKey());
			p.set("required", !c.isNullable());
		}
		meta.set("state", "S");
		meta.set("is_init", Boolean.TRUE);
		meta.set("modifytime", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { meta });
	}

	static String dataType(int sqlType) {
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return "boolean";
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return "int";
		case Types.BIGINT:
			return "long";
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return "decimal";
		case Types.DATE:
			return "date";
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "datetime";
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return "binary";
		default:
			return "string";
		}
	}
}
