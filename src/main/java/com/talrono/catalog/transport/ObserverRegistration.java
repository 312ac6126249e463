/*
 * Callback contract through which Registration tells its listeners how each of its requests ended.
 */
package com.talrono.catalog.transport;

public interface ObserverRegistration {

	public void onCompanyRegistration();
	public void onDeviceId(String device_id);
	public void onSalt(String salt);
    public void onEdit();
	public void onError(String error);
}
