// Stand-in for the kd.bos platform's SerializationUtils: objects to JSON and back (QFilter by its parts).
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class SerializationUtils {
	public static String toJsonString(Object value) {
		return JSON.toJSONString(value instanceof QFilter ? parts((QFilter) value) : value);
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String text, Class<T> type) {
		if (type == QFilter.class) {
			return (T) filter(JSON.parseObject(text));
		}
		return JSON.parseObject(text, type);
	}

	private static Map<String, Object> parts(QFilter f) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("property", f.getProperty());
		m.put("cp", f.getCP());
		m.put("value", f.getValue());
		JSONArray nests = new JSONArray();
		for (Object[] n : f.getNests()) {
			nests.add(new Object[] { n[0], parts((QFilter) n[1]) });
		}
		m.put("nests", nests);
		return m;
	}

	private static QFilter filter(JSONObject m) {
		QFilter f = new QFilter(m.getString("property"), m.getString("cp"), m.get("value"));
		JSONArray nests = m.getJSONArray("nests");
		for (int i = 0; nests != null && i < nests.size(); i++) {
			List<Object> n = nests.getJSONArray(i);
			QFilter other = filter((JSONObject) n.get(1));
			if ("and".equals(n.get(0))) {
				f.and(other);
			} else {
				f.or(other);
			}
		}
		return f;
	}
}
