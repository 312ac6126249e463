package com.talrono.sdk.xmpp.extension;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import com.talrono.sdk.xmpp.namespace.TalroNo_Namespace;

/**
 * Asks the receiver to send a displayed receipt.
 */
public class TalroNo_DisplayedReceiptRequest implements PacketExtension {

	/**
	 * Same namespace as TalroNo_DisplayedReceipt; only the element name separates a request from a
	 * receipt.
	 */
	public static final String ELEMENT = "request";


	public TalroNo_DisplayedReceiptRequest() {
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
		// Carries no data: the empty element itself is the request.
		return new XmlStringBuilder(this).closeEmptyElement();
	}

	public static class Provider extends EmbeddedExtensionProvider {
		@Override
		protected PacketExtension createReturnExtension(String currentElement, String currentNamespace,
				Map<String, String> attributeMap, List<? extends PacketExtension> content) {
			// Attributes and content are ignored, so every request parses alike.
			return new TalroNo_DisplayedReceiptRequest();
		}
	}
}
