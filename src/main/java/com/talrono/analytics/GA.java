/*
 * String constants that AnalyticsModule sends as screen names, event categories, actions and
 * labels, so changing a value changes what the reports record.
 */
package com.talrono.analytics;

public class GA {
    public static final String SCREEN_WELCOME = "Welcome";
        public static final String SCREEN_REGISTRATION_1 = "Registration step 1";
        public static final String SCREEN_REGISTRATION_2 = "Registration step 2";
    public static final String SCREEN_PURCHASE = "Tariff";
    public static final String SCREEN_DIALPAD = "Dialpad";
        public static final String SCREEN_CONTACT_TALRONO = "Contact talroNo";
        public static final String SCREEN_HISTORY_CALL = "History call";
    public static final String SCREEN_CATALOG = "Contact catalog";
    public static final String SCREEN_CONTACT_INFO = "Contact info";
    public static final String SCREEN_CONTACT_ALL = "Contact all";
    public static final String SCREEN_CHAT = "Chat";
    public static final String SCREEN_SETTINGS = "Settings";
        public static final String SCREEN_HISTORY_CHAT = "History chat";
    /**
     * The action used by every sendButton method in AnalyticsModule. The constants below are their
     * labels.
     */
    public static final String BUTTON_PRESSED = "Button pressed";
        public static final String CONTINUE = "Continue";
        public static final String GET_CODE = "Get pin code";
        public static final String CALL = "Call";
        public static final String CALL_CRYPTO = "Call crypto";
        /**
         * Same text as SCREEN_CHAT, but this one is sent as a label while screen names go in the
         * category, so the two stay apart in reports.
         */
        public static final String CHAT = "Chat";
        public static final String BACK = "Back";
        public static final String PURCHASE = "Get Tariff";
        public static final String CANCEL_CALL = "Cancel call";
}
