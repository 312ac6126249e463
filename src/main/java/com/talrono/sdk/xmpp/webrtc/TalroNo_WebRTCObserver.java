package com.talrono.sdk.xmpp.webrtc;

import org.webrtc.MediaStream;

/**
 * Receives stream and video mute events of a WebRTC call.
 */
public interface TalroNo_WebRTCObserver {

    /**
     * noVideo is true when the remote side has stopped sending video.
     */
    public void onMuteVideo(boolean noVideo);

    /**
     * Called when a remote media stream is added to or removed from the call.
     */
    public void onAddStream(MediaStream stream);

    public void onRemoveStream(MediaStream stream);

}
