/*
 * Enumerates three variable kinds, each pairing its constant with a MultiLangEnumBridge that
 * supplies a localized description on request.
 */
package kd.isc.iscb.formplugin.sf;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum VariableType {
    isc_type_simple_value(new MultiLangEnumBridge("简单值", "VariableType_0", "isc-iscb-platform-formplugin")),
    isc_dataset_schema(new MultiLangEnumBridge("数据集", "VariableType_1", "isc-iscb-platform-formplugin")),
    isc_metadata_schema(new MultiLangEnumBridge("集成对象", "VariableType_2", "isc-iscb-platform-formplugin"));

    private MultiLangEnumBridge description;

    VariableType(MultiLangEnumBridge description) {
        this.description = description;
    }

    public String getDescription() {
        // Resolved on every call through loadKDString, since the enum stores only the bridge and
        // never the resulting text.
        return description.loadKDString();
    }
}
