package com.prisania.dpchinapipl;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int black = 0x7f05001f;
        public static int purple_200 = 0x7f05007c;
        public static int purple_500 = 0x7f05007d;
        public static int purple_700 = 0x7f05007e;
        public static int teal_200 = 0x7f05008b;
        public static int teal_700 = 0x7f05008c;
        public static int white = 0x7f05008f;
    }
    public static final class drawable {
        private drawable() {}

        public static int rounded_button = 0x7f070083;
    }
    public static final class id {
        private id() {}

        public static int btnAccept = 0x7f08004d;
        public static int btnDecline = 0x7f08004e;
        public static int txtHeader = 0x7f080114;
        public static int txtPopupMsg = 0x7f080115;

        public static int txtStaging = 0x7f080116;
    }
    public static final class layout {
        private layout() {}

        public static int china_pipl_activity = 0x7f0b0020;
        public static int china_pipl_childprotection_popup = 0x7f0b0021;
        public static int china_pipl_childprotectiondecline_popup = 0x7f0b0022;
        public static int china_pipl_privacy_popup = 0x7f0b0023;
        public static int china_pipl_privacydecline_popup = 0x7f0b0024;
        public static int china_pipl_privacyupdate_popup = 0x7f0b0025;

    }
    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e002b;
        public static int txtBtnAccept = 0x7f0e0073;
        public static int txtBtnAgreeAndUse = 0x7f0e0074;
        public static int txtBtnDecline = 0x7f0e0075;
        public static int txtBtnDisagree = 0x7f0e0076;
        public static int txtBtnNo = 0x7f0e0077;
        public static int txtBtnParentAgree = 0x7f0e0078;
        public static int txtBtnQuitAPP = 0x7f0e0079;
        public static int txtBtnYes = 0x7f0e007a;
        public static int txtHeader_ChildProtectionPopup = 0x7f0e007b;
        public static int txtHeader_PrivacyDeclinePopup = 0x7f0e007c;
        public static int txtHeader_PrivacyPopup = 0x7f0e007d;
        public static int txtHeader_PrivacyUpdatePopup = 0x7f0e007e;
        public static int txtMsg_ChildProtectionDeclinePopup = 0x7f0e007f;
        public static int txtMsg_ChildProtectionPopup = 0x7f0e0080;
        public static int txtMsg_PrivacyDeclinePopup = 0x7f0e0081;
        public static int txtMsg_PrivacyPopup = 0x7f0e0082;
        public static int txtMsg_PrivacyUpdatePopup = 0x7f0e0083;
    }
}
