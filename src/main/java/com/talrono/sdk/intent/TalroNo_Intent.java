package com.talrono.sdk.intent;

/**
 * Action strings for broadcast intents; receivers match on the exact text, so renaming a value
 * breaks any filter registered under the old string.
 */
public class TalroNo_Intent {

	/**
	 * @static String ACTION_GET_SDP_OFFER
	 */
	public static final String ACTION_GET_SDP_OFFER = "com.talrono.sdk.intent.ACTION_GET_SDP_OFFER";

	/**
	 * @static String ACTION_IN_CALL
	 */
	public static final String ACTION_IN_CALL = "com.talrono.sdk.intent.ACTION_IN_CALL";

	/**
	 * @static String ACTION_OUT_CALL
	 */
	public static final String ACTION_OUT_CALL = "com.talrono.sdk.intent.ACTION_OUT_CALL";

	/**
	 * @static String ACTION_ACCEPT_CALL
	 */
	public static final String ACTION_ACCEPT_CALL = "com.talrono.sdk.intent.ACTION_ACCEPT_CALL";

	/**
	 * @static String ACTION_DECLAINE_CALL
	 */
	public static final String ACTION_DECLAINE_CALL = "com.talrono.sdk.intent.ACTION_DECLAINE_CALL";

	/**
	 * @static String XMPP_CONNECTIVITY_ACTION
	 */
	public static final String XMPP_CONNECTIVITY_ACTION = "com.talrono.sdk.intent.XMPP_CONNECTIVITY_ACTION";

}
