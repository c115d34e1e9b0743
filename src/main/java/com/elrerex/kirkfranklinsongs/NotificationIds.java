/*
 * Hands out increasing ids from 1; the atomic increment gives concurrent callers distinct values.
 */
package com.elrerex.kirkfranklinsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
public final class NotificationIds
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private NotificationIds()
	{
	}

	public static int nextId()
	{
		return lastId.incrementAndGet();
	}
}
