/*
 * Seven constants: three plain kinds, plus four ending in DEROGATION.
 */
package zalmeno.crypto.gui.enroll.data;

public enum RenewDuplicatedContact 
{
	MOBILE,
	EMAIL,
	EITHER,
	MOBILE_DEROGATION,
	EMAIL_DEROGATION,
	EITHER_DEROGATION,
	NONE_DEROGATION,
}
