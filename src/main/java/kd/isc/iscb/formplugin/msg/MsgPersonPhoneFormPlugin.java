/*
 * Handles a contact popup whose entry grid has name and phone columns. On open it splits the
 * "value" custom parameter, "name,phone;name,phone", into one row per pair. On confirm it checks
 * every row, shows all errors together numbered from row 1, and only when none remain returns
 * "name,phone;" text under "person_phone" and closes.
 */
package kd.isc.iscb.formplugin.msg;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 联系人配置小弹窗
 */

public class MsgPersonPhoneFormPlugin extends AbstractFormPlugin {

    private static final String CONFIRM = "confirm";
    private static final String CANCEL = "cancel";
    /**
     * Compiled once and shared; every alternative is three digits plus \d{8}, so only 11-digit
     * strings match.
     */
    private final static Pattern CELLREGEX = Pattern.compile("^((13[0-9])|(14[5,7,9])|(15([0-3]|[5-9]))|(166)|(17[0,1,3,5,6,7,8])|(18[0-9])|(19[8|9]))\\d{8}$");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(CONFIRM, CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        String key=((Control) evt.getSource()).getKey().toLowerCase();
        if(CONFIRM.equals(key)){
            StringBuilder errorMes = new StringBuilder();
            StringBuilder data=new StringBuilder();
            DynamicObjectCollection collection=this.getModel().getEntryEntity("entryentity");
            // Unlike MsgPersonContentFormPlugin, every row is checked and its error collected
            // instead of stopping at the first.
            for (int i=0; i<collection.size(); i++ ){
                DynamicObject object = collection.get(i);
                String name = object.getString("name");
                String phone = object.getString("phone");
                // Checks run in order per row: both fields present, then no ',' or ';' in the
                // name, since those separate the returned pairs, then length 11, then the pattern.
                if (StringUtil.isEmpty(name)||StringUtil.isEmpty(phone)){
                    errorMes.append('第').append(i+1).append(ResManager.loadKDString("行:姓名和手机号码都不能为空", "MsgPersonPhoneFormPlugin_4", "isc-iscb-platform-formplugin")).append('\n');
                }else if (name.contains(",")||name.contains(";")){
                    errorMes.append('第').append(i+1).append(ResManager.loadKDString("行:姓名含有非法字符", "MsgPersonPhoneFormPlugin_5", "isc-iscb-platform-formplugin")).append('\n');
                }else if (StringUtil.isEmpty(phone) || (phone.length()!=11)){
                    errorMes.append('第').append(i+1).append(ResManager.loadKDString("行:手机号码长度应为11位", "MsgPersonPhoneFormPlugin_6", "isc-iscb-platform-formplugin")).append('\n');
                }else {
                    Matcher m = CELLREGEX.matcher(phone);
                    if (!m.matches()){
                        errorMes.append('第').append(i+1).append(ResManager.loadKDString("行:手机号不合法", "MsgPersonPhoneFormPlugin_7", "isc-iscb-platform-formplugin")).append('\n');
                    }else {
                        // Each valid row adds "name,phone;", so rows (a,13800000000) and
                        // (b,13900000000) give "a,13800000000;b,13900000000;" with a trailing
                        // semicolon; an empty grid gives "".
                        data.append(name).append(',').append(phone).append(';');
                    }
                }
            }
            // Any error returns nothing to the parent and keeps the popup open.
            if (errorMes.length()!=0){
                this.getView().showErrorNotification(errorMes.toString());
                return;
            }
            Map<String, Object> returnData = new HashMap<String, Object>();
            returnData.put("person_phone", data.toString());
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }else if(CANCEL.equals(key)){
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (StringUtils.isNotEmpty((String) this.getView().getFormShowParameter().getCustomParam("value"))) {
            String content = (String) this.getView().getFormShowParameter().getCustomParam("value");
            // The trailing semicolon that confirm writes makes no empty row, since split drops
            // trailing empty pieces; each entry still needs a comma for strs[1] to exist.
            String[] entries = content.split(";");
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
            for (String entry : entries){
                // addNew appends a row to the model's entry collection, which the grid then shows.
                DynamicObject obj = collection.addNew();
                String[] strs = entry.split(",");
                obj.set("name", strs[0]);
                obj.set("phone", strs[1]);
            }
        }
    }
}
