package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.util.except.IscBizException;

public class DataSchemaUtil {
    private static final String PROP_NAME = "prop_name";
    private static final String PROP_ENTRYENTITY = "prop_entryentity";
    private static final String FIELD = "field";
    private static final String DESCRIPTION = "description";
    private static final String DATA_TYPE = "data_type";

    public static List<Map<String, Object>> getAllFields(long metaId) {
        List<Map<String, Object>> fields = new ArrayList<>();

        DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");

        long groupId = meta.getLong("group_id");
        DynamicObject config = ConnectionConfig.getConfig(DataSource.get(groupId).getDbLink());
        String connType = config.getString("database_type");

        recursiveAddField(fields, meta, groupId, "", connType);
        return fields;
    }

    private static void recursiveAddField(List<Map<String, Object>> fields, DynamicObject meta, long groupId, String parentPrefix, String connType) {
        if (meta != null) {
            DynamicObjectCollection props = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
            DynamicObject schema;
            for (DynamicObject prop : props) {
                String dataType = prop.getString(DATA_TYPE);
                if ("ENTRIES".equals(dataType)) {
                    schema = getSchema(prop, groupId, connType);
                    recursiveAddField(fields, schema, groupId, parentPrefix + prop.get(PROP_NAME) + ".", connType);
                } else {
                    Map<String, Object> item = new HashMap<>();
                    item.put(FIELD, parentPrefix + prop.get(PROP_NAME));
                    item.put(DESCRIPTION, prop.get("prop_label"));
                    item.put(DATA_TYPE, prop.get(DATA_TYPE));
                    fields.add(item);
                }
            }
        }
    }

    private static DynamicObject getSchema(DynamicObject entryProp, long groupId, String connType) {
        String number = entryProp.getString("data_schema");
        if (isIerpAttachField(number, connType) || isEasAttachField(number, connType)) {
            return null;
        }
        QFilter filter = new QFilter("number", "=", number).and(new QFilter("group", "=", groupId));
        DynamicObject[] schemas = BusinessDataServiceHelper.load("isc_metadata_schema", "id", new QFilter[]{filter}, null);
        if (schemas.length == 1) {
            return BusinessDataServiceHelper.loadSingle(schemas[0].getPkValue(), "isc_metadata_schema");
        }
        String name = entryProp.getString(PROP_NAME);
        throw new IscBizException(String.format(ResManager.loadKDString("分录属性（%1$s）引用的编码是（%2$s）的元数据未找到或找到多个！", "DataSchemaUtil_3", "isc-iscb-platform-formplugin"), name, number));
    }

    private static boolean isEasAttachField(String number, String connType) {
        return "$FILE_LIST".equals(number) && "eas".equals(connType);
    }

    private static boolean isIerpAttachField(String number, String connType) {
        return ("bos_attachment".equals(number) || "bd_attachment".equals(number)) && "self".equals(connType);
    }
}
