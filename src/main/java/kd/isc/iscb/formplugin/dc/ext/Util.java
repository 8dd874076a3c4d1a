package kd.isc.iscb.formplugin.dc.ext;

import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.HttpUtil;

public class Util implements LinkConst {

    public static String getMainUrl(DynamicObject link) {
        String ip = link.getString("server_ip");
        String port = link.getString("server_port");
        String protocal = link.getString("http_protocal");
        String appid = link.getString("appid");
        String appSecret = link.getString("appsecret_new");
        String user = link.getString("user");
        String secret = link.getString("newpwd");
        if (haveEmptyString(protocal, ip, port)) {
            throw new IscBizException(ResManager.loadKDString("协议，ip，端口不能为空", "Util_7", "isc-iscb-platform-formplugin"));
        }
        if (haveEmptyString(appid, appSecret, user, secret)) {
            throw new IscBizException(ResManager.loadKDString("应用id，应用secret，用户名，用户密码不能为空", "Util_8", "isc-iscb-platform-formplugin"));
        }
        return protocal + "://" + ip + ":" + port;
    }

    /**
     * Works in three steps: build the form parameters, POST them and read the reply, then check
     * the reply and extract the token.
     */
    public static String getAccessToken(String mainUrl, DynamicObject link) {
        Map<String, Object> param = initParam(link);
        String accessTokenUrl = mainUrl + "/auth/user/access_token";
        String accessTokenStr = getToken(accessTokenUrl, param);
        return parseToken(accessTokenUrl, accessTokenStr);
    }

    private static String parseToken(String accessTokenUrl, String accessTokenStr) {
        Map<String, Object> result = (Map<String, Object>) Script.parseJson(accessTokenStr);
        // Success requires errcode equal to zero; any other value throws, with the URL and raw
        // reply in the message.
        if (D.i(result.get("errcode")) == 0) {
            Map<String, Object> data = (Map<String, Object>) result.get("data");
            String accessToken = D.s(data.get("access_token"));
            // A success reply without a token is still an error, so callers never receive a null
            // token.
            if (accessToken == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("访问%1$s获取access_token返回了成功结果：%2$s，但access_token为空", "Util_29", "isc-iscb-platform-formplugin"), accessTokenUrl, accessTokenStr));
            }
            return accessToken;
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("访问%1$s获取access_token返回了失败结果：%2$s", "Util_28", "isc-iscb-platform-formplugin"), accessTokenUrl, accessTokenStr));
        }
    }

    private static Map<String, Object> initParam(DynamicObject link) {
        // LinkedHashMap keeps insertion order, so the encoded body lists client_id, client_secret,
        // username and password in that order.
        Map<String, Object> param = new LinkedHashMap<>(8);
        String appid = link.getString("appid");
        String appSecret = link.getString("appsecret_new");
        String user = link.getString("user");
        String secret = link.getString("newpwd");
        param.put("client_id", appid);
        param.put("client_secret", appSecret);
        param.put("username", user);
        param.put("password", secret);
        return param;
    }

    private static String getToken(String accessTokenUrl, Map<String, Object> param) {
        Reader reader = NetUtil.httpAccess(accessTokenUrl, HttpUtil.xFormEncode(param), "UTF-8",
                new HttpConnectionDecorator(Collections.emptyMap(), Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded")), "POST");
        try {
            // A failure while reading the body is wrapped with the token URL; the finally block
            // closes the reader on both paths.
            return NetUtil.readText(reader);
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("访问%s获取accesstoken失败，原因：", "Util_30", "isc-iscb-platform-formplugin"), accessTokenUrl), e);
        } finally {
            DbUtil.close(reader);
        }
    }

    /**
     * Returns true at the first empty argument as judged by StringUtil.isEmpty; with no arguments
     * it returns false.
     */
    private static boolean haveEmptyString(String... strings) {
        for (String string : strings) {
            if (StringUtil.isEmpty(string)) {
                return true;
            }
        }
        return false;
    }
}
