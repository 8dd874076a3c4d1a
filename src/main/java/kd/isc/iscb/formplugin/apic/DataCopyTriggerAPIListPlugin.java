package kd.isc.iscb.formplugin.apic;

/**
 * 启动方案转API（isc_apic_by_dc_trigger）列表插件：测试、日志、文档、分类、拓扑图等由基类处理
 */
public class DataCopyTriggerAPIListPlugin extends AbstractApiListPlugin {
}
