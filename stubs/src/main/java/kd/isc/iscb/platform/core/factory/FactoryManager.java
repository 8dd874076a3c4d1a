// Stand-in for the product core's FactoryManager: the connector factory of a connection type, made from the
// factory class named on its isc_connection_type row.
package kd.isc.iscb.platform.core.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FactoryManager {
	public static Object find(String type) {
		DynamicObject row = BusinessDataServiceHelper.loadSingle("isc_connection_type", "factory_class",
				new QFilter[] { new QFilter("number", "=", type) });
		String factoryClass = row == null ? null : row.getString("factory_class");
		if (factoryClass == null) {
			return null;
		}
		try {
			return Class.forName(factoryClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			return null;
		}
	}
}
