package com.obtalio.core.engine;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int
            app_name = 2131820579,
            protection_channel = 2131820904,
            protection_notif = 2131820905,
            protection_notif_off = 2131820906,
            subscription_channel = 2131821153,
            lock_ends_at = 2131820748,
            notif_renew_to_keep = 2131820867,
            notif_grace_body = 2131820866,
            notif_expires_on = 2131820865,
            admin_disable_warning = 2131820575,
            mode_strict_title = 2131820852,
            mode_study_title = 2131820854,
            mode_sleep_title = 2131820850,
            mode_renewal_title = 2131820848;
    }
    public static final class plurals {
        private plurals() {}
        public static int
            notif_grace_days = 2131689476;
    }
    public static final class drawable {
        private drawable() {}
        public static int
            ic_engine_notification = 2131230815;
    }
}
