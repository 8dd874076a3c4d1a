/*
 * Opens the resource field search form through the console host with four parameters and checks
 * that they land in the res_* fields. It then edits the name and expects op:return_data to hand
 * back a map under the camel-case parameter keys before the form closes.
 */
package kd.isc.iscb.formplugin.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class ResourceCenterFieldSearchFormPluginTest {
	@Test
	void showsTheGivenResourceAndReturnsItAsEdited() throws Exception {
		// The host output is thrown away by a PrintStream over OutputStream.nullOutputStream().
		FormView view = ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "resource.ResourceCenterFieldSearchFormPlugin",
				"--param", "resNumber=R01", "--param", "resName=资源一", "--param", "resPk=501", "--param", "solutionName=方案一");
		assertEquals("{res_number=R01, res_name=资源一, res_pk=501, solution_name=方案一}", Host.fields(view).toString());
		Host.act(view, "set:res_name=资源二");
		Host.act(view, "op:return_data");
		assertEquals("资源二", ((Map<?, ?>) view.getReturnData()).get("resName"));
		// Only resName was edited; the other three values come back as they were passed in.
		assertEquals("{solutionName=方案一, resName=资源二, resNumber=R01, resPk=501}", String.valueOf(view.getReturnData()));
		assertTrue(Journal.texts("close").contains("isc_res_field_search"));
	}
}
