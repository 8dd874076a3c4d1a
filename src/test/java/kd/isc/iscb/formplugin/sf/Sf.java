package kd.isc.iscb.formplugin.sf;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.ConsoleHost;
import kd.bos.mvc.form.FormView;

/** Plays a service-flow form on the test flow data, as ./run does. */
final class Sf {
	private Sf() {
	}

	static FormView play(String plugin, String... args) throws Exception {
		// The plugin name gets the "sf." prefix. Console output is discarded and the data comes
		// from flow.json.
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()),
				with(new String[] { "sf." + plugin, "--data", "src/test/resources/sf/flow.json" }, args));
	}

	/** A node editor of flow 1 in edit mode. */
	static FormView edit(String plugin, String... args) throws Exception {
		// These params come first, so the caller's args follow them.
		return play(plugin, with(new String[] { "--param", "editable=true", "--param", "flow=1" }, args));
	}

	static String[] with(String[] first, String... more) {
		return Stream.concat(Stream.of(first), Stream.of(more)).toArray(String[]::new);
	}

	static Object value(FormView view, String field) {
		return view.getModel().getValue(field);
	}

	/** A combo's items as "value=caption,...". */
	static String items(FormView view, String combo) {
		return ((ComboEdit) view.getControl(combo)).getComboItems().stream()
				.map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.joining(","));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> returned(FormView view) {
		return (Map<String, Object>) view.getReturnData();
	}

	/** A field in all rows of an entry (a referenced row: its id). */
	static String column(FormView view, String entry, String field) {
		// A reference shows its pk and a null shows "null". Values are joined with ',', not the
		// '|' that ServiceFlowFormTest.column uses.
		return view.getModel().getEntryEntity(entry).stream().map(r -> r.get(field) instanceof DynamicObject
				? String.valueOf(((DynamicObject) r.get(field)).getPkValue()) : String.valueOf(r.get(field))).collect(Collectors.joining(","));
	}
}
