/*
 * Maps each integration-object type to the operations a custom API on it may use. getComboList
 * builds the drop-down items (a caption plus an OPERATION name, or for ENTITY and EVT_RSC, codes
 * from the object's entries), and getDefaultOperation picks the default value. TABLE offers read,
 * save and delete; VIEW offers only query; SERVICE and QUERY offer only execute. ENUM and STRUCT
 * throw UnsupportedOperationException from both methods. Only EVT_RSC reads the list passed to
 * getDefaultOperation, so for it the combo list must be built first.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 自定义API类型枚举
 */
public enum ObjType {
    TABLE {
        @Override
        String getDefaultOperation(List<ComboItem> meta) {
            return OPERATION.SQL_EXECUTE_R.name();
        }

        @Override
        List<ComboItem> getComboList(DynamicObject meta) {
            List<ComboItem> items = new ArrayList<>();
            addItem(items, OPERATION.SQL_EXECUTE_R.getDesc(), OPERATION.SQL_EXECUTE_R.name());
            addItem(items, OPERATION.SQL_EXECUTE_CU.getDesc(), OPERATION.SQL_EXECUTE_CU.name());
            addItem(items, OPERATION.SQL_EXECUTE_D.getDesc(), OPERATION.SQL_EXECUTE_D.name());
            return items;
        }
    },
    ENTITY {
        @Override
        String getDefaultOperation(List<ComboItem> meta) {
            return OPERATION.QUERY.name();
        }

        @Override
        List<ComboItem> getComboList(DynamicObject meta) {
            // The list starts with QUERY, then adds one item per row of the object's
            // op_entryentity, with op_label as caption and op_number as value. The capacity is the
            // row count plus one for the query item.
            DynamicObjectCollection operations = meta.getDynamicObjectCollection("op_entryentity");
            List<ComboItem> items = new ArrayList<>(operations.size() + 1);
            addItem(items, OPERATION.QUERY.getDesc(), OPERATION.QUERY.name());
            for (DynamicObject o : operations) {
                addItem(items, o.getString("op_label"), o.getString("op_number"));
            }
            return items;
        }
    },
    ENUM {
        @Override
        String getDefaultOperation(List<ComboItem> meta) {
            // ENUM types cannot back a custom API, so both methods throw.
            throw new UnsupportedOperationException(ResManager.loadKDString("不支持枚举类型", "ObjType_0", "isc-iscb-platform-formplugin"));//不支持枚举类型
        }

        @Override
        List<ComboItem> getComboList(DynamicObject meta) {
            throw new UnsupportedOperationException(ResManager.loadKDString("不支持枚举类型", "ObjType_0", "isc-iscb-platform-formplugin"));//不支持枚举类型
        }
    },
    VIEW {
        @Override
        String getDefaultOperation(List<ComboItem> meta) {
            return OPERATION.QUERY.name();
        }

        @Override
        List<ComboItem> getComboList(DynamicObject meta) {
            List<ComboItem> items = new ArrayList<>();
            addItem(items, OPERATION.QUERY.getDesc(), OPERATION.QUERY.name());
            return items;
        }
    },
    SERVICE {
        @Override
        String getDefaultOperation(List<ComboItem> meta) {
            return OPERATION.EXECUTE.name();
        }

        @Override
        List<ComboItem> getComboList(DynamicObject meta) {
            List<ComboItem> items = new ArrayList<>();
            addItem(items, OPERATION.EXECUTE.getDesc(), OPERATION.EXECUTE.name());
            return items;
        }
    },
    QUERY {
        @Override
        String getDefaultOperation(List<ComboItem> meta) {
            return OPERATION.EXECUTE.name();
        }

        @Override
        List<ComboItem> getComboList(DynamicObject meta) {
            List<ComboItem> items = new ArrayList<>();
            addItem(items, OPERATION.EXECUTE.getDesc(), OPERATION.EXECUTE.name());
            return items;
        }
    },
    STRUCT {
        @Override
        String getDefaultOperation(List<ComboItem> meta) {
            // STRUCT is rejected in the same way as ENUM.
            throw new UnsupportedOperationException(ResManager.loadKDString("不支持结构类型", "ObjType_1", "isc-iscb-platform-formplugin"));//不支持结构类型
        }

        @Override
        List<ComboItem> getComboList(DynamicObject meta) {
            throw new UnsupportedOperationException(ResManager.loadKDString("不支持结构类型", "ObjType_1", "isc-iscb-platform-formplugin"));//不支持结构类型
        }
    },
    EVT_RSC {
        @Override
        String getDefaultOperation(List<ComboItem> meta) {
            // Returns the value of the first combo item, which is the first event row when the
            // list comes from getComboList. A null or empty list throws IscBizException, since
            // such an object has no events.
            if(meta!=null && meta.size()>0){
                return meta.get(0).getValue();
            }else{
                throw new IscBizException(ResManager.loadKDString("事件源类型集成对象需存在事件分录才允许创建自定义API。", "ObjType_2", "isc-iscb-platform-formplugin"));
            }
        }

        @Override
        List<ComboItem> getComboList(DynamicObject meta) {
          // Adds one item per row of event_entryentity, with event_label as caption and
          // event_number as value. No rows gives an empty list, which getDefaultOperation then
          // rejects.
          DynamicObjectCollection operations = meta.getDynamicObjectCollection("event_entryentity");
          List<ComboItem> items = new ArrayList<>(operations.size());
          for (DynamicObject o : operations) {
            addItem(items, o.getString("event_label"), o.getString("event_number"));
          }
          return items;
        }
    };

    /**
     * Wraps the plain label in a LocaleString caption and appends the item; every constant that
     * builds a list uses it.
     */
    void addItem(List<ComboItem> items, String label, String number) {
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(label));
        item.setValue(number);
        items.add(item);
    }

    /**
     * 集成对象类型默认动作
     */
    abstract String getDefaultOperation(List<ComboItem> meta);

    /**
     * Builds the operation items from the integration object's metadata. TABLE, VIEW, SERVICE and
     * QUERY ignore the argument; only ENTITY and EVT_RSC read it.
     */
    abstract List<ComboItem> getComboList(DynamicObject meta);
}
