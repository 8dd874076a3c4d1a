-- The message queue's published and received data (their tags are searched by the data query tool)
CREATE TABLE IF NOT EXISTS t_iscb_mq_data_published (fid BIGINT NOT NULL PRIMARY KEY, fstate VARCHAR(10), fdata_tag VARCHAR(2000));
CREATE TABLE IF NOT EXISTS t_iscb_mq_data_received (fid BIGINT NOT NULL PRIMARY KEY, fstate VARCHAR(10), fdata_tag VARCHAR(2000));
