package com.talrono.sdk.xmpp.extension;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import com.talrono.sdk.xmpp.namespace.TalroNo_Namespace;

/**
 * Video attachment: the uploaded file with its name and size.
 */
public class TalroNo_VideoProvide implements PacketExtension {

	/**
	 * The audio, image and location attachments use the same element name; only the namespace
	 * tells them apart.
	 */
	public static final String ELEMENT = "attachment";

	private final String mType;
	private final String mUri;
	private final String mFilename;
	/**
	 * Kept as the text sent on the wire; never parsed to a number here.
	 */
	private final String mSize;

	public TalroNo_VideoProvide(String type, String uri, String filename, String size) {
		mType = type;
		mUri = uri;
		mFilename = filename;
		mSize = size;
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
		return TalroNo_Namespace.XMPP_ATTACHMENT_VIDEO;
	}

	@Override
	public CharSequence toXML() {
		// optAttribute leaves out null values, so an unset field is omitted rather than written
		// empty.
		return new XmlStringBuilder(this).optAttribute("type", mType).optAttribute("uri", mUri).optAttribute("filename", mFilename).optAttribute("size", mSize).closeEmptyElement();
	}

	public static class Provider extends EmbeddedExtensionProvider {
		@Override
		protected PacketExtension createReturnExtension(String currentElement, String currentNamespace,
				Map<String, String> attributeMap, List<? extends PacketExtension> content) {
			// A missing attribute gives null, which toXML then leaves out again.
			return new TalroNo_VideoProvide(attributeMap.get("type"), attributeMap.get("uri"), attributeMap.get("filename"), attributeMap.get("size"));
		}
	}
}
