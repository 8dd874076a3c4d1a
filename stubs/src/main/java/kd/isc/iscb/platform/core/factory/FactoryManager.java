// Stand-in for the product core's FactoryManager: the connector factory of a connection type, made from the
// factory class named on its isc_connection_type row.
package kd.isc.iscb.platform.core.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class FactoryManager {
	/** The factory of the type, or null when the type or its class is missing. */
	public static Object find(String type) {
		Item item = item(type);
		Object factory = item == null || item.getFactoryClass() == null ? null : item.getFactory();
		return factory instanceof Exception ? null : factory;
	}

	/** The type's row as an item, or null when the store has no such type. */
	public static Item item(String type) {
		DynamicObject row = BusinessDataServiceHelper.loadSingle("isc_connection_type", "factory_class,config_form,script_extension",
				new QFilter[] { new QFilter("number", "=", type) });
		return row == null ? null : new Item(type, D.s(row.get("factory_class")), D.s(row.get("config_form")), D.s(row.get("script_extension")));
	}

	/** A connection type: its number, factory class, configuration form and script extension. */
	public static class Item {
		private final String number;
		private final String factoryClass;
		private final String configForm;
		private final String scriptExtension;

		public Item(String number, String factoryClass, String configForm, String scriptExtension) {
			this.number = number;
			this.factoryClass = factoryClass;
			this.configForm = configForm;
			this.scriptExtension = scriptExtension;
		}

		public String getNumber() {
			return number;
		}

		public String getFactoryClass() {
			return factoryClass;
		}

		public String getConfigForm() {
			return configForm;
		}

		public String getScriptExtension() {
			return scriptExtension;
		}

		/** A new instance of the factory class, or the error that kept it from being made. */
		public Object getFactory() {
			try {
				if (factoryClass == null) {
					throw new ClassNotFoundException("连接类型（" + number + "）未指定工厂类。");
				}
				return Class.forName(factoryClass.trim()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
				return e instanceof Exception ? e : new IllegalStateException(e.toString(), e);
			}
		}
	}
}
