// Stand-in for the product core's LogEnum: the kinds of log the log clearing form counts and clears, each with its
// master table, its entity in the store, the field of its time and, where it has one, of its state.
package kd.isc.iscb.platform.core.log;

public enum LogEnum {
	COPYEXECUTION("t_isc_data_copy_execution", "isc_data_copy_execution", "start_time", "S"),
	COPYEXECLOG("t_isc_data_copy_exec_log", "isc_data_copy_exec_log", "created_time", "S"),
	COPYTASKSTAGE("t_isc_data_copy_taskstage", "isc_data_copy_taskstage", "created_time", "S"),
	CONEVTQUE("t_iscb_con_evt_que", "isc_con_evt_que", "created_time", "S"),
	BILLLOGRELATION("t_iscb_bill_log_relation", "isc_bill_log_relation", "created_time", null),
	APICLOG("t_iscb_apic_log", "isc_apic_log", "start_time", "S"),
	DATATSLOG("t_iscb_sync_data_log", "isc_sync_data_log", "created_time", "S"),
	ATTACHLOG("t_iscb_attachment_log", "isc_attachment_log", "created_time", "S"),
	ATTACHMENT("t_iscb_attachment", "isc_attachment", "created_time", null),
	MQRECEIVED("t_iscb_mq_data_received", "isc_mq_data_received", "created_time", "S"),
	MQPUBLISHED("t_iscb_mq_data_published", "isc_mq_data_published", "created_time", "S"),
	JOBINST("t_iscb_job_inst", "isc_job_inst", "start_time", "S"),
	BIZEXECUTION("t_iscb_biz_execution", "isc_mq_bill_data_task", "created_time", "S"),
	BIZTRACE("t_iscb_biz_trace_tree", "isc_biz_trace", "start_time", "S"),
	SFPROCINST("t_isc_sf_proc_inst", "isc_sf_proc_inst", "created_time", "Complete"),
	SFPROCLOG("t_isc_sf_proc_log", "isc_sf_proc_log", "created_time", null),
	TABLECOPYLOG("t_isc_dbc_table_copy_log", "isc_dbc_table_copy_log", "created_time", "S");

	private final String masterTable;
	private final String entity;
	private final String timeField;
	private final String successState;

	LogEnum(String masterTable, String entity, String timeField, String successState) {
		this.masterTable = masterTable;
		this.entity = entity;
		this.timeField = timeField;
		this.successState = successState;
	}

	public String getMasterTable() {
		return masterTable;
	}

	/** The entity of the logs in the store. */
	public String getEntity() {
		return entity;
	}

	public String getTimeField() {
		return timeField;
	}

	/** The state of a log that ended well; null when the logs have no state. */
	public String getSuccessState() {
		return successState;
	}
}
