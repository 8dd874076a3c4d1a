package kd.isc.iscb.formplugin.apic;

/**
 * 集成对象转API（isc_apic_by_meta_schema）列表插件：测试、日志、文档、分类、拓扑图等由基类处理
 */
public class MetaSchemaAsAPIListPlugin extends AbstractApiListPlugin {
}
