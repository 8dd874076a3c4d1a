// Stand-in for the product core's MetaDataSchema cache: an integration object (isc_metadata_schema row) by id,
// and its schema: the properties of prop_entryentity, with the type of its primary key.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class MetaDataSchema {
	private static final String DATA_TYPES = "kd.isc.iscb.util.dt.DataTypes";

	private MetaDataSchema() {
	}

	public static DynamicObject get(long id) {
		DynamicObject row = DynamicObjectCacheProxy.getById(id, "isc_metadata_schema");
		if (row == null) {
			throw new IscBizException(String.format("集成对象（%s）不存在。", id));
		}
		return row;
	}

	public static Schema getSchema(long id) {
		return new Schema(get(id));
	}

	public static class Schema {
		private final DynamicObject meta;

		Schema(DynamicObject meta) {
			this.meta = meta;
		}

		/** The data type (a constant of the util's DataTypes, by its name) of the first primary key property. */
		@SuppressWarnings("unchecked")
		public <T> T getPrimaryKeyDataType() {
			for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
				if (D.x(p.get("is_primary_key"))) {
					String type = D.s(p.get("data_type"));
					return type == null ? null : (T) dataType(type.trim().toUpperCase());
				}
			}
			throw new IscBizException(String.format("集成对象（%s）没有主键字段。", meta.get("name")));
		}

		private static Object dataType(String type) {
			String name = "INT".equals(type) ? "INTEGER" : "BIGINT".equals(type) ? "LONG" : "VARCHAR".equals(type) ? "STRING" : type;
			try {
				return Class.forName(DATA_TYPES).getField(name).get(null);
			} catch (NoSuchFieldException e) {
				return null;
			} catch (ReflectiveOperationException e) {
				throw new IscBizException("数据类型（" + type + "）不可用：" + e.getMessage(), e);
			}
		}
	}
}
