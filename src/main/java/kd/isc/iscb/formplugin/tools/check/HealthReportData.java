/*
 * Collects counts for one health report: five public severity totals that getSum adds together,
 * plus a normal count and a normal text for each group, kept in maps keyed by group name.
 * anchorItemMap is a static map shared by all instances that maps "return" and each GroupEnum name
 * to a localized label.
 */
package kd.isc.iscb.formplugin.tools.check;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.rc.GroupEnum;

/**
 * Class Name   : HealthReportData
 * Description  : 健康检测报告数据
 */
public class HealthReportData {

    /**
     * 每个分组检测结果的正常数量
     */
    private final Map<String, Integer> groupNormalNumMap = new HashMap<>();
    /**
     * 每个分组检测结果的正常文本
     */
    private final Map<String, String> groupNormalTxtMap = new HashMap<>();
    /**
     * The counters start at zero and are plain public fields, so callers can change them directly
     * without going through any method.
     */
    public int higNum = 0;
    public int medNum = 0;
    public int lowNum = 0;
    public int normalNum = 0;
    public int careNum = 0;
    /**
     * Filled once when the class loads and shared across all reports; the keys are GroupEnum names
     * plus "return".
     */
    public static final Map<String, String> anchorItemMap = new HashMap<>();

    static {
        anchorItemMap.put("return", ResManager.loadKDString("返回","HealthReportData_0", "isc-iscb-platform-formplugin", new Object[0]));
        anchorItemMap.put(GroupEnum.connection.name(), ResManager.loadKDString("连接管理","HealthReportData_1", "isc-iscb-platform-formplugin", new Object[0]));
        anchorItemMap.put(GroupEnum.datacopy.name(), ResManager.loadKDString("数据集成","HealthReportData_2", "isc-iscb-platform-formplugin", new Object[0]));
        anchorItemMap.put(GroupEnum.apic.name(), ResManager.loadKDString("API集成","HealthReportData_3", "isc-iscb-platform-formplugin", new Object[0]));
        anchorItemMap.put(GroupEnum.message.name(), ResManager.loadKDString("消息集成","HealthReportData_4", "isc-iscb-platform-formplugin", new Object[0]));
        anchorItemMap.put(GroupEnum.serviceflow.name(), ResManager.loadKDString("服务流程","HealthReportData_5", "isc-iscb-platform-formplugin", new Object[0]));
        anchorItemMap.put(GroupEnum.other.name(), ResManager.loadKDString("其他","HealthReportData_6", "isc-iscb-platform-formplugin", new Object[0]));
    }

    public void setGroupNormalTxt(String key, String value) {
        groupNormalTxtMap.put(key, value);
    }

    public String getGroupNormalTxt(String key) {
        return groupNormalTxtMap.get(key);
    }

    public void setGroupNormalNum(String key, Integer value) {
        groupNormalNumMap.put(key, value);
    }

    /**
     * The stored Integer is unboxed to int, so a key that was never set throws
     * NullPointerException instead of returning zero.
     */
    public int getGroupNormalNum(String key) {
        return groupNormalNumMap.get(key);
    }

    /**
     * Adds up all five counters; for example, with 1 high, 2 medium, 0 low, 5 normal and 1 care
     * the sum is 9.
     */
    public int getSum() {
        return this.higNum + this.medNum + this.lowNum + this.normalNum + this.careNum;
    }

}
