/*
 * Captures one connection-type parameter row when it is constructed, then builds matching platform
 * metadata from it. It builds a TextField, a FieldAp layout item wrapping that field, a TextProp
 * runtime property and a TextEdit editor. All of these share pageKey, the prefix plus the
 * lowercased params_number, so layout, property and editor bind to the same name. A params_type of
 * "password" makes the field and the property password fields.
 */
package kd.isc.iscb.formplugin.dc.cntype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;
import kd.isc.iscb.util.dt.D;

/**
 * @Description 字段控件模型，根据动态参数生成可使用的字段控件信息
 */
public class FieldControlModel {
	private final String name;
	private final boolean isRequired;
	private final int max_length;
	private final String defaultValue;
	private final String desc;// 描述
	private final String type;// 参数类型
	private final String pageKey;

	public FieldControlModel(DynamicObject dynamicObject, String prefix) {
		this.name = D.s(dynamicObject.get("params_name"));
		this.isRequired = D.x(dynamicObject.get("isrequired"));
		this.max_length = D.i(dynamicObject.get("param_length"));
		this.defaultValue = D.s(dynamicObject.get("default_value"));
		this.desc = D.s(dynamicObject.get("desc"));
		this.type = D.s(dynamicObject.get("params_type"));
		// For example, the prefix "config_" with params_number "Server_IP" gives
		// "config_server_ip".
		this.pageKey = prefix + D.s(dynamicObject.get("params_number")).toLowerCase();
	}

	public TextField buildField() {
		// 构建TextField,集成model属性
		TextField field = new TextField();
		field.setId(this.pageKey);
		field.setKey(this.pageKey);
		field.setMaxLength(this.max_length);
		field.setDefValue(this.defaultValue);
		// 判断字段是否为密码字段
		field.setPassword("password".equals(type));
		// 设置是否必填
		field.setMustInput(this.isRequired);
		return field;
	}

	public FieldAp buildFieldAp() {
		// 构建FieldAp,集成model属性
		FieldAp field = new FieldAp();
		field.setId(this.pageKey);
		field.setKey(this.pageKey);
		field.setName(new LocaleString(this.name));
		field.setBackColor("#FFFFFF");
		field.setFireUpdEvt(true);
		// A tips icon is added only when the row has a description, so rows without one show a
		// bare field.
		if (this.desc != null) {
			// 设置显示属性：Tips
			field.setShowAttachmentTips(true);
			Tips tips = new Tips("text", null);
			tips.setContent(new LocaleString(this.desc));
			field.setCtlTips(tips);
		}
		//构建TextField,集成model属性
		field.setField(buildField());
		// The layout item carries its own TextField, so the length, default, password and required
		// settings reach the form through buildField.
		return field;
	}

	public FieldProp buildFieldProp() {
		TextProp textProp = new TextProp();
		textProp.setName(this.pageKey);
		textProp.setMustInput(this.isRequired);
		textProp.setMaxLenth(this.max_length);
		textProp.setDisplayName(new LocaleString(this.name));
		textProp.setDefaultValue(this.defaultValue);
		// The property is flagged db-ignore and given an empty alias because it is generated at
		// runtime with no backing column. Its values are read and written through the config_
		// controls.
		textProp.setDbIgnore(true);
		textProp.setAlias("");
		//设置是否为密码字段
		textProp.setPassword("password".equals(type));
		return textProp;
	}

	/**
	 * Only the key and the field key are set, both to pageKey, which ties this editor to the
	 * property built by buildFieldProp.
	 */
	public TextEdit buildFieldEdit() {
		TextEdit textEdit = new TextEdit();
		textEdit.setKey(this.pageKey);
		textEdit.setFieldKey(this.pageKey);
		return textEdit;
	}
}
