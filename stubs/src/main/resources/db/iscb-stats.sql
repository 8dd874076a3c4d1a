-- "ISCB" tables that the home page cards and the data copy trigger picker count and list (plain columns only).
CREATE TABLE IF NOT EXISTS t_isc_database_link (fid BIGINT PRIMARY KEY, fnumber VARCHAR(200), fname VARCHAR(500),
  fdatabase_type VARCHAR(50), fstate VARCHAR(10), flicense_info VARCHAR(50), fsource_system BIGINT);
CREATE TABLE IF NOT EXISTS t_isc_datasource (fid BIGINT PRIMARY KEY, fnumber VARCHAR(200), fdblink BIGINT);
CREATE TABLE IF NOT EXISTS t_iscb_data_copy (fid BIGINT PRIMARY KEY, fnumber VARCHAR(200), fdata_source BIGINT);
CREATE TABLE IF NOT EXISTS t_isc_data_copy_trigger (fid BIGINT PRIMARY KEY, fnumber VARCHAR(200), fcreatorid BIGINT,
  fmodifierid BIGINT, fstatus VARCHAR(10), fenable VARCHAR(10), fcreatetime DATETIME, fmodifytime DATETIME, fmasterid BIGINT,
  ftrigged_time DATETIME, ftotal_count BIGINT, ftrigger_type VARCHAR(50), fdata_copy BIGINT, fname VARCHAR(500));
CREATE TABLE IF NOT EXISTS t_isc_data_copy_trigger_l (fpkid VARCHAR(36), fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(500));
CREATE TABLE IF NOT EXISTS t_ds_srcsys (fid BIGINT PRIMARY KEY, fnumber VARCHAR(200), fsrcsystype BIGINT);
CREATE TABLE IF NOT EXISTS t_ds_srcsys_l (fpkid VARCHAR(36), fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(500));
CREATE TABLE IF NOT EXISTS t_ds_srcsystype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_ds_srcsystype_l (fpkid VARCHAR(36), fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(500));
CREATE TABLE IF NOT EXISTS t_isc_data_copy_execution (fid BIGINT PRIMARY KEY, fnumber VARCHAR(200), fdata_copy_schama BIGINT,
  fdata_copy_trigger BIGINT, fstate VARCHAR(10), fcreatorid BIGINT, fstart_time DATETIME, fmodifytime DATETIME,
  ftotal_count BIGINT, fsuccess_count BIGINT, ffailed_count BIGINT);
CREATE TABLE IF NOT EXISTS t_isc_data_copy_exec_log (fid BIGINT PRIMARY KEY, fstate VARCHAR(10), fcreated_time DATETIME);
CREATE TABLE IF NOT EXISTS t_isc_service_flow_r (fid BIGINT PRIMARY KEY, fflow_id BIGINT, fnumber VARCHAR(200), fversion VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_isc_sf_proc_inst (fid BIGINT PRIMARY KEY, fnumber VARCHAR(200), freleased_flow BIGINT,
  fstate VARCHAR(20), fcreated_time DATETIME);
CREATE TABLE IF NOT EXISTS t_iscb_apic_log (fid BIGINT PRIMARY KEY, fapi_type VARCHAR(100), fapi_ref BIGINT, fstate VARCHAR(10),
  fparams VARCHAR(4000), fresult VARCHAR(4000), fstart_time DATETIME);
CREATE TABLE IF NOT EXISTS t_iscb_biz_execution (fid BIGINT PRIMARY KEY, fnumber VARCHAR(200), fsubscriber BIGINT,
  fstate VARCHAR(10), fjudgefields VARCHAR(500), fdata_source BIGINT, fcreated_time DATETIME);
