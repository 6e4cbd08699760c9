package com.obtalio.core.design;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int
            forgot_title = 2131820729,
            forgot_email = 2131820718,
            forgot_send = 2131820727,
            forgot_code = 2131820715,
            forgot_new_password = 2131820723,
            forgot_save = 2131820726,
            forgot_done = 2131820717,
            forgot_link = 2131820721,
            forgot_resend = 2131820725,
            forgot_confirm = 2131820716,
            forgot_mismatch = 2131820722,
            forgot_too_short = 2131820730,
            forgot_failed = 2131820719,
            forgot_invalid_code = 2131820720,
            forgot_sent = 2131820728,
            forgot_offline = 2131820724;
        public static int
            picker_hour = 2131820889,
            picker_hours = 2131820890,
            picker_days_more = 2131820887,
            picker_days = 2131820885,
            picker_days_fewer = 2131820886,
            picker_duration_join = 2131820888,
            picker_step_less = 2131820894,
            picker_step_more = 2131820895,
            picker_minute = 2131820891,
            picker_minutes = 2131820892;
        public static int
            referral_title = 2131820945,
            referral_balance = 2131820924,
            referral_pounds = 2131820940,
            referral_your_code = 2131820949,
            referral_joined = 2131820937,
            referral_subscribed = 2131820944,
            referral_paid_so_far = 2131820939,
            referral_copy = 2131820926,
            referral_copied = 2131820925,
            referral_share = 2131820942,
            referral_share_message = 2131820943,
            referral_how = 2131820936,
            referral_withdraw = 2131820946,
            referral_withdraw_message = 2131820948,
            referral_withdraw_action = 2131820947,
            referral_enter_action = 2131820927,
            referral_enter_title = 2131820930,
            referral_enter_label = 2131820928,
            referral_enter_optional = 2131820929,
            referral_err_own = 2131820934,
            referral_err_already = 2131820932,
            referral_err_offline = 2131820933,
            referral_err_unknown = 2131820935,
            referral_entered = 2131820931,
            referral_load_failed = 2131820938,
            referral_retry = 2131820941;
        public static int
            commit_hold_alt = 2131820632,
            commit_commit = 2131820623;
        public static int
            phone_country_search = 2131820884,
            phone_country_choose = 2131820883;
        public static int
            study_minutes_chip = 2131821146,
            study_other = 2131821147,
            sites_domain = 2131821118,
            obtalio_back = 2131821157,
            field_password_show = 2131820701,
            field_password_hide = 2131820700,
            theme_title = 2131821162,
            theme_system = 2131821161,
            theme_light = 2131821160,
            theme_dark = 2131821159;
    }
    public static final class plurals {
        private plurals() {}
        public static int
            picker_hours_count = 2131689480,
            picker_days_count = 2131689478,
            picker_days_unit = 2131689479,
            picker_minutes_count = 2131689481;
    }
    public static final class font {
        private font() {}
        public static int
            noto_kufi_regular = 2131296260,
            noto_kufi_medium = 2131296259,
            noto_kufi_semibold = 2131296261,
            noto_kufi_bold = 2131296257,
            noto_kufi_extrabold = 2131296258,
            noto_kufi_black = 2131296256;
    }
}
