/*
 * Tests DynamicConfigForCnType, built for connection type "5", on a new database-link form opened
 * with no plugins. Preset params (server address, port, protocol) fill existing fields with tips
 * and defaults. The type's own params become config_ fields in a flex panel carrying name, tip,
 * required flag, maximum length and password flag. Config values are read and written by param
 * number.
 */
package kd.isc.iscb.formplugin.dc.cntype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.form.FormView;

class DynamicConfigForCnTypeTest {
	/** A connection type with preset params (server address, port, protocol) and two of its own; a new link of it. */
	private static FormView newLink() {
		// Type 5 has three preset params, of which only the server address and port have a
		// description, plus appKey and Secret of its own.
		Host.start("{\"entities\": {\"isc_connection_type\": [{\"id\": 5, \"number\": \"cloud\", \"entryentity\": ["
				+ "{\"params_number\": \"server_ip\", \"params_preset\": true, \"desc\": \"服务器域名\", \"default_value\": \"erp.example\"},"
				+ "{\"params_number\": \"server_port\", \"params_preset\": true, \"desc\": \"端口\"},"
				+ "{\"params_number\": \"http_protocal\", \"params_preset\": true, \"default_value\": \"HTTPS\"},"
				+ "{\"params_number\": \"appKey\", \"params_name\": \"应用Key\", \"isrequired\": true, \"param_length\": 64, \"desc\": \"应用标识\"},"
				+ "{\"params_number\": \"Secret\", \"params_name\": \"密钥\", \"params_type\": \"password\", \"param_length\": 32}]}]}}");
		FormShowParameter p = new FormShowParameter();
		p.setFormId("isc_database_link");
		// No plugins are attached, so only DynamicConfigForCnType writes the control entries the
		// tests read.
		return Host.open(p, Collections.emptyList());
	}

	@Test
	void presetParamsGetTheirTipsAndDefaults() {
		FormView view = newLink();
		new DynamicConfigForCnType("5").setDefaultFiledInfo(view, view.getModel());
		// Tips go only to preset params with a description, so http_protocal gets none.
		assertEquals("[server_ip: tips=服务器域名, server_port: tips=端口]", Journal.texts("control").toString());
		assertEquals("erp.example", view.getModel().getValue("server_ip"));
		// A preset param without a default is set to an empty string.
		assertEquals("", view.getModel().getValue("server_port"));
		// The default HTTPS is stored in lower case.
		assertEquals("https", view.getModel().getValue("http_protocal"));
	}

	@Test
	void ownParamsBecomeConfigFields() {
		newLink();
		DynamicConfigForCnType config = new DynamicConfigForCnType("5");
		// Each field key is "config_" plus the lower-cased param number: appKey gives
		// config_appkey, Secret gives config_secret.
		assertEquals("[config_appkey, config_secret]",
				config.getFlexPanelAP().getItems().stream().map(FieldAp::getKey).collect(Collectors.toList()).toString());
		FieldAp key = config.getFlexPanelAP().getItems().get(0);
		assertEquals("应用Key 应用标识 true 64", key.getName() + " " + key.getCtlTips() + " " + key.getField().isMustInput() + " "
				+ key.getField().getMaxLength());
		assertTrue(config.getFlexPanelAP().getItems().get(1).getField().isPassword());
		// After initFieldPropMap, getFieldProp is looked up by param number, and Secret's prop is
		// a password that is ignored by the database.
		config.initFieldPropMap();
		TextProp secret = (TextProp) config.getFieldProp("Secret");
		assertEquals("config_secret true true", secret.getName() + " " + secret.isPassword() + " " + secret.isDbIgnore());
		assertEquals("config_appkey", config.getFieldEditByKey("config_appkey").getFieldKey());
		// Preset params are not config fields, so looking up server_ip gives null.
		assertNull(config.getFieldEditByKey("server_ip"));
	}

	@Test
	void configValuesAreReadAndWrittenByParamNumber() {
		IDataModel model = newLink().getModel();
		DynamicConfigForCnType config = new DynamicConfigForCnType("5");
		model.setValue("config_appkey", "K1");
		// The TreeMap only sorts keys for a stable string; keys are param numbers, and the unset
		// Secret is null.
		assertEquals("{Secret=null, appKey=K1}", new java.util.TreeMap<>(config.collectConfigData(model)).toString());
		// Writing by the param number Secret sets the config_secret field.
		config.setDynamicFieldValues(model, Collections.singletonMap("Secret", "S2"));
		assertEquals("S2", model.getValue("config_secret"));
	}
}
