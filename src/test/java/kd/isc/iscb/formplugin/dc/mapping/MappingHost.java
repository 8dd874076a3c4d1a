/*
 * Runs a dc/mapping plug-in through ConsoleHost on the mapping data file, which can first be
 * merged with extra entities and SQL, and reads back the control changes. playWith inserts --data
 * after the plug-in name and discards console output. Any journaled exception becomes an
 * AssertionError, so a failing plug-in fails its test.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** Plays a plug-in of dc/mapping through the console host on the mapping data, with more rows and SQL where given. */
final class MappingHost {
	/**
	 * This is a relative path, so the tests resolve it against the working directory.
	 */
	static final String DATA = "src/test/resources/dc/mapping/mapping.json";

	private MappingHost() {
	}

	static FormView play(String... args) throws Exception {
		return playWith(null, args);
	}

	/** extra: {"entities": {...}, "sql": [...]} joined to the mapping data. */
	static FormView playWith(String extra, String... args) throws Exception {
		String data = DATA;
		if (extra != null) {
			// Arrays under the same entity name are appended, not replaced, so an extra row that
			// reuses an id sits beside the original row. New entity names are added as given.
			JSONObject all = JSON.parseObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
			JSONObject more = JSON.parseObject(extra);
			if (more.getJSONObject("entities") != null) {
				more.getJSONObject("entities").forEach((k, v) -> all.getJSONObject("entities").merge(k, v, (a, b) -> {
					((JSONArray) a).addAll((JSONArray) b);
					return a;
				}));
			}
			if (more.getJSONArray("sql") != null) {
				all.getJSONArray("sql").addAll(more.getJSONArray("sql"));
			}
			// The merged data is written to a temporary file that is deleted at JVM exit, because
			// the host reads its data from a path.
			Path file = Files.createTempFile("mapping", ".json");
			file.toFile().deleteOnExit();
			Files.write(file, all.toJSONString().getBytes(StandardCharsets.UTF_8));
			data = file.toString();
		}
		// args[0] must be the plug-in name: (FORM, "--entity", x) becomes (FORM, "--data", path,
		// "--entity", x).
		String[] all = Stream.concat(Stream.of(args[0], "--data", data), Stream.of(args).skip(1)).toArray(String[]::new);
		FormView view = ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
		if (Journal.last("exception") != null) {
			throw new AssertionError(Journal.last("exception"));
		}
		return view;
	}

	/** The last change of a control that the user saw, or null. */
	static String control(String key) {
		// Keeps the last entry prefixed by key plus ": ". The colon keeps a key from matching a
		// longer key that starts with it. For example, "data_schema: enabled=false" yields
		// "enabled=false".
		String last = null;
		for (String t : Journal.texts("control")) {
			if (t.startsWith(key + ": ")) {
				last = t.substring(key.length() + 2);
			}
		}
		return last;
	}
}
