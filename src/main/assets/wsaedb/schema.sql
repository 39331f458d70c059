CREATE TABLE IF NOT EXISTS Genre (
    id TEXT PRIMARY KEY,
    title TEXT,
    description TEXT,
    genre_order INTEGER,
    subgenre1 TEXT,
    subgenre2 TEXT,
    logo_uri TEXT,
    validity_start INTEGER,
    validity_end INTEGER
);
CREATE TABLE IF NOT EXISTS Bundle (
    id TEXT PRIMARY KEY,
    title TEXT,
    description TEXT,
    bundle_order INTEGER,
    bundle_type TEXT,
    logo_uri TEXT,
    mentions_legales TEXT,
    diffusion_rights_json TEXT,
    remote_json TEXT,
    action_json TEXT,
    main_display INTEGER,
    validity_start INTEGER,
    validity_end INTEGER
);
CREATE TABLE IF NOT EXISTS SubscriptionInfo (
    bundle_id TEXT,
    info_text TEXT,
    info_url TEXT,
    info_type TEXT
);
CREATE TABLE IF NOT EXISTS BundleSkinDetail (
    bundle_id TEXT,
    skin_type TEXT,
    skin_value TEXT
);
CREATE TABLE IF NOT EXISTS Channel (
    id TEXT PRIMARY KEY,
    title TEXT,
    description TEXT,
    channel_order INTEGER,
    logo_uri TEXT,
    logo_bw_uri TEXT,
    tech_id TEXT,
    num_nc INTEGER,
    remote_control_id INTEGER,
    catchup_id TEXT,
    epg_id INTEGER,
    rights BLOB,
    validity_start INTEGER,
    validity_end INTEGER,
    normalized_title TEXT,
    last_epg_update INTEGER,
    is_playable INTEGER
);
CREATE TABLE IF NOT EXISTS ChannelBundle (
    channel_id TEXT,
    bundle_id TEXT,
    channel_bundle_id INTEGER,
    channel_bundle_order INTEGER,
    channel_bundle_thematic TEXT
);
CREATE TABLE IF NOT EXISTS Program (
    program_id INTEGER PRIMARY KEY,
    program_uid TEXT,
    epg_id INTEGER,
    title TEXT,
    subtitle TEXT,
    genre TEXT,
    review TEXT,
    description TEXT,
    image_name TEXT,
    start_time INTEGER,
    end_time INTEGER,
    episode_num INTEGER,
    episode_quantity INTEGER,
    season_num INTEGER,
    year INTEGER,
    csa INTEGER,
    rating INTEGER,
    prime INTEGER,
    hd INTEGER,
    vm INTEGER,
    restart_active INTEGER,
    restart_controls INTEGER,
    people TEXT
);
CREATE INDEX IF NOT EXISTS program_epg_time ON Program (epg_id, start_time);
CREATE TABLE IF NOT EXISTS People (
    program_id INTEGER,
    first_name TEXT,
    last_name TEXT,
    function TEXT,
    role TEXT
);
CREATE VIEW IF NOT EXISTS ProgramPeople AS SELECT program_id, epg_id, start_time, end_time FROM Program;
CREATE TABLE IF NOT EXISTS TonightProgram (
    channel_epg_id INTEGER,
    tonight_program_id INTEGER,
    tonight2_program_id INTEGER
);
CREATE TABLE IF NOT EXISTS LastUpdate (
    update_type TEXT PRIMARY KEY,
    update_start_time INTEGER,
    update_end_time INTEGER,
    update_version INTEGER,
    update_last_modified TEXT,
    update_etag TEXT,
    update_data TEXT
);
CREATE TABLE IF NOT EXISTS Universe (
    universe_id TEXT PRIMARY KEY,
    name TEXT,
    universe_order INTEGER,
    image_name TEXT,
    x INTEGER,
    y INTEGER,
    align TEXT,
    background_color TEXT
);
CREATE TABLE IF NOT EXISTS Editorial (
    universe_id TEXT,
    editorial_id TEXT,
    title TEXT,
    editorial_order INTEGER,
    description TEXT,
    link TEXT,
    image_name TEXT,
    frequency TEXT,
    background_color TEXT
);
CREATE TABLE IF NOT EXISTS ReplayCategory (
    id TEXT,
    title TEXT,
    summary TEXT,
    genre TEXT,
    image_name TEXT,
    category_type TEXT,
    category_order INTEGER,
    has_emphases INTEGER,
    is_active INTEGER,
    parent_id TEXT,
    bundle_id TEXT
);
CREATE TABLE IF NOT EXISTS ReplayItem (
    id TEXT PRIMARY KEY,
    bundle_id TEXT,
    parent_id TEXT,
    title TEXT,
    summary TEXT,
    long_summary TEXT,
    genre TEXT,
    image_name TEXT,
    duration INTEGER,
    diffusion_date INTEGER,
    end_diffusion_date INTEGER,
    year INTEGER,
    csa INTEGER,
    rating INTEGER,
    provider TEXT,
    depth INTEGER,
    cuid TEXT,
    item_order INTEGER,
    season_label TEXT,
    season_number INTEGER,
    season_quantity INTEGER,
    episode_label TEXT,
    episode_number INTEGER,
    episode_quantity INTEGER,
    pub_url TEXT,
    is_espot INTEGER,
    directors TEXT,
    actors TEXT,
    tags TEXT,
    normalized_title TEXT,
    normalized_season_label TEXT,
    normalized_directors TEXT,
    normalized_actors TEXT
)
