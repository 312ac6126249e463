/*
 * Rebuilds a TalroNo_WebRTCPacket from the query element the parser sits on, then reads events
 * until the closing query tag. Action and sid come from the query attributes. Description text
 * becomes an SDP typed by the action, each candidate element adds an ICE candidate, and reason and
 * stream take the name of their first child element as the terminate reason or info.
 */
package com.talrono.sdk.xmpp.webrtc;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses WebRTC IQ child elements back into TalroNo_WebRTCPacket, mirroring getChildElementXML.
 */
public class TalroNo_WebRTCProvider implements IQProvider
{
	public TalroNo_WebRTCProvider()
	{}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception
	{
		TalroNo_WebRTCPacket p = new TalroNo_WebRTCPacket();
		boolean done = false;
        String action = null;
        // If the parser is not on query, action stays null and no attributes are read.
        if (parser.getName().equals("query")) {
            action = parser.getAttributeValue("", "action");
            p.setAction(action);
            p.setSid(parser.getAttributeValue("", "sid"));
        }
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				if (parser.getName().equals("description"))
				{	
                    SessionDescription.Type type = SessionDescription.Type.OFFER;
                    if ("session-accept".equals(action)) {
                        type = SessionDescription.Type.ANSWER;
                    }
					// setSdp sets the action again from the type, so a description under any
					// action other than session-accept leaves the packet as session-initiate.
					p.setSdp(new SessionDescription(type, parser.nextText()));
				}
				else
				if (parser.getName().equals("candidate"))
				{
					String sdpMid = parser.getAttributeValue("", "sdpMid");
					// A missing or non-numeric sdpMLineIndex makes Integer.valueOf throw
					// NumberFormatException.
					int sdpMLineIndex = Integer.valueOf(parser.getAttributeValue("", "sdpMLineIndex"));
					p.setIce(new IceCandidate(sdpMid, sdpMLineIndex, parser.nextText()));					
				}
				else
				if (parser.getName().equals("reason"))
				{					
					// Relies on the child tag directly following reason, with no text between.
					parser.next();
					p.setTerminate(parser.getName());
				}
				else
				if (parser.getName().equals("stream"))
				{
					parser.next();
					p.setInfo(parser.getName());
				}
			}
			else
			if (eventType == XmlPullParser.END_TAG)
			{
				if (parser.getName().equals("query"))
				{
					done = true;
				}
			}
		}
		return p;
	}
}
