package com.talrono.sdk.xmpp.extension;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import com.talrono.sdk.xmpp.namespace.TalroNo_Namespace;

/**
 * Image attachment: the uploaded image and its preview.
 */
public class TalroNo_ImageProvide implements PacketExtension {

	/**
	 * The audio, location and video attachments use the same element name; only the namespace
	 * tells them apart.
	 */
	public static final String ELEMENT = "attachment";

	private final String mUrl;
	private final String mThumbnail;

	public TalroNo_ImageProvide(String url, String thumbnail) {
		mUrl = url;
		mThumbnail = thumbnail;
	}

	public String getUrl() {
		return mUrl;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return TalroNo_Namespace.XMPP_ATTACHMENT_IMAGE;
	}

	@Override
	public CharSequence toXML() {
		// optAttribute leaves out null values, so a missing url or thumbnail is omitted rather
		// than written empty.
		return new XmlStringBuilder(this).optAttribute("url", mUrl).optAttribute("thumbnail", mThumbnail).closeEmptyElement();
	}

	public static class Provider extends EmbeddedExtensionProvider {
		@Override
		protected PacketExtension createReturnExtension(String currentElement, String currentNamespace,
				Map<String, String> attributeMap, List<? extends PacketExtension> content) {
			// A missing attribute gives null, which toXML then leaves out again.
			return new TalroNo_ImageProvide(attributeMap.get("url"), attributeMap.get("thumbnail"));
		}
	}
}
