package com.talrono.sdk.xmpp.extension;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import com.talrono.sdk.xmpp.namespace.TalroNo_Namespace;

/**
 * Voice message attachment: the uploaded file and its duration in ms.
 */
public class TalroNo_AudioProvide implements PacketExtension {

	/**
	 * The image, location and video attachments use the same element name; only the namespace
	 * tells them apart.
	 */
	public static final String ELEMENT = "attachment";

	private final String mType;
	/**
	 * Kept as the text sent on the wire; the duration is never parsed to a number here.
	 */
	private final String mDuration;
	private final String mUri;

	public TalroNo_AudioProvide(String type, String duration, String uri) {
		mType = type;
		mDuration = duration;
		mUri = uri;
	}

	public String getDuration() {
		return mDuration;
	}

	public String getUri() {
		return mUri;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return TalroNo_Namespace.XMPP_ATTACHMENT_AUDIO;
	}

	@Override
	public CharSequence toXML() {
		// optAttribute leaves out null values, so an unset field is omitted rather than written
		// empty.
		return new XmlStringBuilder(this).optAttribute("type", mType).optAttribute("duration", mDuration).optAttribute("uri", mUri).closeEmptyElement();
	}

	public static class Provider extends EmbeddedExtensionProvider {
		@Override
		protected PacketExtension createReturnExtension(String currentElement, String currentNamespace,
				Map<String, String> attributeMap, List<? extends PacketExtension> content) {
			// A missing attribute gives null, which toXML then leaves out again.
			return new TalroNo_AudioProvide(attributeMap.get("type"), attributeMap.get("duration"), attributeMap.get("uri"));
		}
	}
}
