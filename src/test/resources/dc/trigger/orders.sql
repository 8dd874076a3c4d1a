CREATE TABLE IF NOT EXISTS src_order (fid BIGINT PRIMARY KEY, fname VARCHAR(50));
MERGE INTO src_order KEY(fid) VALUES (1, 'pen'), (2, 'ink'), (3, 'cup');
CREATE TABLE IF NOT EXISTS tar_order (fid BIGINT PRIMARY KEY, fname VARCHAR(50));
