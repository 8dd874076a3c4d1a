// Part of the console host that stands in for the kd.bos platform: an entity's rows in its table of the "ISCB"
// database, where its metadata names one ("table"): the store and the table then hold one set of rows. The
// column fid is the field id, a column fX the field X (a reference's column holds the referenced id), unless the
// metadata's "columns" maps the column to another field.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

final class Tables {
	private Tables() {
	}

	/** The table of the entity's rows, or null. */
	static String of(String entity) {
		return Meta.form(entity).getString("table");
	}

	private static String field(String entity, String column) {
		JSONObject map = Meta.form(entity).getJSONObject("columns");
		String f = map == null ? null : map.getString(column);
		return f != null ? f : column.substring(1);
	}

	/** Writes a stored row into its table, or (row null) deletes it there. */
	static void write(String entity, Object id, DynamicObject row) {
		String table = of(entity);
		if (table == null) {
			return;
		}
		try (Connection cn = Databases.connect("ISCB");
				PreparedStatement del = cn.prepareStatement("DELETE FROM " + table + " WHERE fid = ?")) {
			del.setObject(1, id);
			del.executeUpdate();
			if (row == null) {
				return;
			}
			List<String> columns = new ArrayList<>();
			try (PreparedStatement q = cn.prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0"); ResultSet rs = q.executeQuery()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					columns.add(rs.getMetaData().getColumnLabel(i));
				}
			}
			try (PreparedStatement ins = cn.prepareStatement("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
					+ String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")")) {
				for (int i = 0; i < columns.size(); i++) {
					ins.setObject(i + 1, column(row.values().get(field(entity, columns.get(i)))));
				}
				ins.executeUpdate();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Carries the table into the entity's stored rows: changed columns, rows added, rows deleted. */
	static void read(String entity, Map<Object, DynamicObject> rows) {
		Set<Object> ids = new HashSet<>();
		try (Connection cn = Databases.connect("ISCB"); PreparedStatement q = cn.prepareStatement("SELECT * FROM " + of(entity));
				ResultSet rs = q.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Object id = Values.normalizeId(rs.getObject("fid"));
				ids.add(id);
				DynamicObject row = rows.computeIfAbsent(id, k -> new DynamicObject(Meta.type(entity)));
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String f = field(entity, md.getColumnLabel(i));
					Object v = "id".equals(f) ? id : rs.getObject(i);
					if (!Objects.equals(plain(v), plain(row.values().get(f)))) {
						row.values().put(f, v);
					}
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		rows.keySet().retainAll(ids);
	}

	/** A stored value as the table holds it: a reference as its id, a boolean as '1' or '0', empty text as null. */
	private static Object column(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		}
		return "".equals(v) ? null : v;
	}

	/** A value in one form for comparing the store's with the table's (a store's true and the table's '1' are the same). */
	private static String plain(Object v) {
		v = column(v);
		if (v instanceof Number) {
			return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
		}
		if (v instanceof java.util.Date) {
			return String.valueOf(((java.util.Date) v).getTime());
		}
		return v == null ? null : v.toString();
	}
}
