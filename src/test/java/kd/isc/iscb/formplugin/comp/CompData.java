package kd.isc.iscb.formplugin.comp;

import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** The comparison's data (src/test/resources/comp): user tables t_src_user (U1-U4) and t_tar_user (U1, U2 older) on H2. */
final class CompData {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections; without it the
	 * tables would vanish with the last connection.
	 */
	static final String DB = "jdbc:h2:mem:i10comp;DB_CLOSE_DELAY=-1";

	private CompData() {
	}

	/** A run of the console host on the data, the tables of both sides afresh. */
	static FormView play(String plugin, String... args) throws Exception {
		// Dropping everything first means deletes and inserts from an earlier run do not carry
		// over into the tables loaded from the data file.
		sql("DROP ALL OBJECTS");
		String[] all = Stream.concat(Stream.of(plugin, "--data", "src/test/resources/comp/data-comp.json"), Arrays.stream(args))
				.toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	/** Runs comparison 51 (CheckUpdate, U2 not updated, U3 and U4 missing) from its list; gives its execution's id. */
	static Object compare51() throws Exception {
		play("comp.DataCompListPlugin", "--list", "select:51", "op:exec_comp");
		// The execution just created has the highest id.
		return newest("isc_data_comp_exe");
	}

	/** The ids of the entity's rows, oldest first. */
	static List<Object> ids(String entity) {
		// Primary keys must be Long. Sorting them numerically puts the newest last.
		return Store.rows(entity).stream().map(DynamicObject::getPkValue).sorted((a, b) -> Long.compare((Long) a, (Long) b))
				.collect(Collectors.toList());
	}

	static Object newest(String entity) {
		List<Object> ids = ids(entity);
		// Throws when the entity has no rows.
		return ids.get(ids.size() - 1);
	}

	static FormView bill(String plugin, String entity, Object pk) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId(entity);
		p.setPkId(pk);
		return Host.open(p, Arrays.asList(plugin));
	}

	/** The list of an entity, of the rows whose field holds the value (none: all rows). */
	static FormView list(String entity, String plugin, String field, Object value) {
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId(entity);
		// A null field opens the list unfiltered.
		if (field != null) {
			p.getListFilterParameter().getQFilters().add(new QFilter(field, "=", value));
		}
		return Host.open(p, Arrays.asList(plugin));
	}

	static void sql(String sql) throws Exception {
		// Each statement runs on its own connection, closed afterwards. The database itself
		// survives through DB_CLOSE_DELAY.
		try (Connection cn = DriverManager.getConnection(DB, "sa", "")) {
			cn.createStatement().execute(sql);
		}
	}
}
