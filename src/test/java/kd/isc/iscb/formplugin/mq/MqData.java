package kd.isc.iscb.formplugin.mq;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.platform.core.dc.mq.ApiRounter;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueInitiator;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.dc.mq.TriggerRouter;

/**
 * The message queue data (src/test/resources/mq/mq.json): server 701 (RabbitMQ) listens on a port of this machine
 * while a test holds the broker open; 702 (Kafka) and the others are not reachable.
 */
final class MqData {
	private MqData() {
	}

	/** Starts the host afresh on the data, server 701 on the port; the core forgets its connections and routes. */
	static void start(int port) throws IOException {
		// 701 to 706 are all servers of the data. Their listeners, connections and cached routes
		// are dropped so that no test inherits another's.
		for (long id = 701; id <= 706; id++) {
			MessageQueueInitiator.disableAllListeners(id);
			MessageQueueManager.remove(id);
		}
		TriggerRouter.clearCache();
		ApiRounter.clearCache();
		String json = new String(Files.readAllBytes(Paths.get("src/test/resources/mq/mq.json")), StandardCharsets.UTF_8);
		// Only the exact text "\"server_port\": 1," is replaced, so the data file must keep that
		// spacing.
		Host.start(json.replace("\"server_port\": 1,", "\"server_port\": " + port + ","));
	}

	/** A port on this machine that accepts connections while the socket is open. */
	static ServerSocket broker() throws IOException {
		// Port 0 lets the system pick a free port.
		return new ServerSocket(0);
	}

	static FormView list(String entity, String plugin) {
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId(entity);
		return Host.open(p, Arrays.asList(plugin));
	}

	/** The bill of the entity with the pk (none: a new one). */
	static FormView bill(String entity, Object pk, String plugin) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId(entity);
		p.setPkId(pk);
		// A null pk opens a new bill, and any other value opens that bill for editing.
		p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		return Host.open(p, Arrays.asList(plugin));
	}

	/** The text of the last error message box (FormOpener.showErrorMessage) the user saw. */
	static String errorBox() {
		java.util.List<String> c = kd.bos.host.Journal.texts("control");
		// Searched from the end so that the latest box wins.
		for (int i = c.size() - 1; i >= 0; i--) {
			if (c.get(i).startsWith("message: text=")) {
				return c.get(i).substring("message: text=".length());
			}
		}
		return null;
	}

	/**
	 * An action such as focus can return another view. Each action acts on the view the previous
	 * one returned.
	 */
	static FormView act(FormView view, String... actions) {
		for (String a : actions) {
			view = Host.act(view, a);
		}
		return view;
	}
}
