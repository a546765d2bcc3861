/*
 * Binds a Playlist to RecyclerView rows. Each row shows an item's title and description, hides the
 * description when it is empty, and marks the playlist's current index with bold text and the
 * audio_track_current colour. Clicks and context-menu requests are forwarded with the row's
 * adapter position. setPlaylist swaps the data and redraws every row.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: title and description, the current track in bold on a highlight colour.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.ViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.audio_track_row_title);
			description = view.findViewById(R.id.audio_track_row_description);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener listener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int currentColor;
	private Playlist playlist;

	public AudioTrackAdapter(Context context, OnTrackClickListener listener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		inflater = LayoutInflater.from(context);
		this.listener = listener;
		this.contextMenuListener = contextMenuListener;
		// Resolved once here so binding does not look the colour up for every row.
		currentColor = ContextCompat.getColor(context, R.color.audio_track_current);
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		// A null playlist gives no rows and a null item.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
		// the row's layout params are applied.
		final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, not bind time, so a moved row reports where
				// it is now; it is NO_POSITION (-1) while a pending update has not been laid out.
				listener.onTrackClick(holder.getAdapterPosition());
			}
		});
		// A context menu listener also makes the row long-clickable: a long press shows the menu,
		// and the chosen item reaches the activity's onContextItemSelected.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// Style and background are set on every bind, because a recycled row keeps whatever the
		// previous item set.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so an item without a description takes no space.
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
	}
}
