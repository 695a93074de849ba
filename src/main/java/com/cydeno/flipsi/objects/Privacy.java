/*
 * Pairs four visibility level constants with one int level per contact or media field; nothing
 * here restricts those fields to the constants.
 */
package com.cydeno.flipsi.objects;

public class Privacy {
	public static final int PRIVACY_DISABLE = 0;
	public static final int PRIVACY_ALL = 1;
	public static final int PRIVACY_VIP = 2;
	public static final int PRIVACY_NONE = 3;

	public int phone;
	public int email;
	public int skype;
	public int viber;
	public int site;
	public int address;
	public int photos;
	public int video;

}
