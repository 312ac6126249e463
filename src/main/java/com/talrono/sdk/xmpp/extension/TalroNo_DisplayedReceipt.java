package com.talrono.sdk.xmpp.extension;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import com.talrono.sdk.xmpp.namespace.TalroNo_Namespace;

/**
 * Displayed receipt: the message with this id was shown to the user.
 */
public class TalroNo_DisplayedReceipt implements PacketExtension {

	/**
	 * Shares its namespace with TalroNo_DisplayedReceiptRequest; the element name tells the two
	 * apart.
	 */
	public static final String ELEMENT = "received";

	private final String mId;

	public TalroNo_DisplayedReceipt(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return TalroNo_Namespace.XMPP_PROTOCOL_DISPLAY_RECEIPT;
	}

	@Override
	public CharSequence toXML() {
		// With a null id the element is written with no attributes.
		return new XmlStringBuilder(this).optAttribute("id", mId).closeEmptyElement();
	}

	public static class Provider extends EmbeddedExtensionProvider {
		@Override
		protected PacketExtension createReturnExtension(String currentElement, String currentNamespace,
				Map<String, String> attributeMap, List<? extends PacketExtension> content) {
			// A receipt without an id attribute parses to a null id.
			return new TalroNo_DisplayedReceipt(attributeMap.get("id"));
		}
	}
}
