package com.quavoro.androidnative.config;

public final class R {
    public static final class xml {
        public static final int file_paths = 2131099648;
    }

    public static final class string {
        public static final int app_id = 2131230814;
        public static final int package_name = 2131230828;
        public static final int ga_trackingId = 2131230818;
        public static final int leaderboard_totalscore = 2131230826;
        public static final int leaderboard_highscore = 2131230825;
        public static final int achievement_totalscore1 = 2131230809;
        public static final int achievement_totalscore2 = 2131230810;
        public static final int achievement_totalscore3 = 2131230811;
        public static final int achievement_totalscore4 = 2131230812;
        public static final int achievement_highscore1 = 2131230805;
        public static final int achievement_highscore2 = 2131230806;
        public static final int achievement_highscore3 = 2131230807;
        public static final int achievement_highscore4 = 2131230808;
        public static final int google_app_id = 2131230821;
    }

    public static final class drawable {
        public static final int notif_large = 2130837654;
        public static final int notif_small = 2130837655;
    }

    public static final class bool {
        public static final int ga_reportUncaughtExceptions = 2131427334;
        public static final int ga_autoActivityTracking = 2131427333;
    }
}
