CREATE TABLE IF NOT EXISTS t_demo_user (fid BIGINT NOT NULL PRIMARY KEY, fname VARCHAR(50) NOT NULL, famount DECIMAL(10,2));
MERGE INTO t_demo_user KEY(fid) VALUES (1, 'Alice', 12.50), (2, 'Bob', NULL);
CREATE INDEX IF NOT EXISTS idx_demo_user_name ON t_demo_user (fname DESC);
