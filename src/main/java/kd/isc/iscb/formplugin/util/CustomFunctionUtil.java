/*
 * Form helpers for custom-function entries. They detect repeated values in one column of an entry
 * grid and warn about them, and they warn when a changed entry row has no custom function set.
 */
package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.misc.StringUtil;

public class CustomFunctionUtil {
    public static boolean isEntryDuplicate(String entryName, String colName, IDataModel model, IFormView view){
        // Passes a null tip, so the message is built from the entry and column display names.
        return isEntryDuplicate(entryName,colName,model,view,null);
    }

    public static boolean isEntryDuplicate(String entryName, String colName, IDataModel model, IFormView view, String tip){
        DynamicObjectCollection entry = model.getEntryEntity(entryName);
        Set<String> cols = new HashSet<>();
        List<String> duplicateCols = new ArrayList<>();
        String tmpCol;
        for (DynamicObject obj : entry){
            tmpCol = (obj.getString(colName));
            // Empty values are never reported. A value seen three times is listed twice, so a, b,
            // a, a gives "a,a".
            if (!StringUtil.isEmpty(tmpCol) && cols.contains(tmpCol)){
                duplicateCols.add(tmpCol);
            }else {
                cols.add(tmpCol);
            }
        }
        if (!duplicateCols.isEmpty()){
            // The generated message is filled with the entry's display name, the column's display
            // name and the repeated values joined by commas.
            if (StringUtil.isEmpty(tip)){
                view.showTipNotification(String.format(ResManager.loadKDString("%1$s的%2$s中有%3$s重复，请修改！","CustomFunctionUtil_4","isc-iscb-platform-formplugin")
                        ,model.getEntryEntity(entryName).getDynamicObjectType().getDisplayName()
                        ,model.getEntryEntity(entryName).getDynamicObjectType().getProperty(colName).getDisplayName()
                        ,StringUtil.join(duplicateCols,",")));
            }else {
                view.showTipNotification(tip);
            }
        }
        // Returns true when at least one repeat was found, after the tip has been shown.
        return !duplicateCols.isEmpty();
    }

    public static void checkFunctionNoNull(PropertyChangedArgs e,IFormView view){
        // Only the first change in the set is checked, and an empty change set throws
        // ArrayIndexOutOfBoundsException.
        ChangeData data = e.getChangeSet()[0];
        if (data != null){
            DynamicObject functionEntry = data.getDataEntity();
            if (functionEntry.get("custom_function") == null){
                view.showTipNotification(ResManager.loadKDString("自定义函数为空，请选择自定义函数。","CustomFunctionUtil_3","isc-iscb-platform-formplugin"));
            }
        }
    }
}
