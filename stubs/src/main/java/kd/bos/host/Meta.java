// Part of the console host that stands in for the kd.bos platform: the forms' metadata
// (metadata/forms.json of the module): for each form or entity its name, plug-ins, list plug-ins,
// reference fields, entries, control types and operation types.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public final class Meta {
	private static JSONObject forms;
	private static final Map<String, MainEntityType> TYPES = new HashMap<>();

	private Meta() {
	}

	static synchronized JSONObject forms() {
		if (forms == null) {
			try (InputStream in = Meta.class.getResourceAsStream("/metadata/forms.json")) {
				forms = in == null ? new JSONObject()
						: JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return forms;
	}

	public static JSONObject form(String id) {
		JSONObject f = id == null ? null : forms().getJSONObject(id);
		return f == null ? new JSONObject() : f;
	}

	public static boolean known(String id) {
		return id != null && forms().containsKey(id);
	}

	public static synchronized MainEntityType type(String entity) {
		return TYPES.computeIfAbsent(entity, e -> {
			MainEntityType t = new MainEntityType(e);
			JSONObject f = form(e);
			if (f.getString("name") != null) {
				t.setDisplayName(f.getString("name"));
			}
			fill(t, f);
			return t;
		});
	}

	private static void fill(DynamicObjectType t, JSONObject f) {
		JSONObject refs = f.getJSONObject("refs");
		if (refs != null) {
			refs.forEach((k, v) -> t.getRefs().put(k, (String) v));
		}
		JSONObject captions = f.getJSONObject("captions");
		if (captions != null) {
			captions.forEach((k, v) -> t.getCaptions().put(k, (String) v));
		}
		JSONObject entries = f.getJSONObject("entries");
		if (entries != null) {
			for (String e : entries.keySet()) {
				DynamicObjectType et = t.getEntryType(e);
				JSONObject ef = entries.getJSONObject(e);
				if (ef.getString("name") != null) {
					et.setDisplayName(ef.getString("name"));
				}
				fill(et, ef);
			}
		}
	}

	/** The entry that holds a field, if the metadata names one. */
	public static String entryOf(String formId, String field) {
		JSONObject entries = form(formId).getJSONObject("entries");
		if (entries != null) {
			for (String e : entries.keySet()) {
				JSONArray fields = entries.getJSONObject(e).getJSONArray("fields");
				if (fields != null && fields.contains(field)) {
					return e;
				}
			}
		}
		return null;
	}

	public static List<String> plugins(String formId, boolean list) {
		JSONArray a = form(formId).getJSONArray(list ? "listPlugins" : "plugins");
		List<String> names = new ArrayList<>();
		if (a != null) {
			for (Object o : a) {
				names.add((String) o);
			}
		}
		return names;
	}

	/** The form whose plug-ins include the one named, so that a plug-in alone opens its form. */
	public static String formOf(String plugin, boolean list) {
		for (String id : forms().keySet()) {
			if (plugins(id, list).contains(plugin)) {
				return id;
			}
		}
		return null;
	}

	public static String controlType(String formId, String key) {
		JSONObject c = form(formId).getJSONObject("controls");
		return c == null ? null : c.getString(key);
	}

	public static String operationType(String formId, String key) {
		JSONObject o = form(formId).getJSONObject("operations");
		return o == null ? null : o.getString(key);
	}
}
