/*
 * Drives the edit form for one integration-object (metadata schema) record: it fills and adjusts
 * the form on load, validates and prepares the record before save, and handles the follow-up
 * actions of sync, test, index listing, Word export and SQL viewing. On a new record, save derives
 * the primary key from MetaSchemaUtil.getHashId over type, data source and name, so the same
 * triple maps to the same id and a duplicate is caught by an existence check. Sync first asks for
 * confirmation; the actual sync and the versioned history snapshot run in confirmCallBack. Script
 * and SQL buttons open child editors, and closedCallBack writes their returned remark and script
 * back into paired fields, where the "_tag" field holds the script and the plain field holds the
 * remark.
 */
package kd.isc.iscb.formplugin.dc.meta;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.View;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.CustomFunctionUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.meta.doc.ExportMetaXML;
import kd.isc.iscb.platform.core.connector.meta.doc.TypeHandlers;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class MetadataSchemaFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
	/**
	 * Keys of model fields, controls, operation and callback ids, and entity names shared by the
	 * handlers below; each "_tag" key receives the "script" value an editor returns, and its plain
	 * twin receives the "remark".
	 */
	private static final String RESULT_JST_TAG = "result_jst_tag";
	private static final String PARAM_JST_TAG = "param_jst_tag";
	private static final String VIEW_SQL_TAG = "view_sql_tag";
	private static final String GET_SCRIPT = "get_script";
	private static final String PARAM_JST = "param_jst";
	private static final String FIELD = "field";
	private static final String SCRIPT = "script";
	private static final String RESULT_JST = "result_jst";
	private static final String REMARK = "remark";
	private static final String BTN_TEST = "btn_test";
	private static final String SYNC_META_SCHEMA = "sync_meta_schema";
	private static final String REFRESH = "refresh";
	private static final String DB_LINK = "dblink";
	private static final String ISC_DATA_SOURCE = "isc_data_source";
	private static final String FULL_NAME = "full_name";
	private static final String TABLE_NAME = "table_name";
	private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
	private static final String NUMBER = "number";
	private static final String ISC_SCHEMA_ENCRYPT_LOG = "isc_schema_encrypt_log";
	private static final String STATE = "state";
	private static final String GROUP_ID = "group_id";
	private static final String PROP_ENTRYENTITY = "prop_entryentity";
	private static final String VIEW_SQL = "view_sql";
	private static final String FUNCTION_ENTRY = "function_entryentity";
	private static final String FUNCTION_NUMBER = "function_number";
    private static final String CUSTOM_FUNCTION = "custom_function";
	private static final String FUNCTION_DESCRIPTION = "function_description";
	private static final String QUERY_INDEX = "query_index";
	/**
	 * Data types of property rows whose is_encrypt cell setPropEntry makes read-only.
	 */
	private static final Set<String> REFTYPE_LIST = new HashSet<>(4);
	static {
		REFTYPE_LIST.add("REF");
		REFTYPE_LIST.add("SubHeadEntity");
		REFTYPE_LIST.add("ENTRIES");
	}
	
	/**
	 * Turns off the unsaved-change check, so closing the form never asks about pending edits.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e){
		e.setCheckDataChange(false);
		super.beforeClosed(e); 
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Copies the stored SQL into the editor field before binding, so the SQL field that opens
		// the editor shows the saved text; closedCallBack keeps the two in step afterwards.
		getModel().setValue("view_sql_editor", getModel().getValue(VIEW_SQL));
		setButtonState();
	}

	@Override
	public void afterBindData(EventObject e) {
		// Runs after binding, because each step reads or writes model values the binding has just
		// loaded.
		setPropEntry();
		setDefaultTypeWhenIscHub();
		showTipsWhenEvtRscType();
		setDataSource();
	}
	
	private void setDataSource() {
		// A "guide_datasource" custom parameter on the show parameter preselects the data source;
		// a value that comes out as 0 leaves "group" as it is.
		long datasource = D.l(getView().getFormShowParameter().getCustomParams().get("guide_datasource"));
		if(datasource != 0) {
			getView().getModel().setValue("group",datasource);
		}
	}
	
	private void showTipsWhenEvtRscType() {
		// Picks the hint shown under full_name from the current type: EVT_RSC shows the accepted
		// prefix list from getEvtSrcTypeFullNameFormat, SERVICE shows a fixed hint, and any other
		// type hides the hint; propertyChanged calls this again when the type changes.
		if ("EVT_RSC".equals(getModel().getValue("type"))) {
			Tips tips = new Tips();
			tips.setType("text");
			tips.setContent(new LocaleString(
					String.format(ResManager.loadKDString("事件源集成对象全名格式为：%s", "MetadataSchemaFormPlugin_53", 
							"isc-iscb-platform-formplugin", new Object[]{}), getEvtSrcTypeFullNameFormat())
					));
			((TextEdit) getControl(FULL_NAME)).addTips(tips);
		} else if ("SERVICE".equals(getModel().getValue("type"))) {
			Tips tips = new Tips();
			tips.setType("text");
			tips.setContent(new LocaleString("会计事件全名格式为：account_event://[会计事件类型编码]。微服务全名格式为：mservice://[appId.serviceName.methodName或cloudId.appId.serviceName.methodName]。"));
			((TextEdit) getControl(FULL_NAME)).addTips(tips);
		} else {
			((TextEdit) getControl(FULL_NAME)).hideTips();
		}
	}
	
	private void setDefaultTypeWhenIscHub() {
		// Only new records (id <= 0) with a data source selected are affected, so changing the
		// data source of a saved record never rewrites its type.
		long dataSourceId = D.l(getModel().getValue(GROUP_ID));
		if (dataSourceId > 0) {
			DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache(dataSourceId, ISC_DATA_SOURCE);
			long id = D.l(getModel().getValue("id"));
			if (id <= 0) {
				// A data source whose connection_type is "isc_hub" makes the new record default to
				// the event-source type EVT_RSC.
				if ("isc_hub".equals(dataSource.get("connection_type"))) {
					getModel().setValue("type", "EVT_RSC");
				}
			}
		}
	}

	private void setPropEntry() {
		// Walks the property entry by row index, because setEnable addresses cells by that same
		// index.
		DynamicObjectCollection prop_entryentity = getModel().getEntryEntity(PROP_ENTRYENTITY);
		int size = prop_entryentity.size();
		if (size == 0) {
			return;
		}
		for (int i = 0; i < size; i++) {
			DynamicObject dynamicObject = prop_entryentity.get(i);
			String data_type = null;
			if (dynamicObject != null) {
				data_type = dynamicObject.getString("data_type");
			}
			// A null row leaves data_type null, and HashSet.contains(null) is false here, so such
			// a row keeps is_encrypt enabled.
			if (REFTYPE_LIST.contains(data_type)) {
				this.getView().setEnable(Boolean.FALSE, i, new String[] { "is_encrypt" });
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		// Save is validated and prepared in beforeSave and may be cancelled there; View only
		// clears the dirty flag; Refresh puts the bill back into edit status before the page
		// reloads.
		if (e.getSource() instanceof Save) {
			beforeSave(e);

		} else if (e.getSource() instanceof View) {
			// 清除数据变更标记
			getModel().setDataChanged(false);
		}else if(e.getSource() instanceof Refresh){
			// The cast assumes the form was opened with a BillShowParameter.
			BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
			billShowParameter.setBillStatus(BillOperationStatus.EDIT);
		}
	}

	private void beforeSave(BeforeDoOperationEventArgs e) {
		// The type and data source are read before changeIllegalFields, but the name is read after
		// it, so the name used for the hash id is the value written back by that step.
		String type = getModel().getValue("type").toString();
		long dataSourceId = (Long) getModel().getValue(GROUP_ID);
		changeIllegalFields();
		String name = getName(type);
		// 不是更新，验证是否存在
		if (D.l(getModel().getValue("id")) == 0 && !isValid(type, dataSourceId, name)) {
			e.setCancel(true);
		} else {
			// The full-name check only shows a message and does not cancel the save.
			if (D.l(getModel().getValue("id")) == 0 && !isFullNameLegal(D.s(getModel().getValue(FULL_NAME)))) {
			getView().showMessage(ResManager.loadKDString("非特定场景下不建议使用汉字作为集成对象全名。", "MetadataSchemaFormPlugin_1", 
					"isc-iscb-platform-formplugin", new Object[]{}));
			}
			// The entry checks run in order and stop at the first entry that has a repeated key,
			// each cancelling the save; the link check comes last.
			if (CustomFunctionUtil.isEntryDuplicate("event_entryentity", "event_number", getModel(), getView())) {
			e.setCancel(true);
		}else if(CustomFunctionUtil.isEntryDuplicate("param_entryentity", "param_number", getModel(), getView())){
			e.setCancel(true);
		}else if(CustomFunctionUtil.isEntryDuplicate("prop_entryentity", "prop_name", getModel(), getView())){
			e.setCancel(true);
		}else if(CustomFunctionUtil.isEntryDuplicate("op_entryentity", "op_number", getModel(), getView())){
			e.setCancel(true);
		}else if(CustomFunctionUtil.isEntryDuplicate("function_entryentity", "function_number", getModel(), getView())) {
			e.setCancel(true);
	    }else if(CustomFunctionUtil.isEntryDuplicate("function_entryentity", CUSTOM_FUNCTION, getModel(), getView(),
		   ResManager.loadKDString("依赖函数不允许重复，请修改。","MetadataSchemaFormPlugin_2", "isc-iscb-platform-formplugin", new Object[]{}))) {
			e.setCancel(true);
	    }else if(CustomFunctionUtil.isEntryDuplicate("prop_entryentity", "prop_name", getModel(), getView())){
			e.setCancel(true);
		}else if (!hasDatabaseLink(dataSourceId)) {
			e.setCancel(true);
		} else {
			long id = D.l(getModel().getValue("id"));
			// A new record gets its id from the hash of type, data source and name, the same value
			// isValid checked for existence; a saved record keeps its id.
			if (id <= 0) {
				id = MetaSchemaUtil.getHashId(getType(type), dataSourceId, name);
				getModel().setValue("id", id);
				getView().setStatus(OperationStatus.EDIT);
			} else {
				getView().setStatus(OperationStatus.VIEW);
			}
			getModel().setValue("status", "A");
			// 根据连接中是否存在元数据设置同步状态
			if (isEnableSync()) {
				getModel().setValue("is_init", Boolean.FALSE);
				getModel().setValue(STATE, "W");
			} else {
				getModel().setValue("is_init", Boolean.TRUE);
				getModel().setValue(STATE, "Z");
			}
			// Runs after the id is set, so the encryption log is tied to the record id the save
			// will use.
			saveEncryptedFieldsInfo(id);
		}
		}
	}

	private boolean isFullNameLegal(String fullName) {
		// Null passes, an empty string fails, and any character outside 33..127 fails; for example
		// "abc/1" passes, while "a b" fails on the space (32) and a Chinese character fails
		// because it lies above 127.
		if (fullName == null) {
			return true;
		}
		int length = fullName.length();
		for (int i = 0; i < length; i++) {
			char c = fullName.charAt(i);
			if (!isValid(c)) {
				return false;
			}
		}
		return length > 0;
	}

	private static boolean isValid(char c) {
		// Accepts code points 33 to 127: printable ASCII without the space, plus 127.
		return c >= 33 && c <= 127;
	}

	private void saveEncryptedFieldsInfo(long metaDataId) {
		// Compares the is_encrypt flags on the form with the stored ones, collects the changes as
		// prop_name to an on/off label, and writes at most one log record for the whole save.
		Map<String, Object> encryptedFieldsFromView = getEncryptedFieldsFromView();
		Map<String, Object> encryptedFieldsFromDB = getEncryptedFieldsFromDB(metaDataId);
		Map<String, Object> operationKey = new LinkedHashMap<>(12);
		// A null stored map means no record exists with this id yet, so only the properties
		// switched on are logged.
		if (encryptedFieldsFromDB == null) {
			newAndSave(encryptedFieldsFromView, operationKey);
		} else {
			modifyAndSave(encryptedFieldsFromView, encryptedFieldsFromDB, operationKey);
		}
		doSave(operationKey);
	}

	private void doSave(Map<String, Object> operationKey) {
		// Writes nothing when no flag was switched.
		if (operationKey.size() < 1) {
			return;
		}
		IDataModel model = getView().getModel();
		// The full change map goes to "log_tag" as JSON, and a copy passed through StringUtil.trim
		// with 30 goes to "log"; the entry also records the schema key, the current user and the
		// time.
		String s = Json.toString(operationKey, true);
		DynamicObject encryptLog = BusinessDataServiceHelper.newDynamicObject(ISC_SCHEMA_ENCRYPT_LOG);
		encryptLog.set(NUMBER, model.getValue(NUMBER));
		encryptLog.set("name", model.getValue("name"));
		encryptLog.set("schema", model.getDataEntity().getPkValue());
		encryptLog.set("type", ResManager.loadKDString("数据脱敏", "MetadataSchemaFormPlugin_3", "isc-iscb-platform-formplugin", new Object[]{}));
		encryptLog.set("log", StringUtil.trim(s, 30));
		encryptLog.set("log_tag", s);
		encryptLog.set("createtime", new Timestamp(System.currentTimeMillis()));
		encryptLog.set("creator", RequestContext.get().getUserId());
		CommonUtil.check(OperationServiceHelper.executeOperate("save", ISC_SCHEMA_ENCRYPT_LOG,
				new DynamicObject[] { encryptLog }, OperateOption.create()));

	}

	private void modifyAndSave(Map<String, Object> viewFields, Map<String, Object> oldFields,
			Map<String, Object> operationKey) {
		// Loops over the form rows only, so rows removed since the last save are not logged; for
		// example, stored {a:false, b:true} and form {a:true, b:true} log only a as switched on.
		for (Map.Entry<String, Object> v : viewFields.entrySet()) {
			String viewKey = v.getKey();
			boolean viewIsEncrypt = D.x(v.getValue());
			boolean oldIsEncrypt = D.x(oldFields.get(viewKey));
			if (viewIsEncrypt != oldIsEncrypt) {
				operationKey.put(viewKey, getIsEncrypt(viewIsEncrypt));
			}
		}
	}

	private void newAndSave(Map<String, Object> viewFields, Map<String, Object> operationKey) {
		// Records only the properties turned on; for example {a:true, b:false} becomes {a: on
		// label}.
		for (Map.Entry<String, Object> e : viewFields.entrySet()) {
			boolean b = D.x(e.getValue());
			if (b) {
				operationKey.put(e.getKey(), getIsEncrypt(b));
			}
		}
	}

	private String getIsEncrypt(boolean viewIsEncrypt) {
		if (viewIsEncrypt) {
			return ResManager.loadKDString("开启", "MetadataSchemaFormPlugin_4", "isc-iscb-platform-formplugin", new Object[]{});
		} else {
			return ResManager.loadKDString("关闭", "MetadataSchemaFormPlugin_5", "isc-iscb-platform-formplugin", new Object[]{});
		}
	}

	private Map<String, Object> getEncryptedFieldsFromDB(long id) {
		// Loads the stored record straight from the database rather than the form, so the
		// comparison is against what was last saved.
		if (QueryServiceHelper.exists(ISC_METADATA_SCHEMA, id)) {
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
			DynamicObjectCollection prop = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
			return getMetaDataFields(prop);
		}
		return null;
	}

	private Map<String, Object> getEncryptedFieldsFromView() {
		DynamicObjectCollection prop = getModel().getEntryEntity(PROP_ENTRYENTITY);
		return getMetaDataFields(prop);
	}

	private Map<String, Object> getMetaDataFields(DynamicObjectCollection prop) {
		// Keyed by prop_name; when two rows share a name, the later row's flag replaces the
		// earlier one while the key keeps its first position in the map.
		Map<String, Object> encryptedFields = new LinkedHashMap<>(prop.size());
		for (DynamicObject en : prop) {
			String param_number = en.getString("prop_name");
			boolean is_encrypt = en.getBoolean("is_encrypt");
			encryptedFields.put(param_number, is_encrypt);
		}
		return encryptedFields;
	}

	private String getName(String type) {
		if (StringUtil.isEmpty(type)) {
			return null;
		}
		// Table names are lower-cased, so "T_Order" and "t_order" give the same name and therefore
		// the same hash id.
		if ("TABLE".equals(type)) {
			return getModel().getValue(TABLE_NAME).toString().toLowerCase();
		} else {
			return getModel().getValue(FULL_NAME).toString();
		}
	}

	private boolean isValid(String type, long dataSourceId, String name) {
		// Each failed check shows a tip and returns false, and the first failure stops the
		// remaining checks.
		if (StringUtil.isEmpty(type) || dataSourceId == 0 || StringUtil.isEmpty(name)) {
			getView().showTipNotification(ResManager.loadKDString("请将信息填写完整，至少包含类型、数据源、全名或数据表名。", "MetadataSchemaFormPlugin_6", 
					"isc-iscb-platform-formplugin", new Object[]{}));
			return false;
		}
		MetaType metaType = getType(type);
		// Event-source names must begin with one of the prefixes accepted by isNameValid.
		if (metaType == MetaType.EVT_RSC) {
			if (!isNameValid(name)) {
				getView().showTipNotification(
						String.format(
								ResManager.loadKDString(
										"事件源集成对象全名不合法，正确格式应该为：%1$s，而当前全名为：%2$s",
										"MetadataSchemaFormPlugin_54",
										"isc-iscb-platform-formplugin", new Object[] {}),
								getEvtSrcTypeFullNameFormat(),
								name));
				return false;
			}
		}
		// The id a new record would get is computed here, so if a record with that id exists, it
		// has the same type, data source and name.
		Long hashId = MetaSchemaUtil.getHashId(metaType, dataSourceId, name);
		if (QueryServiceHelper.exists(ISC_METADATA_SCHEMA, hashId)) {
			String tip = metaType == MetaType.TABLE ? 
					ResManager.loadKDString("数据表名", "MetadataSchemaFormPlugin_9", "isc-iscb-platform-formplugin", new Object[]{}) : 
						ResManager.loadKDString("全名", "MetadataSchemaFormPlugin_10", "isc-iscb-platform-formplugin", new Object[]{});
			getView().showTipNotification(String.format(ResManager.loadKDString("当前数据源已存在相同类型及%s的元数据。", "MetadataSchemaFormPlugin_55", 
					"isc-iscb-platform-formplugin", new Object[]{}), tip), 2000);
			return false;
		}
		// The ELEMENT type also needs element_type filled in.
		if (MetaType.ELEMENT.name().equals(type)) {
			if (D.s(getModel().getValue("element_type")) == null) {
				getView().showTipNotification(
						ResManager.loadKDString("集成对象为“元素”类型，请填写元素所对应的数据类型。", "MetadataSchemaFormPlugin_13",
								"isc-iscb-platform-formplugin", new Object[] {}));
				return false;
			}
		}
		return hasDatabaseLink(dataSourceId);
	}

	private boolean isNameValid(String name) {
		// Case-sensitive prefix test; for example "isc_service_flow/abc" passes, while "abc" or
		// "ISC_SERVICE_FLOW/abc" fails.
		return name.startsWith("isc_data_source/") || name.startsWith("isc_data_copy_trigger/")
				|| name.startsWith("isc_service_flow/") || name.startsWith("isc_user_defined_event/");
	}

	private boolean hasDatabaseLink(long dataSourceId) {
		// Reads the data source from the database and treats a missing dblink as a reason to block
		// the save.
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, ISC_DATA_SOURCE);
		if (dataSource.get(DB_LINK) == null) {
			getView().showTipNotification(ResManager.loadKDString("数据源管理的系统连接为空，请前往连接管理-数据源管理，为数据源配置连接系统。", 
					"MetadataSchemaFormPlugin_14", "isc-iscb-platform-formplugin", new Object[]{}));
			return false;
		}
		return true;
	}

	private MetaType getType(String type) {
		// An empty type throws here; MetaType.valueOf also throws IllegalArgumentException for any
		// name that is not an exact enum constant.
		if (StringUtil.isEmpty(type)) {
			throw new IllegalArgumentException(ResManager.loadKDString("元数据类型为空，请选择类型!", "MetadataSchemaFormPlugin_15", 
					"isc-iscb-platform-formplugin", new Object[]{}));
		}
		return MetaType.valueOf(type);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operationKey = evt.getOperateKey();

		// Handles the result of each operation by its key; "syncmetaschema" only opens the
		// confirmation, and the sync itself runs in confirmCallBack.
		if ("syncmetaschema".equals(operationKey)) {

			syncMetadata(evt);

		} else if ("test".equals(operationKey)) {
			test();
		} else if (operationKey.equals("save")) {
			setButtonState();
		} else if (operationKey.equals("relation_query")) {
			relationQuery();
		} else if (operationKey.equals("encryptlog")) {
			showEncryptlogList();
		} else if ("view_evt_src".equals(operationKey)) {
			showEvtSrcSchema();
		}else if("query_index".equals(operationKey)){
			showIndex();
		}else if ("exportword".equals(operationKey)) {
			try {
				// Exports the stored record loaded by id, so edits not yet saved do not appear in
				// the document; any failure is shown as an error dialog.
				Object id = getModel().getValue("id");
				DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
				new ExportMetaXML(meta, TypeHandlers.buildInfo(meta)).export(getView());
			} catch (Exception e) {
				FormOpener.showErrorMessage(getView(), e);
			}
		}
		else if("show_sql".equals(operationKey))  {
			// Opens the SQL editor read-only and modal with the same remark, script and field
			// parameters that the editable path in click passes.
			HashMap<String, Object> params = new HashMap<>();
			params.put("remark", getModel().getValue(VIEW_SQL));
			params.put("script", getModel().getValue("view_sql_tag"));
			params.put(FIELD, VIEW_SQL);
			FormOpener.showStatusForm(this, "isc_sql_editor", ResManager.loadKDString("SQL查看", "MetadataSchemaFormPlugin_16", "isc-iscb-platform-formplugin", new Object[]{}), params,
					OperationStatus.VIEW, ShowType.Modal);
		}
	}
	private void showIndex(){
		Object obj_table = getView().getModel().getValue(TABLE_NAME);
		// A null or empty table name stops the query with an error.
		if(obj_table==null||"".equals(obj_table)){
			getView().showErrorNotification(ResManager.loadKDString("当前集成对象的数据表为空。", "MetadataSchemaFormPlugin_17", "isc-iscb-platform-formplugin", new Object[]{}));
		}else{
			queryIndex(obj_table);
		}
		
	}
	private void queryIndex(Object table){
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(this.getModel().getValue(GROUP_ID), ISC_DATA_SOURCE);
		// The license push is undone in finally, and try-with-resources closes the connection,
		// even when the lookup throws.
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper connectionWrapper = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))){
			ConnectionFactory cf = connectionWrapper.getFactory();
			if(cf instanceof JdbcConnectionFactory){
				JdbcConnectionFactory factory = (JdbcConnectionFactory)connectionWrapper.getFactory();
				String table_name = StringUtil.toLowerCase(table.toString());
				Map<String, Index> indexMap = factory.getIndexInfo((JdbcConnectionWrapper)connectionWrapper, table_name);
				// Repeats the lookup with the upper-cased name when the lower-cased one finds
				// nothing, to cover databases that store unquoted identifiers in upper case.
				if (indexMap.isEmpty()) {
					indexMap = factory.getIndexInfo((JdbcConnectionWrapper)connectionWrapper, StringUtil.toUpperCase(table_name));
				}
				Map<String, Object> params = new HashMap<>();
				params.put("content", getTableIndex(indexMap));
				FormOpener.showForm(this, "isc_text_content_dialog", table.toString(), params, null);
			}else {
				getView().showErrorNotification(ResManager.loadKDString("当前集成对象的连接类型不支持获取数据表的索引。", "MetadataSchemaFormPlugin_18", "isc-iscb-platform-formplugin", new Object[]{}));
			}
		}catch (Exception e) {
			// Any failure, including a failure to connect, is shown as a tip with the exception
			// message.
			getView().showTipNotification(e.getMessage());
		}finally {
			ConnectionManager.popResLicense();
		}
		
	}
	
	private String getTableIndex(Map<String, Index> map){
		// Builds one block per index: a unique or plain index label with the index name, a column
		// label, each column key on its own tab-indented line, then a blank line; a unique index
		// pk_t on id yields the unique label plus "pk_t\n", the column label, "\n\tid\n\n".
		StringBuilder sbuilder = new StringBuilder();
		for (Map.Entry<String, Index> indexEntry : map.entrySet()) {
			Index index = indexEntry.getValue();
			List<Pair<String, String>> list = index.getColumns();
			String unique = index.isUnique() ? ResManager.loadKDString("唯一索引：", "MetadataSchemaFormPlugin_19", "isc-iscb-platform-formplugin", new Object[]{}) : ResManager.loadKDString("索引：", "MetadataSchemaFormPlugin_20", "isc-iscb-platform-formplugin", new Object[]{});
			sbuilder.append(unique).append(index.getIndexName()).append('\n');
			sbuilder.append(ResManager.loadKDString("列名：", "MetadataSchemaFormPlugin_21", "isc-iscb-platform-formplugin", new Object[]{}));
			for (Pair<String, String> p : list) {
				sbuilder.append('\n').append('\t').append(p.getKey());
			}
			sbuilder.append('\n').append('\n');
		}
		return sbuilder.toString();
	}
	
	
	private void showEvtSrcSchema() {
		try {
			String fullname = D.s(getModel().getValue(FULL_NAME));
			// The full name must contain a slash in the form entity/number; otherwise the error is
			// raised and shown by the catch below.
			if (fullname == null || !fullname.contains("/")) {
				throw new IscBizException(String.format(ResManager.loadKDString("事件源全名不合法,正确格式应该为【元数据编码/数据编码】,而当前全名为：%s", 
						"MetadataSchemaFormPlugin_56", "isc-iscb-platform-formplugin", new Object[]{}), fullname));
			}
			String[] split = fullname.split("/");
			String entity = split[0];
			// The number is everything after the first slash, so "isc_service_flow/a/b" gives
			// entity "isc_service_flow" and number "a/b".
			String number = fullname.substring(entity.length() + 1);
			long srcSchemaId = getSrcSchemaId(number, EntityMetadataCache.getDataEntityType(entity));
			// A data source opens as a view, and other entities open in a tab.
			if (entity.equals(ISC_DATA_SOURCE)) {
				FormOpener.showView(this, entity, srcSchemaId);
			} else {
				FormOpener.showTabView(this, entity, srcSchemaId);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}
	
	public static long getSrcSchemaId(String number, MainEntityType entityType) {
		// Checks for existence before loading, so a missing number raises IscBizException naming
		// the entity's display name and the number instead of returning nothing.
		QFilter qFilter = new QFilter(NUMBER, "=", number);
		QFilter[] qFilters = new QFilter[] { qFilter };
		if (QueryServiceHelper.exists(entityType.getName(), qFilters)) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(entityType.getName(), "id", qFilters);
			return obj.getLong("id");
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("%1$s找不到编码为%2$s的数据",
					"MetadataSchemaFormPlugin_57", "isc-iscb-platform-formplugin", new Object[] {}), 
					entityType.getDisplayName(),
					number));
		}
	}

	private void syncMetadata(AfterDoOperationEventArgs evt) {

		// Refuses to sync while number, full_name or, for tables, table_name starts or ends with a
		// space; saving writes these fields back through changeIllegalFields.
		if (isIllegalFields(getModelFields())) {
			getView().showErrorNotification(ResManager.loadKDString("该对象不支持同步，原因：赋值不合法，含有空字符开头或结尾。解决办法：点击保存，系统会为自动更正相应字段", 
					"MetadataSchemaFormPlugin_25", "isc-iscb-platform-formplugin", new Object[]{}));
			return;
		}
		// isDataSourceExists returns true when the stored data source has no connection, so true
		// here means the sync is blocked.
		if (isDataSourceExists()) {
			getView().showTipNotification(
					ResManager.loadKDString("数据源管理的系统连接已不存在", "MetadataSchemaFormPlugin_26", 
							"isc-iscb-platform-formplugin", new Object[]{}));
			return;
		}
		// The callback id must match the one confirmCallBack checks.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("syncmetaschema", this);
		getView().showConfirm(ResManager.loadKDString("此操作将覆盖当前元数据信息，并同步新增（但不覆盖）所引用的数据模型，可能影响到正在运行的方案，正式环境请谨慎操作。是否继续同步？", 
				"MetadataSchemaFormPlugin_27", "isc-iscb-platform-formplugin", new Object[]{}), MessageBoxOptions.YesNo,
				confirmCallBacks);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Runs the sync only when the user answers Yes to the syncmetaschema confirmation.
		if (StringUtils.equals("syncmetaschema", e.getCallBackId())) {
			if (e.getResult() == MessageBoxResult.Yes) {
				Object id = getModel().getValue("id");
				try {
					// Syncs by the saved id, then stores a versioned snapshot of the record with
					// saveHistories.
					MetaSchemaUtil.syncMetaSchema(id);
					// 同步历史保存
					saveHistories(BusinessDataServiceHelper.loadSingleFromCache(id, ISC_METADATA_SCHEMA));
					getView().showSuccessNotification(ResManager.loadKDString("同步元数据模型成功。", "MetadataSchemaFormPlugin_28", 
							"isc-iscb-platform-formplugin", new Object[]{}));
					getView().setStatus(OperationStatus.VIEW);
					// The show parameter is cached before refresh is invoked, so the reload uses
					// the parameter as it stands at that point.
					getView().cacheFormShowParameter();
					getView().invokeOperation(REFRESH);
				} catch (Throwable err) {
					FormOpener.showErrorMessage(getView(),
							String.format(ResManager.loadKDString("请检查集成对象信息，错误信息：%s", 
							"MetadataSchemaFormPlugin_58", "isc-iscb-platform-formplugin", new Object[]{}), err.getMessage()),
							ShowStackTraceUtil.getErrorMsg(err));
				}
			}
		}
	}

	private void test() {
		Object type = getModel().getValue("type");
		String paramStr = null;
		// STRUCT objects cannot be tested.
		if ("STRUCT".equals(type)) {
			getView().showErrorNotification(ResManager.loadKDString("本对象不支持测试。", "MetadataSchemaFormPlugin_33", 
					"isc-iscb-platform-formplugin", new Object[]{}));
		} else {
			Object id = getModel().getValue("id");
			// SERVICE and QUERY need a saved record, because the sample inputs are built from the
			// stored parameter rows rather than the form, so unsaved parameter edits are not
			// included.
			if ("SERVICE".equals(type) || "QUERY".equals(type)) {
				if (D.l(id) <= 0) {
					getView().showTipNotification(String.format(ResManager.loadKDString("集成对象id为：%s，该数据不存在或已被删除。", 
							"MetadataSchemaFormPlugin_59", "isc-iscb-platform-formplugin", new Object[]{}), id));
					return;
				}
				DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
				DynamicObjectCollection paramEntryentity = meta.getDynamicObjectCollection("param_entryentity");
				Map<String, Object> inputs = new LinkedHashMap<>(paramEntryentity.size());
				for (DynamicObject paramEntry : paramEntryentity) {
					// Lower-cases the parameter type so getDefaultValue can match it; for example
					// rows (name, String) and (age, Integer) give {"name":"","age":0}.
					String paramType = paramEntry.getString("param_type").toLowerCase();
					String paramNumber = paramEntry.getString("param_number");
					Object defaultValue = getDefaultValue(paramType);
					inputs.put(paramNumber, defaultValue);
				}
				// Pretty printing with null values kept shows every parameter, and the tab
				// indentation is replaced with four spaces; other types pass null inputs.
				paramStr = JSON.toJSONString(inputs, SerializerFeature.PrettyFormat,
						SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
			}
			Map<String, Object> params = new HashMap<>();
			params.put("id", id);
			params.put("inputs", paramStr);
			FormOpener.showForm(this, "isc_metadata_test",
					ResManager.loadKDString("集成对象测试", "MetadataSchemaFormPlugin_32", "isc-iscb-platform-formplugin", new Object[]{}),
					params, null);
		}
	}

	public static void saveHistories(DynamicObject obj) {
		// Saves a snapshot of the record as isc_res_history under operate_key "syncmetaschema":
		// "res_content" holds the literal "...", and "res_content_tag" holds the full JSON of the
		// record.
		String json = Json.toString(DynamicObjectUtil.object2Map(obj), true);
		DynamicObject histories = BusinessDataServiceHelper.newDynamicObject("isc_res_history");
		histories.set("res_type", obj.getDataEntityType().getName());
		histories.set("operate_key", "syncmetaschema");
		histories.set("res_number", obj.get(NUMBER));
		histories.set("res_name", obj.getString("name"));
		histories.set("created_time", new Timestamp(System.currentTimeMillis()));
		histories.set("operator", D.l(RequestContext.get().getUserId()));
		histories.set("res_content", "...");
		histories.set("res_content_tag", json);
		histories.set("resid", obj.getPkValue());
		// The version is one above the highest stored for this record id.
		histories.set("version", getVersion(obj.getPkValue()));
		SaveServiceHelper.save(new DynamicObject[] { histories });
	}

	private static Object getVersion(Object pkValue) {
		// Opens its own connection on the "ISCB" route and closes it in finally; for example,
		// stored versions 1 to 3 give 4.
		Connection cn = TX.getConnection("ISCB", false);
		try {
			String sql = "SELECT MAX(fversion) FROM t_iscb_res_history WHERE fres_id=?";
			int version = D
					.i(DbUtil.executeScalar(cn, sql, Collections.singletonList(pkValue), Collections.singletonList(-5)));
			return version + 1;
		} finally {
			DbUtil.close(cn);
		}
	}
	
	private void showEncryptlogList() {
		// Lists the encryption log entries whose "schema" equals this record's key, compared as a
		// string.
		String pkValue = D.s(getView().getModel().getDataEntity().getPkValue());
		FormOpener.showList(this, ISC_SCHEMA_ENCRYPT_LOG, new QFilter("schema", "=", pkValue));
	}

	private Object getDefaultValue(String dataType) {
		// Expects a lower-cased type name; integer, int and long all give the Integer 0, datetime
		// gives the current time, and boid or any unknown type gives null.
		switch (dataType) {
		case "string":
		case "ml_string":
			return "";
		case "boolean":
			return Boolean.FALSE;
		case "bigdecimal":
			return BigDecimal.ZERO;
		case "integer":
		case "int":
		case "long":
			return 0;
		case "boid":
			return null;
		case "datetime":
			return new Date();
		case "map":
		case "java.util.map":
		case "java.util.hashmap":
			return Collections.emptyMap();
		case "list":
		case "java.util.list":
			return Collections.emptyList();
		case "set":
		case "java.util.set":
			return Collections.emptySet();
		default:
			return null;
		}
	}

	private void relationQuery() {
		// Needs both the data source and this record's number.
		long dataSourceId = D.l(getModel().getValue(GROUP_ID));
		String dataSchema = D.s(getModel().getValue(NUMBER));
		if (dataSourceId == 0) {
			getView().showTipNotification(ResManager.loadKDString("数据源为空。", "MetadataSchemaFormPlugin_35", 
					"isc-iscb-platform-formplugin", new Object[]{}));
			return;
		}
		if (StringUtils.isEmpty(dataSchema)) {
			getView().showTipNotification(ResManager.loadKDString("当前集成对象编码为空。", "MetadataSchemaFormPlugin_36", 
					"isc-iscb-platform-formplugin", new Object[]{}));
			return;
		}
		// Finds records of the same data source with a property row whose data_schema equals this
		// number, i.e. the objects that refer to this one.
		QFilter qFilter = new QFilter("group", "=", dataSourceId).and(new QFilter("prop_entryentity.data_schema", "=", dataSchema));
		FormOpener.openBillList(this, ISC_METADATA_SCHEMA, "isc_related_metadata",
				ResManager.loadKDString("关联集成对象", "MetadataSchemaFormPlugin_37", "isc-iscb-platform-formplugin", new Object[]{}),
				Collections.singletonList(qFilter));
	}

	private boolean isDataSourceExists() {
		// Reads the stored record and its data source, loading only the dblink field, and returns
		// true when that link is null, which means the link is missing.
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"), ISC_METADATA_SCHEMA);
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(meta.get(GROUP_ID), ISC_DATA_SOURCE, DB_LINK);
		return dataSource.get(DB_LINK) == null;
	}

	private void changeIllegalFields() {
		Map<String, String> modelFields = getModelFields();
		// Writes values back only when at least one of them starts or ends with a space; each
		// value goes through D.s on the way.
		if (isIllegalFields(modelFields)) {
			getModel().setValue(NUMBER, D.s(modelFields.get(NUMBER)));
			getModel().setValue(FULL_NAME, D.s(modelFields.get(FULL_NAME)));
			// A third entry exists only for the TABLE type, so only then is table_name written
			// back.
			if (modelFields.size() > 2) {
				getModel().setValue(TABLE_NAME, D.s(modelFields.get(TABLE_NAME)));
			}
		}
	}

	private Map<String, String> getModelFields() {
		// Collects number and full_name, plus table_name when the type is TABLE, for the space
		// check.
		String number = getView().getModel().getValue(NUMBER).toString();
		String full_name = getView().getModel().getValue(FULL_NAME).toString();
		Map<String, String> checkFields = new HashMap<>();
		checkFields.put(NUMBER, number);
		checkFields.put(FULL_NAME, full_name);
		if ("TABLE".equals(getView().getModel().getValue("type"))) {
			String table_name = getView().getModel().getValue(TABLE_NAME).toString();
			checkFields.put(TABLE_NAME, table_name);
		}
		return checkFields;
	}

	private boolean isIllegalFields(Map<String, String> checkFields) {
		// Tests only the space character, not tabs or other whitespace; " abc" is illegal, while
		// "abc" and "" are not.
		for (String checkFieldValue : checkFields.values()) {
			if (checkFieldValue.startsWith(" ") || checkFieldValue.endsWith(" ")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The property grid reports hyperlink clicks on its data_schema column, and the two script
		// buttons and the SQL field report clicks.
		EntryGrid entryGrid = this.getView().getControl(PROP_ENTRYENTITY);
		entryGrid.addHyperClickListener(this);

		addClickListeners("btn_param_script", "btn_result_script", VIEW_SQL + "_editor"); // 点击事件
	}

	/******************************** 数据模型超链事件 ****************************************/

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Reacts only to data_schema cells on a real row (index >= 0).
		if ("data_schema".equals(evt.getFieldName()) && evt.getRowIndex() >= 0) {
			Object dataSourceId = getModel().getValue(GROUP_ID);
			// Reads the row from the data entity, so the row index from the grid event selects the
			// matching entry.
			DynamicObjectCollection collection = getModel().getDataEntity(true)
					.getDynamicObjectCollection(PROP_ENTRYENTITY);
			DynamicObject entry = collection.get(evt.getRowIndex());
			String dataType = entry.getString("data_type");
			String dataSchema = entry.getString("data_schema");
			openRefMeta(this, dataSourceId, dataSchema, dataType);

		}
	}

	/**
	 * 打开引用的元数据
	 */
	public static void openRefMeta(AbstractFormPlugin form, Object dataSourceId, String dataSchema, String dataType) {
		// A data type containing "meta" means data_schema holds a record id; otherwise it holds a
		// number looked up within the given data source.
		if (dataType.contains("meta")) {
			if (QueryServiceHelper.exists(ISC_METADATA_SCHEMA, D.l(dataSchema))) {
				FormOpener.showTabView(form, ISC_METADATA_SCHEMA, D.l(dataSchema));
			} else {
				form.getView().showErrorNotification(
						String.format(ResManager.loadKDString("找不到id为[%s]的集成对象，请重新同步当前对象", "MetadataSchemaFormPlugin_60",
								"isc-iscb-platform-formplugin", new Object[] {}), dataSchema));
			}
		} else {
			QFilter qFilter = new QFilter("group", "=", D.l(dataSourceId)).and(NUMBER, "=", dataSchema);
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(ISC_METADATA_SCHEMA, "id", new QFilter[] { qFilter });
			if (obj != null) {
				FormOpener.showTabView(form, ISC_METADATA_SCHEMA, obj.getPkValue());
			} else {
				// The data source is loaded only to put its number into the not-found message.
				DataSource dataSource = DataSource.get(D.l(dataSourceId));
				form.getView()
						.showErrorNotification(String.format(
								ResManager.loadKDString("数据源[%1$s]中找不到number为[%2$s]的元数据",
										"MetadataSchemaFormPlugin_61", "isc-iscb-platform-formplugin", new Object[] {}),
								dataSource.getNumber(), dataSchema));
			}
		}
	}

	private void setButtonState() {
		// Sync, refresh and test need a saved record, so they stay disabled until the record has
		// an id.
		if (D.l(getView().getModel().getValue("id")) != 0) {
			getView().setEnable(Boolean.TRUE, new String[] { SYNC_META_SCHEMA });
			getView().setEnable(Boolean.TRUE, new String[] { REFRESH });
			getView().setEnable(Boolean.TRUE, new String[] { BTN_TEST });
		} else {
			getView().setEnable(Boolean.FALSE, new String[] { SYNC_META_SCHEMA });
			getView().setEnable(Boolean.FALSE, new String[] { REFRESH });
			getView().setEnable(Boolean.FALSE, new String[] { BTN_TEST });
		}

		// State "Z", set by beforeSave when the connection reports no metadata, hides the sync
		// button.
		getView().setVisible(!"Z".equals(getModel().getValue(STATE)), new String[] { SYNC_META_SCHEMA });
		// Export and index query are shown only when the form was not opened to add a new record,
		// and the index query only for TABLE or ENTITY types.
		if (getView().getFormShowParameter() != null
				&& !OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
			getView().setVisible(Boolean.TRUE, new String[] { "exportword" });
			getView().setVisible("TABLE".equals(getModel().getValue("type"))
					|| "ENTITY".equals(getModel().getValue("type")), new String[] { QUERY_INDEX });
		}

	}

	private boolean isEnableSync() {
		// Asks the connection factory whether metadata exists for this full name and type; the
		// license push is undone in finally.
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(getModel().getValue(GROUP_ID), ISC_DATA_SOURCE);
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper connectionWrapper = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))) {
			ConnectionFactory factory = connectionWrapper.getFactory();
			return factory.hasMetaData(D.s(getModel().getValue(FULL_NAME)), D.s(getModel().getValue("type")),
					connectionWrapper);
		} catch (Exception e) {
			// On any error the tip is shown and false is returned, so the save goes on with state
			// "Z".
			getView().showTipNotification(e.getMessage());
		} finally {
			ConnectionManager.popResLicense();
		}
		return false;

	}

	/******************************** 控件点击事件处理 ****************************************/

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		// Each editor gets the stored remark, the script, the field it edits, the bill status, the
		// entry numbers as context variables with completion tips, and an env key; its return
		// comes back through GET_SCRIPT to setScript.
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (src instanceof Button) {
			String key = ((Button) src).getKey();

			if ("btn_result_script".equals(key)) {
				params.put(REMARK, getModel().getValue(RESULT_JST));
				params.put(SCRIPT, getModel().getValue(RESULT_JST_TAG));
				params.put(FIELD, RESULT_JST);
				setBillStatus(params);
				Pair<List<String>, List<Map<String, Object>>> innervarPair = getEntryOfInnerVar("result_entryentity", "result_number",
						"result_remark");
				params.put("context_variables", innervarPair.getA());
				params.put("dynamic_tips", innervarPair.getB());
				params.put("env", "meta_service_result");
				FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "MetadataSchemaFormPlugin_43", 
						"isc-iscb-platform-formplugin", new Object[]{}), params, GET_SCRIPT);
			} else if ("btn_param_script".equals(key)) {
				params.put(REMARK, getModel().getValue(PARAM_JST));
				params.put(SCRIPT, getModel().getValue(PARAM_JST_TAG));
				params.put(FIELD, PARAM_JST);
				setBillStatus(params);
				// 获取参数列表的数据
				Pair<List<String>, List<Map<String, Object>>> innervarPair = getEntryOfInnerVar("param_entryentity", "param_number",
						"param_remark");
				params.put("context_variables", innervarPair.getA());
				params.put("dynamic_tips", innervarPair.getB());
				params.put("env", "meta_service_param");
				FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "MetadataSchemaFormPlugin_43", 
						"isc-iscb-platform-formplugin", new Object[]{}), params, GET_SCRIPT);
			}
		} else if (src instanceof FieldEdit) {
			String key = ((FieldEdit) src).getKey();
			// The SQL field opens the SQL editor with callback "get_sql", which closedCallBack
			// handles.
			if ((VIEW_SQL + "_editor").equals(key)) {
				params.put(REMARK, getModel().getValue(VIEW_SQL));
				params.put(SCRIPT, getModel().getValue(VIEW_SQL_TAG));
				params.put(FIELD, VIEW_SQL);
				FormOpener.showForm(this, "isc_sql_editor",  ResManager.loadKDString("SQL编辑", "MetadataSchemaFormPlugin_44", "isc-iscb-platform-formplugin", new Object[]{}), params, "get_sql");
			}
		}
	}
	
	/**
	 * 获取内置变量List;获取前缀提示List
	 * @return  Pair<List<String>, List<Map<String, Object>>>
	 */
	private Pair<List<String>, List<Map<String, Object>>> getEntryOfInnerVar(String entryName, String fieldName, String fieldDescName){
		Map<String, Object> tip;
		int entrySize = this.getView().getModel().getEntryRowCount(entryName);
		List<String> innerVars = new ArrayList<>(entrySize);
		List<Map<String, Object>> tips = new ArrayList<>(entrySize); 
		for (int i = 0; i < entrySize; i++) {
			DynamicObject entry = this.getView().getModel().getEntryRowEntity(entryName, i);
			String field = entry.getString(fieldName);
			String fieldDesc = entry.getString(fieldDescName);;
			innerVars.add(field);
			tip = new HashMap<>();
			String descMark = "";
			if("param_entryentity".equals(entryName)) {
				descMark = ResManager.loadKDString("参数", "MetadataSchemaFormPlugin_45", "isc-iscb-platform-formplugin", new Object[]{});
			}else {
				descMark = ResManager.loadKDString("结果", "MetadataSchemaFormPlugin_46", "isc-iscb-platform-formplugin", new Object[]{});
			}
			tip.put("title",field + " // " + descMark +(StringUtils.isNotBlank(fieldDesc)?" - "+fieldDesc:""));
			tip.put("text", field);
			tips.add(tip);
		}
		return new Pair<>(innerVars, tips);
	}
	
	private void setBillStatus(HashMap<String, Object> params){
		// Passes the current bill status to the editor; the cast assumes a bill show parameter.
		BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		params.put("billStatus", billShowParameter.getBillStatus());
	}

	/******************************** 关闭子页面回调处理 ****************************************/

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// A null return value, meaning the editor closed without returning data, changes nothing.
		String action = e.getActionId();

		if (GET_SCRIPT.equals(action)) {
			setScript(e);
		} else if ("get_sql".equals(action)){
		   @SuppressWarnings("unchecked")
	       Map<String, Object> params = (Map<String, Object>) e.getReturnData();
	       if(params!=null){
	           // The returned remark also goes into view_sql_editor, mirroring what beforeBindData
	           // does on load.
	           getModel().setValue(VIEW_SQL, params.get(REMARK));
	           getModel().setValue(VIEW_SQL_TAG, params.get(SCRIPT));
	           getModel().setValue("view_sql_editor", params.get(REMARK));
	           this.getView().updateView();
	       }
		} 
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Only the first added row's index is used, so when several rows arrive in one event only
		// that row is marked.
		if (e.getRowDataEntities().length <= 0) {
			return;
		}
		int index = e.getRowDataEntities()[0].getRowIndex();
        // Rows added by hand in the property or event entry are flagged as customised; the message
        // in propertyChanged says this flag keeps a row from being overwritten by a later sync.
        if(e.getEntryProp().getName().equals("prop_entryentity")){
            getModel().setValue("prop_customize",Boolean.TRUE,index);
        }else if(e.getEntryProp().getName().equals("event_entryentity")){
            getModel().setValue("event_customize",Boolean.TRUE,index);
        }
	}

	/**
	 * 填充脚本数据
	 */
	@SuppressWarnings("unchecked")
	private void setScript(ClosedCallBackEvent evt) {
		// Routes the editor's return by the "field" it carries back, and an unknown field or a
		// null return changes nothing.
		Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
		if (params != null) {
			if (PARAM_JST.equals(params.get(FIELD))) {
				getModel().setValue(PARAM_JST, params.get(REMARK));
				getModel().setValue(PARAM_JST_TAG, params.get(SCRIPT));
				this.getView().updateView();
			} else if (RESULT_JST.equals(params.get(FIELD))) {
				getModel().setValue(RESULT_JST, params.get(REMARK));
				getModel().setValue(RESULT_JST_TAG, params.get(SCRIPT));
				this.getView().updateView();
			}
		}
	}
    
    /******************************** 数据模型属性改变事件 ****************************************/

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        
        // With state "S", a single-row change to prop_name, is_primary_key or required on a row
        // not flagged as customised shows a warning; the row number shown is 1-based, so index 2
        // reads as row 3.
        if("S".equals(getModel().getValue(STATE))
            && changeSet.length == 1
            && ("prop_name".equals(proName)
                || "is_primary_key".equals(proName)
                || "required".equals(proName))){
            DynamicObject dynamicObject = changeSet[0].getDataEntity();
            if(!D.x(dynamicObject.get("prop_customize"))){
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("属性分录第 %1$s 行编码为： %2$s 的数据属性值 [ %3$s ] 已被修改，但未勾选“自定义”标识；"
                        + "如需确保再次同步元数据时不会覆盖本次修改，请在保存前勾选对应分录行属性的“自定义”标识。",
                       "MetadataSchemaFormPlugin_62", "isc-iscb-platform-formplugin", new Object[]{}), changeSet[0].getRowIndex()+1,
                       dynamicObject.get("prop_name"),
                       e.getProperty().getDisplayName()));
            }
        }
        // Picking a dependent function copies its number into the same row; clearing the field
        // gives a null new value and is skipped.
        if(CUSTOM_FUNCTION.equals(proName) && changeSet.length==1 && changeSet[0].getNewValue()!=null) {
            DynamicObject row = getModel().getEntryRowEntity("function_entryentity", changeSet[0].getRowIndex());
            DynamicObject function = (DynamicObject)changeSet[0].getNewValue();
            row.set(FUNCTION_NUMBER, function.getString("number"));
            this.getView().updateView();
        }
        if(CUSTOM_FUNCTION.equals(proName) || FUNCTION_NUMBER.equals(proName)
            || FUNCTION_DESCRIPTION.equals(proName)) {
            CustomFunctionUtil.checkFunctionNoNull(e, this.getView());
        }
        // Changing the data source or the type re-runs the default-type and hint logic that runs
        // on load.
        if ("group".equals(proName)) {
        	setDefaultTypeWhenIscHub();
        }
        if ("type".equals(proName)) {
        	showTipsWhenEvtRscType();
        }
    }

	private static String getEvtSrcTypeFullNameFormat() {
		// The four prefixes listed here are the same ones isNameValid accepts.
		return ResManager.loadKDString(
				"isc_data_source/[数据源编码]；isc_data_copy_trigger/[启动方案编码]；isc_service_flow/[服务流程编码]；isc_user_defined_event/[自定义编码]",
				"MetadataSchemaFormPlugin_52", "isc-iscb-platform-formplugin", new Object[] {});
	}
}
