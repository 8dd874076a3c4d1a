-- The platform's "ISCB" tables that the message queue and log plug-ins name in their SQL (plain columns only).
CREATE TABLE IF NOT EXISTS t_iscb_mq_publisher (fid BIGINT PRIMARY KEY, fmq_server BIGINT, fenable VARCHAR(1),
	fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_mq_subscriber (fid BIGINT PRIMARY KEY, fmq_server BIGINT, fenable VARCHAR(1),
	fmodifierid BIGINT, fmodifytime TIMESTAMP);
