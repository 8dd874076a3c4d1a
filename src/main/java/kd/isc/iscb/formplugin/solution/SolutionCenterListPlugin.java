/*
 * Backs the solution-center list: it hides the create, edit and delete buttons, checks the
 * tenant's cloud application key when the list opens, and sends each finished list operation to
 * deploy, log, rebuild, history, cloud-list, diff, update or import handling. Confirm dialogs and
 * closed child forms come back through confirmCallBack and closedCallBack to finish deployment,
 * start the cloud update job, refresh the list or save deploy history. The "update" operation and
 * the confirmUpdate callback share the selected id through the page cache under "update_id". A
 * custom list data provider queries the cloud once per page, then adds watermark and off-shelf
 * images, update flags and repaired logos to each row.
 */
package kd.isc.iscb.formplugin.solution;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.Modify;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.platform.core.solution.SolutionResourceImportJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceUtil;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.solution.UpdateCloudSolutionJob;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

public class SolutionCenterListPlugin extends AbstractListPlugin {

	/**
	 * Used as an operation key, as the close-callback action of the cloud update job (closing it
	 * refreshes the list) and as the api argument in updateSolutionList.
	 */
	private static final String UPDATE_SOLUTION_LIST = "update_solution_list";
	private static final String SHOW_HISTORY = "show_history";

	private static final Log LOGGER = LogFactory.getLog(SolutionCenterListPlugin.class);

	/**
	 * Rows whose key_words contain this text get the freemark image in getData.
	 */
	private static final String FREEMARK_TEXT = "免费";

	@Override
	public void initialize() {
		// Rows in this list cannot be created, edited or deleted from its toolbar.
		getView().setVisible(false, "btnnew", "btnedit", "btndel");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Only the isc_solution_center list runs the key check on open; other list forms bound to
		// this plugin skip it.
		String billFormId = ((ListView) this.getView()).getBillFormId();
		if ("isc_solution_center".equals(billFormId)) {
			checkAppApply();
		}
	}

	/**
	 * Returns the result of PublicResourceUtil.checkAppInfo; any Throwable counts as a missing or
	 * expired key, so the method shows an OK/Cancel confirm with callback id jumpApplyApp and
	 * returns false. getData also calls it on every page load.
	 */
	public boolean checkAppApply() {
		try {
			return PublicResourceUtil.checkAppInfo();
		} catch (Throwable t) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("jumpApplyApp", this);
			getView()
					.showConfirm(
							ResManager.loadKDString(
									"当前租户未进行云资源中心密钥申请或密钥申请失效，将影响方案资源的订阅、更新和图片的正常显示等操作。点击确定后会自动跳转至【应用密钥申请】界面。",
									"SolutionCenterListPlugin_0", "isc-iscb-platform-formplugin"),
							MessageBoxOptions.OKCancel, confirmCallBacks);
			return false;
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink handling and opens the solution in a tab (reusing an open
		// one), then reports the click to the cloud.
		args.setCancel(true);
		BillList bl = (BillList) args.getHyperLinkClickEvent().getSource();
		Object selectedId = bl.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		FormOpener.showTabViewIfNotExist(this, "isc_solution_center", selectedId);

		SolutionSyncCloudUtil.uploadSolutionClickInfo(D.l(selectedId));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		// Modify is cancelled when there is no selection data or more than one selected row.
		if (source instanceof Modify && (args.getListSelectedData() == null || args.getListSelectedData().size() > 1)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("只能选择一行", "SolutionCenterListPlugin_1", "isc-iscb-platform-formplugin"));
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		try {
			String operationKey = evt.getOperateKey();
			// Deploy is handled only when the operation source is a Donothing operation.
			if (evt.getSource() instanceof Donothing && "deploy".equals(operationKey)) {
				deploy(evt);
			} else if ("show_deploy_log".equals(operationKey)) {
				showDeployLog(evt);
			} else if ("rebuild".equals(operationKey)) {
				rebuildSolution();
			} else if (SHOW_HISTORY.equals(operationKey)) {
				showHistory(evt);
			} else if (UPDATE_SOLUTION_LIST.equals(operationKey) && checkAppApply()) {
				FormOpener.showModalForm(this, "isc_cloud_solution", null, null, null);
			} else if ("diffcompare".equals(operationKey)) {
				showLocalResourceDiff(evt);
			} else if ("update".equals(operationKey)) {
				Object id = FormOpener.getSelectedId(this, evt);
				if (id != null) {
					// The confirm callback does not receive the selected id, so it is kept here
					// and read and removed by the confirmUpdate branch of confirmCallBack.
					getView().getPageCache().put("update_id", D.s(id));
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmUpdate", this);
					getView().showConfirm(ResManager.loadKDString(
							"确定后将会获取云端最新的方案更新并覆盖至“我的方案”列表，可用作后续部署等操作。是否继续？",
							"SolutionCenterListPlugin_2", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
				}
			} else if ("import".equals(operationKey)) {
				importSolution();
			}
		} catch (KDBizException e) {
			throw e;
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}

	}

	private void importSolution() {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("isc_import_solution");
		p.setCustomParam("entity", "isc_solution_center");
		p.getOpenStyle().setShowType(ShowType.Modal);
		p.setStatus(OperationStatus.ADDNEW);
		// The importschema action is handled in closedCallBack, which may save deploy history for
		// the imported solution.
		p.setCloseCallBack(new CloseCallBack(this, "importschema"));
		p.setCaption(String.format(ResManager.loadKDString("导入 - %s", "SolutionCenterListPlugin_13", "isc-iscb-platform-formplugin"),
				FileResourceUtil.getEntityTitle("isc_solution_center")));
		this.getView().showForm(p);
	}

	/**
	 * Only one update job per owner id: if one is already running, its progress form is reopened
	 * instead of starting another. Either way the form closes with UPDATE_SOLUTION_LIST, which
	 * refreshes the list.
	 */
	public void submitUpdateCloudSolutionJob(String param, String api){
		UpdateCloudSolutionJob updateJob = new UpdateCloudSolutionJob(param, api);
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(updateJob.getOwnerId());
		if (jobs.isEmpty()) {
			FormOpener.startJob(this, updateJob, UPDATE_SOLUTION_LIST);
		} else {
			FormOpener.reopenJob(this, jobs.get(0).getId(), updateJob.getTitle(), UPDATE_SOLUTION_LIST);
		}
	}

	private void showLocalResourceDiff(AfterDoOperationEventArgs evt) {
		Object id = FormOpener.getSelectedId(this, evt);
		if (id != null) {
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "isc_solution_center");
			// Selects the most recent deploy record of this solution: resid matches, operate_key
			// is deploy, ordered by created_time descending, limited to one row.
			QFilter[] qFilters = {new QFilter("resid", "=", id).and(new QFilter("operate_key", "=", "deploy"))};
			DynamicObject[] objs = BusinessDataServiceHelper.load("isc_res_history", "res_content_tag", qFilters, "created_time desc", 1);
			if (objs.length == 0){
				this.getView().showTipNotification(ResManager.loadKDString("当前方案包不存在于本地或查询不到历史记录，请重新部署方案后再进行本地与云端方案的差异比较。", "SolutionCenterListPlugin_4", "isc-iscb-platform-formplugin"));
				return;
			}
			// Both sides pass through buildSolutionResource: the current local package, and the
			// last deployed snapshot parsed from res_content_tag JSON and turned back into an
			// entity. This gives the diff view two structures of the same shape.
			Map<String, Object> localSolution = SolutionUtil.buildSolutionResource(object);
			String contentTag = objs[0].getString("res_content_tag");
			Map<String, Object> solutionMap = (Map<String, Object>) Json.toObject(contentTag);
			DynamicObject deploySolution = DynamicObjectUtil.map2Object("isc_solution_center", solutionMap);
			Map<String, Object> lastDeploySolution = SolutionUtil.buildSolutionResource(deploySolution);
			FormOpener.showDiffComp(this, "isc_solution_center", lastDeploySolution, ResManager.loadKDString("本地已部署资源", "SolutionCenterListPlugin_5", "isc-iscb-platform-formplugin"),
					localSolution, ResManager.loadKDString("本地方案包资源", "SolutionCenterListPlugin_6", "isc-iscb-platform-formplugin"));
		}
	}

	private void showHistory(AfterDoOperationEventArgs evt) {
		Object id = FormOpener.getSelectedId(this, evt);
		if (id != null) {
			FormOpener.showList(this, "isc_res_history", "resid", id);
		}
	}

	private void deploy(AfterDoOperationEventArgs evt) {
		Object id = FormOpener.getSelectedId(this, evt);
		if (id != null) {
			DynamicObject solution = BusinessDataServiceHelper.loadSingle(id, "isc_solution_center");
			// In a production environment, only preset solutions may be deployed.
			if (!solution.getBoolean("ispreset") && SystemContext.isProcEnv()) {
				getView().showErrorNotification(ResManager.loadKDString(
						"该方案不是预置方案，正式环境不可部署，请先将该方案于测试环境验证通过后，导入至正式环境使用",
						"SolutionCenterListPlugin_7", "isc-iscb-platform-formplugin"));
				return;
			}
			// Status Z asks for Yes/No confirmation first; the id travels as the confirm's custom
			// value so confirmCallBack can deploy it after Yes.
			if ("Z".equals(solution.getString("status"))) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("warnDownSolution", this);
				getView().showConfirm(
						ResManager.loadKDString(
								"当前方案在云端管理平台已下架，且不再更新维护，建议先咨询方案开发商或集成云管理员获取支持后再进行操作。是否继续部署？",
								"SolutionCenterListPlugin_8", "isc-iscb-platform-formplugin"),
						null, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, D.s(id));
			} else {
				DeployUtil.deploy(getView(), this, D.l(id));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// All three callbacks act only on a Yes result; any other result does nothing.
		if (evt.getResult() == MessageBoxResult.Yes) {
			if ("warnDownSolution".equals(evt.getCallBackId())) {
				DeployUtil.deploy(getView(), this, D.l(evt.getCustomVaule()));
			}
		}
		if (evt.getResult() == MessageBoxResult.Yes) {
			if ("jumpApplyApp".equals(evt.getCallBackId())) {
				// Which key-application form opens depends on
				// PublicResourceUtil.checkNewAppInfoExist.
				if (PublicResourceUtil.checkNewAppInfoExist()) {
					FormOpener.showMainEditIfNotExist(this, "res_pub_thirdapp_apply", null);
				} else {
					FormOpener.showMainEditIfNotExist(this, "iscr_app_apply", null);
				}
			}
			if ("confirmUpdate".equals(evt.getCallBackId())) {
				String updateId = getView().getPageCache().get("update_id");
				// Builds the cloud query for the id stored by the update operation; the cache
				// entry is removed before the job is submitted.
				String api = "kapi/v2/kdec/iscb/isc_solution_center/query_solution_by_id?id=" + updateId;
				getView().getPageCache().remove("update_id");
				submitUpdateCloudSolutionJob(
						ResManager.loadKDString("下载云端方案", "SolutionCenterListPlugin_9", "isc-iscb-platform-formplugin"),
						api);
			}
		}
	}

	private void showDeployLog(AfterDoOperationEventArgs evt) {
		Object id = FormOpener.getSelectedId(this, evt);
		if (id != null) {
			// Deploy logs are filtered by resid compared as a string.
			FormOpener.showList(this, "isc_dts_solution_deploy", new QFilter("resid", "=", id.toString()));
		}
	}

	private void rebuildSolution() {
		// Same single-job rule as submitUpdateCloudSolutionJob, but no close callback is
		// registered, so the list is not refreshed afterward.
		SolutionResourceImportJob job = new SolutionResourceImportJob(
				ResManager.loadKDString("标准方案更新", "SolutionCenterListPlugin_10", "isc-iscb-platform-formplugin"));
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
		if (jobs.isEmpty()) {
			FormOpener.startJob(this, job);
		} else {
			FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle());
		}
	}

	private void updateSolutionList(){
		submitUpdateCloudSolutionJob(
				ResManager.loadKDString("更新云端资源", "SolutionCenterListPlugin_11", "isc-iscb-platform-formplugin"),
				UPDATE_SOLUTION_LIST);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if (UPDATE_SOLUTION_LIST.equals(action)) {
			// Refreshes the list after the cloud update job form closes, so new or updated
			// solutions show up.
			this.getView().invokeOperation("refresh");
		}
		// Import results are handled only when the import form returns a Map; if D.x accepts its
		// progress value, the solution with the returned id is reloaded and deploy history is
		// saved for it.
		if ("importschema".equals(action) && evt.getReturnData() instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
			if (D.x(params.get("progress"))) {
				SolutionUtil.saveDeployHistory(BusinessDataServiceHelper.loadSingle(D.s(params.get("id")), "isc_solution_center"));
			}
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		String billFormId = ((ListView) this.getView()).getBillFormId();
		// Replaces the default provider so each loaded page can be decorated with values that are
		// computed rather than stored.
		args.setListDataProvider(new ListDataProvider() {
			// 重写以下方法以定制方案列表的显示内容
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);
				// Runs once per page load; on failure the key confirm appears and cloud-based
				// decoration is skipped below.
				boolean appApply = checkAppApply();
				// One cloud request covers all row ids of the page, so per-row work below only
				// searches this list.
				List<Map<String, Object>> cloudVersionSolution = getCloudVersion(rows, limit);
				for (DynamicObject row : rows) {
					// 免费水印添加
					String keyWords = row.getString("key_words");
					if (keyWords != null && keyWords.contains(FREEMARK_TEXT)) {
						// Image URLs use the domain context URL with localhost replaced by the
						// machine's local address.
						String url = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress()) + "/kingdee/isc/solution_images/";
						row.set("freemark", url + "freemark.png");
					} else {
						row.set("freemark","");
					}
					// 设置下架图片
					String url = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress()) + "/kingdee/isc/solution_images/off_shelf.png";
					row.set("off_shelf_img", url);

					// Update flags and logo repair need both a non-empty cloud result and a valid
					// application key.
					if (cloudVersionSolution.size() > 0 && appApply) {
						setNeedUpdate(cloudVersionSolution, row);

						if ("isc_solution_center".equals(billFormId)){
							handleNotExistImg(cloudVersionSolution, row);
						}
					}
				}
				return rows;
			}

			public void setNeedUpdate(List<Map<String, Object>> cloudVersionSolution, DynamicObject row) {
				boolean needUpdate = isNeedUpdate(cloudVersionSolution, row);
				// 存在更新则设置更新字段
				if (needUpdate) {
					// Only a true result is written; otherwise is_update keeps its loaded value.
					row.set("is_update", needUpdate);
				}
			}

			public boolean isNeedUpdate(List<Map<String, Object>> cloudVersionSolution, DynamicObject row) {
				// True when any cloud entry with the same id has a strictly greater version
				// according to compareVersion.
				return cloudVersionSolution.stream().anyMatch(v -> {
					return D.l(v.get("id")) == D.l(row.get("id")) && compareVersion(v.get("version"), row.get("version"));
				});
			}

			public void handleNotExistImg(List<Map<String, Object>> cloudVersionSolution, DynamicObject row) {
				String logo = row.getString("logo");
				try {
					// The map has at most the constant key "id", holding the cloud logo. If two
					// cloud entries share the row's id, toMap throws; the catch below logs it and
					// the logo is left alone.
					Map<String, String> cloudSolution = cloudVersionSolution.stream().filter(k -> D.l(k.get("id")) == D.l(row.get("id")))
							.collect(Collectors.toMap(k -> "id", v -> D.s(v.get("logo"))));
					// Repair happens only when the row has a logo reference, the cloud knows the
					// solution and the image service no longer holds that file.
					if (StringUtils.isNotEmpty(logo) && cloudSolution.size() > 0 && !FileServiceFactory.getImageFileService().exists(logo)){
						String cloudLogo = cloudSolution.get("id");
						// The cloud logo is uploaded to the local file server and saved on the
						// stored solution as well, so later loads use the new reference without
						// repeating the upload.
						String localLogo = SolutionResourceUtil.uploadLogoToFileServer(cloudLogo);
						// 设置列表上的logo
						row.set("logo", localLogo);

						// 设置生效的方案logo
						DynamicObject localSolution = BusinessDataServiceHelper.loadSingle(row.get("id"), "isc_solution_center");
						localSolution.set("logo", localLogo);
						SaveServiceHelper.save(new DynamicObject[] {localSolution});
					}
				} catch (Exception e) {
					// Errors are only logged, so a failed repair never blocks rendering of the
					// list.
					LOGGER.error(e.getMessage());
				}
			}

			private List<Map<String, Object>> getCloudVersion(DynamicObjectCollection rows, int limit) {
				try {
					// Request body: data holds {id: [row ids]}, with pageNo 1 and pageSize equal
					// to the page limit, so all rows fit in a single response page.
					List<Object> ids = rows.stream().map(k -> k.get("id")).collect(Collectors.toList());
					Map<String, List> queryParam = new HashMap<>(1);
					queryParam.put("id", ids);
					LinkedHashMap<String, Object> params = new LinkedHashMap<>(1);
					params.put("data", queryParam);
					params.put("pageNo", 1);
					params.put("pageSize", limit);
					return SolutionSyncCloudUtil.queryCloudSolutionList("kapi/v2/kdec/iscb/isc_solution_center/query_cloud_solution", params);
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
				}
				return Collections.emptyList();
			}

			private boolean compareVersion(Object cloudVersion, Object localVersion) {
				// Hyphens are removed from both versions before comparing, e.g. "2-10" becomes
				// "210"; the cloud value must be strictly greater after D.i is applied to each.
				cloudVersion = D.s(cloudVersion).replace("-", "");
				localVersion = D.s(localVersion).replace("-", "");
				return D.i(cloudVersion) > D.i(localVersion);
			}
		});
	}

}
