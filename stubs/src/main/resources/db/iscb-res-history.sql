-- Schema of the "ISCB" tables that the integration-object form's SQL names: its resource history versions.
CREATE TABLE IF NOT EXISTS t_iscb_res_history (
	fid BIGINT PRIMARY KEY,
	fres_id BIGINT,
	fversion INT
);
