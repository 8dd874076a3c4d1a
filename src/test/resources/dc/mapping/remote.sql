CREATE TABLE IF NOT EXISTS t_src_unit (fid INT PRIMARY KEY, fnumber VARCHAR(20), fname VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_tar_unit (fid INT PRIMARY KEY, fnumber VARCHAR(20), fname VARCHAR(50));
DELETE FROM t_src_unit;
DELETE FROM t_tar_unit;
INSERT INTO t_src_unit VALUES (1, 'KG', 'Kilogram'), (2, 'M', 'Metre'), (3, 'PCS', 'Piece');
INSERT INTO t_tar_unit VALUES (7, 'KG', 'kilogram'), (8, 'MTR', 'Metre'), (9, 'PC', 'Piece'), (10, 'BOX', 'Box');
