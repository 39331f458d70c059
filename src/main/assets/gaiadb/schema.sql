CREATE TABLE IF NOT EXISTS Channel (
    channel_id INTEGER PRIMARY KEY,
    name TEXT,
    image TEXT,
    plurimedia_id TEXT,
    replay_catalog_id TEXT,
    zapping_id INTEGER,
    tech_id TEXT,
    remote_control_id TEXT,
    update_ts INTEGER
);
CREATE TABLE IF NOT EXISTS channel_category (
    channel_id INTEGER,
    category TEXT
);
CREATE TABLE IF NOT EXISTS ChannelRights (
    channel_id INTEGER PRIMARY KEY,
    has_access INTEGER,
    display INTEGER,
    diffusion_right TEXT,
    fttb_restricted INTEGER,
    startover INTEGER,
    has_stream INTEGER,
    op_zapping_id INTEGER,
    offset INTEGER,
    update_ts INTEGER
);
CREATE TABLE IF NOT EXISTS ReplayCatalog (
    catalog_id INTEGER PRIMARY KEY,
    title TEXT,
    display INTEGER,
    has_access INTEGER,
    image TEXT,
    diffusion_right TEXT,
    remote TEXT,
    legal TEXT,
    catalog_order INTEGER,
    update_ts INTEGER
);
CREATE TABLE IF NOT EXISTS ReplayCategory (
    id TEXT PRIMARY KEY,
    title TEXT,
    image TEXT,
    type TEXT,
    diffusion_date INTEGER,
    end_diffusion_date INTEGER,
    fetch_type TEXT,
    category_order INTEGER,
    parent_id TEXT,
    catalog_id INTEGER,
    update_ts INTEGER
);
CREATE TABLE IF NOT EXISTS ReplayContent (
    id TEXT,
    catalog_id INTEGER,
    category_id TEXT,
    fetch_type TEXT,
    title TEXT,
    image TEXT,
    summary TEXT,
    long_summary TEXT,
    duration INTEGER,
    diffusion_date INTEGER,
    end_diffusion_date INTEGER,
    provider TEXT,
    csa TEXT,
    rating TEXT,
    cuid TEXT,
    content_order INTEGER,
    update_ts INTEGER,
    PRIMARY KEY (id, catalog_id)
);
