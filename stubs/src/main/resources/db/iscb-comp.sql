-- Schema of the tables of the platform's "ISCB" database that the data comparison reads and its stand-ins write.
-- The detail rows of a data comparison's executions (entity isc_data_comp_exe_det).
CREATE TABLE IF NOT EXISTS t_isc_data_comp_exe_det (
	fid BIGINT PRIMARY KEY,
	fdata_comp_exe BIGINT,
	fsrc_pk VARCHAR(200),
	fcompensate_state VARCHAR(1)
);
