/*
 * Binds a Playlist to RecyclerView rows inflated from the layout id given at construction. Each
 * holder gets its click and context-menu listeners once, in onCreateViewHolder, and reads its
 * position only when the event fires, so recycled and moved rows still report their current track.
 * Both binding and the context menu ask playStateOf whether a row is the playlist's current index
 * and, if so, use the playlist's playbackState. The playlist may be null, which gives zero rows;
 * setPlaylist swaps it and rebinds every row.
 */
package net.mivorio.dev260045.app406940;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a station's playlist: each track's title and description, and a marker on the
 * track the playlist plays. A tap goes to the ItemClickListener; a long press opens the row's
 * context menu, which the ContextMenuListener fills and the adapter ends with the playback items.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    // Context-menu groups the adapter adds; the screens handle them in onContextItemSelected.
    static final int GROUP_PLAY = 14;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;

    /**
     * Gets the position from getAdapterPosition unchanged, so it can be RecyclerView.NO_POSITION
     * (-1) when the row has no current adapter position.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /**
     * Called first on a long press, so its items come before the Play, Pause and Stop items the
     * adapter adds; the position is passed unchecked.
     */
    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = (ImageView) row.findViewById(R.id.row_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null; getItem, getItemCount and playStateOf all check for that before reading it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the row count, the texts and the markers can all change with
        // the playlist.
        notifyDataSetChanged();
    }

    // The item at the position, or null without a playlist or for a position with no row.
    public AudioItem getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                menuListener.onCreateItemContextMenu(menu, position);
                // With no valid position, for example -1, addPlaybackItems adds nothing, but
                // menuListener has already been called with that position.
                addPlaybackItems(menu, position);
            }
        });
        return holder;
    }

    // Play for every track; Pause and Stop for the track the playlist plays.
    private void addPlaybackItems(ContextMenu menu, int position) {
        if (getItem(position) == null) {
            return;
        }
        AudioService.PlaybackState state = playStateOf(position);
        // The item id is the row position, so the handler can find the track from the MenuItem's
        // id and tell the action apart by its group.
        menu.add(GROUP_PLAY, position, 0, R.string.play);
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.pause);
        }
        // A paused current track gets Play and Stop but no Pause; a playing one gets all three;
        // any other track gets Play only.
        if (state != null && state != AudioService.PlaybackState.Stopped) {
            menu.add(GROUP_STOP, position, 0, R.string.stop);
        }
    }

    // The playlist's play state when the position is its current track, else null.
    private AudioService.PlaybackState playStateOf(int position) {
        // The position >= 0 test keeps a position of -1 from matching when getCurrentIndex also
        // returns -1.
        if (playlist != null && position >= 0 && position == playlist.getCurrentIndex()) {
            return playlist.playbackState;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE removes the description's space when it is null or empty, so only the title is left
        // in the row.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        AudioService.PlaybackState state = playStateOf(position);
        // A Preparing track shows the play marker as well, so the row is marked before playback
        // reaches Playing.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.indicator.setImageResource(android.R.drawable.ic_media_play);
            holder.indicator.setVisibility(View.VISIBLE);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            holder.indicator.setImageResource(android.R.drawable.ic_media_pause);
            holder.indicator.setVisibility(View.VISIBLE);
        }
        else {
            // Needed because holders are recycled and may still show a marker from another row;
            // INVISIBLE keeps the marker's space, unlike GONE.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }
}
