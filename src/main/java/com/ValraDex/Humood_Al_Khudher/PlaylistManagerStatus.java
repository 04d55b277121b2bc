package com.ValraDex.Humood_Al_Khudher;

/**
 * What a playlist manager last did with its playlist; stored by name and sent in its broadcasts.
 */
public enum PlaylistManagerStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
