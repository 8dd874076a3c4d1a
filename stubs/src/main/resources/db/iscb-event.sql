-- Schema of the event queue (T_ISCB_CON_EVT_QUE) that the event queue list reads, deletes and re-pushes through a
-- "self" link's connection: the events queued for the integration hub (fisc_hub), times of creation in milliseconds.
CREATE TABLE IF NOT EXISTS T_ISCB_CON_EVT_QUE (
	fid VARCHAR(50) PRIMARY KEY,
	fentity VARCHAR(100),
	fevent VARCHAR(100),
	fboid VARCHAR(100),
	fisc_hub VARCHAR(100),
	ftrigger_type VARCHAR(50),
	ftrigger_id VARCHAR(50),
	fstate CHAR(1),
	fcreated_time BIGINT,
	fmodified_time TIMESTAMP
);
