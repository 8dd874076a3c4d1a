/*
 * Runs authorization for a WPS document connection form around an operation keyed oauth.
 * beforeDoOperation cancels it with a tip unless domain, app id and app key are filled.
 * afterDoOperation makes a random state, builds the authorize URL and opens the
 * isc_connection_oauth form with the connection params, using oauth as the callback id.
 * closedCallBack takes the returned map and either reports its errorMessage or puts the refresh
 * token into field attr9.
 */
package kd.isc.iscb.formplugin.dc.oauth;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class WpsLinkDatabaseLinkFormPlugin extends AbstractMobFormPlugin {

    /**
     * Serves both as the operation key and as the action id of the opened window, so
     * closedCallBack reacts only to the window opened here.
     */
    private static final String OAUTH_CALLBACK = "oauth";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if (OAUTH_CALLBACK.equals(operationKey)) {
            IDataModel model = getModel();
            String ip = D.s(model.getValue("server_ip"));
            String tenant = D.s(model.getValue("tenant"));
            String appSecret = D.s(model.getValue("appsecret_new"));
            // These three values feed the token request built later from the params, so the
            // operation is cancelled when any of them is missing.
            if (D.s(ip) == null || D.s(tenant) == null || D.s(appSecret) == null) {
                args.setCancel(true);
                getView().showTipNotification(ResManager
                        .loadKDString("请先填写金山文档域名、APPID、APPKEY。", "WpsLinkDatabaseLinkFormPlugin_0",
                                "isc-iscb-platform-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        if (OAUTH_CALLBACK.equals(operationKey)) {
            Map<String, Object> params = new HashMap<>();
            IDataModel model = getModel();
            String http = D.s(model.getValue("http_protocal"));
            String ip = D.s(model.getValue("server_ip"));
            String tenant = D.s(model.getValue("tenant"));
            String appSecret = D.s(model.getValue("appsecret_new"));
            // A fresh state for each attempt goes into both the authorize URL and the params, so
            // the iframe form can reject a redirect that carries a different state.
            String state = newState();
            // The authorize request uses a fixed host with tenant as appid, while the later token
            // exchange uses the http and ip fields. redirect_uri must equal the value sent there.
            String oauth_url = "https://openapi.wps.cn/oauthapi/v2/authorize?appid=" + tenant + "&redirect_uri=" + OauthUtil
                    .getEnDomainContextUrl() + "&response_type=code&scope=user_info,vas,cloud_file,file_selector&state=" + state + "&autologin=false";
            params.put("state", state);
            params.put("http", http);
            params.put("ip", ip);
            params.put("tenant", tenant);
            params.put("appSecret", appSecret);
            // conn_type is this form's id. The iframe form compares it with the WPS form id to
            // pick the token exchange.
            params.put("conn_type", getView().getFormShowParameter().getFormId());
            params.put("oauth_url", oauth_url);
            FormOpener.showForm(this, "isc_connection_oauth", getOauthWindowTitle(), params, "oauth");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (OAUTH_CALLBACK.equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // No return data means the window closed without handing back a map, so the form is
            // left unchanged.
            if (returnData == null) {
                return;
            }
            String errorMessage = D.s(returnData.get("errorMessage"));
            if (errorMessage != null) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("认证失败,请检查信息是否填写正确，错误信息:%s", "WpsLinkDatabaseLinkFormPlugin_4",
                                "isc-iscb-platform-formplugin"), errorMessage));
            } else {
                String refreshToken = D.s(returnData.get("refresh_token"));
                // The success notice appears even if no refresh token came back. The token is only
                // set in the model, so the user must still save.
                if (refreshToken != null) {
                    getModel().setValue("attr9", refreshToken);
                }
                getView().showSuccessNotification(
                        ResManager.loadKDString("金山文档认证成功，请保存。", "WpsLinkDatabaseLinkFormPlugin_2",
                                "isc-iscb-platform-formplugin"));
            }
        }
    }

    private static String getOauthWindowTitle() {
        return ResManager.loadKDString("扫码认证授权", "WpsLinkDatabaseLinkFormPlugin_3",
                "isc-iscb-platform-formplugin");
    }

    /**
     * Builds the OAuth state from 16 SecureRandom bytes, each written as two uppercase hex digits,
     * giving 32 characters. Masking with 0xFF turns a negative byte into 0 to 255: byte -1 becomes
     * 255 and prints as FF.
     */
    private static String newState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
