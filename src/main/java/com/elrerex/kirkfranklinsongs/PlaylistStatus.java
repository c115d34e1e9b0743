package com.elrerex.kirkfranklinsongs;

/**
 * Status of a playlist manager's last job, stored by name in its preferences.
 */
public enum PlaylistStatus
{
	/**
	 * Constants are stored by name, so renaming or removing one leaves values already saved
	 * unreadable.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
	CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
