/*
 * Binds one row per playlist index. The playlist and cache listing can be swapped at any time, and
 * each swap redraws every row. onBindViewHolder formats the title, date and description, then asks
 * getStatusText for the status line, which reads the playlist's state and the cache listing.
 * RowHolder reads its adapter position at the moment of each tap or long press and forwards it to
 * the matching listener.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a section's episode list: title, date, description and the episode's state (its
 * playback state when it is the playlist's current track, else its cache state and saved
 * position). A tap goes to the item listener, a long press builds the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * Null gives zero rows, which is why onBindViewHolder can assume a playlist.
	 */
	private Playlist playlist;
	private CacheListing cacheListing;

	public AudioListAdapter(Context context, ItemClickListener itemClickListener,
		ContextMenuListener contextMenuListener, Playlist playlist, CacheListing cacheListing, int rowLayoutRes)
	{
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheListing = cacheListing;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The whole list is redrawn because no per-row difference is computed.
		notifyDataSetChanged();
	}

	/** null detaches the cache. */
	public void setCacheListing(CacheListing cacheListing)
	{
		this.cacheListing = cacheListing;
		notifyDataSetChanged();
	}

	/** The AudioItem at a position, or null. */
	public Object getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// RecyclerView binds only positions below getItemCount, so the playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// The typeface is set on every bind because row views are reused; otherwise a bold title
		// would carry over to other rows.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		Date date = DateParser.parse(item.date);
		// An unparsable date is shown as the feed gives it. A parsed one shows only the date, with
		// abbreviated names and no time.
		holder.date.setText(date == null ? item.date
			: DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
		holder.description.setText(item.description);
		holder.status.setText(getStatusText(item, current));
	}

	String getStatusText(AudioItem item, boolean current)
	{
		// The current track's playback state replaces its cache state. Preparing shows the
		// buffering text, Paused the PAUSED label, and Playing falls to the default PLAYING label.
		if(current && playlist.state != AudioService.PlaybackState.Stopped)
		{
			switch(playlist.state)
			{
			case Preparing:
				return context.getString(R.string.buffering);
			case Paused:
				return CacheItem.CacheState.PAUSED.getLabel(context);
			default:
				return CacheItem.CacheState.PLAYING.getLabel(context);
			}
		}
		// Without a cache listing, rows other than a playing current track have an empty status.
		if(cacheListing == null)
			return "";
		String label = cacheListing.getState(item.uri).getLabel(context);
		int position = cacheListing.getValue(item.uri);
		// Only a positive value is appended, after a middle dot. A label "X" with value 125 gives
		// "X · " followed by TimeFormatter's text for 125; an empty label gives just that text.
		if(position > 0)
			label = (label.length() == 0 ? "" : label + " \u00b7 ") + TimeFormatter.format(position);
		return label;
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
		View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView date;
		final TextView description;
		final TextView status;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			date = (TextView) row.findViewById(R.id.date);
			description = (TextView) row.findViewById(R.id.description);
			status = (TextView) row.findViewById(R.id.status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position is read at tap time, so rows moved since binding report their current
			// index. NO_POSITION, which occurs while a row is being removed, is ignored.
			if(itemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
				itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
		{
			// Like onClick, this uses the position at the time of the long press and skips rows
			// without a position.
			if(contextMenuListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
				contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
