package com.elrerex.kirkfranklinsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Rows of a screen's playlist. SKELETON: to be completed.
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
		RowHolder(View itemView)
		{
			super(itemView);
		}
	}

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
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}
}
