package kd.isc.iscb.formplugin.apic;

/**
 * 服务流程转API（isc_apic_by_sf）列表插件：测试、日志、文档、分类、拓扑图等由基类处理
 */
public class ServiceFlowApiListPlugin extends AbstractApiListPlugin {
}
