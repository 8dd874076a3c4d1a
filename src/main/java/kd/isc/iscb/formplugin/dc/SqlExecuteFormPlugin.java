/*
 * Backs a form where the user picks a data source and runs one SQL statement, with output written
 * to the "result" field. The "execute" operation first checks that a source and statement are
 * present. Unless the statement is a desc, it also requires a password matching one of two
 * environment settings. It then checks the connection, opens one by the source's dblink id, and
 * dispatches on the statement's prefix: select rows are shown as JSON, desc shows column and index
 * lists, and all else is rejected. Every run that passes the connection check writes a log record,
 * which "viewlog" lists.
 */
package kd.isc.iscb.formplugin.dc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.SystemProperties;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class SqlExecuteFormPlugin extends AbstractFormPlugin {

	private static final String ISC_SQL_EXE_LOG = "isc_sql_exe_log";

	private static final String SQL = "sql";
	private static final String DATASOURCE = "datasource";
	private static final String OPER_EXECUTE = "execute";
	private static final String OPER_SHOW_LOGS = "viewlog";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> params = formShowParameter.getCustomParams();
		// Both keys are needed; if the caller passes only one, neither field is prefilled.
		if (params.containsKey(DATASOURCE) && params.containsKey(SQL)) {
			getModel().setValue(DATASOURCE, params.get(DATASOURCE));
			getModel().setValue(SQL, params.get(SQL));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operationKey = evt.getOperateKey();
		

		TempTest.doTest();

		if (StringUtils.equals(OPER_EXECUTE, operationKey)) {
			// A zero id means no data source was picked; the cast expects the model to hold a Long
			// here.
			if ((Long) getModel().getValue("datasource_id") == 0) {
				getView().showTipNotification(ResManager.loadKDString("未选择数据库连接!", "SqlExecuteFormPlugin_0", 
						"isc-iscb-platform-formplugin"));
				return;
			}
			String sql = D.s(getModel().getValue(SQL));
			if (sql == null) {
				getView().showTipNotification(ResManager.loadKDString("sql为空!", "SqlExecuteFormPlugin_1", 
						"isc-iscb-platform-formplugin"));
				return;
			}

			// Desc statements skip the password. For everything else, having neither environment
			// value set blocks the run before the typed password is looked at. The typed password
			// must equal one of the set values; an unset one compares against null and never
			// matches.
			if (!isDescSQL(sql)) {
				String password = D.s(getModel().getValue("password"));
				String required_password1 = D.s(SystemProperties.getWithEnv("ISC_TEST_PASSWORD"));
				String required_password2 = D.s(SystemProperties.getWithEnv("ISC_SQL_PASSWORD"));
				if (required_password1 == null && required_password2 == null) {
					getView().showTipNotification(ResManager.loadKDString("集成测试密码未设置!", "SqlExecuteFormPlugin_2", 
							"isc-iscb-platform-formplugin"));
					return;
				}
				if (password == null) {
					getView().showTipNotification(ResManager.loadKDString("密码为空!", "SqlExecuteFormPlugin_3", 
							"isc-iscb-platform-formplugin"));
					return;
				}
				if (!password.equals(required_password1) && !password.equals(required_password2)) {
					getView().showTipNotification(ResManager.loadKDString("密码不正确!", "SqlExecuteFormPlugin_4", 
							"isc-iscb-platform-formplugin"));
					return;
				}
			}
			
			execute(sql);
		} else if (StringUtils.equals(OPER_SHOW_LOGS, operationKey)) {
			FormOpener.openExistedBillList(this, ISC_SQL_EXE_LOG, null);
		}
	}

	private void execute(String sql) {
		DynamicObject dataSource = BusinessDataServiceHelper
				.loadSingle(getModel().getValue("datasource_id"), "isc_data_source");
		try {
			// A failed check shows an error dialog with the error text and returns before any log
			// is written.
			ConnectionManager.checkConnection(dataSource);
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), ResManager.loadKDString("执行失败！", "SqlExecuteFormPlugin_5", 
					"isc-iscb-platform-formplugin"), ShowStackTraceUtil.getErrorMsg(e));
			return;
		}

		DynamicObject dbLink = dataSource.getDynamicObject("dblink");
		// The connection is closed by try-with-resources. Throwable is caught, so the
		// UnsupportedOperationException raised for unsupported statements lands here, with the SQL
		// as its message placed in "result". The finally block logs successes and failures alike.
		try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink.getLong("id"))) {

			execute(cn, sql);

			getView().showSuccessNotification(ResManager.loadKDString("执行成功！", "SqlExecuteFormPlugin_6", 
					"isc-iscb-platform-formplugin"));
		} catch (Throwable e) {
			getModel().setValue("result", ShowStackTraceUtil.getErrorMsg(e));
			getView().showTipNotification(ResManager.loadKDString("执行失败！", "SqlExecuteFormPlugin_5", 
					"isc-iscb-platform-formplugin"));
		} finally {
			saveExecuteLog(dataSource.getString("name"), sql);
		}
	}

	private void saveExecuteLog(String dataSource, String sql) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ISC_SQL_EXE_LOG);
		log.set("data_source", dataSource);
		log.set("sql", sql);
		log.set("creator", RequestContext.get().getUserId());
		// The time is the server's local wall-clock time, taken when the log is built.
		log.set("createtime", Timestamp.valueOf(LocalDateTime.now()));
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	/**
	 * 执行脚本
	 * 
	 * @param cn
	 * @param sql
	 */
	public void execute(ConnectionWrapper cn, String sql) {

		// Empty SQL does nothing; the caller above still reports success.
		if (StringUtil.isEmpty(sql)) {
			return;
		}

		// The prefix match is case-sensitive and exact on the text as passed in, so "Select 1" or
		// " select 1" reaches the unsupported branch and throws.
		if (sql.startsWith("select") || sql.startsWith("SELECT")) {

			ObjectReader<DataRow> dataRow = cn.executeQuery(sql, Collections.emptyList(), Collections.emptyList());
			try {
				showQueryResult(dataRow);
			} finally {
				// The reader is closed even if rendering the rows fails.
				dataRow.close();
			}
			return;

		} else if (sql.startsWith("create index") || sql.startsWith("CREATE INDEX")) {
			// Index creation is rejected explicitly, like every other non-query statement.
			throw new UnsupportedOperationException(sql);
		} else if (isDescSQL(sql)) {
			showTableInfo(cn, sql);

		} else {
			throw new UnsupportedOperationException(sql);
		}
	}

	private boolean isDescSQL(String sql) {
		// A space after "desc" is required. The password bypass in afterDoOperation uses this same
		// test, and showTableInfo cuts exactly "desc ".length() characters, so all three must stay
		// in step.
		return sql.startsWith("desc ") || sql.startsWith("DESC ");
	}

	private void showQueryResult(ObjectReader<DataRow> rows) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		sb.append("[\n");
		// The counter rises before the test, so rows 1 to 100 are written and the 101st adds "..."
		// and stops reading. For example, 150 rows give 100 objects and "...". Each row is
		// pretty-printed on its own with null values kept, and no commas go between rows.
		for (DataRow item = rows.read(); item != null; item = rows.read()) {
			sb.append("    ");
			if (++i > 100) {
				sb.append("...");
				break;
			}
			sb.append(JSON.toJSONString(item.toMap(),
					new SerializerFeature[] { SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue }));
			sb.append('\n');
		}
		sb.append(']');
		getModel().setValue("result", sb.toString());
	}

	private String getDataType(Column c) {
		// Maps the column's JDBC type code to a display name, adding precision for sized types.
		// For example, a DECIMAL column with precision 10 and scale 2 gives "DECIMAL(10,2)". Codes
		// not listed fall through to "UNKNOWN(" plus the numeric code.
		int type = c.getOrginalSqlType();
		switch (type) {
		case java.sql.Types.VARCHAR:
			return "VARCHAR(" + c.getPrecision() + ")";
		case java.sql.Types.INTEGER:
			return "INTEGER";

		case java.sql.Types.BIT:
			return "BIT";
		case java.sql.Types.TINYINT:
			return "TINYINT";
		case java.sql.Types.SMALLINT:
			return "SMALLINT";
		case java.sql.Types.BIGINT:
			return "BIGINT";

		case java.sql.Types.FLOAT:
			return "FLOAT";
		case java.sql.Types.REAL:
			return "REAL";
		case java.sql.Types.DOUBLE:
			return "FLOAT";
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
			return "DECIMAL(" + c.getPrecision() + "," + c.getScale() + ")";

		case java.sql.Types.CHAR:
			return "CHAR(" + c.getPrecision() + ")";
		case  java.sql.Types.NCHAR:
			return "NCHAR(" + c.getPrecision() + ")";
		case java.sql.Types.LONGVARCHAR:
		case 2005: // java.sql.Types.CLOB
			return "CLOB";
		case java.sql.Types.LONGNVARCHAR:
		case 2011: // java.sql.Types.NCLOB
			return "NCLOB";

		case java.sql.Types.DATE:
			return "DATE";
		case java.sql.Types.TIME:
			return "TIME";
		case java.sql.Types.TIMESTAMP:
			return "DATETIME";

		case java.sql.Types.VARBINARY:
			return "VARBINARY(" + c.getPrecision() + ")";
		case java.sql.Types.BINARY:
			return "BINARY(" + c.getPrecision() + ")";
		case java.sql.Types.LONGVARBINARY:
		case 2004: // java.sql.Types.BLOB
			return "BLOB";

		case java.sql.Types.NVARCHAR:
			return "NVARCHAR(" + c.getPrecision() + ")";
		case java.sql.Types.ROWID:
			return "ROWID";

		case 2014: // java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
			return "TIMESTAMP_WITH_TIMEZONE";
		case 2013: // java.sql.Types.TIME_WITH_TIMEZONE:
			return "TIME_WITH_TIMEZONE";
		case 2003: // java.sql.Types.ARRAY:
			return "ARRAY";
		case 2000: // java.sql.Types.JAVA_OBJECT:
			return "JAVA_OBJECT";
		}
		
		return "UNKNOWN(" + type + ")";
	}

	private void showTableInfo(ConnectionWrapper cn, String sql) {
		// The same five characters are dropped whether the prefix is "desc " or "DESC ", and
		// surrounding spaces are then trimmed from the name.
		String tableName = sql.substring("desc ".length()).trim();
		// Only letters, digits, _ $ # @ and dot (for qualified names) may appear. The first other
		// character writes an error into "result" and stops before any metadata lookup; for
		// example, "t1;x" stops at ';'.
		for (int i = 0; i < tableName.length(); i++) {
			char c = tableName.charAt(i);
			if (c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == '$'
					|| c == '#' || c == '@' || c == '.') {
				continue;
			}
			getModel().setValue("result", String.format(
					ResManager.loadKDString("数据表名（%s）中含有非法字符。", "SqlExecuteFormPlugin_11", 
							"isc-iscb-platform-formplugin"), tableName));
			return;
		}

		Table table = cn.getTable(tableName);
		StringBuilder sb = new StringBuilder(
				ResManager.loadKDString("字段：", "SqlExecuteFormPlugin_9", 
						"isc-iscb-platform-formplugin"));
		// Each column line reads: binding, type, "NOT NULL" when the column is not nullable, then
		// " PRIMARY KEY" if it is one, ending in a semicolon.
		for (int i = 0; i < table.getFieldCount(); i++) {
			sb.append("\r\n    ");
			Column c = table.getField(i);
			sb.append(c.getBinding()).append(' ')
					.append(getDataType(c)).append(' ')
					.append(c.isNullable() ? "" : "NOT NULL");
			if (c.isPrimaryKey()) {
				sb.append(" PRIMARY KEY");
			}
			sb.append(';');
		}
		sb.append("\r\n").append(
				ResManager.loadKDString("索引：", "SqlExecuteFormPlugin_12", 
						"isc-iscb-platform-formplugin"));
		Map<String, Index> indexes = cn.getIndexInfo(tableName);
		// Each index prints as name (col, col DESC), where a column value of "D" marks descending
		// order. Indexes appear in the map's iteration order.
		for (Index i : indexes.values()) {
			sb.append("\r\n    ").append(i.getIndexName()).append(" (");
			int count = 0;
			for (Pair<String, String> c : i.getColumns()) {
				if (++count > 1) {
					sb.append(", ");
				}
				sb.append(c.getKey()).append("D".equals(c.getValue()) ? " DESC" : "");
			}
			sb.append(')');
		}
		getModel().setValue("result", sb.toString());
	}
}
