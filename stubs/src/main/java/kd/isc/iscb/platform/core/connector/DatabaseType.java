// Stand-in for the product core's DatabaseType: the connection types, the connector factory and configuration form
// of each; a type's isc_connection_type row names its factory class and form, the built-in databases (JDBC) and
// HTTP systems need no row (EAS, Cosmic: EnvConnectionFactory; this system: SelfConnectionFactory). Factories are
// cached until the environment is reset.
package kd.isc.iscb.platform.core.connector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.except.IscBizException;

public class DatabaseType {
	private static final Set<String> JDBC = new HashSet<>(Arrays.asList("mysql", "oracle", "sqlserver", "postgresql", "db2", "h2",
			"dm", "kingbase", "gauss", "hana", "sybase", "informix"));
	private static final Set<String> HTTP = new HashSet<>(Arrays.asList("eas", "ierp", "k3cloud", "webapi", "db_proxy"));
	private static final Set<String> ENV = new HashSet<>(Arrays.asList("eas", "ierp"));
	private static final Set<String> MQ = new HashSet<>(Arrays.asList("InternalRabbit", "ExternalRabbit", "ExternalKafka",
			"ExternalRocket", "ExternalMqs", "ExternalActive", "ExternalMsmq"));
	private static final String LINK_FORM = "isc_database_link";
	private static final String MQ_FORM = "isc_mq_server";
	private static final Map<String, ConnectionFactory> FACTORIES = CacheableObjectManager.newCache();

	private DatabaseType() {
	}

	/** The connector factory of the type; null for a type that is unknown or whose factory is no connector. */
	public static ConnectionFactory get(String type) {
		if (type == null) {
			return null;
		}
		ConnectionFactory factory = FACTORIES.get(type);
		if (factory == null) {
			Object f = FactoryManager.find(type);
			factory = f instanceof ConnectionFactory ? (ConnectionFactory) f
					: ENV.contains(type) ? new EnvConnectionFactory() : "self".equals(type) ? new SelfConnectionFactory() : JDBC.contains(type) ? new JdbcConnectionFactory() : HTTP.contains(type) ? new HttpConnectionFactory() : null;
			if (factory != null) {
				FACTORIES.put(type, factory);
			}
		}
		return factory;
	}

	/** The form that configures a link or message server of the type; a factory class that cannot be made is an error. */
	public static String getForm(String type) {
		if (MQ.contains(type)) {
			return MQ_FORM;
		}
		FactoryManager.Item item = type == null ? null : FactoryManager.item(type);
		if (item == null) {
			if (JDBC.contains(type) || HTTP.contains(type)) {
				return LINK_FORM;
			}
			throw new IscBizException(String.format("连接类型（%s）不存在。", type));
		}
		Object factory = item.getFactory();
		if (factory instanceof Exception) {
			throw new IscBizException(((Exception) factory).getMessage(), (Exception) factory);
		}
		if (item.getConfigForm() != null) {
			return item.getConfigForm();
		}
		return factory instanceof ConnectionFactory ? LINK_FORM : MQ_FORM;
	}

	/** Forgets the factories made, so that changed connection types take effect. */
	public static void resetEnvironment() {
		FACTORIES.clear();
	}
}
