package com.talrono.sdk.xmpp.extension;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import com.talrono.sdk.xmpp.namespace.TalroNo_Namespace;

/**
 * Location attachment.
 */
public class TalroNo_LocationProvide implements PacketExtension {

	/**
	 * The audio, image and video attachments use the same element name; only the namespace tells
	 * them apart.
	 */
	public static final String ELEMENT = "attachment";

	/**
	 * Coordinates stay as the received text; nothing here parses or range-checks them.
	 */
	private final String mLatitude;
	private final String mLongitude;

	public TalroNo_LocationProvide(String latitude, String longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public String getLatitude() {
		return mLatitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return TalroNo_Namespace.XMPP_ATTACHMENT_LOCATION;
	}

	@Override
	public CharSequence toXML() {
		// optAttribute leaves out a null coordinate rather than writing it empty.
		return new XmlStringBuilder(this).optAttribute("latitude", mLatitude).optAttribute("longitude", mLongitude).closeEmptyElement();
	}

	public static class Provider extends EmbeddedExtensionProvider {
		@Override
		protected PacketExtension createReturnExtension(String currentElement, String currentNamespace,
				Map<String, String> attributeMap, List<? extends PacketExtension> content) {
			// A missing attribute gives a null coordinate.
			return new TalroNo_LocationProvide(attributeMap.get("latitude"), attributeMap.get("longitude"));
		}
	}
}
