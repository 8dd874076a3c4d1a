-- The platform's "ISCB" tables that the service flow forms name (plain columns only).
CREATE TABLE IF NOT EXISTS t_isc_service_flow (fid BIGINT, fenable VARCHAR(1));
