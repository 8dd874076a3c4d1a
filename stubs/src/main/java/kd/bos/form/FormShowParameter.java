// Stand-in for the kd.bos platform's FormShowParameter: which form to show, how, with which params.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
	private String formId;
	private String caption;
	private String pageId;
	private String parentPageId;
	private boolean showTitle = true;
	private String appId;
	private final Map<String, Object> customParams = new LinkedHashMap<>();
	private CloseCallBack closeCallBack;
	private OperationStatus status = OperationStatus.ADDNEW;
	private final OpenStyle openStyle = new OpenStyle();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public String getServiceAppId() {
		return appId == null ? "iscb" : appId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public void setCustomParams(Map<String, Object> params) {
		if (params != null) {
			customParams.putAll(params);
		}
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}
}
