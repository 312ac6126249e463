/*
 * Holds a country's name and code for display, storing the code with a leading plus sign.
 */
package com.talrono.catalog.utils;

public class Country {

	private String mCountryName;
	private String mCountryCode;
	
	public void setCountryName(String countryName) {
		mCountryName = countryName;
	}
	
	public void setCountryCode(String countryCode) {
		// For example, 49 is stored as +49, so toString returns the name followed by (+49).
		mCountryCode = "+" + countryCode;
	}
	
	public String getCountryName() {
		return mCountryName;
	}
	
	public String getCountryCode() {
		return mCountryCode;
	}
	
	@Override
	public String toString() {
		
		if (mCountryCode == null) {
			
			return mCountryName;
		}
		
		return mCountryName + " (" + mCountryCode + ")";
	}
}
