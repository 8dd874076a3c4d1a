// Stand-in for the product core's SyncMetaListTask: reads the tables and views of a data source's database over JDBC and adds the ones missing as integration objects (isc_metadata_schema, waiting for sync).
package kd.isc.iscb.platform.core.meta;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.MetaDataSchemaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * With "all", syncs every TABLE or VIEW object of the data source too. One sync per data source at a time; runs at
 * once, its progress going to the page that started it.
 */
public class SyncMetaListTask {
	private static final Set<Long> RUNNING = new HashSet<>();

	public static boolean start(long dataSourceId, boolean all, String pageId) {
		PageCache page = new PageCache(pageId);
		try {
			String text = sync(dataSourceId, all, (p, t) -> page.put("progress", String.valueOf(p)));
			if (text == null) {
				return false;
			}
			page.put("text", text);
		} catch (RuntimeException e) {
			page.put("text", StringUtil.getCascadeMessage(e));
		}
		page.put("progress", "100");
		return true;
	}

	/** Does the sync; what it did, or null when the data source is already being synced. */
	static String sync(long dataSourceId, boolean all, BiConsumer<Integer, String> progress) {
		synchronized (RUNNING) {
			if (!RUNNING.add(dataSourceId)) {
				return null;
			}
		}
		try {
			DynamicObject ds = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
			if (ds == null || D.l(ds.get("dblink")) == 0) {
				throw new IscBizException("数据源(" + dataSourceId + ")不存在或未配置数据库连接。");
			}
			int added = 0;
			for (Map.Entry<String, MetaDataSchemaType> t : tables(D.l(ds.get("dblink"))).entrySet()) {
				long id = MetaSchemaUtil.getHashId(t.getValue(), dataSourceId, t.getKey());
				if (!QueryServiceHelper.exists("isc_metadata_schema", id)) {
					DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
					meta.set("id", id);
					meta.set("group", ds);
					meta.set("type", t.getValue().name());
					for (String f : new String[] { "number", "name", "full_name", "table_name" }) {
						meta.set(f, t.getKey());
					}
					meta.set("status", "A");
					meta.set("state", "W");
					meta.set("is_init", Boolean.FALSE);
					meta.set("enable", "1");
					meta.set("createtime", new Timestamp(System.currentTimeMillis()));
					SaveServiceHelper.save(new DynamicObject[] { meta });
					added++;
				}
			}
			progress.accept(all ? 10 : 100, "added " + added);
			if (!all) {
				return String.format("同步完成：新增%d个集成对象。", added);
			}
			DynamicObject[] metas = BusinessDataServiceHelper.load("isc_metadata_schema", "id,type",
					new QFilter[] { new QFilter("group", "=", dataSourceId), new QFilter("type", "in", new String[] { "TABLE", "VIEW" }) });
			List<String> failed = new ArrayList<>();
			for (int i = 0; i < metas.length; i++) {
				try {
					MetaSchemaUtil.syncMetaSchema(metas[i].getPkValue());
				} catch (RuntimeException e) {
					failed.add(metas[i].getString("number") + ": " + e.getMessage());
				}
				progress.accept(10 + 90 * (i + 1) / metas.length, metas[i].getString("number"));
			}
			return String.format("同步完成：新增%d个，同步%d个，失败%d个。", added, metas.length - failed.size(), failed.size())
					+ (failed.isEmpty() ? "" : "\n" + StringUtil.join(failed, "\n"));
		} finally {
			synchronized (RUNNING) {
				RUNNING.remove(dataSourceId);
			}
		}
	}

	/** The database's own tables and views (lower-cased names), without the system schemas. */
	private static Map<String, MetaDataSchemaType> tables(long dblinkId) {
		Map<String, MetaDataSchemaType> tables = new LinkedHashMap<>();
		try (ConnectionWrapper cn = ConnectionManager.getConnection(dblinkId);
				ResultSet rs = cn.getConnection().getMetaData().getTables(null, null, "%", new String[] { "TABLE", "VIEW" })) {
			while (rs.next()) {
				String schema = rs.getString("TABLE_SCHEM");
				if (schema != null && (schema.equalsIgnoreCase("INFORMATION_SCHEMA") || schema.equalsIgnoreCase("sys"))) {
					continue;
				}
				tables.put(rs.getString("TABLE_NAME").toLowerCase(),
						"VIEW".equals(rs.getString("TABLE_TYPE")) ? MetaDataSchemaType.VIEW : MetaDataSchemaType.TABLE);
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
		return tables;
	}
}
