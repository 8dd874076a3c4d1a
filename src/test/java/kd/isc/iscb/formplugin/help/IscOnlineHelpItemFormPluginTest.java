/*
 * Covers the help item form: a new item starts from a markdown template, one .md file can be
 * imported through a dialog, the result is saved, and stored items are shown and edited. markdown
 * reads the markdownap control's text. The tests reuse IscOnlineHelperPluginTest.open, so they
 * play over help.json, and the import dialog is reached through a "focus:" step that returns its
 * own view.
 */
package kd.isc.iscb.formplugin.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.Markdown;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class IscOnlineHelpItemFormPluginTest {
	private static String markdown(FormView view) {
		return ((Markdown) view.getControl("markdownap")).getText();
	}

	@Test
	void aNewItemStartsFromTheTemplateTakesAnImportedFileAndSavesIt() throws Exception {
		FormView view = IscOnlineHelperPluginTest.open("help.IscOnlineHelpItemFormPlugin", "--entity", "isc_help_item");
		assertTrue(markdown(view).startsWith("> \n\n#### 基本用法：\n```\n\n```\n\n#### 入参说明：\n- arg1:\n- arg2："), markdown(view));
		Host.act(view, "op:import_file");
		assertEquals("isc_import_help_doc \"导入md文件\" callback=import_file", Journal.last("open"));
		FormView doc = Host.act(view, "focus:isc_import_help_doc");
		Host.act(doc, "click:btnok");
		// The dialog checks for files in two steps: no file gives an error, and more than one file
		// gives a tip.
		assertEquals("请先选择文件。", Journal.last("error"));
		Host.act(doc, "upload:attachmentpanelap=a.md,b.md");
		Host.act(doc, "click:btnok");
		assertEquals("一次只能导入一个MD文件。", Journal.last("tip"));
		Host.act(doc, "removefile:attachmentpanelap=a.md,b.md");
		Host.act(doc, "upload:attachmentpanelap=src/test/resources/help/doc.md");
		Host.act(doc, "click:btnok");
		// A valid upload closes the dialog and replaces the form's markdown with the file's
		// content.
		assertTrue(doc.isClosed());
		assertEquals("# trim\n去掉文本两端的空白。", markdown(view));

		// help_text set before saving is not kept. The saved item has the markdown in
		// help_content_tag and a null help_text.
		Host.act(view, "set:help_text=旧文本");
		Host.act(view, "op:save");
		Object id = view.getModel().getValue("id");
		assertEquals("# trim\n去掉文本两端的空白。", Store.get("isc_help_item", id).get("help_content_tag"));
		assertEquals(null, Store.get("isc_help_item", id).get("help_text"));
	}

	@Test
	void aStoredItemShowsItsContentElseItsTextAndEditsInMarkdown() throws Exception {
		// Item 12 has stored markdown content, and modify switches the control into edit mode.
		FormView view = IscOnlineHelperPluginTest.open("help.IscOnlineHelpItemFormPlugin", "--pk", "12", "--entity", "isc_help_item", "op:modify");
		assertTrue(markdown(view).startsWith("# parse_date\n"));
		assertEquals("markdownap: mode=edit", Journal.last("control"));
		view = IscOnlineHelperPluginTest.open("help.IscOnlineHelpItemFormPlugin", "--pk", "11", "--entity", "isc_help_item");
		// Item 11 has no markdown content, so its plain help text is shown instead.
		assertEquals("substr(s, from, to)", markdown(view));
	}
}
