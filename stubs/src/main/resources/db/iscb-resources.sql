-- Tables of the "ISCB" database that the resource licence detail (tools.IscResourceLicenseFormPlugin) counts and lists:
-- the resources of each type and their names by language (_l).
CREATE TABLE IF NOT EXISTS t_iscb_data_copy (fid BIGINT, fnumber VARCHAR(200), fcreatorid BIGINT, fcreatetime TIMESTAMP,
  fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_data_copy_l (fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(500));

CREATE TABLE IF NOT EXISTS t_isc_service_flow (fid BIGINT, fnumber VARCHAR(200), fcreatorid BIGINT, fcreatetime TIMESTAMP,
  fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_isc_service_flow_l (fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(500));

CREATE TABLE IF NOT EXISTS t_iscb_apic_script (fid BIGINT, fnumber VARCHAR(200), fcreatorid BIGINT, fcreatetime TIMESTAMP,
  fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_apic_script_l (fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(500));

CREATE TABLE IF NOT EXISTS t_iscb_external_api (fid BIGINT, fnumber VARCHAR(200), fcreatorid BIGINT, fcreatetime TIMESTAMP,
  fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_external_api_l (fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(500));

CREATE TABLE IF NOT EXISTS t_isc_dataschema (fid BIGINT, fnumber VARCHAR(200), ftype VARCHAR(50), fcreatorid BIGINT, fcreatetime TIMESTAMP,
  fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_isc_dataschema_l (fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(500));

CREATE TABLE IF NOT EXISTS t_iscb_apic_webapi (fid BIGINT, fnumber VARCHAR(200), fcreatorid BIGINT, fcreatetime TIMESTAMP,
  fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_apic_webapi_l (fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(500));

