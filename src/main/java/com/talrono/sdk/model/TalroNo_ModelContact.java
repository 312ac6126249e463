/*
 * Holds the details of one contact in plain fields, with a setter and a getter for each. Nothing
 * is checked or worked out on the way in: the JID and the full JID are stored separately, and
 * neither is built from the other. Each field stays null until its setter is called.
 */
package com.talrono.sdk.model;

/**
 * Setters and getters only copy references, so the object holds whatever strings the caller
 * passed, including null.
 */
public class TalroNo_ModelContact {
	
	private String mContactName;
	
	private String mContactNumber;
	
	private String mContactPhotoUri;
	
	private String mContactHash;
	
	private String mContactJid;
	
	private String mContactFullJid;
	
	private String mContactStatus;
	
	/**
	 * public Constructor
	 */
	public TalroNo_ModelContact(){
		
	}
	
	/**
	 * @param name
	 */
	public void setContactName(
			String name){
		mContactName=name;
	}
	
	/**
	 * @param number
	 */
	public void setContactNumber(
			String number){
		mContactNumber=number;
	}
	
	/**
	 * @param photo_uri
	 */
	public void setContactPhotoUri(
			String photo_uri){
		mContactPhotoUri=photo_uri;
	}
	
	/**
	 * @param photo_hash
	 */
	public void setContactHash(
			String photo_hash){
		mContactHash=photo_hash;
	}
	
	/**
	 * @param jid
	 */
	public void setContactJid(
			String jid){
		mContactJid=jid;
	}
	
	/**
	 * @param full_jid
	 */
	public void setContactFullJid(
			String full_jid) {
		mContactFullJid=full_jid;
	}
	
	public void setContactStatus(
			String status){
		mContactStatus=status;
	}
	
	public String getContactName() {
		return mContactName;
	}
	
	public String getContactNumber() {
		return mContactNumber;
	}
	
	public String getContactPhotoUri() {
		return mContactPhotoUri;
	}
	
	public String getContactHash() {
		return mContactHash;
	}
	
	public String getContactJid() {
		return mContactJid;
	}
	
	public String getContactFullJid() {
		return mContactFullJid;
	}
	
	public String getContactStatus() {
		return mContactStatus;
	}
}
