-- Schema of the tables of the platform's "ISCB" database that the product core's data copy stand-ins read or write.
CREATE TABLE IF NOT EXISTS t_iscb_exception_log (
	fid BIGINT PRIMARY KEY,
	ftype VARCHAR(50),
	fobject_id BIGINT,
	ferror_count INT,
	fmessage_tag VARCHAR(4000),
	fmodifytime TIMESTAMP
);
