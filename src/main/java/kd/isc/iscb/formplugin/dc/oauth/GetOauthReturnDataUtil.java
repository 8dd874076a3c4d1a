/*
 * Exchanges an OAuth authorization code for token data from one of two document services. Each
 * method builds a token URL from the params map (keys http, ip, tenant, appSecret) plus the code,
 * reads the reply as UTF-8 text and parses it as JSON. It returns a map holding either an
 * errorMessage entry with the whole reply or the token fields the caller stores. Any failure is
 * rethrown as an IscBizException with a localized message.
 */
package kd.isc.iscb.formplugin.dc.oauth;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

public class GetOauthReturnDataUtil {

    public static Map<String, Object> getTxdocAuthInfo(Map<String, Object> params, String code) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            // tenant is sent as client_id and appSecret as client_secret; redirect_uri comes from
            // OauthUtil.getEnDomainContextUrl(), the same value the authorize request uses.
            Object session = Script.parseJson(NetUtil.readText(NetUtil.httpGet(params.get("http") + "://" + params.get("ip") + "/oauth/v2/token?client_id=" + params
                    .get("tenant") + "&client_secret=" + params.get("appSecret") + "&redirect_uri=" + OauthUtil.getEnDomainContextUrl()
                    + "&grant_type=authorization_code&code=" + code, "UTF-8")));
            // Failure is detected by text: if the reply rendered as a string contains
            // Unauthorized, the whole reply goes back as errorMessage instead of token fields.
            if (D.s(session).contains("Unauthorized")) {
                resultMap.put("errorMessage", session);
            } else {
                resultMap.put("user_id", ((Map) session).get("user_id"));
                resultMap.put("refresh_token", ((Map) session).get("refresh_token"));
            }
            return resultMap;
        } catch (Exception e) {
            throw new IscBizException(ResManager
                    .loadKDString("腾讯文档获取Token信息失败", "GetOauthReturnDataUtil_0", "isc-iscb-platform-formplugin"), e);
        }
    }

    public static Map<String, Object> getWpsAuthInfo(Map<String, Object> params, String code) {
        Map<String, Object> result = new HashMap<>();
        try {
            Map<String, Object> session = (Map<String, Object>) Script.parseJson(
                    NetUtil.readText(NetUtil.httpGet(params.get("http") + "://" + params.get("ip") + "/oauthapi/v2/token?appid=" + params
                            .get("tenant") + "&appkey=" + params.get("appSecret") + "&redirect_uri=" + OauthUtil.getEnDomainContextUrl()
                            + "&grant_type=authorization_code&code=" + code, "UTF-8")));
            // A result field of 0 marks success. Any other value returns the whole reply as
            // errorMessage; refresh_token is read from the nested token object only on success.
            if (D.i(session.get("result")) != 0) {
                result.put("errorMessage", session);
            } else {
                result.put("refresh_token", D.s(((Map) session.get("token")).get("refresh_token")));
            }
            return result;
        } catch (Exception e) {
            throw new IscBizException(ResManager
                    .loadKDString("金山文档获取Token信息失败", "GetOauthReturnDataUtil_1", "isc-iscb-platform-formplugin"), e);
        }
    }
}
