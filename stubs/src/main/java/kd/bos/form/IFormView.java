// Stand-in for the kd.bos platform's IFormView: what a plug-in asks of the form it serves.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	IDataModel getModel();

	<T extends Control> T getControl(String key);

	IPageCache getPageCache();

	FormShowParameter getFormShowParameter();

	IFormView getParentView();

	IFormView getView(String pageId);

	String getPageId();

	String getEntityId();

	void showForm(FormShowParameter parameter);

	void showTipNotification(String text);

	void showTipNotification(String text, Integer millis);

	void showSuccessNotification(String text);

	void showSuccessNotification(String text, Integer millis);

	void showErrorNotification(String text);

	void showMessage(String text);

	void showMessage(String text, String detail, MessageTypes type);

	void showMessage(String text, MessageTypes type, ConfirmCallBackListener listener);

	void showMessage(String text, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String text, MessageBoxOptions options);

	void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

	void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttons);

	void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttons, String customValue);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void setStatus(OperationStatus status);

	void updateView();

	void updateView(String key);

	void updateView(String key, int row);

	void updateControlMetadata(String key, Map<String, Object> metadata);

	OperationResult invokeOperation(String key);

	OperationResult invokeOperation(String key, kd.bos.dataentity.OperateOption option);

	void returnDataToParent(Object data);

	Object getReturnData();

	void close();

	void openUrl(String url);

	void sendFormAction(IFormView view);

	void cacheFormShowParameter();

	void showLoading(kd.bos.dataentity.entity.LocaleString text);

	void hideLoading();

	<T> T getService(Class<T> type);
}
