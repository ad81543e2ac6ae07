package com.cyretra.boxingcoach3d;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int appirator_test_mode = 2131099648;
    }
    public static final class color {
        public static final int appirator_button_end_color = 2131165185;
        public static final int appirator_button_start_color = 2131165184;
        public static final int appirator_button_text_color = 2131165186;
    }
    public static final class drawable {
        public static final int button_appirator = 2130837504;
        public static final int icon = 2130837505;
    }
    public static final class id {
        public static final int cancel = 2131296259;
        public static final int message = 2131296256;
        public static final int rate = 2131296257;
        public static final int rateLater = 2131296258;
    }
    public static final class integer {
        public static final int appirator_days_before_reminding = 2131034115;
        public static final int appirator_days_until_prompt = 2131034112;
        public static final int appirator_events_until_prompt = 2131034114;
        public static final int appirator_launches_until_prompt = 2131034113;
    }
    public static final class layout {
        public static final int appirater = 2130903040;
    }
    public static final class string {
        public static final int app_name = 2130968583;
        public static final int appirator_app_title = 2130968576;
        public static final int appirator_market_url = 2130968577;
        public static final int rate = 2130968580;
        public static final int rate_cancel = 2130968582;
        public static final int rate_later = 2130968581;
        public static final int rate_message = 2130968579;
        public static final int rate_title = 2130968578;
    }
    public static final class style {
        public static final int appiratorButton = 2131230720;
    }
}
