/*
 * Evaluates LicenseInfo and InstanceInfo by building each one through the script engine and
 * calling eval(null), then reads the returned maps. With the licence refused, the licence map
 * shows a zero count, an epoch deadline and an expired mode. The instance map holds the JVM's
 * maximum memory, the ISC_QUERY_MAX_SIZE property and an instance-id key.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.script.Script;

/** InstanceInfo and LicenseInfo, evaluated by a script as the product's script engine reaches them. */
class ScriptInfoEvaluatorsTest {
	/**
	 * The script gets the class by name with Java.type, creates an instance and returns its
	 * eval(null) result, cast to a map.
	 */
	private static Map<?, ?> eval(Class<?> type) {
		return (Map<?, ?>) Script.compile("new (Java.type('" + type.getName() + "'))().eval(null)").eval();
	}

	@Test
	void licenceInfoShowsTheRefusedLicence() {
		Map<?, ?> info = eval(LicenseInfo.class);
		assertEquals(0, ((Number) info.get("getTotalLicenseCount")).intValue());
		assertEquals(new Timestamp(0), info.get("realDeadLine"));
		assertEquals("expired", String.valueOf(info.get("getModeType")));
		// The licence map holds exactly 16 entries.
		assertEquals(16, info.size());
	}

	@Test
	void instanceInfoShowsMemoryAndInstance() {
		// The property is set before eval so it shows up in the map, and the finally block clears
		// it so other tests do not see it.
		System.setProperty("ISC_QUERY_MAX_SIZE", "500");
		try {
			Map<?, ?> info = eval(InstanceInfo.class);
			assertEquals(Runtime.getRuntime().maxMemory(), info.get("Runtime.maxMemory"));
			assertEquals("500", info.get("ISC_QUERY_MAX_SIZE"));
			assertTrue(info.containsKey("Instance.getInstanceId"));
		} finally {
			System.clearProperty("ISC_QUERY_MAX_SIZE");
		}
	}
}
