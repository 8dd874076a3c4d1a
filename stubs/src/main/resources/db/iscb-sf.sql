-- The platform's "ISCB" tables that the service flow, trace and log stand-ins read and write (plain columns only).
CREATE TABLE IF NOT EXISTS t_iscb_biz_trace_tree (fid BIGINT PRIMARY KEY, ftrace_id BIGINT, fprior_id BIGINT,
	fprior_tag VARCHAR(200), fcaller VARCHAR(50), ftask_type VARCHAR(50), ftask_number VARCHAR(200), ftask_def_id BIGINT,
	fstate VARCHAR(10), fstart_time TIMESTAMP, felapsed_time INT, fmessage VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_iscb_clear_record (fid BIGINT PRIMARY KEY, fstart_time TIMESTAMP, fend_time TIMESTAMP,
	foperator_id BIGINT, fcount BIGINT, fparams VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_iscb_evt_fail_log (fid BIGINT PRIMARY KEY, fdblink_id BIGINT, fdatabase_type VARCHAR(50),
	ffail_count INT, fmessage VARCHAR(2000), fcreated_time TIMESTAMP, fmodified_time TIMESTAMP);
