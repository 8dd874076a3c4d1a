// Stand-in for the product core's DataCopyParam: what a data copy schema (isc_data_copy) says about its source object's type, rollback on error and the target's parent field.
package kd.isc.iscb.platform.core.dc.e;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.meta.MetaTable;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class DataCopyParam {
	private final DynamicObject schema;
	private final String sourceType;

	public DataCopyParam(DynamicObject schema) {
		if (schema == null) {
			throw new IscBizException("集成方案不存在。");
		}
		this.schema = schema;
		DynamicObject source = MetaTable.ref(schema, "source_schema", "isc_metadata_schema");
		this.sourceType = source == null ? null : source.getString("type");
	}

	public boolean sourceIsTable() {
		return "TABLE".equals(sourceType);
	}

	public boolean sourceIsView() {
		return "VIEW".equals(sourceType);
	}

	public boolean sourceIsEntity() {
		return "ENTITY".equals(sourceType);
	}

	public boolean isRollbackOnError() {
		return D.x(schema.get("rollback_on_error"));
	}

	/** The target's field that holds a row's parent, for data in levels; null when none. */
	public String getTargetParentField() {
		return D.s(schema.get("target_parent_field"));
	}
}
