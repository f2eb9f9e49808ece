package com.ZALRERIA.DJdonal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a playlist one row per track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View view) {
            super(view);
        }
    }

    PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackMenuListener menuListener,
                    Playlist playlist, int rowLayout) {
        throw new UnsupportedOperationException("issue 3");
    }

    void setPlaylist(Playlist playlist) {
        throw new UnsupportedOperationException("issue 3");
    }

    AudioItem getItem(int index) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public int getItemCount() {
        throw new UnsupportedOperationException("issue 3");
    }
}
