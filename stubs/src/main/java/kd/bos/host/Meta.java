// Part of the console host that stands in for the kd.bos platform: the forms' metadata
// (metadata/*.json of the module, one file per area): for each form or entity its name, plug-ins, list plug-ins,
// reference fields, entries, control types and operation types.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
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

	/** All the metadata files (metadata/*.json on the class path), one object of forms by id. */
	static synchronized JSONObject forms() {
		if (forms == null) {
			forms = new JSONObject();
			try {
				Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
				while (dirs.hasMoreElements()) {
					URL dir = dirs.nextElement();
					if (!"file".equals(dir.getProtocol())) {
						continue;
					}
					File[] files = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json"));
					Arrays.sort(files);
					for (File f : files) {
						merge(forms, JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
					}
				}
			} catch (IOException | URISyntaxException e) {
				throw new IllegalStateException(e);
			}
		}
		return forms;
	}

	/** Joins metadata of the same form from several files: objects are merged, lists joined. */
	private static void merge(JSONObject into, JSONObject from) {
		for (String k : from.keySet()) {
			Object a = into.get(k);
			Object b = from.get(k);
			if (a instanceof JSONObject && b instanceof JSONObject) {
				merge((JSONObject) a, (JSONObject) b);
			} else if (a instanceof JSONArray && b instanceof JSONArray) {
				for (Object o : (JSONArray) b) {
					if (!((JSONArray) a).contains(o)) {
						((JSONArray) a).add(o);
					}
				}
			} else {
				into.put(k, b);
			}
		}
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
			texts(t, f.getJSONObject("controls"));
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
		JSONObject combos = f.getJSONObject("combos");
		if (combos != null) {
			for (String k : combos.keySet()) {
				Map<String, String> items = new java.util.LinkedHashMap<>();
				combos.getJSONObject(k).forEach((v, c) -> items.put(v, (String) c));
				t.getCombos().put(k, items);
			}
		}
		JSONArray dates = f.getJSONArray("dates");
		if (dates != null) {
			dates.forEach(d -> t.getDates().add((String) d));
		}
		JSONArray attachments = f.getJSONArray("attachments");
		if (attachments != null) {
			attachments.forEach(a -> t.getAttachments().add((String) a));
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

	/** A field whose control is a text edit holds text, in the form's head and its entries. */
	private static void texts(DynamicObjectType t, JSONObject controls) {
		if (controls != null) {
			controls.forEach((k, v) -> {
				if ("TextEdit".equals(v)) {
					t.getTexts().add(k);
				}
			});
			t.getEntries().values().forEach(e -> texts(e, controls));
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

	/** The keys of the controls inside a container, as the form's metadata lists them. */
	public static List<String> items(String formId, String container) {
		JSONObject c = form(formId).getJSONObject("containers");
		JSONArray a = c == null ? null : c.getJSONArray(container);
		List<String> keys = new ArrayList<>();
		if (a != null) {
			for (Object o : a) {
				keys.add((String) o);
			}
		}
		return keys;
	}

	/** The lists embedded in a form ("lists": list control key to its entity). */
	public static Map<String, String> lists(String formId) {
		JSONObject l = form(formId).getJSONObject("lists");
		Map<String, String> lists = new java.util.LinkedHashMap<>();
		if (l != null) {
			l.forEach((k, v) -> lists.put(k, (String) v));
		}
		return lists;
	}

	public static String operationType(String formId, String key) {
		JSONObject o = form(formId).getJSONObject("operations");
		return o == null ? null : o.getString(key);
	}

	/** The status field that enable and disable set: the metadata's "enable", else enable. */
	public static String enableField(String entity) {
		return (String) form(entity).getOrDefault("enable", "enable");
	}
}
