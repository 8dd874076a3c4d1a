// Stand-in for the product core's ValueConversionRuleFactory: converts a value by a value conversion rule (isc_value_conver_rule).
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A "mapping" rule looks the value up among its mapping data (isc_mapping_data, by source number or id, valid rows
 * first); other rule types need the product's conversion engine and are refused.
 */
public class ValueConversionRuleFactory {
	public static Object test(long ruleId, String value) {
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "isc_value_conver_rule");
		if (rule == null) {
			throw new IscBizException("值转换规则(" + ruleId + ")不存在。");
		}
		String type = rule.getString("rule_type");
		if (!"mapping".equals(type)) {
			throw new IscBizException("值转换规则(" + rule.getString("number") + ")的类型" + type + "需要产品的转换引擎，这里只支持人工映射。");
		}
		if (value == null) {
			return null;
		}
		QFilter source = new QFilter("source_number", "=", value).or(new QFilter("source_id", "=", value));
		DynamicObject[] rows = BusinessDataServiceHelper.load("isc_mapping_data", "target_number,enable",
				new QFilter[] { new QFilter("mapping_rule", "=", ruleId), source }, "enable desc");
		if (rows.length == 0) {
			throw new IscBizException("值转换规则(" + rule.getString("number") + ")中没有源值(" + value + ")的映射。");
		}
		return rows[0].get("target_number");
	}
}
