// Stand-in for the product core's SolutionUtil: solutions (isc_solution_center; with their resources in the entries
// main_resources / ref_resources of isc_solution_center_m, the same rows in the product) as maps, their deploy
// history (isc_res_history) and their export to zip packages (solution.json: the solution's map). A solution's
// resources are also its package, in the tables t_isc_solution_mr / t_isc_solution_rr (content by type and pk).
package kd.isc.iscb.platform.core.solution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class SolutionUtil {
	static final String HEAD = "isc_solution_center";
	static final String FULL = "isc_solution_center_m";
	static final String[] SIDES = { "main", "ref" };

	/** The modify time of the local resource, null when it is not here. */
	public static Timestamp getLocalTime(String entity, String pk) {
		if (D.s(entity) == null || D.s(pk) == null) {
			return null;
		}
		DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, entity);
		return row == null ? null : D.t(row.get("modifytime"));
	}

	public static void saveDeployHistory(DynamicObject solution) {
		if (solution == null) {
			throw new IscBizException("解决方案不存在，无法记录部署历史。");
		}
		DynamicObject history = BusinessDataServiceHelper.newDynamicObject("isc_res_history");
		history.set("resid", solution.getPkValue());
		history.set("operate_key", "deploy");
		history.set("res_content_tag", Json.toString(toMap(solution)));
		history.set("created_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { history });
	}

	/** The solution's head and its resources by side and "type(pk)": their contents, for a comparison. */
	public static Map<String, Object> buildSolutionResource(DynamicObject solution) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("number", solution.get("number"));
		map.put("name", solution.getString("name"));
		map.put("version", solution.get("version"));
		DynamicObject full = withResources(solution);
		for (String side : SIDES) {
			Map<String, Object> resources = new LinkedHashMap<>();
			for (DynamicObject e : full.getDynamicObjectCollection(side + "_resources")) {
				String tag = e.getString(side + "_res_content_tag");
				Object content = tag == null ? null : Json.toObject(tag);
				if (content == null) {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("name", e.getString(side + "_res_name"));
					m.put("number", e.getString(side + "_res_number"));
					content = m;
				}
				resources.put(typeId(e.get(side + "_res_type")) + "(" + e.getString(side + "_res_pk") + ")", content);
			}
			map.put(side + "_resources", resources);
		}
		return map;
	}

	/** Exports the solution to a zip package in the temp folder. */
	public static File export2(Object pk) {
		DynamicObject solution = BusinessDataServiceHelper.loadSingle(pk, HEAD);
		if (solution == null) {
			throw new IscBizException("解决方案(" + pk + ")不存在。");
		}
		Map<String, Object> map = toMap(solution);
		map.put("$entityname", HEAD);
		String name = (D.s(solution.get("number")) == null ? String.valueOf(pk) : solution.getString("number"))
				+ (D.s(solution.get("version")) == null ? "" : "_" + solution.getString("version"));
		try {
			File file = new File(Files.createTempDirectory("isc-solution").toFile(), name.replaceAll("[\\\\/:*?\"<>|\\s]", "_") + ".zip");
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
				zip.putNextEntry(new ZipEntry("solution.json"));
				zip.write(Json.toString(map).getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
			return file;
		} catch (IOException e) {
			throw new IscBizException("导出解决方案失败：" + e.getMessage(), e);
		}
	}

	public static List<File> batchExport(Object[] pks) {
		List<File> files = new ArrayList<>();
		for (Object pk : pks) {
			files.add(export2(pk));
		}
		return files;
	}

	/** Saves a solution's map as both entities; its resources also make its package (t_isc_solution_mr / _rr). */
	static void saveSolution(Map<String, Object> solution) {
		FileResourceUtil.save(HEAD, solution);
		DynamicObject full = FileResourceUtil.save(FULL, solution);
		long id = D.l(full.getPkValue());
		try (Connection cn = TX.getConnection("ISCB", false)) {
			for (String side : SIDES) {
				String table = "t_isc_solution_" + side.charAt(0) + "r";
				try (PreparedStatement del = cn.prepareStatement("DELETE FROM " + table + " WHERE fid = ?")) {
					del.setLong(1, id);
					del.executeUpdate();
				}
				try (PreparedStatement ins = cn.prepareStatement("INSERT INTO " + table
						+ "(fid, fentryid, ftype, fres_pk, fname, fnumber, fcontent_tag) VALUES(?,?,?,?,?,?,?)")) {
					for (DynamicObject e : full.getDynamicObjectCollection(side + "_resources")) {
						ins.setLong(1, id);
						ins.setLong(2, D.l(e.getPkValue()));
						ins.setString(3, typeId(e.get(side + "_res_type")));
						ins.setString(4, e.getString(side + "_res_pk"));
						ins.setString(5, e.getString(side + "_res_name"));
						ins.setString(6, e.getString(side + "_res_number"));
						ins.setString(7, e.getString(side + "_res_content_tag"));
						ins.executeUpdate();
					}
				}
			}
		} catch (SQLException e) {
			throw new IscBizException("写入方案资源失败：" + e.getMessage(), e);
		}
	}

	/** The solution's map with its resources. */
	static Map<String, Object> toMap(DynamicObject solution) {
		return FileResourceUtil.toMap(withResources(solution));
	}

	/** The solution itself if it carries its resources, else its row of isc_solution_center_m. */
	private static DynamicObject withResources(DynamicObject solution) {
		if (!solution.getDynamicObjectCollection("main_resources").isEmpty()) {
			return solution;
		}
		DynamicObject full = BusinessDataServiceHelper.loadSingle(solution.getPkValue(), FULL);
		return full == null ? solution : full;
	}

	/** The entity id of a resource type (a reference to the entity, or its id). */
	static String typeId(Object type) {
		return type instanceof DynamicObject ? D.s(((DynamicObject) type).getPkValue()) : D.s(type);
	}
}
