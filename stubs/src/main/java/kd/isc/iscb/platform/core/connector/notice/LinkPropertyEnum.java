// Stand-in for the product core's LinkPropertyEnum: the fields of a connection (isc_database_link) that a notice can show.
package kd.isc.iscb.platform.core.connector.notice;

public enum LinkPropertyEnum {
	number("连接编码"), name("连接名称"), database_type("连接类型"), server_ip("服务器IP"), server_port("服务器端口");

	private final String desc;

	LinkPropertyEnum(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
}
