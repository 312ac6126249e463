/*
 * Shared constants: string keys for call direction and call type, ids 1 to 7 for the app's
 * fragments, and request codes 1000 to 1004 for picking, taking and cropping pictures and for
 * capturing video and audio.
 */
package com.talrono.settings;

public class Consts {

    public static final String CALL_INCOMING_TYPE = "call_incoming_type";
    public static final String CALL_OUTGOING_TYPE = "call_outgoing_type";
    public static final String CALL_TYPE = "call_type";
    public static final int FRAGMENT_REGISTRATION_STEP_1 = 1;
    public static final int FRAGMENT_REGISTRATION_STEP_2 = 2;
    public static final int FRAGMENT_HISTORY = 3;
    public static final int FRAGMENT_CONTACT_LIST = 4;
    public static final int FRAGMENT_TALRONO = 5;
    public static final int FRAGMENT_DIALPAD = 6;
    public static final int FRAGMENT_CHAT = 7;

    /**
     * Each request code is distinct, so a result handler can tell which request returned.
     */
    public final static int REQUEST_CODE_SELECT_PICTURE = 1000;
    public final static int REQUEST_CODE_NEW_PICTURE = 1001;
    public final static int REQUEST_CODE_CROP_PICTURE = 1002;
    public final static int REQUEST_CODE_VIDEO_CAPTURED = 1003;
    public final static int REQUEST_CODE_AUDIO_CAPTURED = 1004;
}
