// Stand-in for the product core's MetaDataSchemaType: the kinds of integration objects.
package kd.isc.iscb.platform.core.connector;

public enum MetaDataSchemaType {
	ENTITY("实体"), TABLE("数据表"), VIEW("视图"), QUERY("查询"), API("接口");

	private final String desc;

	MetaDataSchemaType(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
}
