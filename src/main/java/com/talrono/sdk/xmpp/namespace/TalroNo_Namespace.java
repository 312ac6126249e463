/*
 * Holds the XML namespace strings that tag XMPP packet extensions and IQ children: standard XMPP
 * namespaces for avatar presence updates, chat states, service discovery and display receipts,
 * beside custom ones for media attachments, shared location, WebRTC signalling and calls.
 * TalroNo_WebRTCPacket puts XMPP_WEBRTC on its query element and the SDP, ICE and stream
 * namespaces on that element's children.
 */
package com.talrono.sdk.xmpp.namespace;

public class TalroNo_Namespace {

    public static final String XMPP_PRECENSE_UPDATE_AVATAR = "vcard-temp:x:update";
    public static final String XMPP_PROTOCOL_CHAT_STATES = "http://jabber.org/protocol/chatstates";
    public static final String XMPP_PROTOCOL_DISCO_INFO = "http://jabber.org/protocol/disco#info";

    public static final String XMPP_PROTOCOL_DISPLAY_RECEIPT = "urn:xmpp:displayReceipts";


    // xmpp attachment
    public static final String XMPP_ATTACHMENT_IMAGE = "http://iqubecloud.com/protocol/xmpp/rmc:image:1";

    /**
     * The attachment namespaces share one prefix and differ only in the media kind before the
     * trailing version number, so each kind is told apart by the full string.
     */
    public static final String XMPP_ATTACHMENT_AUDIO = "http://iqubecloud.com/protocol/xmpp/rmc:audio:1";
    public static final String XMPP_ATTACHMENT_VIDEO = "http://iqubecloud.com/protocol/xmpp/rmc:video:1";
    public static final String XMPP_ATTACHMENT_DOCUMENT = "http://iqubecloud.com/protocol/xmpp/rmc:document:1";

    //xmpp_location message
    public static final String XMPP_ATTACHMENT_LOCATION = "http://iqubecloud.com/protocol/xmpp/rmc:location:1";

    // webrtc
    public static final String XMPP_WEBRTC = "http://iqubecloud.com/protocol/xmpp/webrtc:1";
    /**
     * These three namespaces mark the description, transport and stream children inside a WebRTC
     * query.
     */
    public static final String XMPP_WEBRTC_SDP = "http://iqubecloud.com/protocol/xmpp/webrtc/sdp:1";
    public static final String XMPP_WEBRTC_ICE = "http://iqubecloud.com/protocol/xmpp/webrtc/transports/ice:1";
    public static final String XMPP_WEBRTC_AUDIO = "http://iqubecloud.com/protocol/xmpp/webrtc/rtp#audio";
    public static final String XMPP_WEBRTC_VIDEO = "http://iqubecloud.com/protocol/xmpp/webrtc/rtp#video";
    public static final String XMPP_WEBRTC_STREAM = "http://iqubecloud.com/protocol/xmpp/webrtc/stream:1";

    /**
     * Call namespace, kept apart from the WebRTC signalling one.
     */
    public static final String XMPP_CALL = "http://iqubecloud.com/protocol/xmpp/call:1";
}
