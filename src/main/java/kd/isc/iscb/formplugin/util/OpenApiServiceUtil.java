/*
 * Helpers for API service configuration forms. They validate API numbers, check that a record's
 * data source has a system connection, trim request URLs, test whether a record is enabled, and
 * open the authorization form or list for an API. authorize passes type and api to
 * isc_apic_permission as custom parameters. showAuthList opens the same entity filtered on api_id
 * and type, the same pair of values.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class OpenApiServiceUtil {
  /**
   * Character class that matches any one character outside letters, digits, underscore and hyphen,
   * which is the same set that isValid(char) accepts.
   */
  public static final String API_NUMBER_PATTERN = "[^0-9a-zA-Z_-]";
  public static final String AUTHORIZE = "authorize";

  /**
   * 校验编码是否为数字字母下划线或者短横线的组合
   *
   * @param number 编码
   * @return 校验结果，true：合法
   */
  public static boolean isValid(String number) {
    if (number == null) {
      return false;
    }
    int length = number.length();
    for (int i = 0; i < length; i++) {
      char c = number.charAt(i);
      if (!isValid(c)) {
        return false;
      }
    }
    // Reached only when every character passed. An empty string still returns false here: "api_01"
    // is valid, while "" and "api 01" are not.
    return length > 0;
  }

  /**
   * 校验字符是否为数字字母下划线或者短横线的组合
   *
   * @param c 字符
   * @return 校验结果，true：合法
   */
  private static boolean isValid(char c) {
    // Only the ASCII ranges count, so accented or CJK letters are rejected.
    if (c >= 'a' && c <= 'z') {
      return true;
    }
    if (c >= 'A' && c <= 'Z') {
      return true;
    }
    if (c >= '0' && c <= '9') {
      return true;
    }
    if (c == '_' || c == '-') {
      return true;
    }
    return false;
  }

  /**
   * 校验是否是非法平台数据库连接
   *
   * @param object api服务配置或者消息订阅
   * @param view 页面对象
   * @return 校验结果，true：非法
   */
  public static boolean checkIllegalDbLink(DynamicObject object, IFormView view) {
    DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(D.s(object.get("group_id")), "isc_data_source");
    // The data source is looked up by the record's group_id. If its dblink is missing, a tip
    // naming the record number and the data source number is shown, and the record is reported as
    // illegal.
    if (dataSource.get("dblink") == null) {
      view.showTipNotification(String.format(ResManager.loadKDString("%1$s 的数据源 %2$s 所对应的系统连接不存在，请前往数据源管理配置相应系统连接。", "OpenApiServiceUtil_4", "isc-iscb-platform-formplugin", new Object[0]),
    		  object.getString("number"), dataSource.getString("number")));
      return true;
    }
    return false;
  }

  /**
   * API服务的请求地址，结尾不允许有/
   *
   * @param url 输入的地址
   * @return 格式化后的地址
   */
  public static String formatUrl(String url) {
    String s = D.s(url);
    if (s == null) {
      return "";
    }
    if (s.endsWith("/")) {
      return s.substring(0, s.length() - 1);
    }
    return s;
  }

  public static boolean hasEnable(Object id, String entityName) {
    // An id that D.l maps to 0 returns false without running a query.
    if (D.l(id) == 0L) {
      return false;
    }
    // A record counts as enabled when a row with this id has its enable field equal to "1". Any
    // match returns true.
    QFilter[] qfs = new QFilter[] {new QFilter("id", "=", id), new QFilter("enable", "=", "1")};
    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, "id,enable", qfs);
    if (dynamicObjects == null || dynamicObjects.length == 0) {
      return false;
    }
    return true;
  }

  /**
   * 授权
   *
   * @param form 页面
   * @param api api对象
   */
  public static void authorize(AbstractFormPlugin form, DynamicObject api) {
    // 跳转授权页面，授权页面ID
    Map<String, Object> params = new HashMap<>(2);
    params.put("type", api.getDynamicObjectType().getName());
    params.put("api", api.getPkValue());

    FormOpener.showForm(form, "isc_apic_permission", ResManager.loadKDString("API授权", "OpenApiServiceUtil_2", "isc-iscb-platform-formplugin", new Object[0]), params, null);
  }

  /**
   * 显示授权列表
   *
   * @param form 页面
   * @param entityName API实体类型
   */
  public static void showAuthList(AbstractFormPlugin form, String entityName) {
    // The list is filtered by the id of the record that the current form's model holds, combined
    // with the given entity type name.
    long id = D.l(form.getView().getModel().getValue("id"));
    QFilter qFilter = new QFilter("api_id", "=", id);
    qFilter.and("type", "=", entityName);
    FormOpener.showList(form, "isc_apic_permission", qFilter);
  }

  /**
   * 编码满足校验规则的提示
   *
   * @return 编码规则
   */
  public static String getApiNumberPatternTips() {
	  return ResManager.loadKDString("编码只能包含字母、数字、短横线（-）和下划线（_）", "OpenApiServiceUtil_3", "isc-iscb-platform-formplugin", new Object[0]);
  }
}
