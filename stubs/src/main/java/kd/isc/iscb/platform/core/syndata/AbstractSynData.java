// Stand-in for the product core's AbstractSynData: reads the records of a base data schema (isc_base_schema) from its integration object: their id (oid), number, name and up to three more fields, as the schema names them.
package kd.isc.iscb.platform.core.syndata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public abstract class AbstractSynData {
	protected final DynamicObject baseSchema;

	protected AbstractSynData(DynamicObject baseSchema) {
		this.baseSchema = baseSchema;
	}

	/** The number of records the object holds. */
	public abstract long queryCount(ConnectionWrapper cn, DynamicObject dataSchema);

	/** The records, each with oid, number, name, cus_field1, cus_field2 and cus_field3. */
	protected abstract List<Map<String, Object>> read(ConnectionWrapper cn, DynamicObject dataSchema);
}
