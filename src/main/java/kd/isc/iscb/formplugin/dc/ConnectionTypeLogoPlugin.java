/*
 * Fills a picture grid with icon image URLs and hands the one the user picks back to the calling
 * form. After data binding, afterBindData joins the server's context address to each fixed
 * relative path, rebuilds the grid rows from scratch with a default image first, and refreshes the
 * grid. When the "next" operation finishes, afterDoOperation reads the picture URL of the single
 * selected row, returns it to the parent view under the "logo" key and closes this form.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.isc.iscb.util.misc.NetUtil;

public class ConnectionTypeLogoPlugin extends AbstractFormPlugin {
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Relative image paths whose order sets the grid order. Each one lands one row later than its
	 * list index, because row 0 holds the default image added separately.
	 */
	private static final List<String> logoPaths = Arrays.asList(
			"/kingdee/isc/connection_type_logo/ALiyun_logo.png",
			"/kingdee/isc/connection_type_logo/bestsign_logo.png",
			"/kingdee/isc/connection_type_logo/CloudHub_logo.png",
			"/kingdee/isc/connection_type_logo/db_proxy_logo.png",
			"/kingdee/isc/connection_type_logo/DingDing_logo.png",
			"/kingdee/isc/connection_type_logo/douying_logo.png",
			"/kingdee/isc/connection_type_logo/esign_logo.png",
			"/kingdee/isc/connection_type_logo/FaDaDa_logo.png",
			"/kingdee/isc/connection_type_logo/FeiShu_logo.png",
			"/kingdee/isc/connection_type_logo/ftp_logo.png",
			"/kingdee/isc/connection_type_logo/goodacc_logo.png",
			"/kingdee/isc/connection_type_logo/hive_logo.png",
			"/kingdee/isc/connection_type_logo/JD_Logistics_logo.png",
			"/kingdee/isc/connection_type_logo/jiandaoyun_logo.png",
			"/kingdee/isc/connection_type_logo/kingdee_logo.png",
			"/kingdee/isc/connection_type_logo/landary_logo.png",
			"/kingdee/isc/connection_type_logo/mike_crm_logo.png",
			"/kingdee/isc/connection_type_logo/mysql_logo.png",
			"/kingdee/isc/connection_type_logo/Neocrm_logo.png",
			"/kingdee/isc/connection_type_logo/oracle_logo.png",
			"/kingdee/isc/connection_type_logo/PostgreSQL_logo.png",
			"/kingdee/isc/connection_type_logo/qcc_logo.png",
			"/kingdee/isc/connection_type_logo/qiyuesuo_logo.png",
			"/kingdee/isc/connection_type_logo/salesforce_logo.png",
			"/kingdee/isc/connection_type_logo/SCM-JD_logo.png",
			"/kingdee/isc/connection_type_logo/SCM_CG_logo.png",
			"/kingdee/isc/connection_type_logo/SCM_DL_logo.png",
			"/kingdee/isc/connection_type_logo/SCM_SN_logo.png",
			"/kingdee/isc/connection_type_logo/SCM_XY_logo.png",
			"/kingdee/isc/connection_type_logo/Seeyon_logo.png",
			"/kingdee/isc/connection_type_logo/sqlserver_logo.png",
			"/kingdee/isc/connection_type_logo/TAXC_GZTAX_logo.png",
			"/kingdee/isc/connection_type_logo/TAXC_ZWY_logo.png",
			"/kingdee/isc/connection_type_logo/tencentcloud_logo.png",
			"/kingdee/isc/connection_type_logo/tencent_meeting_logo.png",
			"/kingdee/isc/connection_type_logo/tianyancha_logo.png",
			"/kingdee/isc/connection_type_logo/TMS_KD100_logo.png",
			"/kingdee/isc/connection_type_logo/weaver_logo.png",
			"/kingdee/isc/connection_type_logo/WeChat_logo.png",
			"/kingdee/isc/connection_type_logo/WeLink_logo.png",
			"/kingdee/isc/connection_type_logo/xiaohongshu_logo.png",
			"/kingdee/isc/connection_type_logo/YonSuite_logo.png",
			"/kingdee/isc/connection_type_logo/youzan_logo.png",
			"/kingdee/isc/connection_type_logo/YuQue_logo.png",
			"/kingdee/isc/connection_type_logo/sap_logo.png",
			"/kingdee/isc/connection_type_logo/kingdee_eas_logo.png",
			"/kingdee/isc/connection_type_logo/kingdee_ierp_logo.png",
			"/kingdee/isc/connection_type_logo/kingdee_k3cloud_logo.png",
			"/kingdee/isc/connection_type_logo/default_logo1.png",
			"/kingdee/isc/connection_type_logo/default_logo2.png",
			"/kingdee/isc/connection_type_logo/default_logo3.png",
			"/kingdee/isc/connection_type_logo/default_logo4.png",
			"/kingdee/isc/connection_type_logo/default_logo5.png",
			"/kingdee/isc/connection_type_logo/default_logo6.png",
			"/kingdee/isc/connection_type_logo/eas128.png",
			"/kingdee/isc/connection_type_logo/zoho_crm_logo.png",
			"/kingdee/isc/connection_type_logo/YXC_logo.png",
			"/kingdee/isc/connection_type_logo/JDY_logo.png",
			"/kingdee/isc/connection_type_logo/FXiaoKe_logo.png",
			"/kingdee/isc/connection_type_logo/IK-CRM_logo.png",
			"/kingdee/isc/connection_type_logo/nasa_logo.png"
	);

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Sized up front because it receives exactly one URL per path.
		List<String> picture = new ArrayList<>(logoPaths.size());
		// Every "localhost" in the context URL is replaced with the address NetUtil reports, so
		// each stored URL names that host instead of the loopback name.
		String url = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress());
		for (String logoPath : logoPaths) {
			String path = url + logoPath;
			picture.add(path);
		}
		DynamicObjectCollection entry_dc = this.getModel().getEntryEntity(ENTRYENTITY);
		// Cleared first so that binding again rebuilds the rows instead of appending a second copy
		// of every image.
		entry_dc.clear();
		// Row 0 holds a default image that is not in logoPaths.
		DynamicObject obj = entry_dc.addNew();
		obj.set("picturefield", url + "/kingdee/isc/connection_type_logo/default_logo.png");
		for (String s : picture) {
			obj = entry_dc.addNew();
			obj.set("picturefield", s);
		}
		// The rows were changed only in the model, so the grid must be refreshed to show them.
		this.getView().updateView(ENTRYENTITY);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Every other operation key is ignored here.
		if ("next".equals(args.getOperateKey())) {
			EntryGrid entryGrid = this.getControl(ENTRYENTITY);
			int[] selectRows = entryGrid.getSelectRows();
			// With no selection or several selected rows, nothing is returned and the form stays
			// open.
			if (selectRows.length == 1){
				DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRYENTITY);
				Map<String, Object> returns = new HashMap<>(2);
				// Grid row indexes match collection indexes because the rows were added in list
				// order. Selecting row 0 returns the default image URL, and selecting row 1
				// returns the URL built from the first path.
				returns.put("logo", collection.get(selectRows[0]).get("picturefield"));
				// The data is handed back before closing so the parent view receives it along with
				// the close.
				this.getView().returnDataToParent(returns);
				this.getView().close();
			}
		}
	}
}
