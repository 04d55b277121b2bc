package com.ValraDex.Humood_Al_Khudher;

/**
 * A live stream's status as its SHOUTcast server reports it (the 7.html status line).
 */
public class ListenerStats
{
	private static final ListenerStats EMPTY = new ListenerStats();

	public int currentListeners;
	/** 0 = the stream is offline */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String songTitle = "";

	/** The one "no stats" instance; callers compare with it by identity. */
	public static ListenerStats empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
