// Stand-in for the kd.bos platform's FieldAp: the design of a field's control added to a form at run time.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.entity.commonfield.TextField;

public class FieldAp {
	private String id;
	private String key;
	private LocaleString name;
	private String backColor;
	private boolean fireUpdEvt;
	private boolean showAttachmentTips;
	private Tips ctlTips;
	private TextField field;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public String getBackColor() {
		return backColor;
	}

	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}

	public boolean isFireUpdEvt() {
		return fireUpdEvt;
	}

	public void setFireUpdEvt(boolean fireUpdEvt) {
		this.fireUpdEvt = fireUpdEvt;
	}

	public boolean isShowAttachmentTips() {
		return showAttachmentTips;
	}

	public void setShowAttachmentTips(boolean showAttachmentTips) {
		this.showAttachmentTips = showAttachmentTips;
	}

	public Tips getCtlTips() {
		return ctlTips;
	}

	public void setCtlTips(Tips ctlTips) {
		this.ctlTips = ctlTips;
	}

	public TextField getField() {
		return field;
	}

	public void setField(TextField field) {
		this.field = field;
	}
}
