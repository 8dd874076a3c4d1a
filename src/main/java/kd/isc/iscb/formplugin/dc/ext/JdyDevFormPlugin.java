/*
 * Fills default connection values into the form and, when the "get_account_groups" operation runs,
 * fetches an account list from a remote service and lets the user pick one entry. The base URL and
 * access token come from Util, and the field database_type picks one of two endpoints. Each
 * endpoint's JSON reply becomes a list of maps that is passed to the isc_jdy_dc_list form. When
 * that form closes with action "select_account", closedCallBack copies the chosen group name and
 * account id into attr1 and attr2.
 */
package kd.isc.iscb.formplugin.dc.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.Reader;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

public class JdyDevFormPlugin extends AbstractFormPlugin implements LinkConst {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // Defaults are written only when a field has no usable value, so values the user has saved
        // are not overwritten when the data is bound again.
        if (D.s(model.getValue("server_ip")) == null) {
            model.setValue("server_ip", "api.vendor.example");
        }
        // A missing or non-positive port, such as 0, is replaced by 443 to match the https default
        // below.
        if (D.i(model.getValue("server_port")) <= 0) {
            model.setValue("server_port", 443);
        }
        if (D.s(model.getValue("http_protocal")) == null) {
            model.setValue("http_protocal", "https");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("get_account_groups".equals(e.getOperateKey())) {
            try {
                // getMainUrl throws if the protocol, host, port or any credential is blank, so no
                // token request is made for an incomplete record; that exception reaches the catch
                // below.
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String databaseType = D.s(dataEntity.get("database_type"));
                String mainUrl = Util.getMainUrl(dataEntity);
                String accessToken = Util.getAccessToken(mainUrl, dataEntity);
                List<Map<String, Object>> accountGroups;
                // Only these two connection types are handled; any other value, including an empty
                // one, raises an error that becomes an error message.
                if ("YXC_API".equals(databaseType)) {
                    accountGroups = queryAccountListForYxc(mainUrl, accessToken);
                } else if ("JDY_YJXC".equals(databaseType)) {
                    accountGroups = queryAccountListForJdy(mainUrl, accessToken);
                } else {
                    throw new IscBizException(String.format(ResManager.loadKDString("连接类型【%s】暂不支持获取账套分组功能", "JdyDevFormPlugin_8", "isc-iscb-platform-formplugin"), databaseType));
                }
                Map<String, Object> params = new HashMap<>(1);
                params.put("accountGroups", accountGroups);
                // The action id "select_account" must match the one checked in closedCallBack, or
                // the selection is never written back.
                FormOpener.showForm(this, "isc_jdy_dc_list", null, params, "select_account");
            } catch (Throwable ex) {
                FormOpener.showErrorMessage(this.getView(), ex);
            }
        }
    }

    private List<Map<String, Object>> queryAccountListForJdy(String mainUrl, String accessToken) {
        // The token goes into the query string, and this endpoint is read with a GET request.
        String url = mainUrl + "/jdyscm/service/list?access_token" + "=" + accessToken;
        String respString = getJdyAccount(url);
        YjxcAccountResp yjxcAccountResp = JSON.parseObject(respString, new TypeReference<YjxcAccountResp>() {
        }, new Feature[0]);
        // A code of 0 counts as success; any other code raises an error that includes the URL, the
        // code and the message.
        if (yjxcAccountResp.getCode() == 0) {
            return makeAccountListForJdy(yjxcAccountResp);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("访问云进销存%1$s获取账套列表,返回失败结果： code : %2$s, message : %3$s", "JdyDevFormPlugin_9", "isc-iscb-platform-formplugin"), url, yjxcAccountResp.getCode(), yjxcAccountResp.getMsg()));
        }
    }

    private List<Map<String, Object>> makeAccountListForJdy(YjxcAccountResp yjxcAccountResp) {
        List<Map<String, Object>> list = new ArrayList<>(10);
        // One map per returned item; group_name is taken from the item's domain and no group_id
        // key is set, unlike in the other branch.
        for (YjxcAccountResp.ItemsDTO item : yjxcAccountResp.getItems()) {
            Map<String, Object> account = new HashMap<>(4);
            account.put("account_id", item.getDbId());
            account.put("account_name", item.getName());
            account.put("group_name", item.getDomain());
            list.add(account);
        }
        return list;
    }

    private String getJdyAccount(String url) {
        // The reader is closed in the finally block whether or not reading the text succeeds.
        Reader reader = NetUtil.httpGet(url, "UTF-8");
        try {
            return NetUtil.readText(reader);
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("访问%s获取精斗云账套列表失败，原因：", "JdyDevFormPlugin_10", "isc-iscb-platform-formplugin"), url), e);
        } finally {
            DbUtil.close(reader);
        }
    }

    private List<Map<String, Object>> queryAccountListForYxc(String mainUrl, String accessToken) {
        // Unlike the other branch, this endpoint is called with POST and an empty body.
        String url = mainUrl + "/jdy/sys/accountGroup?access_token" + "=" + accessToken;
        String accountGroupStr = getYxcAccountGroup(url);
        AccountGroupsResp accountGroupsResp = JSON.parseObject(accountGroupStr, new TypeReference<AccountGroupsResp>() {
        }, new Feature[0]);
        if (accountGroupsResp.isSuccess()) {
            return makeAccountListForYxc(accountGroupsResp);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("访问%1$s获取账套列表,返回失败结果： errorCode : %2$s, message : %3$s", "JdyDevFormPlugin_11", "isc-iscb-platform-formplugin"), url, accountGroupsResp.getErrorCode(), accountGroupsResp.getMessage()));
        }
    }

    private List<Map<String, Object>> makeAccountListForYxc(AccountGroupsResp accountGroupsResp) {
        List<Map<String, Object>> list = new ArrayList<>(10);
        // The reply holds data entries that each contain a nested list of account groups, and the
        // nested lists are flattened into one list.
        for (AccountGroupsResp.DataDTO dataDTO : accountGroupsResp.getData()) {
            List<AccountGroupsResp.DataDTO.AccountGroupsDTO> accountGroups = dataDTO.getAccountGroups();
            for (AccountGroupsResp.DataDTO.AccountGroupsDTO accountGroup : accountGroups) {
                // Only groups whose enable value passes D.x are added; for example, two entries
                // with two groups each, one of them disabled, give three maps.
                if (D.x(accountGroup.getEnable())) {
                    Map<String, Object> item = new HashMap<>(4);
                    item.put("account_id", accountGroup.getAccountId());
                    item.put("account_name", accountGroup.getAccountName());
                    item.put("group_id", accountGroup.getGroupId());
                    item.put("group_name", accountGroup.getGroupName());
                    list.add(item);
                }
            }
        }
        return list;
    }

    private String getYxcAccountGroup(String accountGroupUrl) {
        // The reader is closed in the finally block even when reading fails and the failure is
        // wrapped with the URL.
        Reader reader = NetUtil.httpAccess(accountGroupUrl, null, "UTF-8", null, "POST");
        try {
            return NetUtil.readText(reader);
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("访问%s获取云星辰账套列表失败，原因：", "JdyDevFormPlugin_12", "isc-iscb-platform-formplugin"), accountGroupUrl), e);
        } finally {
            DbUtil.close(reader);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        // Closing the list form without returning a map leaves the fields unchanged.
        if (action.equals("select_account") && data instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) data;
            // attr1 receives the group name and attr2 the account id of the chosen row.
            this.getModel().setValue("attr1", map.get("group_name"));
            this.getModel().setValue("attr2", map.get("account_id"));
        }
    }
}
