/*
 * Form plugin that edits a help item's text in a Markdown control backed by two model fields. On
 * bind, a new record gets a heading template. An existing record shows help_content_tag, or
 * help_text if that is null. Saving copies the editor text into help_content_tag and clears
 * help_text. The import_file operation opens a file-import dialog, and closedCallBack puts the
 * returned text into the editor. The modify operation switches the editor to edit mode.
 */
package kd.isc.iscb.formplugin.help;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class IscOnlineHelpItemFormPlugin extends AbstractFormPlugin {
	/**
	 * Key of the Markdown control that holds the text being edited.
	 */
	private static final String MARK_DOWN = "markdownap";
	private static final String HELP_TEXT = "help_text";
	private static final String HELP_CONTENT_TAG = "help_content_tag";

	public void afterBindData(EventObject e) {
		Markdown mk = (Markdown) getView().getControl(MARK_DOWN);
		String text = null;
		// A new record has no stored text yet, so it starts from the template.
		if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
			text = getTemplate();
		} else {
			text = D.s(getModel().getValue(HELP_CONTENT_TAG));
			// help_text is read only as a fallback when help_content_tag yields null; after a save
			// through this form, help_text is null.
			if (text == null) {
				text = D.s(getModel().getValue(HELP_TEXT));
			}
		}
		mk.setText(text);
	}

	private String getTemplate() {
		// Builds a skeleton: a blank quote line, then localized headings, each followed by an
		// empty fenced code block, a two-argument bullet list or blank lines for the author to
		// fill in.
		String text = "> \n\n"
				+ ResManager.loadKDString("#### 基本用法：", "IscOnlineHelpItemFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0])
				+ "\n```\n\n```\n\n"
				+ ResManager.loadKDString("#### 入参说明：", "IscOnlineHelpItemFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0])
				+ "\n- arg1:\n- arg2："
				+ "\n\n"
				+ ResManager.loadKDString("#### 结果说明：", "IscOnlineHelpItemFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0])
				+ "\n\n\n"
				+ ResManager.loadKDString("#### 代码示例： ", "IscOnlineHelpItemFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0])
				+ "\n```\n\n```\n"
				+ ResManager.loadKDString("#### 输出结果：", "IscOnlineHelpItemFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0])
				+ "\n```\n\n```";
		return text;
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if ((args.getSource() instanceof AbstractOperate)) {
			AbstractOperate operate = (AbstractOperate) args.getSource();
			String operation = operate.getOperateKey();
			if ("import_file".equals(operation)) {
				// The action id import_file is what closedCallBack matches on to pick up the
				// dialog's return data.
				FormOpener.showForm(this, "isc_import_help_doc", ResManager.loadKDString("导入md文件", "IscOnlineHelpItemFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), 
						Collections.emptyMap(), "import_file");
			} else if ("save".equals(operation)) {
				// This runs before the save executes, so the editor's current text is in the model
				// when it is written.
				Markdown mk = (Markdown) getView().getControl(MARK_DOWN);
				getModel().setValue(HELP_CONTENT_TAG, mk.getText());
				getModel().setValue(HELP_TEXT, null);
			}
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("modify".equals(args.getOperateKey())) {
			Markdown mk = (Markdown) getView().getControl(MARK_DOWN);
			// The control is switched to edit mode so the record can be changed after modify.
			mk.setModelType(Markdown.Edit);
		}
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		if ("import_file".equals(evt.getActionId())) {
			String s = D.s(evt.getReturnData());
			// If the dialog closes without returning data, the editor keeps its current text.
			if (s != null) {
				Markdown mk = (Markdown) getView().getControl(MARK_DOWN);
				mk.setText(s);
			}
		}
	}
}
