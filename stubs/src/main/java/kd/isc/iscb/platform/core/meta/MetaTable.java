// Part of the product core's stand-in: the data of an integration object (isc_metadata_schema) of type TABLE or VIEW, read and written over JDBC through its data source's database link.
package kd.isc.iscb.platform.core.meta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Other types need the product's connectors and are refused. Also resolves a reference field, whether it holds the
 * row or its id.
 */
public final class MetaTable {
	private final DynamicObject meta;
	private final String table;

	private MetaTable(DynamicObject meta) {
		this.meta = meta;
		String type = meta.getString("type");
		if (!"TABLE".equals(type) && !"VIEW".equals(type)) {
			throw new IscBizException("集成对象(" + meta.getString("number") + ")的类型" + type + "需要产品的连接器，这里只支持数据表和视图。");
		}
		String name = D.s(meta.get("table_name"));
		table = name(name == null ? meta.getString("full_name") : name);
	}

	public static MetaTable of(DynamicObject meta) {
		if (meta == null) {
			throw new IscBizException("集成对象不存在。");
		}
		return new MetaTable(meta);
	}

	/** A reference field's row, whether the field holds the row or only its id; null when empty. */
	public static DynamicObject ref(DynamicObject row, String field, String entity) {
		Object v = row == null ? null : row.get(field);
		if (v instanceof DynamicObject || v == null) {
			return (DynamicObject) v;
		}
		return D.l(v) == 0 ? null : BusinessDataServiceHelper.loadSingle(v, entity);
	}

	public DynamicObject getMeta() {
		return meta;
	}

	public String getTable() {
		return table;
	}

	/** The data source (isc_data_source) of the object: its group. */
	public DynamicObject getDataSource() {
		DynamicObject ds = ref(meta, "group", "isc_data_source");
		if (ds == null) {
			throw new IscBizException("集成对象(" + meta.getString("number") + ")没有数据源。");
		}
		return ds;
	}

	public ConnectionWrapper connect() {
		DynamicObject ds = getDataSource();
		long link = D.l(ds.get("dblink"));
		if (link == 0) {
			throw new IscBizException("数据源(" + ds.getString("number") + ")未配置数据库连接。");
		}
		return ConnectionManager.getConnection(link);
	}

	/** The properties' names, in order; only the primary keys when keys is true. */
	public List<String> columns(boolean keys) {
		List<String> list = new ArrayList<>();
		for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
			String t = p.getString("data_type");
			if ((!keys || p.getBoolean("is_primary_key")) && !"ENTRIES".equals(t) && !"STRUCT".equals(t)) {
				list.add(name(p.getString("prop_name")));
			}
		}
		return list;
	}

	/** Rows of the table as maps under the column names asked for; where holds "col = ?" terms joined by and. */
	public List<Map<String, Object>> select(ConnectionWrapper cn, Collection<String> columns, String where, List<Object> params,
			long offset, long limit) {
		List<String> cols = new ArrayList<>(columns);
		if (cols.isEmpty()) {
			throw new IscBizException("集成对象(" + meta.getString("number") + ")没有属性，请先同步元数据。");
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < cols.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(name(cols.get(i)));
		}
		sql.append(" FROM ").append(table).append(where == null ? "" : " WHERE " + where);
		if (limit > 0) {
			sql.append(" ORDER BY ").append(name(cols.get(0))).append(" OFFSET ").append(offset).append(" ROWS FETCH NEXT ")
					.append(limit).append(" ROWS ONLY");
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement ps = prepare(cn.getConnection(), sql.toString(), params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 0; i < cols.size(); i++) {
					row.put(cols.get(i), rs.getObject(i + 1));
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new IscBizException(table + ": " + e.getMessage(), e);
		}
		return rows;
	}

	public long count(ConnectionWrapper cn, String where, List<Object> params) {
		String sql = "SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where);
		try (PreparedStatement ps = prepare(cn.getConnection(), sql, params); ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		} catch (SQLException e) {
			throw new IscBizException(table + ": " + e.getMessage(), e);
		}
	}

	/** Updates the row that has the same key values, or inserts it; true when a row was updated. */
	public boolean save(ConnectionWrapper cn, Map<String, Object> row, List<String> keys) {
		List<Object> params = new ArrayList<>();
		StringBuilder where = new StringBuilder();
		for (String k : keys) {
			where.append(where.length() > 0 ? " AND " : "").append(name(k)).append(" = ?");
			params.add(row.get(k));
		}
		if (!keys.isEmpty() && count(cn, where.toString(), params) > 0) {
			StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
			List<Object> values = new ArrayList<>();
			for (Map.Entry<String, Object> e : row.entrySet()) {
				if (!keys.contains(e.getKey())) {
					sql.append(values.isEmpty() ? "" : ", ").append(name(e.getKey())).append(" = ?");
					values.add(e.getValue());
				}
			}
			values.addAll(params);
			if (values.size() > params.size()) {
				execute(cn, sql.append(" WHERE ").append(where).toString(), values);
			}
			return true;
		}
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String c : row.keySet()) {
			cols.append(cols.length() > 0 ? ", " : "").append(name(c));
			marks.append(marks.length() > 0 ? ", ?" : "?");
		}
		execute(cn, "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", new ArrayList<>(row.values()));
		return false;
	}

	public int delete(ConnectionWrapper cn, String where, List<Object> params) {
		return execute(cn, "DELETE FROM " + table + (where == null ? "" : " WHERE " + where), params);
	}

	/** "a = ? AND b = ?" for the keys of a map of values, the values going into params. */
	public static String where(Map<String, Object> equals, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : equals.entrySet()) {
			sb.append(sb.length() > 0 ? " AND " : "").append(name(e.getKey())).append(" = ?");
			params.add(e.getValue());
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private int execute(ConnectionWrapper cn, String sql, List<Object> params) {
		try (PreparedStatement ps = prepare(cn.getConnection(), sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IscBizException(table + ": " + e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(Connection cn, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);
		for (int i = 0; params != null && i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	/** A table or column name, checked so that it can go into SQL as it is. */
	public static String name(String name) {
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_$]*(\\.[A-Za-z_][A-Za-z0-9_$]*)*")) {
			throw new IscBizException("不合法的表名或字段名：" + name);
		}
		return name;
	}
}
