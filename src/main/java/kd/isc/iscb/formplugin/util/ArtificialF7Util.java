/*
 * Writes the first selected person from a lookup selection into a form field as "name(number)". If
 * that person has no number, it clears the field and shows a message instead. It does nothing when
 * the view, its model or the selection is missing or empty.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.misc.StringUtil;

public class ArtificialF7Util {
    public static void setValue(IFormView formView, ListSelectedRowCollection lsrc, String field){
        if(formView != null && formView.getModel() != null){
                if (lsrc != null && ! lsrc.isEmpty()) {
                    // Only the first selected row is used, and any other rows are ignored.
                    ListSelectedRow lsr = lsrc.get(0);
                    if(StringUtil.isEmpty(lsr.getNumber())){
                        formView.getModel().setValue(field,null);
                        formView.showMessage(ResManager.loadKDString("请选择工号不为空的人员。","ArtificialF7Util_0","isc-iscb-platform-formplugin"));
                        return;
                    }
                    // For example, name X with number 7 gives "X(7)".
                    String value = lsr.getName() + "(" + lsr.getNumber() + ")";
                    formView.getModel().setValue(field, value);
            }
        }
    }
}
