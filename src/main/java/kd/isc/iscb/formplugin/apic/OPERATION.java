/*
 * Operation codes for custom APIs, each with a multilingual caption; the static getDesc turns a
 * stored name into its caption for display.
 */
package kd.isc.iscb.formplugin.apic;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum OPERATION {
  QUERY(new MultiLangEnumBridge("查询", "OPERATION_0", "isc-iscb-platform-formplugin")), //查询
  EXECUTE(new MultiLangEnumBridge("执行", "OPERATION_1", "isc-iscb-platform-formplugin")), //执行
  SQL_EXECUTE_CU(new MultiLangEnumBridge("保存", "OPERATION_2", "isc-iscb-platform-formplugin")), //保存
  SQL_EXECUTE_R(new MultiLangEnumBridge("读取", "OPERATION_3", "isc-iscb-platform-formplugin")), //读取
  SQL_EXECUTE_D(new MultiLangEnumBridge("删除", "OPERATION_4", "isc-iscb-platform-formplugin")); //删除

  private final MultiLangEnumBridge desc;
  OPERATION(MultiLangEnumBridge desc) {
    this.desc = desc;
  }

  public String getDesc(){
    return this.desc.loadKDString();
  }

  /**
   * Returns null for null, the localized caption when the name exactly matches a constant
   * (case-sensitive), and otherwise the input unchanged. So "EXECUTE" gives its caption, while an
   * entity operation code stored as a combo value is returned as is.
   */
  public static String getDesc(String name){
    if(name==null){return null;}
    for(OPERATION operation:OPERATION.values()){
      if(name.equals(operation.name())){
        return operation.getDesc();
      }
    }
    return name;
  }
}
