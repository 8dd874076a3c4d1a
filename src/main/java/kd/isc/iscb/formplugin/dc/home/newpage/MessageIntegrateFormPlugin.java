/*
 * Routes clicks from twelve controls on a message-integration home page to the matching forms.
 * Each target has two controls, a base key and the same key ending in 1, and both share one case
 * so they open the same form. click first sets app id "iscb" on the current view's show parameter.
 * The isc_mq_server, isc_mq_subscriber and isc_mq_publisher keys then go to
 * FormOpener.showTreeFormAddAppId with a localized caption. The bill task, received-data and
 * published-data keys go to FormOpener.openBillListAddAppId instead.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

public class MessageIntegrateFormPlugin extends AbstractFormPlugin {
    private static final String QUEUE_SERVICE = "queue_service";
    private static final String SUBSCRIBE_TOPIC = "subscribe_topic";
    private static final String PUBLISH_TOPIC = "publish_topic";
    private static final String BILLMSGTASK = "billmsgtask";
    /**
     * Second control for each target. Keys ending in 1 fall through to the same case as their base
     * key.
     */
    private static final String QUEUE_SERVICE_1 = "queue_service1";
    private static final String SUBSCRIBE_TOPIC_1 = "subscribe_topic1";
    private static final String PUBLISH_TOPIC_1 = "publish_topic1";
    private static final String BILLMSGTASK_1 = "billmsgtask1";
    private static final String MSG_SEND = "msg_send";
    private static final String MSG_SEND_1 = "msg_send1";
    private static final String MSG_RECEIVE = "msg_receive";
    private static final String MSG_RECEIVE_1 = "msg_receive1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All twelve keys must be listed here. A key that has a case in click but is left out of
        // this list is never subscribed for clicks.
        addClickListeners(QUEUE_SERVICE, SUBSCRIBE_TOPIC, PUBLISH_TOPIC, BILLMSGTASK, QUEUE_SERVICE_1, SUBSCRIBE_TOPIC_1, PUBLISH_TOPIC_1, BILLMSGTASK_1, MSG_SEND, MSG_SEND_1, MSG_RECEIVE, MSG_RECEIVE_1);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // This runs before the switch, so the app id is set on every click, including keys with no
        // case.
        parameter.setAppId("iscb");
        switch (c.getKey()) {
            case QUEUE_SERVICE:
            case QUEUE_SERVICE_1:
                FormOpener.showTreeFormAddAppId(this, "", "isc_mq_server", ResManager.loadKDString("队列服务", "MessageIntegrateFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]),
                        Collections.emptyList());
                break;
            case SUBSCRIBE_TOPIC:
            case SUBSCRIBE_TOPIC_1:
                FormOpener.showTreeFormAddAppId(this, "", "isc_mq_subscriber", ResManager.loadKDString("订阅主题", "MessageIntegrateFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]),
                        Collections.emptyList());
                break;
            case PUBLISH_TOPIC:
            case PUBLISH_TOPIC_1:
                FormOpener.showTreeFormAddAppId(this, "", "isc_mq_publisher", ResManager.loadKDString("发布主题", "MessageIntegrateFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]),
                        Collections.emptyList());
                break;
            case BILLMSGTASK:
            case BILLMSGTASK_1:
                // From this case on, the handler opens a bill list and passes no caption, unlike
                // the tree forms above, which take a localized caption.
                FormOpener.openBillListAddAppId(this, "isc_mq_bill_data_task", null, Collections.emptyList());
                break;
            case MSG_RECEIVE:
            case MSG_RECEIVE_1:
                FormOpener.openBillListAddAppId(this, "isc_mq_data_received", null, Collections.emptyList());
                break;
            case MSG_SEND:
            case MSG_SEND_1:
                FormOpener.openBillListAddAppId(this, "isc_mq_data_published", null, Collections.emptyList());
                break;
        }
    }
}
