package com.lorrolia.djmakebundemremixviral;

/**
 * One entry of an AudioCacheMap: where a uri is cached, whether it is downloaded, a value for the
 * caller's own use and the download status.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * Starts as "" rather than null. The map itself never reads value.
	 */
	public String path = "";
	public boolean downloaded;
	public int value;
	/**
	 * The same default readFrom uses when an entry has no status.
	 */
	public CacheStatus status = CacheStatus.READY;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
