-- Schema of the "ISCB" tables of the API centre's stand-ins: the triggers put on the event hub or the schedule.
CREATE TABLE IF NOT EXISTS t_iscb_api_trigger (
  fid VARCHAR(36) NOT NULL,
  fkind VARCHAR(10) NOT NULL,
  fname VARCHAR(200),
  fuser VARCHAR(100),
  fcron VARCHAR(200),
  fstart_time DATETIME,
  fend_time DATETIME,
  finterval VARCHAR(20),
  fmeta_id BIGINT,
  fevents VARCHAR(2000),
  fcreate_time DATETIME
);
