/*
 * Binds a playlist's tracks to rows of R.layout.playlist_row. The adapter holds the playlist,
 * which setPlaylist may swap or clear. With none set, the list is empty and getItem gives null.
 * Each row's ViewHolder turns taps and long presses into calls on the two listener interfaces,
 * passing the row's current adapter position. onBindViewHolder asks the playlist which index is
 * current and reads its playerState to style that one row.
 */
package com.belvotor.laguexolengkap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each. The current track is marked and shows the player's
 * state. A tap goes to the ItemClickListener, a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null. getItemCount then returns 0, so there are no rows for onBindViewHolder to bind,
     * and it reads this field without a null check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since both the tracks and the current index may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // An empty or null title falls back to the track's uri, so an untitled track still shows
        // something.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        holder.title.setText(current ? context.getString(R.string.playlist_row_current, title) : title);
        // Set on both branches because holders are recycled. Without the NORMAL case, a row that
        // was once current would stay bold after it is reused.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so rows without a description take no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        // Only the current row can get a status. For that row, any playerState other than Playing,
        // Paused or Preparing also maps to 0, so a current track in some other state shows no
        // status line.
        int state = !current ? 0
                : playlist.playerState == AudioService.PlaybackState.Playing ? R.string.playlist_state_playing
                : playlist.playerState == AudioService.PlaybackState.Paused ? R.string.playlist_state_paused
                : playlist.playerState == AudioService.PlaybackState.Preparing ? R.string.playlist_state_preparing
                : 0;
        // When state is 0 the text is cleared and the view hidden, so a recycled row does not keep
        // an old status.
        holder.status.setText(state == 0 ? "" : context.getString(state));
        holder.status.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title, description, status;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            status = view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            // Makes the row long-clickable; the menu's items reach Activity.onContextItemSelected.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION while the row is being removed or the data has changed
            // before the next layout. In that case the tap is dropped.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // Same check as onClick, so the menu is filled only for a row that is still in the
            // data.
            if (menuListener != null && position != RecyclerView.NO_POSITION) {
                menuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
