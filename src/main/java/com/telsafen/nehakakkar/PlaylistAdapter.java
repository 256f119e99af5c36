package com.telsafen.nehakakkar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each shows its track's title, and the playlist's current
 * track is marked with the player's state. A tap goes to the screen's OnItemClickListener; a long
 * press opens the row's context menu, which the screen fills and whose choice reaches the
 * activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Hears a tap on a row; the position is negative when the row has left the list. */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row at position. */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder =
                new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
                };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /** The current track and the player's state are read again on every bind. */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);
        title.setText(item == null || item.title == null || item.title.length() == 0
                ? (item == null ? "" : item.uri) : item.title);
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) holder.itemView.findViewById(R.id.row_state))
                .setText(current ? stateMark(playlist.playbackState) : "");
    }

    /** A sign for the player's state, shown beside the current track. */
    private static String stateMark(AudioService.PlaybackState state) {
        switch (state) {
            case Playing:
                return "\u25B6";
            case Paused:
                return "\u275A\u275A";
            case Preparing:
                return "\u2026";
            default:
                return "\u25A0";
        }
    }
}
