/*
 * Lets a message-queue bill form fill its "fields" grid from the chosen integration object's
 * schema, and suggests a unique name and number once a message queue is picked. Auto-fill runs in
 * two steps: the auto_fill operation only asks for confirmation, and confirmCallBack does the
 * filling when the user answers Yes. Double-clicking a field cell opens a property tree, and
 * closedCallBack writes the chosen properties back into the same grid. Choosing a message queue
 * triggers propertyChanged, which builds a name and number with a random suffix that no existing
 * record already uses.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.BatchSelectorsUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

public class AbstractBillDataFormPlugin extends AbstractMqFormPlugin implements ClickListener, CellClickListener {
	private static final String NUMBER = "number";
	private static final String DATA_TYPE = "data_type";
	private static final String OP_AUTO_FILL = "auto_fill";
	private static final String FIELD = "field";
	public static final String FIELDS_ENTRY = "fields";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The "field" key gets a click listener, and the fields grid gets cell events so that
		// cellDoubleClick can open the property picker.
		addClickListeners(new String[] { FIELD });
		final EntryGrid selectors = getView().getControl(FIELDS_ENTRY);
		selectors.addCellClickListener(this);// 点击行事件，支持双击事件
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final String operateKey = args.getOperateKey();
		// Nothing is filled here; the confirm box reuses the operation key as its callback id, and
		// confirmCallBack matches on that id.
		if (OP_AUTO_FILL.equals(operateKey)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_AUTO_FILL, this);
			getView().showConfirm(ResManager.loadKDString("自动填充将覆盖已选择字段，确认继续？", "AbstractBillDataFormPlugin_0",
					"isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Calling the base class first keeps its "disable" confirmation working, because both
		// dialogs pass through this one method.
		super.confirmCallBack(messageBoxClosedEvent);
		final MessageBoxResult result = messageBoxClosedEvent.getResult();
		if (MessageBoxResult.Yes == result && OP_AUTO_FILL.equals(messageBoxClosedEvent.getCallBackId())) {
			long metaId = D.l(getModel().getValue("meta_data_id"));
			// D.l gives 0 when no integration object is set, so the user gets a tip and the grid
			// is left as it was.
			if (metaId != 0L) {
				autoFillFields(metaId);
			} else {
				getView()
						.showTipNotification(ResManager.loadKDString("请先选择集成对象!", "AbstractBillDataFormPlugin_1",
								"isc-iscb-platform-formplugin", new Object[0]));
			}
		}
	}

	private void autoFillFields(long metaId) {
		DynamicObjectCollection fieldEntries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(FIELDS_ENTRY);
		// Clearing first makes the result replace the existing rows rather than add to them, as
		// the confirm text warns.
		fieldEntries.clear();
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
		DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
		for (DynamicObject item : properties) {
			String data_type = item.getString(DATA_TYPE);
			// Properties of type ENTRIES get no row, so only plain properties become fields.
			if ("ENTRIES".equals(data_type)) {
				continue;
			}
			DynamicObject entry = fieldEntries.addNew();
			entry.set(FIELD, item.getString("prop_name"));
			entry.set(DATA_TYPE, data_type);
			entry.set("description", item.getString("prop_label"));
		}
		// The rows were added straight to the data entity's collection, so the grid has to be
		// refreshed explicitly to show them.
		getView().updateView(FIELDS_ENTRY);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// 选择属性结束
		if ("get_property".equals(action)) {
			// The property tree returns its selection under the action id given in
			// cellDoubleClick, and BatchSelectorsUtil puts it into the fields grid.
			BatchSelectorsUtil.setSelectors(evt.getReturnData(), this.getView(), FIELDS_ENTRY);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String name = e.getProperty().getName();
		// The event is handled only when exactly one value changed and the new value is not null,
		// so clearing the queue keeps the current name and number.
		if (name.equals("message_queue") && (e.getChangeSet().length == 1) && (e.getChangeSet()[0].getNewValue()
				) != null) {
			// The selected object's entity type name is used as the form id for reloading the
			// queue record by its id.
			String formId = (((DynamicObject)e.getChangeSet()[0].getNewValue()).getDataEntityType().getName());
			generateDefaultValue(formId);
		}
	}

	private void generateDefaultValue(String formId) {
		Object messageQueueId = getModel().getValue("message_queue_id");
		// An empty id or an id of 0 means no queue is loaded, so the name and number are left
		// unchanged.
		if (messageQueueId != null && (Long.parseLong(messageQueueId.toString()) != 0L)) {
			DynamicObject messageQueue = BusinessDataServiceHelper.loadSingleFromCache(messageQueueId, formId);
			String name = messageQueue.getString("name");
			String number = messageQueue.getString(NUMBER);
			String randVarName = getAndCheckVarName(number);
			// Name and number share the same suffix, e.g. number MQ01 with suffix S gives MQ01_S,
			// and the name gets _S as well.
			number = number + '_' + randVarName;
			name = name + '_' + randVarName;
			getModel().setValue("name", name);
			getModel().setValue(NUMBER, number);
		}
	}

	private String getAndCheckVarName(String number) {
		String randVarName = getRandVarName();
		String tmpNumber = number + '_' + randVarName;
		// The loop retries with a fresh random suffix until no record of this form's own entity
		// type has that number.
		while (QueryServiceHelper.exists(getModel().getDataEntityType().getName(),
				QFilterUtil.builder().put("number", "=", tmpNumber).build())) {
			randVarName = getRandVarName();
			tmpNumber = number + '_' + randVarName;
		}
		return randVarName;
	}

	private String getRandVarName() {
		String name = Hash.mur16(UUID.randomUUID());
		char c = name.charAt(0);
		// A hash that starts with a character below 'A' is shifted up by 23, e.g. '0' becomes 'G',
		// so the suffix starts with 'A' or a later character.
		if (c < 'A') {
			name = (char)(c + 23) + name.substring(1);
		}
		return name;
	}

	public void cellClick(CellClickEvent cellClickEvent) {

	}

	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		long metaSchemaId = getModel().getDataEntity().getLong("meta_data_id");
		// Properties can only be listed for a saved integration object, so the double click stops
		// here with a 5-second tip.
		if (metaSchemaId == 0L) {
			getView().showTipNotification(ResManager.loadKDString("请先选择集成对象", "AbstractBillDataFormPlugin_2",
					"isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(5000));
			return;
		}
		String fieldKey = cellClickEvent.getFieldKey();
		// Only the field column opens the picker, and the clicked row index is passed as $row.
		if (FIELD.equals(fieldKey)) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("id", metaSchemaId);
			param.put("$row", cellClickEvent.getRow());
			param.put("operation", "batch_add");
			param.put("$type", fieldKey);
			FormOpener.showForm(this, "isc_meta_property_tree",
					ResManager.loadKDString("选择对象属性", "AbstractBillDataFormPlugin_3", "isc-iscb-platform-formplugin",
							new Object[0]),
					param, "get_property");
		}
	}
}
