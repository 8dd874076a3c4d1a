// Stand-in for the product core's IscMetaEnum: the kinds of resources of the product, by entity id, with their names.
package kd.isc.iscb.platform.core.constant;

public enum IscMetaEnum {
	isc_data_source("数据源"), isc_database_link("连接配置"), isc_connection_type("连接类型"), isc_metadata_schema("集成对象"),
	isc_dataset_schema("数据集"), isc_data_copy("集成方案"), isc_data_copy_trigger("启动方案"), isc_data_comp("数据对比方案"),
	isc_value_conver_rule("值转换规则"), isc_service_flow("服务流程"), isc_user_defined_event("自定义事件"),
	isc_mq_publisher("消息发布者"), isc_mq_subscriber("消息订阅者"), isc_apic_by_dc_schema("集成方案API"),
	isc_apic_by_dc_trigger("启动方案API"), isc_apic_by_meta_schema("集成对象API"), isc_apic_by_vc("值转换API"),
	isc_apic_by_sf("服务流程API"), isc_apic_script("脚本API"), isc_apic_script_x("扩展脚本API"), isc_apic_mservice("微服务API"),
	isc_apic_for_external_api("外部API"), isc_apic_webapi("WebAPI"), isc_call_api_by_evt("事件调用API"),
	isc_call_api_by_mq("消息调用API"), isc_call_api_by_timer("定时调用API"), isc_job_mutex("调度作业");

	private final String name;

	IscMetaEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
