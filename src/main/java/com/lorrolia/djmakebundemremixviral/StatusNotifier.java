package com.lorrolia.djmakebundemremixviral;

/**
 * Something that reports status changes of cached items.
 */
public interface StatusNotifier
{
	interface StatusListener
	{
		/**
		 * Called with the item's uri and its new status.
		 */
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}
}
