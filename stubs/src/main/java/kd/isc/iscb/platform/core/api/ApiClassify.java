// Stand-in for the product core's ApiClassify: the kinds of integration API, each with its entity, caption and
// the prefix of its route (/kapi/v2/iscb/route/<prefix><number>).
package kd.isc.iscb.platform.core.api;

import kd.isc.iscb.util.except.IscBizException;

public enum ApiClassify {
	DATA_COPY_SCHEMA("isc_apic_by_dc_schema", "dc/", "数据集成方案转API"),
	DATA_COPY_TRIGGER("isc_apic_by_dc_trigger", "trigger/", "启动方案转API"),
	META_SCHEMA("isc_apic_by_meta_schema", "meta/", "集成对象转API"),
	VALUE_CONVERSION("isc_apic_by_vc", "vc/", "值转换规则转API"),
	SERVICE_FLOW("isc_apic_by_sf", "sf/", "服务流程转API"),
	MICRO_SERVICE("isc_apic_mservice", "mservice/", "苍穹微服务登记"),
	SCRIPT("isc_apic_script", "script/", "自定义API"),
	EXTERNAL("isc_apic_for_external_api", "external/", "外部系统API登记");

	final String entity;
	final String prefix;
	final String caption;

	ApiClassify(String entity, String prefix, String caption) {
		this.entity = entity;
		this.prefix = prefix;
		this.caption = caption;
	}

	public static String getPrefix(String entity) {
		return of(entity).prefix;
	}

	static ApiClassify of(String entity) {
		for (ApiClassify c : values()) {
			if (c.entity.equals(entity)) {
				return c;
			}
		}
		throw new IscBizException("不是集成API的实体：" + entity);
	}
}
