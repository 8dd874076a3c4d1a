// Part of the console host that stands in for the kd.bos platform: the platform's own SQL databases by
// route ("ISCB", "sys.meta"), each an embedded H2 database in MSSQLServer mode, created from its schema file
// (/db/<route>.sql and /db/<route>-*.sql; a table named in several files gets the columns of all) and seeded by
// the data file's "sql".
// Unquoted names are kept in lower case, as the platform's databases give them back.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public final class Databases {
	private static final Set<String> READY = new HashSet<>();

	private Databases() {
	}

	private static String name(String route) {
		return route.toLowerCase().replace('.', '_');
	}

	public static synchronized Connection connect(String route) {
		String name = name(route);
		try {
			Connection cn = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
			if (READY.add(name)) {
				run(cn, schema(name));
			}
			return cn;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The schema of a database: the files /db/NAME.sql and /db/NAME-*.sql on the class path, in name order. */
	private static String schema(String name) {
		StringBuilder sb = new StringBuilder();
		try {
			java.util.Enumeration<java.net.URL> dirs = Databases.class.getClassLoader().getResources("db");
			while (dirs.hasMoreElements()) {
				java.io.File[] files = new java.io.File(dirs.nextElement().toURI())
						.listFiles((d, n) -> n.equals(name + ".sql") || n.startsWith(name + "-") && n.endsWith(".sql"));
				java.util.Arrays.sort(files);
				for (java.io.File f : files) {
					sb.append(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).append('\n');
				}
			}
		} catch (IOException | java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/** Runs statements separated by ';' at a line's end. */
	public static void run(Connection cn, String script) throws SQLException {
		try (Statement st = cn.createStatement()) {
			for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
				String s = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
				java.util.regex.Matcher m = CREATE.matcher(s);
				if (m.matches() && exists(cn, m.group(1))) {
					addColumns(st, m.group(1), m.group(2));
				} else if (!s.isEmpty()) {
					st.execute(s);
				}
			}
		}
	}

	private static final java.util.regex.Pattern CREATE = java.util.regex.Pattern
			.compile("(?is)create\\s+table\\s+if\\s+not\\s+exists\\s+(\\w+)\\s*\\((.*)\\)");

	private static boolean exists(Connection cn, String table) throws SQLException {
		try (java.sql.PreparedStatement ps = cn.prepareStatement(
				"select 1 from information_schema.tables where lower(table_name) = lower(?)")) {
			ps.setString(1, table);
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	/** A table that several schema files name has the columns of all of them. */
	private static void addColumns(Statement st, String table, String columns) throws SQLException {
		int depth = 0;
		int from = 0;
		for (int i = 0; i <= columns.length(); i++) {
			char c = i < columns.length() ? columns.charAt(i) : ',';
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == ',' && depth == 0) {
				String column = columns.substring(from, i).trim().replaceAll("(?i)\\s+primary\\s+key", "");
				from = i + 1;
				if (!column.isEmpty() && !column.toUpperCase().startsWith("PRIMARY ") && !column.toUpperCase().startsWith("CONSTRAINT ")) {
					st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column);
				}
			}
		}
	}

	/** Empties every database; each is created again from its schema at its next connection. */
	public static synchronized void reset() {
		for (String name : READY) {
			try (Connection cn = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
					Statement st = cn.createStatement()) {
				st.execute("DROP ALL OBJECTS");
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		READY.clear();
	}

	/** Seeds the ISCB database with the data file's statements. */
	public static void seed(Iterable<Object> statements) {
		seed("ISCB", statements);
	}

	/** Seeds the database of the route with the data file's statements. */
	public static void seed(String route, Iterable<Object> statements) {
		try (Connection cn = connect(route); Statement st = cn.createStatement()) {
			for (Object sql : statements) {
				st.execute(sql.toString());
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
