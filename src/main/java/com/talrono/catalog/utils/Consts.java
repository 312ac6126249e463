/*
 * Holds shared constants: request paths, several of them String.format patterns with %s slots, the
 * FRAGMENT_* int codes, one base URL per server kind and the user agent string. The base URLs are
 * picked once, when the class initializes, by using SERVER_TYPE as an index into four parallel
 * lists. Request paths are appended to one of those URLs, as Registration does with API_SERVER.
 */
package com.talrono.catalog.utils;

public class Consts {

	
	public static final String AJAX_REQUEST = "/ajax.php";
	/**
	 * Has one %s slot for String.format.
	 */
	public static final String MOBILE_AGREEMENT = "/mobile/html/agreement/%s.html";
	public static final String MOBILE_SIG_CHECK = "/sig/check/";
	
	public static final String WEBRTCPROXY_REQUEST = "/webrtcproxy";
	/**
	 * Carries its own v=1.1 query, so the registration fields are posted in the body.
	 */
	public static final String COMPANY_REGISTRATION_REQUEST = "/register_request.php?v=1.1";
	/**
	 * Separates the fields of the company registration steps in their "param" string; it is not
	 * a character that a field can hold, as '?' was.
	 */
	public static final String PARAM_SEPARATOR = "\u001F";

    public static final String MOBILE_PIN_REQUEST = "/mobile/pin/request";
    public static final String MOBILE_PIN_APPLAY_REQUEST = "/mobile/pin/apply";
    public static final String MOBILE_USER_EDIT = "/mobile/user/edit";
	
	public static final String CATALOGUE_REQUEST = "/?action=get_categories_data&version=1.4&lang=%s";
	
	/**
	 * Four %s slots, filled in order for l, phone, name and comment, all in the query string.
	 */
	public static final String MOBILE_VMS_UPLOAD = "/mobile/vms/upload?v=1&l=%s&phone=%s&name=%s&comment=%s";
	public static final String MOBILE_VMS_UPLOAD_INIT = "/vms/upload/v1?uploadType=resumable";
	/**
	 * Same path as the init call, plus an upload_id slot.
	 */
	public static final String MOBILE_VMS_UPLOAD_RESUME = "/vms/upload/v1?uploadType=resumable&upload_id=%s";
	
	public static final String MOBILE_VTW_UPLOAD_INIT = "/vtw/upload/v1?uploadType=resumable";
	public static final String MOBILE_VTW_UPLOAD_RESUME = "/vtw/upload/v1?uploadType=resumable&upload_id=%s";
	
	public static final String MOBILE_CREDIT_BALANCE = "/mobile/balance/get/";
	public static final String MOBILE_CREDIT_TIER_LIST = "/mobile/tier/list/";
	public static final String MOBILE_CREDIT_PURCHASE_VERIFY = "/mobile/purchase/verify/";
	
	/**
	 * The codes run from 0 to 16 with none repeated; the company registration steps are 1, 15 and
	 * 16, so the numbers do not follow step order.
	 */
	public static final int FRAGMENT_CATALOG = 0;
	public static final int FRAGMENT_REGISTRATION_COMPANY_STEP_1 = 1;
	public static final int FRAGMENT_PROFILE = 2;
	public static final int FRAGMENT_CHOICE_REGION = 3;
	public static final int FRAGMENT_ABOUT = 4;
	public static final int FRAGMENT_COMPANYS = 5;
	public static final int FRAGMENT_COMPANY_ACTION = 6;
	public static final int FRAGMENT_HISTORY = 7;
	public static final int FRAGMENT_HISTORY_DETAILS = 8;
	public static final int FRAGMENT_TIMELINE = 9;
	public static final int FRAGMENT_TIMELINE_DETAILS = 10;
	public static final int FRAGMENT_REGISTRATION_USER = 11;
    public static final int FRAGMENT_ENTER_PIN = 12;
	public static final int FRAGMENT_HISTORY_COMPANY_DETAILS = 13;
	public static final int FRAGMENT_IMAGE_VIEW = 14;
	public static final int FRAGMENT_REGISTRATION_COMPANY_STEP_2 = 15;
	public static final int FRAGMENT_REGISTRATION_COMPANY_STEP_3 = 16;
	
	/**
	 * Must be 0 to 3 to match the four entries of each list below, so 2 picks the third entry; it
	 * is read only once, when the class initializes the four *_SERVER constants.
	 */
	private static int SERVER_TYPE = 2;			// index into the server lists below
	
	private static String []CL_SERVERS = {
		"https://cl.test.v2.staging.example",
		"https://cl.devel.v2.staging.example",
		"https://cl.vc.service.example",
		"https://cl.vc.test.service.example" };

	private static String []CS_SERVERS = {
		"https://cs.test.v2.staging.example",
		"https://cs.devel.v2.staging.example",
		"https://cs.vc.service.example",
		"https://cs.vc.test.service.example" };
	
	private static String []OP_SERVERS = {
		"https://op.test.v2.staging.example",
		"https://op.devel.v2.staging.example",
		"https://op.vc.service.example",
		"https://op.vc.test.service.example" };
	
	private static String []API_SERVERS = {
		"https://api.test.v2.staging.example",
		"https://api.devel.v2.staging.example",
		"https://api.vc.service.example",
		"https://api.vc.test.service.example" };
	
	/**
	 * These must stay below the arrays, because static fields are initialized in source order and
	 * an array read before its initializer runs is still null.
	 */
	public static final String CL_SERVER = CL_SERVERS[SERVER_TYPE];
    public static final String CS_SERVER = CS_SERVERS[SERVER_TYPE];
    public static final String OP_SERVER = OP_SERVERS[SERVER_TYPE];
    public static final String API_SERVER = API_SERVERS[SERVER_TYPE];
    
    /**
     * Built once at class initialization from the Utils results, so it stays the same for the life
     * of the process.
     */
    public static final String VERSION_AGENT = "talroNo/1.11.3 (" + Utils.getAndroidVersion() + "; " + Utils.getDeviceName() + ")";

    
}
