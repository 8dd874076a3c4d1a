// Stand-in for the product core's ExtensibleConnectionFactory: the connector of a connection type defined by scripts
// on its isc_connection_type row; a test runs the type's test script (JavaScript) with the link's fields as "link".
package kd.isc.iscb.platform.core.connector;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ExtensibleConnectionFactory extends HttpConnectionFactory {
	/** The script must run without error and not answer false. */
	@Override
	public void test(DynamicObject link) {
		Object typeValue = link.get("database_type");
		String type = typeValue instanceof DynamicObject ? ((DynamicObject) typeValue).getString("number") : D.s(typeValue);
		DynamicObject cnType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "test_script_tag,test_script",
				new QFilter[] { new QFilter("number", "=", type) });
		String script = cnType == null ? null : D.s(cnType.get("test_script_tag")) != null ? cnType.getString("test_script_tag") : D.s(cnType.get("test_script"));
		if (script == null) {
			throw new IscBizException(String.format("连接类型（%s）没有服务器状态测试脚本。", type));
		}
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
		Map<String, Object> fields = new LinkedHashMap<>(link.values());
		engine.put("link", fields);
		Object result;
		try {
			result = engine.eval(script);
		} catch (ScriptException e) {
			throw new IscBizException(String.format("连接（%1$s）测试失败：%2$s", link.getString("number"), e.getMessage()), e);
		}
		if (Boolean.FALSE.equals(result)) {
			throw new IscBizException(String.format("连接（%s）测试失败：测试脚本返回false。", link.getString("number")));
		}
	}
}
