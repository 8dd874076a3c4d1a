/*
 * Handles a modal form where the user types receivers as "name,phone" pairs separated by
 * semicolons. On confirm the text is validated and, if valid, returned to the parent under
 * "msgpersoncontent" before closing; cancel just closes. The first check that fails ends
 * validation with one message: empty text passes; then trimmed length, punctuation blocks and each
 * pair in checkCell. afterCreateNewData preloads the field from the "value" custom parameter.
 */
package kd.isc.iscb.formplugin.msg;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.msg.vo.MsgValidateVo;

/**
 * 消息接收人人员信息录入表单插件
 */

public class MsgPersonContentFormPlugin extends AbstractFormPlugin {

    private static final String CONFIRM = "confirm";
    private static final String CANCEL = "cancel";
    private static final String CONTENT = "content";
    /**
     * Every alternative is three digits followed by \d{8}, so only 11-digit strings can match;
     * checkCell compiles it on each use.
     */
    private static final String CELLREGEX = "^((13[0-9])|(14[5,7,9])|(15([0-3]|[5-9]))|(166)|(17[0,1,3,5,6,7,8])|(18[0-9])|(19[8|9]))\\d{8}$";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CONFIRM, CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        // The key is lowercased, so the control keys compared here are matched in lower case.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if (CONFIRM.equals(key)) {
            // Validation uses the field text, but the untrimmed field value itself is what gets
            // returned, not the phone list collected by checkCell.
            MsgValidateVo msgValidateVo = validateData(this.getModel().getValue(CONTENT).toString());
            if (!msgValidateVo.getFlag()) {
                this.getView().showTipNotification(msgValidateVo.getErrorMsg(), 5000);
                return;
            }
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("msgpersoncontent", this.getModel().getValue(CONTENT));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if (CANCEL.equals(key)) {
            this.getView().close();
        }

    }

    /**
     * 校验录入内容（长度、中文符号）及手机号码
     */
    private MsgValidateVo validateData(String contextInfo) {
        // Set when any character falls in one of the punctuation blocks below.
        boolean isExit = false;
        List<String> phones = null;
        if (StringUtils.isEmpty(contextInfo)) {
            // Empty content counts as valid and carries a null phone list.
            return new MsgValidateVo(Boolean.TRUE, phones);
        } else {
            // Length is counted in chars after trimming, so 100 chars passes and 101 fails.
            if (contextInfo.trim().length() > 100) {
                return new MsgValidateVo(Boolean.FALSE, getErrorMsg1());
            }
            // Only punctuation blocks are rejected, so CJK ideographs in names pass, while a
            // fullwidth comma (HALFWIDTH_AND_FULLWIDTH_FORMS) fails the whole text.
            for (char c : contextInfo.trim().toCharArray()) {
                Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
                if (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
                    isExit = true;
                    break;
                } else if (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION) {
                    isExit = true;
                    break;
                } else if (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                    isExit = true;
                    break;
                } else if (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS) {
                    isExit = true;
                    break;
                } else if (ub == Character.UnicodeBlock.VERTICAL_FORMS) {
                    isExit = true;
                    break;
                }
            }
            if (isExit) {
                return new MsgValidateVo(Boolean.FALSE, getErrorMsg2());
            }
        }
        // String.split drops trailing empty pieces, so "x,13800000000;" yields one pair, but ";;"
        // in the middle yields an empty piece that checkCell rejects for lacking a comma.
        String[] persons = contextInfo.trim().split(";");
        return checkCell(persons);
    }

    /**
     * 校验用户名及手机号是否合法
     */
    public MsgValidateVo checkCell(String[] persons) {
        String[] cells = null;
        List<String> phones = new ArrayList<>(persons.length);
        for (String str : persons) {
            if (!str.contains(",")) {
                return new MsgValidateVo(Boolean.FALSE, getErrorMsg3() + str);
            }
            cells = str.split(",");
            if (cells.length != 2) {
                phones.clear();
                return new MsgValidateVo(Boolean.FALSE, getErrorMsg3() + str);
            } else {
                if (cells[1].length() != 11) {
                    phones.clear();
                    return new MsgValidateVo(Boolean.FALSE, getErrorMsg4() + cells[1]);
                } else {
                    Pattern p = Pattern.compile(CELLREGEX);
                    Matcher m = p.matcher(cells[1]);
                    if (!m.matches()) {
                        phones.clear();
                        return new MsgValidateVo(Boolean.FALSE, getErrorMsg5() + cells[1]);
                    } else {
                        phones.add(cells[1]);
                    }
                }
            }
        }
        return new MsgValidateVo(Boolean.TRUE, phones);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom parameter is cast to String and copied into the field only when non-empty.
        if (StringUtils.isNotEmpty((String) this.getView().getFormShowParameter().getCustomParam("value"))) {
            this.getModel().setValue(CONTENT, this.getView().getFormShowParameter().getCustomParam("value"));
        }
    }

    /**
     * Messages 3 to 5 get the offending text appended by checkCell; 1 and 2 are shown as they are.
     */
    private static String getErrorMsg1() {
        return ResManager.loadKDString("填写内容长度超过100.", "MsgPersonContentFormPlugin_0", "isc-iscb-platform-formplugin");
    }

    private static String getErrorMsg2() {
        return ResManager.loadKDString("填写内容包括中文符号.", "MsgPersonContentFormPlugin_1", "isc-iscb-platform-formplugin");
    }

    private static String getErrorMsg3() {
        return ResManager.loadKDString("填写的内容的格式不正确，错误内容：", "MsgPersonContentFormPlugin_2", "isc-iscb-platform-formplugin");
    }

    private static String getErrorMsg4() {
        return ResManager.loadKDString("手机号应为11位数.", "MsgPersonContentFormPlugin_3", "isc-iscb-platform-formplugin");
    }

    private static String getErrorMsg5() {
        return ResManager.loadKDString("填写的手机号不合法.", "MsgPersonContentFormPlugin_4", "isc-iscb-platform-formplugin");
    }
}
