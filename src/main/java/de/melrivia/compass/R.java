package de.melrivia.compass;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int appName = 2131623964;
        public static int assetStatements = 2131623966;
        public static int fallbackType = 2131623993;
        public static int fullScopeUrl = 2131623997;
        public static int generatorApp = 2131623998;
        public static int hostName = 2131623999;
        public static int launchUrl = 2131624000;
        public static int launcherName = 2131624001;
        public static int orientation = 2131624005;
        public static int providerAuthority = 2131624006;
        public static int webManifestUrl = 2131624010;
        public static int widget_desc = 2131624011;
        public static int widget_label = 2131624012;
    }

    public static final class xml {
        private xml() {}
        public static int compass_widget_info = 2131820544;
        public static int filepaths = 2131820545;
        public static int shortcuts = 2131820547;
    }

    public static final class bool {
        private bool() {}

        public static int enableNotification = 2130968578;
        public static int enableSiteSettingsShortcut = 2130968579;
    }

    public static final class id {
        private id() {}
        public static int bg_full = 2131230786;
        public static int bg_group = 2131230787;
        public static int bg_tinted = 2131230788;
        public static int bg_transparent = 2131230789;
        public static int cb_date = 2131230798;
        public static int cb_details = 2131230799;
        public static int cb_events = 2131230800;
        public static int cb_feels = 2131230801;
        public static int cb_hl = 2131230802;
        public static int cb_hourly = 2131230803;
        public static int cb_hum = 2131230804;
        public static int cb_loc = 2131230805;
        public static int cb_precip = 2131230806;
        public static int cb_rain = 2131230807;
        public static int cb_rainnotify = 2131230808;
        public static int cb_sun = 2131230809;
        public static int cb_uv = 2131230810;
        public static int cb_wdesc = 2131230811;
        public static int cb_wind = 2131230812;
        public static int city_input = 2131230817;
        public static int clock_12 = 2131230818;
        public static int clock_24 = 2131230819;
        public static int clock_auto = 2131230820;
        public static int clock_box = 2131230821;
        public static int clock_date = 2131230822;
        public static int clock_group = 2131230823;
        public static int clock_time = 2131230824;
        public static int color_label = 2131230826;
        public static int color_row = 2131230827;
        public static int ev_bar = 2131230840;
        public static int ev_empty = 2131230841;
        public static int ev_item_root = 2131230842;
        public static int ev_list = 2131230843;
        public static int ev_title = 2131230844;
        public static int ev_when = 2131230845;
        public static int events_box = 2131230846;
        public static int ics_input = 2131230858;
        public static int open_link = 2131230879;
        public static int prev_4h = 2131230881;
        public static int prev_group = 2131230882;
        public static int prev_hourly = 2131230883;
        public static int save_btn = 2131230890;
        public static int search_btn = 2131230897;
        public static int selected_location = 2131230907;
        public static int size_group = 2131230912;
        public static int size_l = 2131230913;
        public static int size_m = 2131230914;
        public static int size_s = 2131230915;
        public static int termino_input = 2131230939;
        public static int unit_c = 2131230952;
        public static int unit_f = 2131230953;
        public static int unit_group = 2131230954;
        public static int upd_15 = 2131230956;
        public static int upd_180 = 2131230957;
        public static int upd_30 = 2131230958;
        public static int upd_60 = 2131230959;
        public static int upd_group = 2131230960;
        public static int widget_art = 2131230968;
        public static int widget_root = 2131230969;
        public static int widget_settings = 2131230970;
        public static int widget_status = 2131230971;
        public static int widget_theme = 2131230972;
    }

    public static final class drawable {
        private drawable() {}
        public static int config_bg = 2131165303;
        public static int config_btn_primary = 2131165304;
        public static int config_card = 2131165305;
        public static int config_field = 2131165306;
        public static int config_seg_item = 2131165307;
        public static int config_seg_track = 2131165308;
        public static int ic_notification_icon = 2131165317;
        public static int ic_rain_status = 2131165318;
        public static int ic_stat_humidity = 2131165320;
        public static int ic_stat_rain = 2131165321;
        public static int ic_stat_uv = 2131165322;
        public static int ic_stat_wind = 2131165323;
        public static int ic_sun_rise = 2131165324;
        public static int ic_sun_set = 2131165325;
        public static int ic_widget_refresh = 2131165326;
        public static int ic_widget_settings = 2131165327;
        public static int ic_widget_theme_moon = 2131165328;
        public static int ic_widget_theme_sun = 2131165329;
        public static int ic_wx_clear_day = 2131165330;
        public static int ic_wx_clear_night = 2131165331;
        public static int ic_wx_cloudy = 2131165332;
        public static int ic_wx_fog = 2131165333;
        public static int ic_wx_na = 2131165334;
        public static int ic_wx_partly = 2131165335;
        public static int ic_wx_rain = 2131165336;
        public static int ic_wx_snow = 2131165337;
        public static int ic_wx_thunder = 2131165338;
        public static int shortcut_0 = 2131165352;
        public static int shortcut_1 = 2131165353;
        public static int shortcut_2 = 2131165354;
        public static int shortcut_legacy_background = 2131165355;
        public static int splash = 2131165356;
        public static int widget_bg = 2131165360;
        public static int widget_bg_clear_day = 2131165361;
        public static int widget_bg_cloudy = 2131165362;
        public static int widget_bg_fog = 2131165363;
        public static int widget_bg_golden = 2131165364;
        public static int widget_bg_night = 2131165365;
        public static int widget_bg_rain = 2131165366;
        public static int widget_bg_snow = 2131165367;
        public static int widget_bg_thunder = 2131165368;
        public static int widget_bg_tinted = 2131165369;
        public static int widget_bg_transparent = 2131165370;
        public static int widget_divider = 2131165371;
        public static int widget_dot = 2131165372;
        public static int widget_hour_block = 2131165373;
        public static int widget_preview = 2131165374;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_maskable = 2131492865;
    }

    public static final class layout {
        private layout() {}
        public static int widget_compass = 2131427371;
        public static int widget_compass_config = 2131427372;
        public static int widget_event_item = 2131427373;
    }

    public static final class color {
        private color() {}
        public static int backgroundColor = 2131034141;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int config_seg_text = 2131034173;
        public static int navigationColor = 2131034196;
        public static int navigationColorDark = 2131034197;
        public static int navigationDividerColor = 2131034198;
        public static int navigationDividerColorDark = 2131034199;
        public static int shortcut_background = 2131034216;
    }

    public static final class integer {
        private integer() {}
        public static int splashScreenFadeOutDuration = 2131296261;
    }

    public static final class raw {
        private raw() {}
        public static int keep = 2131558400;
        public static int web_app_manifest = 2131558401;
    }
}
