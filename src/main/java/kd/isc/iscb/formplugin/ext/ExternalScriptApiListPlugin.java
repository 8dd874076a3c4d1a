package kd.isc.iscb.formplugin.ext;

import kd.isc.iscb.formplugin.apic.AbstractApiListPlugin;

/**
 * 第三方接口的脚本API列表插件：测试、生成文档、修改分类、拓扑图等列表操作由基类完成，
 * 基类按本插件找到对应的表单插件（ExternalScriptApiFormPlugin）
 */
public class ExternalScriptApiListPlugin extends AbstractApiListPlugin {
}
