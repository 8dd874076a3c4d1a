/*
 * Checks that a metadata record's type is the entity schema type. Otherwise it throws
 * IllegalArgumentException with a message naming the actual type's description.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.MetaDataSchemaType;

public class MetaTypeChecker {
    public static void checkMetaType(DynamicObject meta) {
        // Enum valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for a null type.
        MetaDataSchemaType type = MetaDataSchemaType.valueOf(meta.getString("type"));
        if (MetaDataSchemaType.ENTITY != type) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("事件触发补偿的源对象只支持实体类型，当前类型为：%s","MetaTypeChecker_1","isc-iscb-platform-formplugin"), type.getDesc()));
        }
    }
}
