// Stand-in for the product core's SfMessageUtil: the properties of a service flow instance that a notice can show.
package kd.isc.iscb.platform.core.util;

public class SfMessageUtil {
	private SfMessageUtil() {
	}

	public enum SfProperty {
		flow_number("服务流程编码"), flow_name("服务流程名称"), proc_inst_id("流程实例ID"), state("流程实例状态"),
		start_time("开始时间"), end_time("结束时间"), error_message("错误信息");

		private final String desc;

		SfProperty(String desc) {
			this.desc = desc;
		}

		public String getPro() {
			return name();
		}

		public String getDesc() {
			return desc;
		}
	}
}
