package com.fenmetix.live;

public final class R {
    private R() {
    }

    public static final class color {
        public static int cromazo_black = 0x7f030002;
        public static int cromazo_lime = 0x7f030003;
        public static int cromazo_white = 0x7f030004;

        private color() {
        }
    }

    public static final class drawable {
        public static int cromazo_logo = 0x7f050000;
        public static int ic_cromazotv_foreground = 0x7f050052;
        public static int ic_cromazotv_monochrome = 0x7f050053;
        public static int ic_player_exit_fullscreen = 0x7f050054;
        public static int ic_player_fullscreen = 0x7f050055;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_cromazotv = 0x7f0a0000;
        public static int tv_banner = 0x7f0a0001;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int directory_channel_count = 0x7f0b0000;
        public static int music_count = 0x7f0b0003;
        public static int music_youtube_count = 0x7f0b0004;

        private plurals() {
        }
    }

    public static final class string {
        public static int all_categories = 0x7f0c0000;
        public static int app_name = 0x7f0c0001;
        public static int back_channels = 0x7f0c0002;
        public static int catalog_error = 0x7f0c0003;
        public static int categories = 0x7f0c0004;
        public static int categories_error = 0x7f0c0005;
        public static int change_channel = 0x7f0c0006;
        public static int clear = 0x7f0c0007;
        public static int close = 0x7f0c0008;
        public static int directory_all = 0x7f0c0009;
        public static int directory_all_short = 0x7f0c000a;
        public static int directory_empty_favorites = 0x7f0c000b;
        public static int directory_empty_recents = 0x7f0c000c;
        public static int directory_empty_visible = 0x7f0c000d;
        public static int directory_favorites = 0x7f0c000e;
        public static int directory_loaded_count = 0x7f0c000f;
        public static int directory_navigation = 0x7f0c0010;
        public static int directory_recents = 0x7f0c0011;
        public static int directory_results = 0x7f0c0012;
        public static int directory_save = 0x7f0c0013;
        public static int directory_saved = 0x7f0c0014;
        public static int directory_select = 0x7f0c0015;
        public static int directory_signal_warning = 0x7f0c0016;
        public static int directory_visibility_error = 0x7f0c0017;
        public static int directory_watch = 0x7f0c0018;
        public static int enter_fullscreen = 0x7f0c0019;
        public static int exit_fullscreen = 0x7f0c001a;
        public static int intro_skip = 0x7f0c004f;
        public static int live_badge = 0x7f0c0050;
        public static int live_title = 0x7f0c0051;
        public static int load_channels = 0x7f0c0052;
        public static int load_more = 0x7f0c0053;
        public static int loading = 0x7f0c0054;
        public static int music_all_artists = 0x7f0c0055;
        public static int music_all_genres = 0x7f0c0056;
        public static int music_artist_selected = 0x7f0c0057;
        public static int music_artists = 0x7f0c0058;
        public static int music_back = 0x7f0c0059;
        public static int music_empty = 0x7f0c005a;
        public static int music_filters_error = 0x7f0c005b;
        public static int music_genre_selected = 0x7f0c005c;
        public static int music_genres = 0x7f0c005d;
        public static int music_load_error = 0x7f0c005e;
        public static int music_loading = 0x7f0c005f;
        public static int music_next = 0x7f0c0060;
        public static int music_open_youtube = 0x7f0c0061;
        public static int music_open_youtube_error = 0x7f0c0062;
        public static int music_player_autoplay_blocked = 0x7f0c0063;
        public static int music_player_error = 0x7f0c0064;
        public static int music_player_identity_error = 0x7f0c0065;
        public static int music_player_loading = 0x7f0c0066;
        public static int music_player_play = 0x7f0c0067;
        public static int music_player_restricted = 0x7f0c0068;
        public static int music_player_slow = 0x7f0c0069;
        public static int music_player_starting = 0x7f0c006a;
        public static int music_player_unavailable = 0x7f0c006b;
        public static int music_previous = 0x7f0c006c;
        public static int music_return = 0x7f0c006d;
        public static int music_search = 0x7f0c006e;
        public static int music_search_hint = 0x7f0c006f;
        public static int music_search_youtube = 0x7f0c0070;
        public static int music_title = 0x7f0c0071;
        public static int music_track_description = 0x7f0c0072;
        public static int music_youtube_catalog = 0x7f0c0073;
        public static int music_youtube_empty = 0x7f0c0074;
        public static int music_youtube_loading = 0x7f0c0075;
        public static int music_youtube_player = 0x7f0c0076;
        public static int music_youtube_query_short = 0x7f0c0077;
        public static int music_youtube_search_error = 0x7f0c0078;
        public static int music_youtube_search_hint = 0x7f0c0079;
        public static int music_youtube_search_limited = 0x7f0c007a;
        public static int music_youtube_search_pending = 0x7f0c007b;
        public static int music_youtube_source = 0x7f0c007c;
        public static int no_channels = 0x7f0c007d;
        public static int pair_action = 0x7f0c007e;
        public static int pair_description = 0x7f0c007f;
        public static int pair_device_name = 0x7f0c0080;
        public static int pair_error = 0x7f0c0081;
        public static int pair_expired = 0x7f0c0082;
        public static int pair_pending = 0x7f0c0083;
        public static int pair_refresh = 0x7f0c0084;
        public static int pair_reset = 0x7f0c0085;
        public static int pair_revoked = 0x7f0c0086;
        public static int pair_title = 0x7f0c0087;
        public static int pause_channel = 0x7f0c0088;
        public static int play_access = 0x7f0c0089;
        public static int play_backup = 0x7f0c008a;
        public static int play_buffering = 0x7f0c008b;
        public static int play_error = 0x7f0c008c;
        public static int play_incompatible = 0x7f0c008d;
        public static int play_loading = 0x7f0c008e;
        public static int play_retry = 0x7f0c008f;
        public static int play_subscription = 0x7f0c0090;
        public static int player_channels = 0x7f0c0091;
        public static int resume_channel = 0x7f0c0092;
        public static int retry = 0x7f0c0093;
        public static int search = 0x7f0c0094;
        public static int search_hint = 0x7f0c0095;
        public static int search_term = 0x7f0c0096;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_FenmetixLive = 0x7f0d0025;

        private style() {
        }
    }

    public static final class xml {
        public static int debug_network_security = 0x7f0f0000;

        private xml() {
        }
    }
}
