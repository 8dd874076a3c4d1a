/*
 * Starts the deployment of a solution-center record by either reopening a running import job or
 * building a fresh deploy bill and showing it. A new bill gets a header saved through the ORM. Its
 * main and reference resource lists are then written by raw batch SQL into two tables on the ISCB
 * route. The header is created first because its generated id becomes the FID that links every
 * resource row.
 */
package kd.isc.iscb.formplugin.solution;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

/**
 * 部署解决方案工具类
 */
public class DeployUtil {
	/**
	 * Only deploy bills for this solution whose progress is IMPORTING are searched, and only the
	 * first match is used. If there is no match, or no job is owned by that bill, a new bill is
	 * created and opened. Otherwise the first job's view is reopened.
	 */
	public static void deploy(IFormView view, AbstractFormPlugin plugin, long pkValue) {

		DynamicObject[] deployArray = BusinessDataServiceHelper.load(
				"isc_dts_solution_deploy",
				"id,resid",
				new QFilter[]{
						new QFilter("resid", "=", D.s(pkValue)).and("progress", "=", "IMPORTING")
				});

		if(deployArray.length == 0) {
			openDeployForm(view, plugin,  pkValue);
		}else {
			// Jobs are looked up with the deploy bill's primary key as their owner id.
			List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(D.l(deployArray[0].getPkValue()));
			if(!jobs.isEmpty()) {
				JobInfo jobInfo = jobs.get(0);
				FormOpener.reopenJob(plugin, jobInfo.getId(), jobInfo.getTitle(), "imported");
			}else {
				openDeployForm(view,plugin,  pkValue);
			}
		}
	}

	/**
	 * MUTEX_OBJ_ID carries the solution id, not the new bill id. When the modal closes, control
	 * returns to the plugin under the callback key "importschema".
	 */
	private static void openDeployForm(IFormView view, AbstractFormPlugin plugin,  long pkValue) {
		long id = saveAsDtsImpl2(pkValue);
		BillShowParameter param = new BillShowParameter();
		param.setFormId("isc_dts_solution_deploy");
		param.setPkId(id);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(pkValue));
		param.setCustomParam("entity", "isc_solution_center_m");
		param.setStatus(OperationStatus.EDIT);
		param.setCaption(ResManager.loadKDString("部署解决方案",
				"DeployUtil_0",
				"isc-iscb-platform-formplugin", new Object[0]));
		param.setCloseCallBack(new CloseCallBack(plugin, "importschema"));
		view.showForm(param);
	}

	/**
	 * An empty main resource list throws KDBizException before any row is written. Otherwise the
	 * header, the main rows and then the reference rows are saved, and the header id is returned.
	 */
	private static long saveAsDtsImpl2(long pkValue) {
		DynamicObject solution = BusinessDataServiceHelper.loadSingle(pkValue, "isc_solution_center_m");
		DynamicObjectCollection mainEntries = solution.getDynamicObjectCollection("main_resources");
		if (mainEntries.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("当前解决方案的资源列表为空，请通过【方案订阅】进行方案资源的下载，下载资源后再进行部署操作。",
					"DeployUtil_1", "isc-iscb-platform-formplugin", new Object[0]));
		}

		long billId = saveHead(solution);
		saveMainContents(billId, mainEntries);

		DynamicObjectCollection refEntries = solution.getDynamicObjectCollection("ref_resources");
		// Reference resources are optional, so a solution with none yields a bill with only main
		// rows.
		if (!refEntries.isEmpty()) {
			saveRefContents(billId, refEntries);
		}

		return billId;
	}

	private static long saveHead(DynamicObject solution) {
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject("isc_dts_solution_deploy");
		// The id is generated here rather than by the save so it can be returned and reused as the
		// child rows' FID.
		long billId = IDService.get().genLongId();
		object.set("id", billId);
		// The bill number is a 32-bit hash of a random UUID rather than a sequential number.
		object.set("billno", Hash.mur32(UUID.randomUUID().toString()));
		object.set("resid", solution.getPkValue());
		object.set("res_version", solution.get("version"));
		object.set("res_type", FileResourceUtil.getEntityTitle("isc_solution_center_m"));
		// New bills start as PARSED, so deploy's IMPORTING lookup does not match them until their
		// progress is changed elsewhere.
		object.set("progress", "PARSED");
		object.set("state", "READY");
		object.set("modifytime", D.t(System.currentTimeMillis()));
		object.set("modifier", RequestContext.get().getUserId());
		SaveServiceHelper.save(new DynamicObject[]{object});
		return billId;
	}

	private static void saveMainContents(long billId, DynamicObjectCollection mainEntries) {
		List<Object[]> allParams = new ArrayList(mainEntries.size());

		// Each entry becomes one 12-value row whose order must match the SQL column list. FSEQ is
		// 1-based, so entry i=0 gets 1.
		for(int i = 0; i < mainEntries.size(); ++i) {
			DynamicObject e = (DynamicObject)mainEntries.get(i);
			Object[] params = new Object[12];
			params[0] = billId;
			params[1] = IDService.get().genLongId();
			params[2] = i + 1;
			params[3] = "INSERT";
			params[4] = e.getString("main_res_name");
			params[5] = e.getString("main_res_number");
			params[6] = D.t(e.get("main_res_time"));

			DynamicObject type = e.getDynamicObject("main_res_type");
			String entity = D.s(type.getPkValue());
			String pk = D.s(e.get("main_res_pk"));
			// The local time is looked up by the resource type's entity id together with the
			// resource primary key.
			params[7] = SolutionUtil.getLocalTime(entity, pk);
			params[8] = "READY";
			params[9] = e.getString("main_res_content_tag");
			params[10] = pk;
			// For a type named "Order" with number "ord", this produces "Order(ord)".
			params[11] = type.getString("name") + "(" + type.getString("number") + ")";
			allParams.add(params);
		}

		String sql = "INSERT INTO T_ISCB_DTS_IMP_MRS2(FID,FENTRYID"
				+ ", FSEQ, FOPERATION"
				+ ",FNAME,FNUMBER,FRES_TIME"
				+ ",FLOCAL_TIME,FSTATE"
				+ ",    FCONTENT"
				+ ",FRES_PK, FTYPE"
				+ ")VALUES(?,?,"
				+ "?, ?,"
				+ "?,?,?,"
				+ "?,?,"
				+ "?,"
				+ "?,?)";
		// All rows are sent in one batch, so an empty list issues no inserts.
		DB.executeBatch(DBRoute.of("ISCB"), sql, allParams);
	}

	private static void saveRefContents(long billId, DynamicObjectCollection refEntries) {
		if (refEntries.isEmpty()) {
			return;
		}

		List<Object[]> allParams = new ArrayList(refEntries.size());
		// This mirrors saveMainContents using the ref_res_* fields, and FSEQ restarts at 1 for
		// this table.
		for(int i = 0; i < refEntries.size(); ++i) {
			DynamicObject e = (DynamicObject)refEntries.get(i);
			Object[] params = new Object[12];
			params[0] = billId;
			params[1] = IDService.get().genLongId();
			params[2] = i + 1;
			params[3] = "INSERT";
			params[4] = e.getString("ref_res_name");
			params[5] = e.getString("ref_res_number");
			params[6] = D.t(e.get("ref_res_time"));

			DynamicObject type = e.getDynamicObject("ref_res_type");
			String entity = D.s(type.getPkValue());
			String pk = D.s(e.get("ref_res_pk"));
			params[7] = SolutionUtil.getLocalTime(entity, pk);
			params[8] = "READY";
			params[9] = e.getString("ref_res_content_tag");
			params[10] = pk;
			params[11] = type.getString("name") + "(" + type.getString("number") + ")";
			allParams.add(params);
		}
		String sql = "INSERT INTO T_ISCB_DTS_IMP_RRS2(FID,FENTRYID,"
				+ " FSEQ, FOPERATION,"
				+ "FNAME,FNUMBER,FRES_TIME"
				+ ",FLOCAL_TIME,FSTATE, "
				+ "   FCONTENT,"
				+ "FRES_PK,FTYPE"
				+ ")VALUES(?,?,"
				+ "?, ?, "
				+ "?,?,?"
				+ ",?,?, "
				+ "?,"
				+ "?,?"
				+ ")";
		// Reference rows go to a separate table from main rows but share the same FID.
		DB.executeBatch(DBRoute.of("ISCB"), sql, allParams);
	}
}
