/*
 * Defines three distinct int constants, 0, 1 and 2, one per named video fragment.
 */
package com.talrono.catalog.vms.utils;

public class Consts {
	public static final int FRAGMENT_VIDEO_RECORD = 0;
	public static final int FRAGMENT_VIDEO_PREVIEW = 1;
	public static final int FRAGMENT_VIDEO_SEND = 2;

}
