/*
 * Models one WebRTC signalling IQ (an action, a session id, an optional SDP, ICE candidates, and a
 * terminate reason or mute info) and turns it into a query child element. setSdp and setIce also
 * choose the action, so a packet filled with data needs no setAction, while a later setAction
 * overrides their choice. getChildElementXML writes the description, transport, reason and stream
 * children only when their data or the action calls for them. TalroNo_WebRTCProvider parses the
 * same shape back into this class.
 */
package com.talrono.sdk.xmpp.webrtc;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import com.talrono.sdk.xmpp.namespace.TalroNo_Namespace;

public class TalroNo_WebRTCPacket extends IQ
{
	// session
	final static public String SESSION_UNKNOWN = "session-unknown";
	final static public String SESSION_INITIATE = "session-initiate";
	final static public String SESSION_INFO = "session-info";
	final static public String SESSION_ACCEPT = "session-accept";
	final static public String SESSION_TERMINATE = "session-terminate";

	// terminate
	final static public String TERMINATE_UNKNOWN = "unknown";
	final static public String TERMINATE_SUCCESS = "success";
	final static public String TERMINATE_BUSY = "busy";
	final static public String TERMINATE_DECLINE = "decline";    
	
	// info
	final static public String INFO_UNKNOWN = "unknown";
	final static public String INFO_MUTE = "mute";
	final static public String INFO_UNMUTE = "unmute";
	
	// transport
	final static public String TRANSPORT_INFO = "transport-info";

	/**
	 * Starts as session-unknown and selects which optional children getChildElementXML writes.
	 */
	private String mAction = SESSION_UNKNOWN;
	private String mTerminate = TERMINATE_UNKNOWN;
	private String mInfo = INFO_UNKNOWN;
	private String mSid;
	/**
	 * Holds candidates in insertion order; setIce skips any that equals one already held.
	 */
	private ArrayList<IceCandidate> mIce;
	private SessionDescription mSdp;

	public TalroNo_WebRTCPacket()
	{
		mIce = new ArrayList<IceCandidate>();			
	}
	
	public String getAction()
	{
		return mAction;
	}
	
	public void setAction(String action)
	{
		mAction = action;
	}
	
	public String getTerminate()
	{
		return mTerminate;
	}
	
	public void setTerminate(String reason)
	{
		mTerminate = reason;
	}
	
	public String getInfo()
	{
		return mInfo;
	}
	
	public void setInfo(String info)
	{
		mInfo = info;
	}
	
	public void setSid(String sid)
	{
		mSid = sid;
	}
	
	public String getSid()
	{
		return mSid;
	}
	
	public void setSdp(SessionDescription spd)
	{
		mSdp = spd;
        // An offer gives session-initiate and an answer gives session-accept, overwriting any
        // action set before, transport-info included; a null spd throws NullPointerException on
        // spd.type.
        mAction = SESSION_INITIATE;
		if (spd.type == SessionDescription.Type.ANSWER) {
			mAction = SESSION_ACCEPT;
		}
	}
	
	public SessionDescription getSdp()
	{
		return mSdp;
	}
	
	/**
	 * The action becomes transport-info only while no SDP is set, so setSdp(offer) then setIce(c)
	 * stays session-initiate, but setIce(c) alone gives transport-info.
	 */
	public void setIce(IceCandidate ice)
	{
		for (IceCandidate i : mIce) {
			if (i.equals(ice)) { return; }
		}
		mIce.add(ice);
		if (mSdp == null) {
			mAction = TRANSPORT_INFO;
		}
	}
	
	/**
	 * Returns the held list itself, so entries added to it bypass the duplicate check in setIce.
	 */
	public ArrayList<IceCandidate> getIce()
	{
		return mIce;
	}

	@Override
	public String getChildElementXML()
	{
		StringBuffer buf = new StringBuffer();
		// query
		buf.append("<query xmlns=")
			.append("\"")
			.append(TalroNo_Namespace.XMPP_WEBRTC)
			.append("\" ")
			.append("action=")
			.append("\"")
			.append(mAction)
			.append("\"")
			.append(" ")
			.append("sid=")
			.append("\"")
			.append(StringUtils.escapeForXML(mSid))
			.append("\"")
			.append(">");
		// description
		if (mSdp != null) {
			buf.append("<description xmlns=")
				.append("\"")
				.append(TalroNo_Namespace.XMPP_WEBRTC_SDP)
				.append("\"")
				.append(">")
				.append(StringUtils.escapeForXML(mSdp.description))
				.append("</description>");
		}
		// transport
		if (mIce != null && mIce.size() > 0) {
		// The transport element is written only when at least one candidate is held, with one
		// candidate child per entry.
		buf.append("<transport xmlns=")
			.append("\"")
			.append(TalroNo_Namespace.XMPP_WEBRTC_ICE)
			.append("\"")
			.append(">");
		// candidate
		for (IceCandidate ice : mIce) {
			buf.append("<candidate sdpMid=")
				.append("\"")
				.append(StringUtils.escapeForXML(ice.sdpMid))
				.append("\" ")
				.append("sdpMLineIndex=")
				.append("\"")
				.append(ice.sdpMLineIndex)
				.append("\"")
				.append(">")
				.append(StringUtils.escapeForXML(ice.sdp))
				.append("</candidate>");
		}
		// transport (end)
		buf.append("</transport>");
		}
		// reason
		if (mAction.equals(SESSION_TERMINATE)) {
			// The terminate reason becomes the element name, so busy gives
			// <reason><busy/></reason>.
			buf.append("<reason><")
				.append(mTerminate)
				.append("/></reason>");
		}		
		// stream
		if (mAction.equals(SESSION_INFO)) {
			// For session-info the info value becomes an element name with media="video", e.g.
			// <mute media="video"/>.
			buf.append("<stream xmlns=")
				.append("\"")
				.append(TalroNo_Namespace.XMPP_WEBRTC_STREAM)
				.append("\">")
				.append("<")
				.append(mInfo)
				.append(" media=\"video\"/>")
				.append("</stream>");
		}
		// query (end)
		buf.append("</query>");
		
		return buf.toString();
	}	
}
