/*
 * Opens the modal API test form for one API and prepares what it needs. openTestForm gathers the
 * API's name, its inputs as formatted JSON, its full call URL, the linked system's id and several
 * flags into custom parameters. getFullUrl picks the route path by API version and appends a
 * caller query parameter when authentication is required. getAccessToken separately obtains a
 * token for the current user through a given link.
 */
package kd.isc.iscb.formplugin.apic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.util.OpenApiServiceUtil;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * API测试表单工具类
 */
public class ApiTestFormUtil {

    /**
     * Route path for version 1 APIs; getFullUrl uses APP_ISCB_VERSION2 instead when
     * ApiUtil.isVersion2Api is true.
     */
    private static final String APP_ISCB = "/kapi/app/iscb/";

    private static final String APP_ISCB_VERSION2 = "/kapi/v2/iscb/route/";

    /**
     * 打开API测试表单
     * @param view 视图
     * @param api 提取公共参数的API实体
     * @param prefix 路由前缀
     * @param inputs 入参
     * @param link 内置系统信息
     */
    public static void openTestForm(IFormView view, DynamicObject api, String prefix, Map<String, Object> inputs, DynamicObject link) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("isc_api_test");
        Map<String, Object> params = buildTestParams(api, inputs, prefix, link);
        showParam.setCustomParams(params);
        showParam.setCaption(ResManager.loadKDString("API测试", "ApiTestFormUtil_0", "isc-iscb-platform-formplugin", new Object[0]));
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParam);
    }

    /**
     * 构建API测试表单参数
     * @param api API实体
     * @param inputs 入参
     * @param prefix 路由前缀
     * @param link 内置系统信息
     */
    private static Map<String, Object> buildTestParams(DynamicObject api, Map<String, Object> inputs, String prefix, DynamicObject link) {
        // link must be non-null because its primary key is read, and url_editable takes the raw
        // auth_required value, the same flag that makes getFullUrl append caller=.
        Map<String, Object> params = new HashMap<>();
        // 打开测试页面时默认选中所点击的API
        params.put("name", api.getString("name"));
        // 传入当前API的入参
        String param = JSON.toJSONString(inputs, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
        // Null values are kept and tabs become four spaces, so every input key shows in the test
        // form with space indentation.
        params.put("param", param);
        // 传入当前API的完整路由
        params.put("url", getFullUrl(api, prefix));
        // 内置系统ID
        params.put("link_id", link.getPkValue());
        // 是否可以编辑url地址
        params.put("url_editable", api.get("auth_required"));
        // 是否未发布
        params.put("not_publish", api.getBoolean("not_publish"));
        // 是否版本2路由方式
        params.put("isVersion2", ApiUtil.isVersion2Api(api));
        // API实体类型
        params.put("apiEntityType", api.getDataEntityType().getName());
        // apiID
        params.put("apiPkValue", api.getPkValue());
        // apiNumber
        params.put("apiNumber", api.getString("number"));
        return params;

    }

    private static String getFullUrl(DynamicObject api, String prefix) {
        String relativePath;
        if (ApiUtil.isVersion2Api(api)) {
            // 版本2路由方式
            relativePath = APP_ISCB_VERSION2;
        } else {
            // 版本1路由方式
            relativePath = APP_ISCB;
        }
        // Any "localhost" in the domain context URL is replaced by the local network address
        // before formatting.
        String urlStart = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress());
        // For example a version 1 API with prefix "demo/" and number "A01" gives a URL ending in
        // "/kapi/app/iscb/demo/A01".
        String url = OpenApiServiceUtil.formatUrl(urlStart) + relativePath + prefix + api.getString("number");
        if (api.getBoolean("auth_required")) {
            // caller= is joined with "&" when the URL already has a query string, otherwise with
            // "?", and is left without a value.
            url = url + (url.contains("?") ? "&" : "?") + "caller=";
        }
        return url;
    }

    public static String getAccessToken(DynamicObject link) {
        // Loads only the current user's header data, builds third-party login info for the link,
        // adds this server's domain URL, and clears the token cache before requesting so a
        // previously cached token is not reused.
        String userId = RequestContext.get().getUserId();
        DynamicObject user = BusinessDataServiceHelper.loadHead(userId, EntityMetadataCache.getDataEntityType("bos_user"));
        Map<String, String> loginInfo = ConnectorUtil.getThirdLoginInfo(link, user);
        loginInfo.put("ierp_server_url", UrlService.getDomainContextUrl());
        ConnectorCallback.clearTokenCache();
        return ConnectorCallback.getAccessToken(loginInfo);
    }

}
