/*
 * Binds the tracks of a Playlist to RecyclerView rows inflated from the given layout. Each row
 * shows the track's title and description. Clicks and context-menu requests are passed on to the
 * two listeners with the row's current adapter position. The playlist can be swapped at any time
 * through setPlaylist, and a null playlist shows no rows.
 */
package com.mivorio.dev540689.app529331;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a screen's playlist: each track's title and description; a click plays it, a long press opens its context menu. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then reports zero rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound; no finer-grained change events are sent, so the rows do not
        // animate.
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
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // A divider decoration is added each time the adapter is attached to a RecyclerView.
        recyclerView.addItemDecoration(new DividerItemDecoration(context));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent for its layout params but not attached, because
        // RecyclerView adds the row itself.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, so it follows
                // rows that moved. While a change is pending it can be RecyclerView.NO_POSITION
                // (-1), which is passed on as it is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // This listener is what gives each row its long-press context menu. Neither listener is
        // null-checked, so both must be given.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Rows are bound only when getItemCount is above zero, which requires a playlist, so the
        // item here comes from a set playlist.
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }
}
