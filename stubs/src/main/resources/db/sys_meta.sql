-- The platform's form metadata (route sys.meta): forms by number, under their parent form
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fparentid VARCHAR(36));
