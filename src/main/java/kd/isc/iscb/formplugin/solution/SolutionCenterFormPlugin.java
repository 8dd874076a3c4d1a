/*
 * Drives a solution-center form. Before binding it clears the stored new flag, shows or hides the
 * free mark, and fetches the current user's like state and count from the cloud. After binding it
 * shows either a rich text editor (edit or add) or a read-only brief panel with HTML detail
 * (view). afterDoOperation routes each operation key to deployment, resource diffs, a cloud detail
 * refresh, the resource list, a like toggle or the feedback form, and shows any exception as a
 * tip. The confirm and closed callbacks finish the deploy, feedback and import flows.
 */
package kd.isc.iscb.formplugin.solution;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.util.DynamicUpdateMetadataUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.platform.core.solution.SolutionResourceUtil;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

public class SolutionCenterFormPlugin extends AbstractFormPlugin {

	/**
	 * Control keys: the rich text editor is used in edit or add status, and the brief panel and
	 * HTML control are used in view status.
	 */
	private static final String RICHTEXT_DETAIL = "richtext_detail";
	private static final String KEY_WORDS = "key_words";
	private static final String SOURCE = "source";
	private static final String BRIEF_PANEL = "brief_panel";
	private static final String HTML_DETAIL = "html_detail";
	private static final String LABEL_NEW = "label_new";
	private static final String LABEL_NAME = "label_name";
	private static final String LABEL_KEY_WORDS = "label_key_words";
	/**
	 * Keyword substring that makes beforeBindData show the freemark image when the joined keyword
	 * text contains it.
	 */
	private static final String FREEMARK_TEXT = "免费";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// An id of 0 skips both the SQL reset of the new flag and the cloud like lookup further
		// down.
		long id = D.l(getModel().getValue("id"));
		// Only the database row is updated here; the model's isnew value stays true for this
		// request, so showBriefIntroduction still shows the new label once.
		if (id != 0 && D.x(getModel().getValue("isnew"))) {
			// 打开方案后清除【新】标签
			DB.execute(DBRoute.of("ISCB"), "UPDATE T_ISC_SOLUTION_CENTER SET FISNEW = '0' WHERE FID = ?", new Object[] { id });
		}
		
		// The check runs on the joined keyword text, so one keyword containing the marker text is
		// enough to show the image.
		String keyWords = D.s(getKeyWords());
		if (keyWords != null && keyWords.contains(FREEMARK_TEXT)) {
			// 添加营销标签
			String url = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress()) + "/kingdee/isc/solution_images/";
			getModel().setValue("freemark", url + "freemark.png");
			getView().setVisible(Boolean.TRUE, "flex_freemark");
			// The two panels are never visible together; this method only ever shows
			// flex_freemark, and the other branch hides both.
			getView().setVisible(Boolean.FALSE, "flex_freemark1");
		} else {
			getView().setVisible(Boolean.FALSE, "flex_freemark", "flex_freemark1");
		}

		if (id != 0) {
			setEnjoyColor(id);
			// The feedback control's title is rewritten through dynamic metadata with a localized
			// caption.
			DynamicUpdateMetadataUtil.updateMetadata(getView(), "title",  ResManager.loadKDString("意见反馈", "SolutionCenterFormPlugin_0", "isc-iscb-platform-formplugin"), "feedback");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		args.getSource();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		try {
			if ("deploy".equals(operateKey)) {
				List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
				// Nothing is deployed unless the deploy operation reported at least one saved
				// primary key.
				if (pkIds.isEmpty()) {
					return;
				}
				// 判断方案是否已下架
				if (D.x(getModel().getValue("ispreset")) || !SystemContext.isProcEnv()) {
					// Status Z shows a Yes/No confirm, and the deploy then resumes in
					// confirmCallBack under the callback id warnDownSolution.
					if ("Z".equals(getModel().getValue("status"))) {
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("warnDownSolution", this);
						getView().showConfirm(
								ResManager.loadKDString("当前方案在云端管理平台已下架，是否继续部署？", "SolutionCenterFormPlugin_2", "isc-iscb-platform-formplugin"),
								MessageBoxOptions.YesNo, confirmCallBacks);
						return;
					}
					DeployUtil.deploy(getView(), this, D.l(getModel().getValue("id")));
					return;
				}
				getView().showErrorNotification(
						ResManager.loadKDString("该方案不是预置方案，正式环境不可部署，请先将该方案于测试环境验证通过后，导入至正式环境使用", "SolutionCenterFormPlugin_1", "isc-iscb-platform-formplugin"));
			} else if ("show_main_diff".equals(operateKey)) {
				showMainDiff();
			} else if ("show_ref_diff".equals(operateKey)) {
				showRefDiff();
			} else if ("update_solution_detail".equals(operateKey)) {
				updateSolutionDetail();
			} else if ("view_resources".equals(operateKey)) {
				FormShowParameter param = new FormShowParameter();
				param.setCaption(String.format(
						ResManager.loadKDString("解决方案(%s)-资源明细", "SolutionCenterFormPlugin_23", "isc-iscb-platform-formplugin"), getModel().getValue("name")));
				param.setFormId("isc_resouce_center");
				param.setCustomParam("solution_number", getModel().getValue("number"));
				param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				getView().showForm(param);
			} else if ("enjoy".equals(operateKey)) {
				// The like toggle runs only when the app info check passes; otherwise the
				// operation silently does nothing.
				if (PublicResourceUtil.checkAppInfo()) {
					uploadEnjoy(operateKey);
				}
				return;
			} else if ("feedback".equals(operateKey)) {
				long id = D.l(getModel().getValue("id"));
				// The feedback form opens only when both the app info and the cloud API checks
				// pass; its action id solution_feedback is matched in closedCallBack.
				if (PublicResourceUtil.checkAppInfo() && SolutionSyncCloudUtil.checkCloudApi(id)) {
					Map<String, Object> param = new HashMap<>();
					param.put("id", id);
					FormOpener.showForm(this, "isc_solution_feedback", "", param, "solution_feedback");
				}
			}
		} catch (Exception e) {
			// 精简提示信息
			CloudApplyInfoTipsUtil.replaceCloudMessagePrompt(StringUtil.getCascadeMessage(e));
			// Exceptions thrown by any branch, including the KDBizException from
			// updateSolutionDetail, end up here and are shown as a tip with the cascaded message.
			getView().showTipNotification(StringUtil.getCascadeMessage(e));
		}
	}

	/**
	 * 点赞/取消点赞
	 * @param operateKey 操作标识，同时作为点赞控件的标识
	 */
	public void uploadEnjoy(String operateKey) {
		// params goes to the cloud upload, and colorMap becomes the like control's new font colour
		// once the upload succeeds.
		Map<String, Object> params = new HashMap<>();
		Map<String, Object> colorMap = new HashMap<String, Object>();
		// 获取解决方案id
		long solutionId = D.l(this.getModel().getValue("id"));
		try{
			// true 已经点过赞的，false 未点赞
			boolean alreayEnnjoy = getCurrentUserEnjoy(solutionId);
			//	切换点赞颜色
			colorMap.put("fc", alreayEnnjoy ? "#999" : "red");
			//	切换点赞状态
			params.put(operateKey, !alreayEnnjoy);
			// 当前操作用户id
			params.put("enjoyId", RequestContext.get().getCurrUserId());
			// 当前操作用户姓名
			params.put("enjoyName", RequestContext.get().getUserName());
			// The returned map's data entry is shown as the new total in the enjoy_num label.
			Map enjoyCount = SolutionSyncCloudUtil.uploadSolutionEnjoy(solutionId, params);
			updateEnjoyCount("enjoy_num", enjoyCount.get("data"));
			getView().getModel().setValue("is_enjoy", !alreayEnnjoy);
		}catch(Throwable t){
			// Any failure returns before updateControlMetadata, so the colour and is_enjoy keep
			// their previous state.
			String errorMessage = t.getMessage();
			// 点赞的时候，解决方案已云端已下架
			if (errorMessage != null && (errorMessage.contains("解决方案在云端已下架") || errorMessage.contains("解决方案在云端不存在"))) {
				getView().showTipNotification(ResManager.loadKDString("当前方案云端不存在或已下架，无法点赞。", "SolutionCenterFormPlugin_7", "isc-iscb-platform-formplugin"));
			} else {
				// 精简提示信息
				CloudApplyInfoTipsUtil.replaceCloudMessagePrompt(StringUtil.getCascadeMessage(t));
				getView().showTipNotification(StringUtil.getCascadeMessage(t));
			}
			return;
		}
		// Runs only after a successful upload, so the colour changes only when the cloud accepted
		// the toggle.
		getView().updateControlMetadata(operateKey, colorMap);
	}

	/**
	 * 设置点赞的颜色以及点赞数量标签
	 *
	 * @param solutionId 方案id
	 */
	private void setEnjoyColor(long solutionId) {
		// A failure in the like-state lookup also skips setEnjoyCount, so the count label keeps
		// its bound text.
		try {
			// 点赞颜色
			boolean alreayEnnjoy = getCurrentUserEnjoy(solutionId);
			// false灰色，true红色
			if (alreayEnnjoy) {
				DynamicUpdateMetadataUtil.updateMetadata(getView(), "fc", "red", "enjoy");
			} else {
				// Same colours as uploadEnjoy: red when liked, #999 when not.
				DynamicUpdateMetadataUtil.updateMetadata(getView(), "fc", "#999", "enjoy");
			}
			// 点赞数量
			setEnjoyCount(solutionId);
		} catch (Throwable t) {
			String errorMessage = t.getMessage();
			if (errorMessage != null && (errorMessage.contains("解决方案在云端已下架") || errorMessage.contains("解决方案在云端不存在"))) {
				getView().showTipNotification(ResManager.loadKDString("当前方案云端不存在或已下架，无法获取方案总点赞量以及进行反馈等操作。", "SolutionCenterFormPlugin_8", "isc-iscb-platform-formplugin"));
			} else {
				String message = StringUtil.getCascadeMessage(t);
				// 精简提示信息
				CloudApplyInfoTipsUtil.replaceCloudMessagePrompt(message);
				getView().showTipNotification(message);
			}
		}
	}

	/**
	 * Has its own try, so a failed count request shows a tip without affecting the colour already
	 * set.
	 */
	private void setEnjoyCount(long solutionId) {
		try {
			// 点赞数量
			if (PublicResourceUtil.checkAppInfo()) {
				Map enjoyCount = SolutionSyncCloudUtil.getEnjoyCount(solutionId);
				updateEnjoyCount("enjoy_num", enjoyCount.get("data"));
			}
		} catch (Throwable t) {
			getView().showTipNotification(StringUtil.getCascadeMessage(t));
		}
	}

	/**
	 * The first argument is the key of the label control to rewrite, not a value.
	 */
	private void updateEnjoyCount(String enjoy_num, Object data) {
		Label label = getView().getControl(enjoy_num);
		label.setText(D.s(data));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		Object returnData = evt.getReturnData();
		// The feedback form reports success through a map whose submitSuccess flag must be truthy
		// for the thank-you message to appear.
		if ("solution_feedback".equals(evt.getActionId()) && returnData instanceof Map && D.x(((Map) returnData).get("submitSuccess"))) {
			getView().showSuccessNotification(ResManager.loadKDString("提交成功，感谢您对集成云产品的支持", "SolutionCenterFormPlugin_9", "isc-iscb-platform-formplugin"));
		}
		if ("importschema".equals(evt.getActionId())) {
			if (returnData instanceof Map) {
				Map<String, Object> params = (Map) returnData;
				// A deploy history entry is written only when the import returns a truthy progress
				// flag; the solution is reloaded by the returned id.
				if (D.x(params.get("progress"))) {
					SolutionUtil.saveDeployHistory(BusinessDataServiceHelper.loadSingle(D.s(params.get("id")), "isc_solution_center"));
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// Any result other than Yes ends here, so declining the confirm cancels the deploy.
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}

		if ("warnDownSolution".equals(evt.getCallBackId())) {
			DeployUtil.deploy(getView(), this, D.l(getModel().getValue("id")));
		}
	}

	private void updateSolutionDetail() {
		Map<String, Object> params = prepareParams();
		// Requests the solution by id from the cloud API and requires exactly one match; zero or
		// several matches raise a KDBizException that lists the params.
		List<Map<String, Object>> list = PublicResourceUtil.queryListByGet("kapi/v2/kdec/iscb/isc_solution_center/load_solution", params);
		if (CollectionUtils.isEmpty(list)) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("根据条件%s未能获取解决方案详情，无法下载资源列表。", "SolutionCenterFormPlugin_24", "isc-iscb-platform-formplugin"), params));
		}
		if (list.size() > 1) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("根据条件%s获取到多个解决方案详情，请检查过滤条件是否正确。", "SolutionCenterFormPlugin_25", "isc-iscb-platform-formplugin"), params));
		}
		Map<String, Object> solution = list.get(0);
		// The remote map is trimmed and then converted to an isc_solution_center_m object before
		// any local change is made.
		SolutionResourceUtil.removeUnnecessaryFields(solution);
		DynamicObject object = DynamicObjectUtil.map2Object("isc_solution_center_m", solution);
		DynamicObjectCollection objects = object.getDynamicObjectCollection("main_resources");
		// An empty main resource list stops before saving, so local data stays unchanged.
		if (objects.isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("该方案云端资源列表为空不支持下载，请查阅详细信息并咨询对应项目组获取支持。", "SolutionCenterFormPlugin_13", "isc-iscb-platform-formplugin"));
			return;
		}
		ConnectorUtil.save(object);
		// The form is refreshed after saving so that it shows the updated entries.
		getView().invokeOperation("refresh");
		getView().showSuccessNotification(ResManager.loadKDString("更新成功", "SolutionCenterFormPlugin_14", "isc-iscb-platform-formplugin"));
	}

	private Map<String, Object> prepareParams() {
		// An ordered map keeps the key order stable when the params are formatted into the error
		// messages.
		Map<String, Object> params = new LinkedHashMap<>(2);
		params.put("id", this.getModel().getValue("id"));
		return params;
	}

	private void showMainDiff() {
		// getSelectedRow returns -1 unless exactly one row is selected, so a multi-row selection
		// is rejected like an empty one.
		int row = getSelectedRow("main_resources");
		if (row == -1) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择一行主资源与其历史版本比较。", "SolutionCenterFormPlugin_15", "isc-iscb-platform-formplugin"), 1500);
			return;
		}

		DynamicObject entry = getModel().getEntryRowEntity("main_resources", row);
		String content = D.s(entry.get("main_res_content_tag"));
		// The snapshot stored in the row's content tag is parsed from JSON into the right-hand
		// side of the comparison.
		Map<String, Object> res = (Map<String, Object>) Json.toObject(content);

		DynamicObject type = entry.getDynamicObject("main_res_type");
		String entity = D.s(type.getPkValue());
		String pk = (String) entry.get("main_res_pk");

		// A diff is possible only if a local record of that entity type with the row's pk exists.
		if (QueryServiceHelper.exists(entity, pk)) {
			DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, entity);
			Map<String, Object> local = DynamicObjectUtil.object2Map(object);
			// These $-prefixed keys tell the diff view the record's identity; $isref false marks
			// it as a main resource.
			local.put("$id", pk);
			local.put("$entityname", entity);
			local.put("$isref", false);

			FormOpener.showDiffComp(this, entity, local, ResManager.loadKDString("本地内容", "SolutionCenterFormPlugin_16", "isc-iscb-platform-formplugin"), res,
					ResManager.loadKDString("资源内容", "SolutionCenterFormPlugin_17", "isc-iscb-platform-formplugin"));
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("本地资源不存在，不支持比较。", "SolutionCenterFormPlugin_18", "isc-iscb-platform-formplugin"));
		}
	}

	/**
	 * Mirrors showMainDiff but reads the ref_ columns and sets $isref to true.
	 */
	private void showRefDiff() {
		int row = getSelectedRow("ref_resources");
		if (row == -1) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择一行引用资源与其历史版本比较。", "SolutionCenterFormPlugin_19", "isc-iscb-platform-formplugin"), 1500);
			return;
		}

		DynamicObject entry = getModel().getEntryRowEntity("ref_resources", row);
		String content = D.s(entry.get("ref_res_content_tag"));
		Map<String, Object> res = (Map<String, Object>) Json.toObject(content);

		DynamicObject type = entry.getDynamicObject("ref_res_type");
		String entity = D.s(type.getPkValue());
		String pk = (String) entry.get("ref_res_pk");

		if (QueryServiceHelper.exists(entity, pk)) {
			DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, entity);
			Map<String, Object> local = DynamicObjectUtil.object2Map(object);
			local.put("$id", pk);
			local.put("$entityname", entity);
			local.put("$isref", true);

			FormOpener.showDiffComp(this, entity, local, ResManager.loadKDString("本地内容", "SolutionCenterFormPlugin_16", "isc-iscb-platform-formplugin"), res,
					ResManager.loadKDString("资源内容", "SolutionCenterFormPlugin_17", "isc-iscb-platform-formplugin"));
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("本地资源不存在，不支持比较。", "SolutionCenterFormPlugin_18", "isc-iscb-platform-formplugin"));
		}
	}

	private int getSelectedRow(String entry) {
		EntryGrid entryGrid = getView().getControl(entry);
		int[] rows = entryGrid.getSelectRows();
		// For example, no rows or two selected rows both give -1, and a single selected row 3
		// gives 3.
		if (rows.length != 1) {
			return -1;
		}
		return rows[0];
	}

	@Override
	public void afterBindData(EventObject e) {
		OperationStatus status = getView().getFormShowParameter().getStatus();
		// Edit and add statuses hide the brief panel and HTML control and load detail_tag into the
		// editor; view status does the reverse, and any other status leaves visibility unchanged.
		if (status == OperationStatus.EDIT || status == OperationStatus.ADDNEW) {
			getView().setVisible(Boolean.FALSE, BRIEF_PANEL, HTML_DETAIL);
			getView().setVisible(Boolean.TRUE, RICHTEXT_DETAIL);
			RichTextEditor editor = getView().getControl(RICHTEXT_DETAIL);
			editor.setText(D.s(getModel().getValue("detail_tag")));
		} else if (status == OperationStatus.VIEW) {
			// 页面打开时显示摘要信息，而不是详细信息
			showBriefIntroduction();
			getView().setVisible(Boolean.FALSE, RICHTEXT_DETAIL);
			getView().setVisible(Boolean.TRUE, BRIEF_PANEL, HTML_DETAIL);
		}
	}

	private void showBriefIntroduction() {
		// 显示方案详细信息
		Html html = getView().getControl(HTML_DETAIL);
		String detail = D.s(getModel().getValue("detail_tag"));
		// Falls back to the detail field when detail_tag yields nothing.
		if (detail == null) {
			detail = D.s(getModel().getValue("detail"));
		}
		html.setConent(detail);
		getView().updateView(RICHTEXT_DETAIL);
		
		// 方案名称
		Label nameLabel = getView().getControl(LABEL_NAME);
		nameLabel.setText(D.s(getModel().getValue("name")));

		// 显示新标签
		if (D.x(getModel().getValue("isnew"))) {
			Label newLabel = getView().getControl(LABEL_NEW);
			newLabel.setText(ResManager.loadKDString("新", "SolutionCenterFormPlugin_20", "isc-iscb-platform-formplugin"));
			getView().setVisible(Boolean.TRUE, LABEL_NEW);
		} else {
			getView().setVisible(Boolean.FALSE, LABEL_NEW);
		}

		// 关键字
		Label keywordsLabel = getView().getControl(LABEL_KEY_WORDS);
		keywordsLabel.setText(String.format(ResManager.loadKDString("关键字：%s", "SolutionCenterFormPlugin_26", "isc-iscb-platform-formplugin"), getKeyWords()));
	}

	private Object getKeyWords() {
		String key_words = D.s(getModel().getValue(KEY_WORDS));
		// An absent keywords field gives an empty string instead of null.
		if (key_words == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		String[] split = StringUtil.split(key_words, ',');
		for (String s : split) {
			// Pieces for which D.s yields null are skipped, and the rest are joined with '、'; for
			// example, a,b becomes a、b.
			if (D.s(s) != null) {
				if (sb.length() > 0) {
					sb.append('、');
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 判断是否点赞
	 * @param solutionId 方案id
	 * @return 当前用户已点赞时为true
	 */
	private boolean getCurrentUserEnjoy(long solutionId) {
		// When the app info check fails, the method reports not liked without calling the cloud,
		// so the control is shown grey.
		if (PublicResourceUtil.checkAppInfo()) {
			return SolutionSyncCloudUtil.getCurrentUserEnjoy(solutionId);
		}
		return false;
	}
}
