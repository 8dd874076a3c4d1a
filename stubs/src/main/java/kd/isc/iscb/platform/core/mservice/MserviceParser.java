// Stand-in for the product core's MserviceParser: registers every public method of the services of a factory as
// a micro-service API (isc_apic_mservice, disabled, its parameters as inputs); numbers already registered are
// ignored.
package kd.isc.iscb.platform.core.mservice;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MserviceParser {
	public static Result parseAndSave(String type, String appId, String factory) {
		int total = 0;
		int saved = 0;
		int ignored = 0;
		try {
			for (Map.Entry<String, Class<?>> service : ServiceFactories.services(factory).entrySet()) {
				for (Method m : ServiceFactories.methods(service.getValue())) {
					total++;
					String number = (service.getKey() + "_" + m.getName() + (m.getParameterCount() == 0 ? "" : "_" + m.getParameterCount()))
							.replaceAll("[^0-9a-zA-Z_-]", "_");
					if (QueryServiceHelper.exists("isc_apic_mservice", new QFilter[] { new QFilter("number", "=", number) })) {
						ignored++;
						continue;
					}
					DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_mservice");
					api.set("number", number);
					api.set("name", service.getKey() + "." + m.getName());
					api.set("service_type", type);
					api.set("appid", appId);
					api.set("service_factory", factory);
					api.set("service_name", service.getKey());
					api.set("method_name", m.getName());
					api.set("enable", "0");
					DynamicObjectCollection inputs = api.getDynamicObjectCollection("inputs");
					for (Parameter p : m.getParameters()) {
						DynamicObject row = inputs.addNew();
						Class<?> t = p.getType();
						boolean array = t.isArray() || Collection.class.isAssignableFrom(t);
						row.set("input_field", p.getName());
						row.set("input_data_type", typeOf(t.isArray() ? t.getComponentType() : t));
						row.set("input_is_array", array);
					}
					SaveServiceHelper.save(new DynamicObject[] { api });
					saved++;
				}
			}
			return new Result(total, saved, ignored, null);
		} catch (RuntimeException e) {
			return new Result(total, saved, ignored, e);
		}
	}

	private static String typeOf(Class<?> t) {
		if (t == int.class || t == Integer.class || t == short.class || t == Short.class) {
			return "INTEGER";
		}
		if (t == long.class || t == Long.class) {
			return "LONG";
		}
		if (t == double.class || t == Double.class || t == float.class || t == Float.class || t == BigDecimal.class) {
			return "DECIMAL";
		}
		if (t == boolean.class || t == Boolean.class) {
			return "BOOLEAN";
		}
		if (Date.class.isAssignableFrom(t)) {
			return "DATETIME";
		}
		return t == String.class || t.isPrimitive() || Number.class.isAssignableFrom(t) || t.isEnum() ? "STRING" : "STRUCT";
	}
}
