// Stand-in for the product core's ConnectionManager: connections to outside systems through the connector factory
// of their link's type (isc_database_link, or isc_cn_config: database_type); a database link connects over JDBC from
// its url, user and password. A caller first tells whether the resource it works for holds a licence; a resource
// without one gets no connection.
package kd.isc.iscb.platform.core.connector;

import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class ConnectionManager {
	private static final ThreadLocal<Deque<Boolean>> RES_LICENSE = ThreadLocal.withInitial(ArrayDeque::new);
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
	private static final Set<String> COMPARES = new HashSet<>(Arrays.asList("=", "<>", "!=", ">", "<", ">=", "<=", "like", "not like"));

	/** Opens a connection for the link; refused while the resource worked for holds no licence. */
	public static ConnectionWrapper getConnection(long dblinkId) {
		if (Boolean.FALSE.equals(RES_LICENSE.get().peek())) {
			throw new IscBizException(String.format("当前资源未获得许可，不能使用连接（%s）。", dblinkId));
		}
		DynamicObject link = load(dblinkId);
		return factory(link).getConnection(link);
	}

	/** Tests a link (or connection configuration) through its connector. */
	public static void test(long dblinkId) {
		DynamicObject link = load(dblinkId);
		factory(link).test(link);
	}

	/** Checks that the data source has a database link, and that the link connects. */
	public static void checkConnection(DynamicObject dataSource) {
		if (dataSource == null) {
			throw new IscBizException("数据源不存在。");
		}
		DynamicObject link = dataSource.getDynamicObject("dblink");
		if (link == null) {
			throw new IscBizException("数据源(" + dataSource.getString("number") + ")未配置数据库连接。");
		}
		getConnection(link.getLong("id")).close();
	}

	/** Whether the resource the coming connections work for holds a licence; each push is followed by a pop. */
	public static void pushResLicense(boolean hasLicense) {
		RES_LICENSE.get().push(hasLicense);
	}

	public static void popResLicense() {
		Deque<Boolean> stack = RES_LICENSE.get();
		if (!stack.isEmpty()) {
			stack.pop();
		}
	}

	/**
	 * The rows of a table of a database connection: the fields required (field -> 1; an entry's fields are not
	 * columns of a table), where the filters hold (maps of filter_left_bracket, filter_column, filter_compare,
	 * filter_value, filter_right_bracket, filter_link), in the order given (columns, may be null).
	 */
	public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
			List<Map<String, Object>> filters, String orderBy) {
		List<String> columns = new ArrayList<>();
		for (Map.Entry<String, Object> e : requires.entrySet()) {
			if (e.getValue() instanceof Map) {
				throw new IscBizException(String.format("数据表（%1$s）没有分录属性（%2$s）。", entity, e.getKey()));
			}
			columns.add(name(e.getKey()));
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(columns.isEmpty() ? "*" : String.join(", ", columns))
				.append(" FROM ").append(name(entity));
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		if (filters != null && !filters.isEmpty()) {
			sql.append(" WHERE ");
			for (int i = 0; i < filters.size(); i++) {
				Map<String, Object> f = filters.get(i);
				if (i > 0) {
					String link = D.s(f.get("filter_link"));
					sql.append("OR".equalsIgnoreCase(link) ? " OR " : " AND ");
				}
				String compare = D.s(f.get("filter_compare")) == null ? "=" : D.s(f.get("filter_compare")).trim().toLowerCase();
				if (!COMPARES.contains(compare)) {
					throw new IscBizException(String.format("不支持的比较符（%s）。", compare));
				}
				sql.append(D.s(f.get("filter_left_bracket")) == null ? "" : "(").append(name(D.s(f.get("filter_column"))))
						.append(' ').append(compare).append(" ?").append(D.s(f.get("filter_right_bracket")) == null ? "" : ")");
				Object v = f.get("filter_value");
				values.add(v);
				types.add(v instanceof Long || v instanceof Integer ? Types.BIGINT : v instanceof Number ? Types.DECIMAL
						: v instanceof Boolean ? Types.BOOLEAN : v instanceof java.util.Date ? Types.TIMESTAMP : Types.VARCHAR);
			}
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(name(orderBy));
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		try (ObjectReader<DataRow> reader = cn.executeQuery(sql.toString(), values, types)) {
			for (DataRow r = reader.read(); r != null; r = reader.read()) {
				Map<String, Object> row = new LinkedHashMap<>();
				if (columns.isEmpty()) {
					row.putAll(r.toMap());
				}
				for (String c : requires.keySet()) {
					row.put(c, r.get(c));
				}
				rows.add(row);
			}
		}
		return new ListReader(rows);
	}

	private static String name(String name) {
		if (name == null || !NAME.matcher(name.trim()).matches()) {
			throw new IscBizException(String.format("名称（%s）不合法。", name));
		}
		return name.trim();
	}

	private static DynamicObject load(long dblinkId) {
		DynamicObject link = BusinessDataServiceHelper.loadSingle(dblinkId, "isc_database_link");
		if (link == null) {
			link = BusinessDataServiceHelper.loadSingle(dblinkId, "isc_cn_config");
		}
		if (link == null) {
			throw new IscBizException("数据库连接(" + dblinkId + ")不存在。");
		}
		return link;
	}

	/** The link's connector; a link of no known type that has a JDBC URL is a database. */
	private static ConnectionFactory factory(DynamicObject link) {
		Object t = link.get("database_type");
		String type = t instanceof DynamicObject ? ((DynamicObject) t).getString("number") : D.s(t);
		ConnectionFactory factory = DatabaseType.get(type);
		if (factory == null && D.s(link.get("url")) != null) {
			factory = new JdbcConnectionFactory();
		}
		if (factory == null) {
			throw new IscBizException(String.format("连接（%1$s）的类型（%2$s）没有可用的连接器。", link.getString("number"), type));
		}
		return factory;
	}

	/** Rows already read, handed out one by one. */
	private static class ListReader implements ObjectReader<Map<String, Object>> {
		private final List<Map<String, Object>> rows;
		private int next;

		ListReader(List<Map<String, Object>> rows) {
			this.rows = rows;
		}

		@Override
		public Map<String, Object> read() {
			return next < rows.size() ? rows.get(next++) : null;
		}

		public long getTotalCount() {
			return rows.size();
		}

		@Override
		public void close() {
			next = rows.size();
		}
	}
}
