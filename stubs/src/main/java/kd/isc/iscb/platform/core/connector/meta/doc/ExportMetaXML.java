// Stand-in for the product core's ExportMetaXML: an integration object's documentation as a Word (2003 XML) document:
// its name, number, type and full name, and a table of its properties; offered for download.
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ExportMetaXML {
	private static final String[] HEAD = { "属性名", "属性标签", "数据类型", "主键", "引用对象" };
	private final DynamicObject meta;
	private final List<Map<String, Object>> info;

	public ExportMetaXML(DynamicObject meta, List<Map<String, Object>> info) {
		this.meta = meta;
		this.info = info;
	}

	public void export(IFormView view) {
		StringBuilder body = new StringBuilder();
		paragraph(body, D.s(meta.get("name")) + "（" + D.s(meta.get("number")) + "）", true);
		paragraph(body, "类型：" + D.s(meta.get("type")) + "    全名：" + D.s(meta.get("full_name")), false);
		body.append("<w:tbl><w:tblPr><w:tblBorders><w:top w:val=\"single\"/><w:left w:val=\"single\"/><w:bottom w:val=\"single\"/>")
				.append("<w:right w:val=\"single\"/><w:insideH w:val=\"single\"/><w:insideV w:val=\"single\"/></w:tblBorders></w:tblPr>");
		row(body, HEAD);
		rows(body, info, "");
		body.append("</w:tbl>");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<?mso-application progid=\"Word.Document\"?>\n"
				+ "<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\"><w:body>" + body + "</w:body></w:wordDocument>";
		try {
			File file = File.createTempFile("isc-meta", ".doc");
			Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
			ExportAndImportFormUtil.download(view, file.getPath(), ExportAndImportFormUtil.getDownloadFileName(meta) + ".doc");
		} catch (IOException e) {
			throw new IscBizException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static void rows(StringBuilder body, List<Map<String, Object>> props, String prefix) {
		for (Map<String, Object> p : props) {
			row(body, new String[] { prefix + D.s(p.get("prop_name")), D.s(p.get("prop_label")), D.s(p.get("data_type")),
					D.x(p.get("is_primary_key")) ? "是" : "", D.s(p.get("data_schema")) });
			if (p.get("children") instanceof List) {
				rows(body, (List<Map<String, Object>>) p.get("children"), prefix + D.s(p.get("prop_name")) + ".");
			}
		}
	}

	private static void row(StringBuilder body, String[] cells) {
		body.append("<w:tr>");
		for (String c : cells) {
			body.append("<w:tc>");
			paragraph(body, c, false);
			body.append("</w:tc>");
		}
		body.append("</w:tr>");
	}

	private static void paragraph(StringBuilder body, String text, boolean bold) {
		body.append("<w:p><w:r>").append(bold ? "<w:rPr><w:b/></w:rPr>" : "").append("<w:t>").append(escape(text)).append("</w:t></w:r></w:p>");
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
