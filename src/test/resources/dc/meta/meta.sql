CREATE TABLE IF NOT EXISTS t_customer (fnumber VARCHAR(20) NOT NULL PRIMARY KEY, fname VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_order (fid BIGINT NOT NULL PRIMARY KEY, fcustomer VARCHAR(20) NOT NULL, famount DECIMAL(10,2));
CREATE INDEX IF NOT EXISTS idx_order_customer ON t_order (fcustomer);
MERGE INTO t_customer KEY(fnumber) VALUES ('c1', 'Ann'), ('c2', 'Ben');
MERGE INTO t_order KEY(fid) VALUES (1, 'c1', 10.5), (2, 'c2', 20);
