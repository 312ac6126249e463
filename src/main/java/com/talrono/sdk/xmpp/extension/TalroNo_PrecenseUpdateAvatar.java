package com.talrono.sdk.xmpp.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

import com.talrono.sdk.xmpp.namespace.TalroNo_Namespace;

/**
 * Presence extension (XEP-0153) announcing the hash of the user's avatar.
 */
public class TalroNo_PrecenseUpdateAvatar implements PacketExtension {

	/**
	 * Written as an element with a photo child, not as attributes like the attachments.
	 */
	public static final String ELEMENT = "x";
	private static final String PHOTO = "photo";

	private final String mAvatarHash;

	public TalroNo_PrecenseUpdateAvatar(String avatarHash) {
		mAvatarHash = avatarHash;
	}

	public String getAvatarHash() {
		return mAvatarHash;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return TalroNo_Namespace.XMPP_PRECENSE_UPDATE_AVATAR;
	}

	@Override
	public CharSequence toXML() {
		// Closes the start tag, then adds <photo> only when the hash is not null, so a null hash
		// gives an x element with no child.
		return new XmlStringBuilder(this).rightAngelBracket().optElement(PHOTO, mAvatarHash).closeElement(this);
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			String hash = null;
			// The parser stands on the x start tag; reading to the end tag at this depth consumes
			// every child and leaves the parser on the closing x, as the provider must.
			int depth = parser.getDepth();
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				if (parser.getEventType() == XmlPullParser.START_TAG && PHOTO.equals(parser.getName())) {
					// nextText moves to photo's end tag; with several photo elements the last one
					// wins, and with none the hash stays null.
					hash = parser.nextText();
				}
			}
			return new TalroNo_PrecenseUpdateAvatar(hash);
		}
	}
}
