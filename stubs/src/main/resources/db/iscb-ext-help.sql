-- Tables of the external connectors and the online help
CREATE TABLE IF NOT EXISTS t_isc_cn_config (fid BIGINT PRIMARY KEY, fenable CHAR(1));
CREATE TABLE IF NOT EXISTS t_iscb_help_item (fid BIGINT PRIMARY KEY, fcategory_id BIGINT);
