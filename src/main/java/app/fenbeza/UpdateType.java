/*
 * Three update kinds; UNKNOWN_UPDATE_TYPE is listed first, so its ordinal is 0.
 */
package app.fenbeza;

public enum UpdateType
{
	UNKNOWN_UPDATE_TYPE,
	PATCH,
	SERVICE
}
