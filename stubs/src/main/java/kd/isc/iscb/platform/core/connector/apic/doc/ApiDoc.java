// Helper of the API document stand-ins: the document of one API (its address, parameter tables and input sample,
// read off the API row) written as PDF (the standard Chinese font STSong-Light, not embedded) or as Word (.docx).
package kd.isc.iscb.platform.core.connector.apic.doc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.url.UrlService;
import kd.isc.iscb.platform.core.api.ApiClassify;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.apic.ApiFields;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public final class ApiDoc {
	private final String number;
	private final String title;
	private final List<String> info = new ArrayList<>();
	private final List<String[]> inputs = new ArrayList<>();
	private final List<String[]> outputs = new ArrayList<>();
	private final String sample;

	private ApiDoc(DynamicObject api) {
		number = D.s(api.get("number"));
		if (number == null) {
			throw new IscBizException("API没有编码，无法生成文档。");
		}
		title = D.s(api.get("name")) + "（" + number + "）";
		String entity = api.getDataEntityType().getName();
		String base = D.s(UrlService.getDomainContextUrl()) == null ? "" : UrlService.getDomainContextUrl().replaceAll("/+$", "");
		info.add("API类别：" + api.getDataEntityType().getDisplayName());
		info.add("请求地址：" + base + (ApiUtil.isVersion2Api(api) ? "/kapi/v2/iscb/route/" : "/kapi/app/iscb/") + ApiClassify.getPrefix(entity) + number);
		info.add("请求方式：POST，Content-Type: application/json");
		info.add("需要授权：" + (api.getBoolean("auth_required") ? "是（请求地址带 caller=调用方）" : "否"));
		if (D.s(api.get("description")) != null) {
			info.add("说明：" + api.getString("description"));
		}
		inputs.add(new String[] { "参数", "类型", "数组", "必填", "说明" });
		outputs.add(new String[] { "参数", "类型", "数组", "说明" });
		Map<String, Object> in = new LinkedHashMap<>();
		if (!api.getDynamicObjectCollection("inputs").isEmpty() || !api.getDynamicObjectCollection("outputs").isEmpty()) {
			for (DynamicObject r : api.getDynamicObjectCollection("inputs")) {
				inputs.add(new String[] { r.getString("input_field"), r.getString("input_data_type"), yes(r.get("input_is_array")), yes(r.get("required")),
						r.getString("input_description") });
			}
			for (DynamicObject r : api.getDynamicObjectCollection("outputs")) {
				outputs.add(new String[] { r.getString("output_field"), r.getString("output_data_type"), yes(r.get("output_is_array")),
						r.getString("output_description") });
			}
			in = ApiFields.sample(IscApicUtil.getInputSchema(api));
		} else {
			for (DynamicObject r : api.getDynamicObjectCollection("param_entryentity")) {
				inputs.add(new String[] { r.getString("param_field"), r.getString("param_type"), "", "", r.getString("param_remark") });
				in.put(r.getString("param_field"), ApiFields.sample(r.getString("param_type")));
			}
			for (DynamicObject r : api.getDynamicObjectCollection("result_entryentity")) {
				outputs.add(new String[] { r.getString("res_field"), r.getString("res_type"), "", r.getString("res_remark") });
			}
		}
		sample = JSON.toJSONString(in, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replace("\t", "    ");
	}

	public static ApiDoc of(DynamicObject api) {
		return new ApiDoc(api);
	}

	private static String yes(Object v) {
		return D.x(v) ? "是" : "否";
	}

	private List<String> lines() {
		List<String> lines = new ArrayList<>();
		lines.add(title);
		lines.add("");
		lines.addAll(info);
		for (Object[] part : new Object[][] { { "输入参数", inputs }, { "输出参数", outputs } }) {
			lines.add("");
			lines.add((String) part[0]);
			@SuppressWarnings("unchecked")
			List<String[]> rows = (List<String[]>) part[1];
			for (String[] row : rows) {
				StringBuilder sb = new StringBuilder();
				for (String c : row) {
					sb.append(sb.length() == 0 ? "" : " | ").append(c == null ? "" : c);
				}
				lines.add(sb.toString());
			}
		}
		lines.add("");
		lines.add("输入样例");
		for (String s : sample.split("\n")) {
			lines.add(s);
		}
		return lines;
	}

	private Path file(String ext) throws IOException {
		return Files.createTempDirectory("isc-apidoc").resolve(number.replaceAll("[^0-9a-zA-Z_-]", "_") + ext);
	}

	/** Writes the document as PDF; returns its path. */
	public String pdf() {
		List<String> wrapped = new ArrayList<>();
		for (String line : lines()) {
			StringBuilder sb = new StringBuilder();
			double width = 0;
			for (char ch : line.toCharArray()) {
				double w = ch < 0x80 ? 0.5 : 1;
				if (width + w > 49.5) {
					wrapped.add(sb.toString());
					sb.setLength(0);
					width = 0;
				}
				sb.append(ch);
				width += w;
			}
			wrapped.add(sb.toString());
		}
		List<String> objects = new ArrayList<>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add(null);
		objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [4 0 R] >>");
		objects.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >>"
				+ " /FontDescriptor 5 0 R /DW 1000 /W [1 95 500] >>");
		objects.add("<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880] /ItalicAngle 0 /Ascent 880"
				+ " /Descent -120 /CapHeight 880 /StemV 93 >>");
		StringBuilder kids = new StringBuilder();
		for (int from = 0; from < wrapped.size(); from += 54) {
			StringBuilder content = new StringBuilder("BT /F1 10 Tf 14 TL 50 792 Td\n");
			for (String line : wrapped.subList(from, Math.min(from + 54, wrapped.size()))) {
				content.append('<');
				for (char ch : line.toCharArray()) {
					content.append(String.format("%04X", (int) (Character.isSurrogate(ch) ? '?' : ch)));
				}
				content.append("> Tj T*\n");
			}
			content.append("ET");
			kids.append(objects.size() + 1).append(" 0 R ");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (objects.size() + 2) + " 0 R >>");
			objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		}
		objects.set(1, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + (objects.size() - 5) / 2 + " >>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objects.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int at = out.size();
		write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + at + "\n%%EOF\n");
		try {
			Path file = file(".pdf");
			Files.write(file, out.toByteArray());
			return file.toString();
		} catch (IOException e) {
			throw new IscBizException("API文档写入失败：" + e.getMessage(), e);
		}
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}

	/** Writes the document as Word (.docx); returns its path. */
	public String word() {
		try (XWPFDocument doc = new XWPFDocument()) {
			XWPFRun head = doc.createParagraph().createRun();
			head.setBold(true);
			head.setFontSize(16);
			head.setText(title);
			for (String line : info) {
				doc.createParagraph().createRun().setText(line);
			}
			for (Object[] part : new Object[][] { { "输入参数", inputs }, { "输出参数", outputs } }) {
				XWPFRun r = doc.createParagraph().createRun();
				r.setBold(true);
				r.setText((String) part[0]);
				@SuppressWarnings("unchecked")
				List<String[]> rows = (List<String[]>) part[1];
				XWPFTable table = doc.createTable(rows.size(), rows.get(0).length);
				for (int i = 0; i < rows.size(); i++) {
					for (int j = 0; j < rows.get(i).length; j++) {
						table.getRow(i).getCell(j).setText(rows.get(i)[j] == null ? "" : rows.get(i)[j]);
					}
				}
			}
			XWPFRun r = doc.createParagraph().createRun();
			r.setBold(true);
			r.setText("输入样例");
			XWPFRun code = doc.createParagraph().createRun();
			code.setFontFamily("Courier New");
			String[] lines = sample.split("\n");
			for (int i = 0; i < lines.length; i++) {
				if (i > 0) {
					code.addBreak();
				}
				code.setText(lines[i]);
			}
			Path file = file(".docx");
			try (OutputStream out = Files.newOutputStream(file)) {
				doc.write(out);
			}
			return file.toString();
		} catch (IOException e) {
			throw new IscBizException("API文档写入失败：" + e.getMessage(), e);
		}
	}
}
