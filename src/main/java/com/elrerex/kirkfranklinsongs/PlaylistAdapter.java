package com.elrerex.kirkfranklinsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a screen's playlist: title and description of each track, the current track marked.
 * A tap plays the row's track; a long press opens the row's context menu, filled by the screen
 * and then given the cache actions of a remote track (groups 11-19, handled by the screens).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface PlaylistItemClickListener
	{
		void onTrackClicked(int trackIndex);
	}

	public interface PlaylistItemListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder(View itemView)
		{
			super(itemView);
			title = (TextView)itemView.findViewById(R.id.row_title);
			description = (TextView)itemView.findViewById(R.id.row_description);
		}
	}

	// The cache file the screens make current once the cache service is connected.
	private static final String CACHE_FILENAME = "audio_cache.dat";

	private final Context context;
	private final PlaylistItemListener itemListener;
	private final PlaylistItemClickListener clickListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistItemClickListener clickListener, Playlist playlist, int rowLayoutResId)
	{
		this.context = context;
		this.itemListener = itemListener;
		this.clickListener = clickListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		// Null for any position outside the list, such as -1 while rows are being rearranged.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Read at click time, so it follows inserts and removals; it can be -1 while the
				// list is being updated.
				clickListener.onTrackClicked(holder.getAdapterPosition());
			}
		});
		// A long press shows the context menu built here; the screen's onContextItemSelected gets
		// the chosen item.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				int position = holder.getAdapterPosition();
				itemListener.onCreateItemContextMenu(menu, position);
				// The cache actions come after the screen's own items.
				addCacheActions(menu, position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// An empty description hides its view, so the row keeps no blank line.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

		// The current row is marked both by the activated state and by a bold title.
		boolean current = playlist != null && playlist.getCurrentIndex() == position;
		holder.itemView.setActivated(current);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	/**
	 * Cache actions of a remote track that is not live, by its cache entry: none yet (or no cache
	 * service) offers the downloads, a queued or running download can be cancelled, and a cached
	 * file can be played, deleted and, for the current track, paused, stopped or rewound.
	 */
	private void addCacheActions(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		// Local tracks and live streams get no cache actions.
		if (item == null || !item.isRemote() || item.type.isLiveStream())
			return;

		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
		// No cache service, or a uri it does not know, reads as the shared empty entry: state
		// NONE, not kept.
		CacheItem cacheItem = cacheMap != null && cacheMap.contains(item.uri) ? cacheMap.getItem(item.uri) : CacheItem.empty();
		CacheItem.State state = cacheItem.state;

		// A download under way takes precedence over a kept file.
		if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
		{
			// The group names the action (11-19) and the item id the row, for the screen's
			// onContextItemSelected.
			menu.add(13, position, 0, R.string.cache_cancel_download);
		}
		else if (cacheItem.keepCached)
		{
			menu.add(14, position, 0, R.string.cache_play);
			// Pause, stop and rewind only for the current track.
			if (playlist.isCurrent(position))
			{
				menu.add(16, position, 0, R.string.cache_pause);
				menu.add(17, position, 0, R.string.cache_stop);
				menu.add(18, position, 0, R.string.cache_reset_position);
			}
			menu.add(19, position, 0, R.string.cache_delete);
		}
		else
		{
			// Every other state not kept, including ERROR and CANCELLED, offers the downloads
			// again.
			menu.add(11, position, 0, R.string.cache_download_and_play);
			menu.add(12, position, 0, R.string.cache_download);
		}
	}
}
