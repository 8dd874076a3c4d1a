/*
 * Searches message-queue published or received tables by keywords and lists the matches. data_type
 * selects a DataType constant. "query" parses the keywords into a set, runs one LIKE query per
 * table, and fills entryentity with at most 100 id-to-summary rows. "view" opens a list form named
 * after the constant, filtered to the selected rows' ids. Both require a successful operation and
 * a recognised data type.
 */
package kd.isc.iscb.formplugin.dc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

/**
 * 根据数据类型，后台根据关键字进行查询，然后显示查询结果，并可查看选中的数据
 * 查询条件多个，可以用一个JSON列表传递，也可以用空格分隔
 * 比如：['abc', '123', 'efg']，那么就必须全部匹配：字段值同时包含这三个关键字的数据才会查询到，三个关键字的顺序可以随意
 * 如果查询条件是一个，可以用双引号包住，比如 "test"
 * 如果关键字本身是数组格式，就不要使用JSON，即不要以[开始，也不要以]结束
 */
public class DataQueryToolPlugin extends AbstractFormPlugin {
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
              super.afterDoOperation(args);
           if(args.getOperationResult() != null && args.getOperationResult().isSuccess()){
               String dataType = D.s(this.getModel().getValue("data_type"));
               DataType type = null;
               try {
                   // An unknown or null name throws, and the user gets an error instead.
                   type = DataType.valueOf(dataType);
               } catch (Exception e) {
                   this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s: 不支持该数据类别", "DataQueryToolPlugin_2", "isc-iscb-platform-formplugin"), dataType));
                   return;
               }
               String operateKey = args.getOperateKey();
               if ("query".equals(operateKey)) {
                   doQuery(type);
               } else if ("view".equals(operateKey)) {
                   EntryGrid entry = this.getControl("entryentity");
                   int[] rows = entry.getSelectRows();
                   if (rows.length == 0) {
                       this.getView().showErrorNotification(ResManager.loadKDString("至少选中一行数据", "DataQueryToolPlugin_1", "isc-iscb-platform-formplugin"));
                       return;
                   }
                   // The constant's name doubles as the list form id; the filter keeps only the
                   // selected primary keys.
                   FormOpener.showList(this, type.name(), new QFilter(type.getPkField(), "in", getBatchSelectedRowData(rows)));
               }
           }

	}

    private List<Object> getBatchSelectedRowData(int[] row){
        List<Object> list = new ArrayList<>(row.length);
        DynamicObject rowEntity;
        for(int r : row){
            rowEntity = this.getModel().getEntryRowEntity("entryentity",r);
            list.add(rowEntity.get("id"));
        }
        return list;
    }
	private void doQuery(DataType type) {
		String keywords = D.s(this.getModel().getValue("keywords"));
		// Keywords land in a set, so duplicates collapse.
		Set<String> params = new HashSet<>(16);
		if (keywords.startsWith("[") && keywords.endsWith("]")) {
			params = JSON.parseObject(keywords, Set.class);
		} else if (keywords.startsWith("\"") && keywords.endsWith("\"")) {
			params.add(keywords.substring(1, keywords.length() - 1));
		} else {
			// Splitting on a single space turns "a  b" into "a", "" and "b"; the empty keyword
			// becomes "%%" and matches any non-null tag.
			params = Arrays.stream(keywords.split(" ")).collect(Collectors.toSet());
		}
		Map<Object, Object> map = type.queryData(params);
		DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
		// Previous results are cleared so only this query's rows remain.
		collection.clear();
		for (Map.Entry<Object, Object> entry : map.entrySet()) {
			DynamicObject item = collection.addNew();
			item.set("id", entry.getKey());
			item.set("content", entry.getValue());
		}
		this.getView().updateView("entryentity");
	}

	/**
	 * Each constant's name serves as both a data_type value and a list form id, and the constant
	 * picks the table to search.
	 */
	enum DataType {
		isc_mq_data_published {
			@Override
			public Map<Object, Object> queryData(Set<String> params) {
				return getDate(params, "t_iscb_mq_data_published");
			}
		},
		isc_mq_data_received {
			@Override
			public Map<Object, Object> queryData(Set<String> params) {
				return getDate(params, "t_iscb_mq_data_received");
			}
		};

		public abstract Map<Object, Object> queryData(Set<String> param);

		public String getPkField() {
			return "id";
		}
	}

	/**
	 * Builds one AND-joined LIKE clause per keyword with bound values. Example: {"abc","123"}
	 * gives "... WHERE (FDATA_TAG like ?) AND (FDATA_TAG like ?)" with "%abc%" and "%123%". An
	 * empty set adds no WHERE clause.
	 */
	private static Map<Object, Object> getDate(Set<String> params, String tableName) {
		StringBuilder sql = new StringBuilder("select FID, FSTATE, FDATA_TAG from ").append(tableName);
		// 关键字作为绑定参数传入
		List<Object> sqlParams = new ArrayList<>(params.size());
		boolean isFirst = true;
		for (String param : params) {
			if (isFirst) {
				isFirst = false;
				sql.append(" WHERE ");
			} else {
				sql.append(" AND ");
			}
			sql.append("(FDATA_TAG like ?) ");
			sqlParams.add("%" + param + "%");
		}
		Map<Object, Object> result = new HashMap<>(16);
		ORM orm = ORM.create();
		try (DataSet ds = DB.queryDataSet(DataQueryToolPlugin.class.getName(), DBRoute.of("iscb"), sql.toString(), sqlParams.toArray());) {
			// Only the first 100 rows of the result are converted.
			DynamicObjectCollection list = orm.toPlainDynamicObjectCollection(ds, 0, 100);
			for (DynamicObject dynamicObject : list) {
				String s = "FID=" + dynamicObject.get("fid") + ", FSTATE=" + dynamicObject.get("FSTATE") + ", FDATA_TAG=" + dynamicObject.get("FDATA_TAG");
				// Summaries are cut to 150 characters, and ".." is appended even to shorter ones.
				// The map is a HashMap, so grid order does not follow query order.
				result.put(dynamicObject.get("fid"), s.substring(0, Math.min(s.length(), 150)) + "..");
			}
		}

		return result;
	}
}
