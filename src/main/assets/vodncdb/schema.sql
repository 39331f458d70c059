CREATE TABLE IF NOT EXISTS VodNCCategory (
  internal_id TEXT PRIMARY KEY,
  category_type TEXT,
  category_id TEXT,
  parent_id TEXT,
  title TEXT,
  image_url TEXT,
  image_url_2 TEXT,
  image_orientation TEXT,
  category_order INTEGER,
  is_pass INTEGER,
  response_checksum TEXT,
  added_on DATETIME DEFAULT (datetime('now'))
);
CREATE TABLE IF NOT EXISTS VodNCItem (
  internal_id TEXT PRIMARY KEY,
  item_type TEXT,
  item_id TEXT,
  parent_id TEXT,
  content_id TEXT,
  duration_in_s INTEGER,
  title TEXT,
  image_url TEXT,
  item_order INTEGER
);
CREATE INDEX IF NOT EXISTS VodNCCategory_parent ON VodNCCategory (parent_id);
CREATE INDEX IF NOT EXISTS VodNCItem_parent ON VodNCItem (parent_id)
