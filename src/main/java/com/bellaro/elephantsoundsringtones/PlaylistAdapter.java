/*
 * Feeds a Playlist to a RecyclerView: one inflated rowLayout per track shows its title, with the
 * current index in bold. The adapter reads the playlist live but redraws only on setPlaylist,
 * which calls notifyDataSetChanged. Taps and context-menu creation are passed on with the row's
 * adapter position.
 */
package com.bellaro.elephantsoundsringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, showing its title; the current track is bold. A tap goes to the
 * ItemClickListener, a long press opens the row's context menu (filled by the ContextMenuListener,
 * its choices reach the activity's onContextItemSelected).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Passing the same playlist again also redraws, for example after its current index moved, so
     * the bold row follows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Called only for positions below getItemCount, so playlist is non-null here.
        holder.title.setText(playlist.getItem(position).title);
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View row) {
            super(row);
            // rowLayout must contain a TextView with the id title.
            title = (TextView) row.findViewById(R.id.title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time so it tracks rows that moved; it
                    // can be RecyclerView.NO_POSITION (-1), which is passed on unchanged.
                    itemClickListener.onItemClick(getAdapterPosition());
                }
            });
            // The window's context menu sends its item clicks to the activity.
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                    contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
