/*
 * Parses one value-conversion failure message into parts by cutting out the text between fixed
 * marker phrases. The constructor runs the setters in a set order: the rule number comes first
 * because the rule type is then looked up by that number among cached isc_value_conver_rule
 * objects. A part whose markers are not found comes out as an empty string.
 */
package kd.isc.iscb.formplugin.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.util.misc.StringUtil;

//异常信息
public class ConvertRuleExceptionItem {
    private String src_field;
    private String src_value;
    private String tar_field;
    private String tar_value;
    private String rule_number;
    private String rule_type;
    private String err_msg_info;

    public ConvertRuleExceptionItem(String msg) {
        initItemInfo(msg);
    }

    private void initItemInfo(String msg) {
        // Must run before setRuleType, which reads rule_number.
        setRuleNumber(msg);
        setRuleType();
        setSrcField(msg);
        setSrcValue(msg);
        setTarField(msg);
        setErrMsgInfo(msg);
        setTarValue(msg);
    }

    /*获取start与end之间的字符串s*/
    private String subLogInfo(String s, String begin, String end){
        // Uses the first occurrence of each marker and returns "" if either is missing or nothing
        // lies between them; e.g. in 源字段"A"的值为"1" the begin marker ends at index 4 and the end
        // marker starts at 5, giving "A".
        int length = begin.length();
        int i = s.indexOf(begin);
        int j = s.indexOf(end);
        if (i != -1 && j != -1 && (i + length) < j ){
            return s.substring(i + length, j);
        }
        return "";
    }

    /*获取规则编码*/
    private String getRuleNumber(String s) {
        String begin = "转换规则（";
        // The three message forms are tried in order; the rule number is the text before the first
        // full-width colon, e.g. 转换规则（R01：x）执行失败，请使用“ yields "R01", and with no colon the whole
        // captured text is returned.
        if (s.contains("）执行失败，请使用“")) {
            String rule_info = subLogInfo(s, begin, "）执行失败，请使用“"); //[数字]：[(源)字段值的规则]的单个规则接口
            return rule_info.split("：")[0];
        } else if (s.contains("）对源系统字段值（")) {
            String rule_info = subLogInfo(s, begin, "）对源系统字段值（");
            return rule_info.split("：")[0];
        } else if (s.contains("）的默认值执行失败，请检查默认值设置")) {
            String rule_info = subLogInfo(s, begin, "）的默认值执行失败，请检查默认值设置");
            return rule_info.split("：")[0];
        }
        return "";
    }

    /*获取源字段名称*/
    public String getSrcField() {
        return src_field;
    }

    public void setSrcField(String msg) {
        this.src_field = subLogInfo(msg, "源字段\"", "\"的值为\"");
    }

    /*获取源字段值，即数据填写效验规则要求的内容信息*/
    public String getSrcValue() {
        return src_value;
    }

    public void setSrcValue(String msg) {
        this.src_value = subLogInfo(msg, "\"的值为\"", "\"，到目标单字段\"");
    }

    /*获取转换失败的目标系统字段*/
    public String getTarField() {
        return tar_field;
    }

    public void setTarField(String msg) {
        this.tar_field = subLogInfo(msg,"\"，到目标单字段\"", "\"转换失败。");
    }

    /*获取目标字段转换后结果，此处未区分具体异常原因，默认为empty或者failure*/
    public String getTarValue() {
        return tar_value;
    }

    public void setTarValue(String msg) {
        // Any message without the empty-result phrase counts as "failure".
        if (msg.contains("进行转换的结果为“空”，不能作为目标系统字段")) {
            this.tar_value = "empty";
        } else {
            this.tar_value = "failure";
        }
    }


    /*获取转换规则编码*/
    public String getRuleNumber() {
        return rule_number;
    }

    public void setRuleNumber(String msg) {
        this.rule_number = getRuleNumber(msg);
    }

    /*获取转换规则类型*/
    public String getRuleType() {
        return rule_type;
    }

    public void setRuleType() {
        DynamicObject rule = DynamicObjectCacheProxy.getByNumber("isc_value_conver_rule",
                this.rule_number);
        // Falls back to "unknown" when no rule matches, including when rule_number is "".
        if(rule != null){
            this.rule_type = rule.getString("rule_type");
        } else {
            this.rule_type = "unknown";
        }
    }

    /*获取异常信息*/
    public String getErrMsgInfo() {
        return err_msg_info;
    }

    public void setErrMsgInfo(String msg) {
        String begin = "// 原因：";
        int indexOf = msg.indexOf(begin);
        // Without the reason marker the text from the third character on is used, so a message
        // shorter than two characters throws StringIndexOutOfBoundsException.
        if(indexOf < 0){
            //没找到就直接表示原始数据
            this.err_msg_info = StringUtil.trim(msg.substring(2),1000);
        }else{
            this.err_msg_info = StringUtil.trim(msg.substring(indexOf + begin.length()),1000);
        }
    }
}
