-- The product's tables that dc/mapping and export/ read through TX.getConnection("ISCB").
CREATE TABLE IF NOT EXISTS t_isc_mapping_data (fid BIGINT PRIMARY KEY, fmapping_rule BIGINT, fnumber VARCHAR(100),
  fsource_id VARCHAR(100), fsource_number VARCHAR(255), fsource_name VARCHAR(255), ftarget_id VARCHAR(100),
  ftarget_number VARCHAR(255), ftarget_name VARCHAR(255), fenable CHAR(1), fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_basic_data (fid BIGINT PRIMARY KEY, foid VARCHAR(100), fnumber VARCHAR(255),
  fname VARCHAR(255), fcus_field1 VARCHAR(255), fcus_field2 VARCHAR(255), fcus_field3 VARCHAR(255), fbaseschema BIGINT,
  fdataschema BIGINT);
