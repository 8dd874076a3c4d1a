-- Tables of the "ISCB" database that the stand-ins of licences, health check and solutions read and write.
CREATE TABLE IF NOT EXISTS t_isc_white_list (fid BIGINT, ftype VARCHAR(100), fspk BIGINT, fstate VARCHAR(50));

CREATE TABLE IF NOT EXISTS T_ISC_RES_CHECK_RESULT (frisk_number VARCHAR(100), fgroup VARCHAR(50), fresource_id BIGINT,
  fresource_number VARCHAR(200), fresource_name VARCHAR(500), fcheck_time TIMESTAMP);

CREATE TABLE IF NOT EXISTS T_ISC_RES_CHECK_RECORD (fseq INT, fkey VARCHAR(100), fvalue VARCHAR(500));

CREATE TABLE IF NOT EXISTS t_isc_solution_mr (fid BIGINT, fentryid BIGINT, ftype VARCHAR(100), fres_pk VARCHAR(100),
  fname VARCHAR(500), fnumber VARCHAR(200), fcontent_tag CLOB);

CREATE TABLE IF NOT EXISTS t_isc_solution_rr (fid BIGINT, fentryid BIGINT, ftype VARCHAR(100), fres_pk VARCHAR(100),
  fname VARCHAR(500), fnumber VARCHAR(200), fcontent_tag CLOB);
