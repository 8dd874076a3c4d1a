/*
 * Builds combo box items. One source is type records whose registered factory is an instance of a
 * given class. The other is a fixed list of message queue kinds. In both, each item pairs a
 * localized caption with a string value.
 */
package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.platform.core.factory.FactoryManager;

public class InitBindDataUtil {

    public static void initComboList(DynamicObject[] types, ComboEdit combo, Class<?> clazz) {
        // Replaces the combo's items with the filtered list.
        List<ComboItem> items = getComboItems(types, clazz);
        combo.setComboItems(items);
    }

    /**
     * Each record's "number" serves both as the factory lookup key and as the item value, and
     * "name" serves as the caption. Records with no factory, or with a factory not assignable to
     * clazz, are left out. For example, if clazz is a base interface, only types whose factory
     * implements it remain, in input order.
     */
    public static List<ComboItem> getComboItems(DynamicObject[] types, Class<?> clazz) {
        List<ComboItem> items = new ArrayList<ComboItem>(types.length);
        for (DynamicObject i : types) {
            String type = i.getString("number");
            Object factory = FactoryManager.find(type);
            if (factory != null && clazz.isAssignableFrom(factory.getClass())) {
                items.add(getComboItem(i.getString("name"), type));
            }
        }
        return items;
    }

    /**
     * Returns seven fixed items. The value strings are the stored keys, and only the captions are
     * localized. The capacity of 5 is just an initial size, and the list grows as needed.
     */
    public static List<ComboItem> getDefaultMq() {
        List<ComboItem> items = new ArrayList<ComboItem>(5);
        items.add(getComboItem(ResManager.loadKDString("内部RabbitMQ","InitBindDataUtil_0","isc-iscb-platform-formplugin"), "InternalRabbit"));
        items.add(getComboItem(ResManager.loadKDString("外部RabbitMQ","InitBindDataUtil_1","isc-iscb-platform-formplugin"), "ExternalRabbit"));
        items.add(getComboItem(ResManager.loadKDString("外部Kafka","InitBindDataUtil_2","isc-iscb-platform-formplugin"), "ExternalKafka"));
        items.add(getComboItem(ResManager.loadKDString("外部RocketMQ","InitBindDataUtil_3","isc-iscb-platform-formplugin"), "ExternalRocket"));
        items.add(getComboItem(ResManager.loadKDString("华为MQS","InitBindDataUtil_4","isc-iscb-platform-formplugin"), "ExternalMqs"));
        items.add(getComboItem(ResManager.loadKDString("外部ActiveMQ","InitBindDataUtil_5","isc-iscb-platform-formplugin"), "ExternalActive"));
        items.add(getComboItem(ResManager.loadKDString("外部MSMQ","InitBindDataUtil_6","isc-iscb-platform-formplugin"), "ExternalMsmq"));
        return items;
    }

    /**
     * The caption is wrapped as a LocaleString built from the already loaded text.
     */
    private static ComboItem getComboItem(String caption, String value) {
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(caption));
        item.setValue(value);
        return item;
    }
}
