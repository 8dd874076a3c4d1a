/*
 * Tests the resource topology form on topology.json. The graph data of its custom editor control
 * holds nodes, links, node states and transition flags, and commands sent through that control
 * open resources or drill into another resource's topology.
 */
package kd.isc.iscb.formplugin.common.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** The topology of an event trigger (41) starting a data copy (31) from an event source (21) into a disabled table (22). */
class ResourceTopologyViewFormPluginTest {
	/**
	 * Opens the form straight through the console host with the type and id as form parameters,
	 * and without Apic's data path.
	 */
	private static FormView open(String type, int id) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "common.topology.ResourceTopologyViewFormPlugin",
				"--data", "src/test/resources/common/topology/topology.json", "--param", "type=" + type, "--param", "id=" + id);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> get(Map<String, Object> map, String... path) {
		for (String key : path) {
			map = (Map<String, Object>) map.get(key);
		}
		return map;
	}

	@Test
	void drawsUpstreamCentreAndDownstream() throws Exception {
		// From trigger 41, node 1 is the event source, node 3 is the trigger itself and node 2 is
		// the data copy. Link 4 runs 1 to 3 with an event title, and link 5 runs 3 to 2 with no
		// title. The page cache keeps the define with node 3 tagged.
		FormView view = open("isc_data_copy_trigger", 41);
		Map<String, Object> data = ((CustomControl) view.getControl("editor")).getData();
		Map<String, Object> define = get(data, "define");
		assertEquals("事件源(E):user_evt", get(define, "nodes", "1").get("title"));
		assertEquals("集成方案:user_sync", get(define, "nodes", "2").get("title"));
		assertEquals("启动方案:on_evt", get(define, "nodes", "3").get("title"));
		assertEquals("1->3 事件触发, 3->2 ", link(define, "4") + ", " + link(define, "5"));
		assertTrue(get(data, "acts", "1").get("state").toString().contains("\"名称\":\"用户事件\""));
		assertTrue(view.getPageCache().get("#define").contains("\"$tag\":\"3\""));

		// Centred on copy 31, the node ids shift so that 4 is the copy. Link 7 into the disabled
		// target table 3 is the one flagged false, and that node's state shows 禁用 (disabled).
		view = open("isc_data_copy", 31);
		data = ((CustomControl) view.getControl("editor")).getData();
		define = get(data, "define");
		assertEquals("1->4 , 4->2 事件源, 4->3 ", link(define, "5") + ", " + link(define, "6") + ", " + link(define, "7"));
		assertEquals("{5=true, 6=true, 7=false}", new java.util.TreeMap<>(get(data, "trans")).toString());
		assertEquals("集成对象：t_tar_user", get(define, "nodes", "3").get("title"));
		assertEquals("禁用", get(data, "acts", "3", "3").get("状态"));
	}

	/**
	 * Formats a link as "source->target title". An empty title leaves a trailing space, which the
	 * expected strings above include.
	 */
	private static String link(Map<String, Object> define, String id) {
		Map<String, Object> l = get(define, "links", id);
		return l.get("source") + "->" + l.get("target") + " " + l.get("title");
	}

	@Test
	void opensResourcesAndDrillsDown() throws Exception {
		FormView view = open("isc_data_copy_trigger", 41);
		// A transition id opens nothing. A node of type isc_data_copy opens copy 31, and
		// resouce_view opens the centre resource, trigger 41.
		Host.act(view, "custom:editor=open_editor:{\"id\":\"4\",\"type\":\"NormalTransition\"}");
		assertTrue(Journal.texts("open").isEmpty());
		Host.act(view, "custom:editor=open_editor:{\"id\":\"2\",\"type\":\"isc_data_copy\"}");
		assertEquals("isc_data_copy pk=31", Journal.last("open"));
		Host.act(view, "op:resouce_view");
		assertEquals("isc_data_copy_trigger pk=41", Journal.last("open"));
		// viewSource opens a new topology view titled after the node, with the node's type and id,
		// and the control entry carries the same title and type.
		Host.act(view, "custom:editor=viewSource:{\"id\":\"2\"}");
		assertEquals("isc_topology_view \"集成方案:user_sync\" {\"type\":\"isc_data_copy\",\"id\":31}", Journal.last("open"));
		assertTrue(Journal.last("control").contains("title=集成方案:user_sync, type=isc_data_copy"));
	}
}
