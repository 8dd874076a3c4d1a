/*
 * Backs a dialog for composing message text with placeholders. On creation it sets a FROM marker
 * in the page cache and pre-fills the content from the caller's "value" parameter. It also fills
 * the insert-field dropdown from the fields of isc_data_copy_execution plus two fixed items,
 * caching a value-to-caption map as JSON. Picking a dropdown entry appends a {key} placeholder to
 * the content. Confirm hands the content back to the parent under "customSubject"; both confirm
 * and cancel clear the FROM marker and close the dialog.
 */
package kd.isc.iscb.formplugin.msg;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class MessageContentPlugin extends AbstractFormPlugin {

	private static final String INSERT_FIELD = "insertfield";
	private static final String CONFIRM = "confirm";
	private static final String CANCEL = "cancel";
	/**
	 * Page-cache key whose presence suppresses the caption prefix and "/" separator in
	 * propertyChanged; it is set on creation and removed on confirm or cancel.
	 */
	private static final String FROM = "FROM";
	private static final String CONTENT = "content";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{CONFIRM,CANCEL});		
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		// The key is lowercased before comparison, and only confirm and cancel are registered, so
		// every click that reaches here ends by closing the view.
		String key = source.getKey().toLowerCase();
		if(CONFIRM.equals(key)) {
			this.getPageCache().remove(FROM);
			Map<String, Object> returnData = new HashMap<String, Object>();
			
			returnData.put("customSubject", this.getModel().getValue(CONTENT));
			
			this.getView().returnDataToParent(returnData);
		}else if(CANCEL.equals(key)) {
			this.getPageCache().remove(FROM);
		}
		getView().close();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Set before any field can be picked, so propertyChanged inserts bare placeholders while
		// this dialog is open.
		this.getPageCache().put(FROM, "MSG");
		setFieldComboItems("isc_data_copy_execution");  //默认获取字段来自于实体为【执行信息表】的字段
		String content = (String) this.getView().getFormShowParameter().getCustomParam("value");
		if(StringUtils.isNotEmpty(content)) {
			this.getModel().setValue(CONTENT, content);
		}
	}

	/**
	 * 设置字段下拉框选项
	 * @param entityNumber 实体编码
	 */
	private void setFieldComboItems(String entityNumber) {
		Map<String, String> numberMapName = new HashMap<>();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		MainEntityType mainType = entityType;
		Iterator<IDataEntityProperty> iter = mainType.getAllFields().values().iterator();
		List<ComboItem> items = new ArrayList<ComboItem>();
		while (iter.hasNext()){
			IDataEntityProperty fieldProp = iter.next();
			// Keeps only field-handle properties that belong to the header itself (an empty parent
			// name or one equal to the entity number), which leaves out fields owned by entries.
			if (fieldProp instanceof IFieldHandle && (StringUtils.isEmpty(fieldProp.getParent().getName()) || entityNumber.equals(fieldProp.getParent().getName()))) {
				ComboItem item = new ComboItem();
				if(!(fieldProp instanceof AttachmentProp)) {
					item.setValue(fieldProp.getName());
					item.setCaption(fieldProp.getDisplayName());
					numberMapName.put(item.getValue(), item.getCaption().toString());
				}
				// Basedata fields are offered twice: this item is rewritten to <field>.number, and
				// a separate <field>.name item is added ahead of it, so a field x yields x.name
				// and then x.number in the list.
				if(fieldProp instanceof BasedataProp) {//基础资料显示编码、名称
					item.setValue(fieldProp.getName()+".number");
					item.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s编码", "MessageContentPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), fieldProp.getDisplayName().getLocaleValue_zh_CN())));
					numberMapName.put(fieldProp.getName()+".number", String.format(ResManager.loadKDString("%s编码", "MessageContentPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), fieldProp.getDisplayName()));
					ComboItem nameItem = new ComboItem();
					nameItem.setValue(fieldProp.getName()+".name");
					nameItem.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s名称", "MessageContentPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), fieldProp.getDisplayName().getLocaleValue_zh_CN())));
					items.add(nameItem);
					numberMapName.put(fieldProp.getName()+".name", String.format(ResManager.loadKDString("%s名称", "MessageContentPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), fieldProp.getDisplayName()));
				}
				items.add(item);
			}
		}
		// The two fixed items are appended after all entity fields, so they always sit at the end
		// of the dropdown.
		ComboItem errorItem = new ComboItem();
		errorItem.setValue("error_message");
		errorItem.setCaption(new LocaleString(ResManager.loadKDString("错误摘要", "MessageContentPlugin_2", "isc-iscb-platform-formplugin", new Object[0])));
		items.add(errorItem);
		ComboItem timeItem = new ComboItem();
		timeItem.setValue("total_time");
		timeItem.setCaption(new LocaleString(ResManager.loadKDString("执行总耗时（秒）", "MessageContentPlugin_3", "isc-iscb-platform-formplugin", new Object[0])));
		items.add(timeItem);
		ComboEdit fieldCombo = (ComboEdit)this.getControl(INSERT_FIELD);
		// Cached as JSON because propertyChanged runs in a later request and needs to read
		// captions back from this map.
		this.getPageCache().put("numberMapName", SerializationUtils.toJsonString(numberMapName));
		fieldCombo.setComboItems(items);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		
		String propertyName = e.getProperty().getName().toLowerCase();
		// Example: with content "Done" and total_time picked, the content becomes
		// "Done{total_time}" while FROM is cached; with FROM absent it becomes "Done/" plus the
		// caption plus "：{total_time}".
		if(INSERT_FIELD.endsWith(propertyName)) {
			String fieldKey = (String) this.getModel().getValue(INSERT_FIELD);
			if(StringUtils.isNotEmpty(fieldKey)) {
				String content = (String) this.getModel().getValue(CONTENT);
				content = StringUtils.isNotEmpty(content)?content:"";
				String fieldValue = "{"+fieldKey+"}";
				// The caption prefix applies only when no FROM marker is cached. The "/" separator
				// is added only if content already exists, so the first insert starts without one.
				if(StringUtils.isEmpty(this.getPageCache().get(FROM))) {
					String numberMapNameStr = this.getPageCache().get("numberMapName");
					if(StringUtils.isNotEmpty(numberMapNameStr)) {
						Map<String,String> numberMapName = (Map<String, String>) SerializationUtils.fromJsonString(numberMapNameStr, Map.class);
						String name = numberMapName.get(fieldKey);
						fieldValue = name+"："+fieldValue;
					}
					if(StringUtils.isNotEmpty(content)) {
						fieldValue = "/"+fieldValue;
					}
				}
				content += fieldValue;
				this.getModel().setValue(CONTENT, content);
			}
		}
	}
	
}
