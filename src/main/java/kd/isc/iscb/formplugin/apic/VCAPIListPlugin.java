package kd.isc.iscb.formplugin.apic;

/**
 * 值转换规则转API（isc_apic_by_vc）列表插件：测试、日志、文档、分类、拓扑图等由基类处理
 */
public class VCAPIListPlugin extends AbstractApiListPlugin {
}
