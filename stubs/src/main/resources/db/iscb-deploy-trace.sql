-- Tables of the "ISCB" database that the solution and trace plug-ins read and write (solution/, trace/).
CREATE TABLE IF NOT EXISTS t_isc_solution_center (fid BIGINT, fisnew CHAR(1));

CREATE TABLE IF NOT EXISTS t_iscb_dts_imp_mrs2 (fid BIGINT, fentryid BIGINT, fseq INT, foperation VARCHAR(20), fname VARCHAR(500),
  fnumber VARCHAR(200), fres_time TIMESTAMP, flocal_time TIMESTAMP, fstate VARCHAR(20), fcontent CLOB, fres_pk VARCHAR(100),
  ftype VARCHAR(300));

CREATE TABLE IF NOT EXISTS t_iscb_dts_imp_rrs2 (fid BIGINT, fentryid BIGINT, fseq INT, foperation VARCHAR(20), fname VARCHAR(500),
  fnumber VARCHAR(200), fres_time TIMESTAMP, flocal_time TIMESTAMP, fstate VARCHAR(20), fcontent CLOB, fres_pk VARCHAR(100),
  ftype VARCHAR(300));

CREATE TABLE IF NOT EXISTS t_isc_solution_mr (fid BIGINT, ftype VARCHAR(100), fres_pk VARCHAR(100), fcontent_tag CLOB);

CREATE TABLE IF NOT EXISTS t_isc_solution_rr (fid BIGINT, ftype VARCHAR(100), fres_pk VARCHAR(100), fcontent_tag CLOB);

CREATE TABLE IF NOT EXISTS t_iscb_biz_trace_tree (fid BIGINT, ftrace_id BIGINT, fprior_id BIGINT, fprior_tag VARCHAR(200),
  ftask_type VARCHAR(50), ftask_number VARCHAR(200), ftask_def_id BIGINT, fstate VARCHAR(10), fstart_time TIMESTAMP);
