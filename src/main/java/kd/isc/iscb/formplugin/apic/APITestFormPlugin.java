/*
 * Hosts an API test form: it opens with an interface's name, URL and sample input, checks the
 * entered credentials, calls the interface and shows the pretty-printed reply in the "output"
 * editor. A successful "btnok" operation runs the sequence: test password check, proxy-user
 * password check, then the call itself, and finally the proxy credentials are cached for the
 * current user. Published interfaces are posted over HTTP with an access token obtained for the
 * proxy user. Unpublished ones are dispatched in-process under the proxy user's context. Each
 * outcome is written to the operation log. The page cache carries the initial URL, the publish
 * flag and the last input text between events.
 */
package kd.isc.iscb.formplugin.apic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Reader;
import java.sql.Timestamp;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.SystemProperties;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.CommonApiDispatcher;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

public class APITestFormPlugin extends AbstractFormPlugin {
	/**
	 * Model field holding the full, untrimmed URL; invokeWebApi posts to this value, not to the
	 * possibly shortened "url" field.
	 */
	private static final String URL_TAG = "url_tag";
	private static final String PARAM = "param";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String NOT_PUBLISH = "not_publish";
	private static final String INPUT_CACHE = "input_cache";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (SystemContext.isProcEnv()) {
			getView().setVisible(Boolean.FALSE, new String[] { "btn_token" });//生产环境隐藏
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// With no custom params, initInterface is skipped and INPUT_CACHE still receives D.s of an
		// absent "param" entry.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		if (!params.isEmpty()) {
			initInterface(params);
		}
		getPageCache().put(INPUT_CACHE, D.s(params.get(PARAM)));
		RequestContext r = RequestContext.get();
		String key = D.s(r.getCurrUserId());
		//从redis中拿出代理用户和密码,没有数据时不做处理
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("iscb.apitest");//$NON-NLS-1$
		// The cached value is the encrypted JSON written by putPasswordIntoRedis under the same
		// user-id key, so the proxy fields refill only within its lifetime.
		String redisValue = (String) cache.get(key);
		if (redisValue != null) {
			Map<String, String> value = (Map) Json.toObject(Cipher.decrypt(redisValue));
			getModel().setValue("proxy_user_id", value.get("userId"));//$NON-NLS-1$ //$NON-NLS-2$
			getModel().setValue("password", value.get("password"));//$NON-NLS-1$ //$NON-NLS-2$
			getModel().setValue("proxy_user_pwd", value.get("userPassword"));//$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void initInterface(Map<String, Object> params) {
		String name = D.s(params.get("name"));
		String url = D.s(params.get("url"));
		getModel().setValue("name", name);
		getModel().setValue("url", trimUrl(url));
		getModel().setValue(URL_TAG, url);
		CodeEdit input = (CodeEdit) getView().getControl("input");
		input.setText(D.s(params.get(PARAM)));
		// "initUrl" keeps the full URL for invokeLocal, which reads it from the page cache rather
		// than from the model.
		getPageCache().put("initUrl", url);
		getPageCache().put(NOT_PUBLISH, D.s(params.get(NOT_PUBLISH)));
		// Defaults the proxy user to the current user only when none is set, so an existing choice
		// survives a reopen.
		if (getModel().getValue("proxy_user") == null) {//$NON-NLS-1$
			getModel().setValue("proxy_user", Long.valueOf(RequestContext.get().getCurrUserId()));
		}
		boolean urlEditable = D.x(params.get("url_editable"));
		//每次调起后面, visable和enable效果都保留了, 所以要重置
		getView().setVisible(Boolean.TRUE, new String[] { "url", "btn_token" });
		getView().setVisible(Boolean.FALSE, new String[] { "caller" });
		//根据是否发布控制控件的显示和可用
		if (D.x(params.get(NOT_PUBLISH))) {//未发布不显示
			getView().setVisible(Boolean.FALSE, new String[] { "url", "btn_token" });
			if (urlEditable) {
				getView().setVisible(Boolean.TRUE, new String[] { "caller" });
			}
		} else {//已发布
			getView().setEnable(Boolean.valueOf(urlEditable), new String[] { "url" });
		}
	}

	/**
	 * url字段最大长度255
	 */
	private String trimUrl(String initUrl) {
		// Example: a 300-character URL is cut to its first 255 characters for display, while
		// URL_TAG and "initUrl" still hold all 300.
		return initUrl.length() > 255 ? initUrl.substring(0, 255) : initUrl;
	}

	private DynamicObject getLink(Map<String, Object> params) {
		long id = D.l(params.get("link_id"));
		// D.l yields 0 for a missing link_id here, which is rejected before any load is attempted.
		if (id == 0) {
			throw new IllegalArgumentException(ResManager.loadKDString(
					"API测试页面连接参数为空，请检查初始化参数，保证link_id有值。", "APITestFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		}
		return BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_database_link");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		// Failed or result-less operations are ignored, so the test runs only after the platform
		// operation itself succeeded.
		if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
			return;
		}
		try {
			executeOperation(operateKey);
		} catch (Exception e) {
			// Business exceptions are rethrown so the platform shows their message; any other
			// exception is shown through FormOpener with its details.
			if (e instanceof KDBizException) {
				throw e;
			}
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	/**
	 * 往redis中添加数据的时候注意，只有在接口测试的时候才能添加（点击按钮的时候），微服务调起的时候不能添加。
	 */
	private void executeOperation(String operateKey) {
		if ("btnok".equals(operateKey)) {//$NON-NLS-1$
			// Both checks throw KDBizException on failure, which stops the sequence before the
			// call and before anything is cached.
			checkTestPassword();//测试密码校验
			checkLoginPassword();//代理用户登录密码校验
			executeTest();
			// Runs only if executeTest returns normally; in unpublished mode fakeInvokeWebApi
			// catches its own errors, so credentials are cached even after a failed local call.
			putPasswordIntoRedis();
		} else if ("get_access_token".equals(operateKey)) {//$NON-NLS-1$
			checkLoginPassword();//代理用户登录密码校验
			// The token shown is requested with the same proxy-user data as a real test call, via
			// getAccessToken.
			getView().showMessage(ACCESS_TOKEN, getAccessToken(), MessageTypes.Default);
		}
	}

	/**
	 * 以当前用户id为key，往redis中存入有效期30分钟的代理用户和密码
	 */
	private void putPasswordIntoRedis() {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("iscb.apitest");//$NON-NLS-1$
		String userId = D.s(getModel().getValue("proxy_user_id"));//$NON-NLS-1$
		String password = D.s(getModel().getValue("password"));//$NON-NLS-1$
		String userPassword = D.s(getModel().getValue("proxy_user_pwd"));//$NON-NLS-1$
		Map<String, String> value = new HashMap<>(3);
		value.put("userId", userId);//$NON-NLS-1$
		value.put("password", password);//$NON-NLS-1$
		value.put("userPassword", userPassword);//$NON-NLS-1$
		RequestContext r = RequestContext.get();
		// The third argument is 1800 seconds; the key is the current user's id as text, matching
		// the lookup in afterCreateNewData.
		cache.put(D.s(Long.valueOf(r.getCurrUserId())), Cipher.encrypt(Json.toString(value)), 1800);//key是当前用户
	}

	private void checkTestPassword() {
		String password = D.s(getModel().getValue("password"));//$NON-NLS-1$
		// The expected value comes from the ISC_TEST_PASSWORD system property or environment
		// setting; an unset value will not match any entered password.
		String envPwd = D.s(SystemProperties.getWithEnv("ISC_TEST_PASSWORD"));//$NON-NLS-1$
		if (password == null || !StringUtil.equals(password, envPwd)) {
			throw new KDBizException(ResManager.loadKDString(
					"集成云测试密码为空或不正确!", "APITestFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * 校验代理用户身份信息
	 */
	private void checkLoginPassword() {
		//代理用户为当前用户时无需校验
		String userId = D.s(getModel().getValue("proxy_user_id"));//$NON-NLS-1$
		// Compares the current user id with the proxy id as longs; equal ids skip the password
		// check entirely.
		if (RequestContext.get().getCurrUserId() == D.l(userId))
			return;
		DynamicObject user = BusinessDataServiceHelper.loadSingle(Long.valueOf(D.l(userId)), "bos_user",
				"password");//$NON-NLS-1$ //$NON-NLS-2$
		//输入的密码
		String userPassword = D.s(getModel().getValue("proxy_user_pwd"));//$NON-NLS-1$
		// oldPassword为bos_user表中加密后的密码，用盐校验输入的userPassword
		String oldPassword = user.getString("password");//$NON-NLS-1$
		// The salt is derived from the proxy user id, so the stored hash is compared against the
		// entered password rather than being decoded.
		boolean passed = PasswordEncryptUtil.checkPasswordWithSalt(LoginUtils.getCorrectUserIDSalt(userId), userPassword,
				oldPassword);
		if (!passed) {
			throw new KDBizException(ResManager.loadKDString("代理用户密码错误，请重新输入", "APITestFormPlugin_2",
					"isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	private void executeTest() {
		// The NOT_PUBLISH flag set in initInterface picks the in-process path; otherwise the HTTP
		// call is made and logged either way, with errors propagated to afterDoOperation.
		if (D.x(getPageCache().get(NOT_PUBLISH))) {
			fakeInvokeWebApi();
		} else {
			try {
				invokeWebApi();
				recordLogs(null);
			} catch (Exception e) {
				recordLogs(e);
				throw e;
			}
		}
	}

	private void fakeInvokeWebApi() {
		RequestContext current = RequestContext.get();
		RequestContext new_rc = null;
		try {
			//切换到代理用户的上下文后本地调用
			new_rc = ContextUtil.restoreAndGetContext(current, D.s(getModel().getValue("proxy_user_id")));
			invokeLocal();
		} catch (Exception e) {
			recordLogs(e);
			FormOpener.showErrorMessage(getView(), e);
		} finally {
			// The original context is restored only if the switch returned a context; the finally
			// block keeps later code on the caller's identity.
			if (new_rc != null) {
				RequestContextCreator.restoreForMQ(current);
			}
		}
	}

	private void invokeLocal() {
		String url = D.s(getPageCache().get("initUrl"));
		if (url.contains("?")) {//$NON-NLS-1$
			// 63 is the char code of '?', so "/api/x?a=1" becomes "/api/x"; the query string is
			// replaced below by the caller entry.
			url = url.substring(0, url.indexOf(63));
		}
		DynamicObject caller = (DynamicObject) getModel().getValue("caller");//$NON-NLS-1$
		String callerNum = null;
		if (caller != null) {
			callerNum = caller.getString("number");//$NON-NLS-1$
		}
		WebApiContext ctx = new WebApiContext();
		ctx.setRequestURL(url);
		//设定调用方
		Map<String, Object> queryString = new HashMap<>(1);
		// callerNum stays null when no caller is selected, and the null entry is still placed in
		// the query map.
		queryString.put("caller", callerNum);//$NON-NLS-1$
		ctx.setQueryString(queryString);
		CodeEdit input = (CodeEdit) getView().getControl("input");//$NON-NLS-1$
		try {
			// Input that is not a JSON object fails here; the error is logged and shown, and the
			// method returns without dispatching.
			ctx.setData(JSON.parseObject(D.s(getInputParams(input))));
		} catch (Exception e) {
			recordLogs(e);
			FormOpener.showErrorMessage(getView(),
					String.format(ResManager.loadKDString("参数格式异常:%s", "APITestFormPlugin_9",
							"isc-iscb-platform-formplugin", new Object[0]), new Object[] { e.getMessage() }),
					ShowStackTraceUtil.getErrorMsg(e));
			return;
		}

		// The dispatcher's ApiResult is serialized with nulls kept and pretty printing, and tabs
		// become four spaces for the editor.
		ApiResult result = new CommonApiDispatcher().doMicroService(ctx);
		String rt = JSON
				.toJSONString(result,
						new SerializerFeature[] { SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue })
				.replaceAll("\t", "    ");
		CodeEdit output = (CodeEdit) getView().getControl("output");//$NON-NLS-1$
		output.setText(rt);
		getView().updateView();
		recordLogs(null);
	}

	private String getInputParams(CodeEdit input) {
		String inputParams;
		// A null editor text falls back to the last cached input; a non-null text refreshes that
		// cache for the next call.
		if (input.getText() == null) {
			inputParams = getPageCache().get(INPUT_CACHE);
		} else {
			inputParams = input.getText();
			getPageCache().put(INPUT_CACHE, inputParams);
		}
		return inputParams;
	}

	private void invokeWebApi() {
		String url = D.s(getModel().getValue(URL_TAG));
		Map<String, Object> header = new HashMap();
		// The token goes in the access_token request header; the input text is sent unchanged as
		// the POST body.
		header.put(ACCESS_TOKEN, getAccessToken());

		CodeEdit input = (CodeEdit) getView().getControl("input");//$NON-NLS-1$
		String param = D.s(getInputParams(input));
		HttpConnectionDecorator httpConnectionDecorator = new HttpConnectionDecorator(new HashMap(), header);
		Reader result = NetUtil.httpPost(url, param, "UTF-8", httpConnectionDecorator);
		String readText = NetUtil.readText(result);
		//用SerializationUtils解析返回结果
		Object txtObj = SerializationUtils.fromJsonString(readText, Map.class);
		String rt = JSON
				.toJSONString(txtObj,
						new SerializerFeature[] { SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue })
				.replaceAll("\t", "    ");
		CodeEdit output = (CodeEdit) getView().getControl("output");//$NON-NLS-1$
		output.setText(rt);
		getView().updateView();
	}

	/**
	 * 通过连接和代理用户信息获取access token
	 */
	private String getAccessToken() {
		String userId = D.s(getModel().getValue("proxy_user_id"));//$NON-NLS-1$
		DynamicObject user = BusinessDataServiceHelper.loadHead(userId,
				EntityMetadataCache.getDataEntityType("bos_user"));
		//link的获取仍然从view参数中获取
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// Uses the link_id passed when the form was opened, so getLink throws if the opener
		// supplied none.
		DynamicObject link = getLink(params);
		Map<String, String> loginInfo = ConnectorUtil.getThirdLoginInfo(link, user);

		// Adds this server's domain context URL to the login data returned for the link and user.
		loginInfo.put("ierp_server_url", UrlService.getDomainContextUrl());
		//需要代理用户填密码的情况, 将代理用户密码设置到token获取所需的loginInfo里
		if (ConnectorUtil.passwordRequired()) {
			String userPwd = D.s(getModel().getValue("proxy_user_pwd"));
			// An empty password field fails here before any token request is made.
			Assert.notNull(userPwd, ResManager.loadKDString("请填写代理用户密码后再进行测试。", "APITestFormPlugin_4",
					"isc-iscb-platform-formplugin", new Object[0]));
			loginInfo.put("password", userPwd); // 界面输入密码设置到token获取所需的loginInfo中
			//如果用户已经输入代理登录密码, 就改为用密码校验登录
			loginInfo.put("logintype", "2");
		}
		return ConnectorCallback.getAccessToken(loginInfo);
	}

	private void recordLogs(Throwable err) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		String type = D.s(params.get("apiEntityType"));
		try {
			// Builds one operation-log record per test, taking number, name and schema id from the
			// form's opening params.
			DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
			opLog.set("number", params.get("apiNumber"));
			opLog.set("name", params.get("name"));
			opLog.set("schemaid", params.get("apiPkValue"));
			if (err == null) {
				opLog.set("desc",
						ResManager.loadKDString("测试成功", "APITestFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
			} else {
				opLog.set("desc",
						String.format(
								ResManager.loadKDString("测试失败：原因%s", "APITestFormPlugin_10",
										"isc-iscb-platform-formplugin", new Object[0]),
								StringUtil.trim(StringUtil.getCascadeMessage(err), 800)));
			}
			opLog.set("type", type);
			opLog.set("creator", RequestContext.get().getCurrUserId());
			opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
			opLog.set("operation_code", "test");
			SaveServiceHelper.save(new DynamicObject[] { opLog });
		} catch (Exception e) {
			LOG.warn("记录API测试操作日志失败，操作：测试，实体：+" + type + ", 原因：" + StringUtil.getCascadeMessage(e), e);
		}
	}

	/**
	 * Used only by recordLogs to report a failed log save.
	 */
	private static final Log LOG = LogFactory.getLog(APITestFormPlugin.class);
}
