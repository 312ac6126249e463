package com.talrono.sdk.xmpp.webrtc;

/**
 * The kind of media a WebRTC call carries.
 */
public enum TalroNo_WebRTCCallType {
    /**
     * Selects whether a call carries audio only or audio with video.
     */
    AUDIO, VIDEO
}
