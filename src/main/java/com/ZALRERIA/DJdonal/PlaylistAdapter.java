/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the playlist's
 * size, items and current index, and setPlaylist swaps the playlist and redraws every row. Taps
 * and long presses go to the two listeners given at construction, along with the row's adapter
 * position. A null playlist shows no rows, and getItem then returns null.
 */
package com.ZALRERIA.DJdonal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track. The current track's row is highlighted and, while the
 * player is not stopped, marked as playing. A tap selects a track; a long press opens its menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    /**
     * Holds the row's views, found once per inflated row so that binding does not search for them
     * again.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView description;
        private final View nowPlaying;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            nowPlaying = view.findViewById(R.id.row_now_playing);
        }
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null means no playlist; getItemCount then returns 0, so no row is ever bound from it.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackMenuListener menuListener,
                    Playlist playlist, int rowLayout) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist, or none.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The playlist's track at index, or null.
     */
    AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners capture the holder, not a position, and ask it for its position when the
        // event comes, so a row that has moved since it was bound still reports its current index.
        final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Rows are recycled, so both branches must set a value: resource 0 removes a highlight
        // left from the row's previous track, and GONE hides a leftover playing mark.
        holder.itemView.setBackgroundResource(current ? R.color.current_row : 0);
        // The mark needs both the current track and a player state other than Stopped; a current
        // track that is stopped is only highlighted.
        holder.nowPlaying.setVisibility(current && playlist.playerState != AudioService.State.Stopped
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
