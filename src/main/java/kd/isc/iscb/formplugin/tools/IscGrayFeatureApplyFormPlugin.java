/*
 * Drives a dialog where a user verifies or requests a license key for a gray-release feature.
 * beforeBindData copies the feature number and name from the show parameters into the model,
 * derives the environment sign from that number, and hides both result panels. The verify_license
 * operation saves the entered key, checks the license state, and then shows either the success
 * panel with the key's deadline or the fail panel. The apply button opens a request page built
 * from the feature number and environment sign held in the model.
 */
package kd.isc.iscb.formplugin.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class IscGrayFeatureApplyFormPlugin extends AbstractFormPlugin implements ClickListener {
	private static final Log LOGGER = LogFactory.getLog(IscGrayFeatureApplyFormPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// The instruction text is loaded through a resource key so it can be localized, then
		// written into the HTML control.
		Html html = this.getControl("htmlap");
        String text = ResManager.loadKDString("1、此特性为灰度发布新特性，当前环境没有许可或已过期，请输入灰度特性许可密钥进行验证。如果没有密钥，请按照下方的申请方法获取。"
				+ "<br/>2、申请流程：<br/>"
				+ " （1）公有云用户，点击【申请密钥】按钮；<br/>"
				+ " （2）私有云用户，请将【特性编码】、【环境特征码】、【企业名称】以及您的联系方式（手机号）发送到feature_apply@mail.example邮箱。"
				+ " <br/>3、其他说明：申请灰度特性许可的用户，需遵循《金蝶原型客户管理办法》相关协议和流程。", 
				"IscGrayFeatureApplyFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]);
		html.setConent(text);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the apply control is registered, so click gets no other keys from this plugin.
		this.addClickListeners(new String[] {"apply"});
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		FormShowParameter params = this.getView().getFormShowParameter();
		String feature_number = (String) params.getCustomParam("feature_number");
		String feature_name = (String) params.getCustomParam("feature_name");
		this.getModel().setValue("feature_number", feature_number);
		this.getModel().setValue("feature_name", feature_name);
		// This must run after the feature number is read above, and getApplyUrl later reads this
		// value from the model as the featureCode parameter.
		this.getModel().setValue("env_sign", GrayFeatureUtil.generateEnvSign(feature_number));
		
		// Both result panels stay hidden until a verification has run.
		this.getView().setVisible(Boolean.FALSE, "flex_success_tip", "flex_fail_tip");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		
		if ("verify_license".equals(e.getOperateKey())) {
			String license_content = D.s(this.getModel().getValue("license_content"));
			String feature_number = D.s(this.getModel().getValue("feature_number"));
			Date deadLine = null;
			try {
				// If saveLicense returns a null deadline, tipsDeadLine shows the fail panel. If
				// checkLicenseState throws, no deadline message is shown.
				deadLine = GrayFeatureUtil.saveLicense(feature_number, license_content);
				GrayFeatureUtil.checkLicenseState(feature_number);
				this.tipsDeadLine(deadLine);
			} catch (Throwable ex) {
				LOGGER.error("许可密钥验证不通过：", ex);
				// Business exceptions become the fail message; any other throwable is logged and
				// then rethrown.
				if (ex instanceof IscBizException) {
					this.showFailTips(ex.getMessage());
				} else {
					throw ex;
				}
			}
		}
	}

	private void tipsDeadLine(Date deadLine) {
		if (deadLine != null) {
			// The pattern keeps only the date part of the deadline and drops the time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String text = ResManager.loadKDString("校验成功，此密钥有效期至：%s。", 
					"IscGrayFeatureApplyFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]);
			String message = String.format(text, sdf.format(deadLine));
			this.showSuccessTips(message);
		} else {
			String text = ResManager.loadKDString("很抱歉，密钥验证失败，请重新输入或重新申请密钥。", 
					"IscGrayFeatureApplyFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]);
			this.showFailTips(text);
		}
	}

	/**
	 * Both panels are set and refreshed together, so only the fail panel is left showing.
	 */
	private void showFailTips(String message) {
		Label label = this.getControl("fail_text");
		label.setText(message);
		
		this.getView().setVisible(Boolean.FALSE, "flex_success_tip");
		this.getView().setVisible(Boolean.TRUE, "flex_fail_tip");
		this.getView().updateView("flex_success_tip");
		this.getView().updateView("flex_fail_tip");
	}

	private void showSuccessTips(String message) {
		Label label = this.getControl("success_text");
		label.setText(message);
		
		this.getView().setVisible(Boolean.TRUE, "flex_success_tip");
		this.getView().setVisible(Boolean.FALSE, "flex_fail_tip");
		this.getView().updateView("flex_success_tip");
		this.getView().updateView("flex_fail_tip");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		Control control = (Control) evt.getSource();
		// Lowercasing lets the key match apply whatever its case.
		String clickKey = control.getKey().toLowerCase();
		if ("apply".equals(clickKey)) {
			String url = this.getApplyUrl();
			this.getView().openUrl(url);
		}
	}

	private String getApplyUrl() {
		// a configured apply address takes precedence over the default one
		String url = System.getProperty("isc_gray_feature_apply_url");
		String featureNumber = D.s(this.getModel().getValue("feature_number"));
		String featureCode = D.s(this.getModel().getValue("env_sign"));
		if (StringUtil.isEmpty(url)) {
			url = String.format("http://dev.vendor.example/applysecretkey?featureNumber=%s&featureCode=%s", 
					featureNumber, featureCode);
		} else {
			// The configured address gets the same two parameters as the default, appended after
			// '?', so it is expected to carry no query of its own.
			url += String.format("?featureNumber=%s&featureCode=%s", featureNumber, featureCode);
		}
		return url;
	}

}
