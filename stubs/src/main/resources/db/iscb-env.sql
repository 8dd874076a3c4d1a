-- Table of the "ISCB" database that the environment set-up stand-in (EnvConnectionFactory) writes: the items set up per link.
CREATE TABLE IF NOT EXISTS t_isc_env_init (fdblinkid BIGINT, fitem VARCHAR(20));
