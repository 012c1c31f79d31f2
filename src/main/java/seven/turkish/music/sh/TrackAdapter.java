/*
 * Binds a Playlist to a RecyclerView, using plain TextViews built in code rather than inflated
 * layouts. Each bind reads the item and the current index from the playlist. After the playlist
 * changes, setPlaylist or a notify call is needed before the rows redraw. Row taps and
 * context-menu requests are forwarded to the listeners given to the constructor, along with the
 * holder's adapter position.
 */
package seven.turkish.music.sh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row a track (its title, or its uri without one). The current track is
 * bold in the accent colour. A tap reports onItemClick, a long press opens the row's context menu
 * through onCreateItemContextMenu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Package-visible and may be null; getItemCount then reports 0, so onBindViewHolder is never
     * asked for a row.
     */
    Playlist playlist;
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int accentColor;

    public TrackAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        // The accent is resolved once here, not on each bind.
        accentColor = ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the new list may differ in size and in its
        // current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // Sizes are dp converted to pixels: 16dp side padding and a 48dp minimum row height, e.g.
        // 42px and 126px at density 2.625.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);
        view.setPadding(padding, 0, padding, 0);
        view.setMinHeight(Math.round(48 * density));
        view.setGravity(Gravity.CENTER_VERTICAL);
        TextViewCompat.setTextAppearance(view, R.style.TextAppearance_AppCompat_Subhead);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The selectable background gives touch feedback; when the theme lacks it, the row has no
        // background.
        int background = ThemeUtils.resolveResourceId(context, android.R.attr.selectableItemBackground);
        if (background != 0) {
            view.setBackgroundResource(background);
        }
        return new TrackHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // A null item shows as an empty row instead of failing.
        AudioItem item = playlist.getItem(position);
        String text = "";
        if (item != null) {
            text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        holder.text.setText(text);
        // Both branches set the typeface and the colour because holders are recycled; a row that
        // was once current would otherwise stay bold in the accent colour.
        if (playlist.isCurrentIndex(position)) {
            holder.text.setTypeface(null, Typeface.BOLD);
            holder.text.setTextColor(accentColor);
        } else {
            holder.text.setTypeface(null, Typeface.NORMAL);
            holder.text.setTextColor(holder.normalColors);
        }
    }

    /** One row: a TextView that reports taps and builds its context menu through the listeners. */
    class TrackHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final ColorStateList normalColors;

        TrackHolder(TextView view) {
            super(view);
            text = view;
            // The TextView's own colours are saved before any bind changes them, so rows that are
            // not current can return to the theme's text colours.
            normalColors = view.getTextColors();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a change is
                    // pending; the listeners receive that value as is.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            // Registering this listener makes the view long-clickable, so a long press opens the
            // context menu with the row's position.
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                    menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
