/*
 * Merges rows picked in a batch selector into an entry collection on the form, then refreshes that
 * collection. One returned row overwrites the entry row it was picked from. Several rows replace
 * that row only if it is blank, and are then appended. In both cases, values whose full_number
 * already appears in the field column are not added.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class BatchSelectorsUtil {
    /**
     * Key in the first returned map that holds the index of the entry row the selection started
     * from; if it is absent, nothing is changed.
     */
    private static final String PROPROW = "$row";
    private static final String FULL_NUMBER = "full_number";
    private static final String NAME = "name";
    private static final String FIELD = "field";
    private static final String DESCRIPTION = "description";
    private static final String DATA_TYPE = "data_type";

    public static void setSelectors(Object returnData, IFormView view, String collection) {
        if (returnData instanceof List) {
            DynamicObjectCollection selectors = view.getModel().getDataEntity(true).getDynamicObjectCollection(collection);
            List<Map<String, Object>> dataList = (List) returnData;
            // An empty list leaves the entry and the view untouched.
            if (dataList.size() > 0) {
                updateSelectorEntryByDataList(selectors, dataList, view, collection);
                view.updateView(collection);
            }
        }
    }

    private static void updateSelectorEntryByDataList(DynamicObjectCollection selectors, List<Map<String, Object>> dataList, IFormView view, String collection) {
        Object rowValue = dataList.get(0).get(PROPROW);
        if (rowValue != null) {
            int index = D.i(rowValue);
            // The set of existing field values is taken before any row is removed or filled, and
            // later checks use it only.
            Set<String> fieldSet = getExistedFieldSet(selectors);
            if (dataList.size() == 1) {
                updateOneRecord(dataList, index, fieldSet, view, collection);
            } else {
                DynamicObject entry = view.getModel().getEntryRowEntity(collection, index);
                if (StringUtil.isEmpty(entry.getString(FIELD))) {
                    // A blank placeholder row at the start index is dropped so that the appended
                    // rows do not leave an empty line. For example, a blank row 2 plus two new
                    // picks gives two appended rows and no blank row.
                    selectors.remove(index);
                }
                updateSelectors(selectors, dataList, fieldSet);
            }
        }
    }

    private static void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet,IFormView view,String collection) {
        Map<String, Object> dataMap = dataList.get(0);
        Object field = dataMap.get(FULL_NUMBER);
        // An existing entry row is overwritten in place, and a value already in another row only
        // raises a tip naming it.
        if (!fieldSet.contains(field)) {
            DynamicObject entry = view.getModel().getEntryRowEntity(collection, index);
            entry.set(FIELD, field);
            entry.set(DATA_TYPE, dataMap.get(DATA_TYPE));
            entry.set(DESCRIPTION, dataMap.get(NAME));
        } else {
            view.showTipNotification(String.format(ResManager.loadKDString("%s：已存在！", "BatchSelectorsUtil_1",
                    "isc-iscb-platform-formplugin"), field));
        }
    }

    private static void updateSelectors(DynamicObjectCollection selectors, List<Map<String, Object>> dataList, Set<String> fieldSet) {
        for (Map<String, Object> dataMap : dataList) {
            Object field = dataMap.get(FULL_NUMBER);
            // Already present values are skipped here without any message, unlike the
            // single-record path.
            if (!fieldSet.contains(field)) {
                DynamicObject entry = selectors.addNew();
                entry.set(FIELD, field);
                entry.set(DATA_TYPE, dataMap.get(DATA_TYPE));
                entry.set(DESCRIPTION, dataMap.get(NAME));
            }
        }
    }

    /**
     * Collects the non-null field values of every entry row, for use in the duplicate checks.
     */
    private static Set<String> getExistedFieldSet(DynamicObjectCollection selectors) {
        Set<String> fieldSet = new HashSet<>();
        for (DynamicObject selector : selectors) {
            String field = D.s(selector.get(FIELD));
            if (field != null) {
                fieldSet.add(field);
            }
        }
        return fieldSet;
    }
}
