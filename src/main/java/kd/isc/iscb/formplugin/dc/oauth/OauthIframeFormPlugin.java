/*
 * Shows the provider's authorization page inside a custom control and catches the redirect that
 * carries the authorization code. afterBindData hands the control the oauth_url from the form's
 * custom params. When the control raises a code event, the state in the redirect URL is checked
 * against the state in those same params, and the code is exchanged through
 * GetOauthReturnDataUtil, chosen by conn_type. The result goes back to the parent form, and this
 * form then closes.
 */
package kd.isc.iscb.formplugin.dc.oauth;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;

public class OauthIframeFormPlugin extends AbstractMobFormPlugin {

    private final static String OAUTH_LINK_IFRAME_FORMID = "oauthiframe";
    private static final String TXDOC_LINK_FORMID = "isc_database_link_txdoc";
    private static final String WPS_LINK_FORMID = "isc_database_link_wps";
    private static final String ACTION_URL = "url";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CustomControl oauthIframe = (CustomControl) getView().getControl(OAUTH_LINK_IFRAME_FORMID);
        Map<String, Object> paramsMap = new HashMap<>();
        Map<String, Object> authInfo = getView().getFormShowParameter().getCustomParams();
        // The control reads the page to load under the key url.
        paramsMap.put(OauthIframeFormPlugin.ACTION_URL, authInfo.get("oauth_url"));
        oauthIframe.setData(paramsMap);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if ("code".equals(e.getEventName())) {
            try {
                Map<String, Object> authInfo = getView().getFormShowParameter().getCustomParams();
                String url = OauthUtil.getDeDomainContextUrl(e.getEventArgs());
                String code = OauthUtil.getSubstringUrl("code=", url);
                String state = OauthUtil.getSubstringUrl("state=", url);
                Object expectedState = authInfo.get("state");
                Map<String, Object> returnOauthInfo = new HashMap<>();
                Object conn_type = authInfo.get("conn_type");
                // A missing code or expected state, or a state that differs from the one made when
                // the window opened, leads to the message showing the URL. If conn_type matches
                // neither form id, an empty map is still returned to the parent.
                if (code != null && expectedState != null && expectedState.equals(state)) {
                    if (TXDOC_LINK_FORMID.equals(conn_type)) {
                        returnOauthInfo = GetOauthReturnDataUtil.getTxdocAuthInfo(authInfo, code);
                    } else if (WPS_LINK_FORMID.equals(conn_type)) {
                        returnOauthInfo = GetOauthReturnDataUtil.getWpsAuthInfo(authInfo, code);
                    }
                    getView().returnDataToParent(returnOauthInfo);
                    getView().close();
                } else {
                    getView().showMessage(String.format(
                            ResManager.loadKDString("域名未授权，报错地址信息：%s", "OauthIframeFormPlugin_1",
                                    "isc-iscb-platform-formplugin"), url));
                }
            } catch (Exception exception) {
                // Exceptions, including the IscBizException from a failed token exchange, are
                // shown in this view and the form stays open.
                getView().showMessage(ShowStackTraceUtil.getErrorMsg(exception));
            }
        }
    }
}
