package com.dalrilio.viz;

public final class R {

    public static final class drawable {
        public static final int btn_check_off = 2130837504;
        public static final int btn_check_on = 2130837505;
        public static final int ic_launcher = 2130837506;
        public static final int location = 2130837508;
        public static final int not_found = 2130837509;
        public static final int pushpin = 2130837510;
    }

    public static final class layout {
        public static final int main = 2130903040;
        public static final int spinnertextview = 2130903041;
        public static final int testtext = 2130903042;
    }

    public static final class string {
        public static final int app_name = 2130968577;
        public static final int email_cancel = 2130968586;
        public static final int email_cc = 2130968583;
        public static final int email_send = 2130968585;
        public static final int email_subject = 2130968584;
        public static final int email_to = 2130968582;
        public static final int hello = 2130968576;
        public static final int loading = 2130968587;
        public static final int low_memory_warning = 2130968588;
        public static final int map_api_key = 2130968591;
        public static final int network_request_failed = 2130968581;
        public static final int parse_failed = 2130968580;
        public static final int parse_successful = 2130968579;
        public static final int send_mail = 2130968589;
        public static final int unknown = 2130968578;
        public static final int version_not_found = 2130968590;
    }

    public static final class id {
        public static final int TextView01 = 2131034112;
    }
}
