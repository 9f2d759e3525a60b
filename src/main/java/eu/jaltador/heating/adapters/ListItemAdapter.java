package eu.jaltador.heating.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.ListItem;
import eu.jaltador.heating.util.FontManager;

import java.util.ArrayList;

/**
 * An {Adapter} for showing string values in a list.
 */
public class ListItemAdapter extends RecyclerView.Adapter {

    /**
     * A click event listener for the items of the list.
     */
    public interface ListItemListener {

        /**
         * Called when a list item is clicked.
         *
         * @param id       The id of the item at the click position
         * @param position The click position
         */
        void onItemClicked(long id, int position);
    }

    /**
     * A {ViewHolder} class for use when creating list items.
     */
    public static class ListItemViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        TextView content;

        View divider;

        View view;

        /**
         * Creates a new instance and keeps a reference of the supplied {View}.
         *
         * @param itemView Generically typed {itemView} received on creation
         * @param context  The context to use
         */
        public ListItemViewHolder(final View itemView,
                                  final Context context,
                                  ListItemListener listener) {
            super(itemView);

            this.view = itemView;

            label = (TextView) itemView.findViewById(R.id.text_item_label);
            content = (TextView) itemView.findViewById(R.id.text_item_content);
            divider = itemView.findViewById(R.id.view_item_divider);

            FontManager.getInstance(context).applyFont(itemView);
        }

        /**
         * Gets the root view kept for an item row.
         */
        public View getItemView() {
            return view;
        }
    }

    private ArrayList<ListItem> items;

    private ListItemListener listener;

    // needed by the FontManager
    private final Context context;

    /**
     * Creates a new instance.
     *
     * @param context The application context
     * @param items   A list of items
     */
    public ListItemAdapter(Context context,
                           ArrayList<ListItem> items,
                           ListItemListener listener) {
        // items is assigned after context and listener so setItems can notify with the adapter
        // fully set up.
        this.context = context;
        this.listener = listener;

        setItems(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return createItemViewHolder(parent, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ListItemViewHolder) viewHolder, position);
    }

    /**
     * Populates an item row with the relevant settings and content.
     *
     * @param holder   A list item container
     * @param position The current item position
     */
    public void bindItem(ListItemViewHolder holder, int position) {
        // read the item at the holder's adapter position
        final int adapterPosition = holder.getAdapterPosition();
        // The item is looked up by holder.getAdapterPosition(), while the divider check below uses the position
        // argument.
        final ListItem item = items.get(adapterPosition);

        // set the label
        String name = item.getName();
        // An empty or null name shows no text, but the label stays visible.
        holder.label.setText(!TextUtils.isEmpty(name) ? name : null);
        holder.label.setVisibility(View.VISIBLE);

        // try to set the content
        holder.content.setSingleLine(true);
        // Content is limited to a single line. An empty or null description hides the content view
        // entirely.
        if (!TextUtils.isEmpty(item.getDescription())) {
            holder.content.setText(item.getDescription());
            holder.content.setVisibility(View.VISIBLE);
        } else {
            holder.content.setVisibility(View.GONE);
        }

        // A new listener is attached on each bind and replaces the previous one. It reports the
        // item id and the position captured at bind time.
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClicked(item.getId(), adapterPosition);
            }
        });

        // hide the separator for the last list item
        if (position + 1 == getItemCount())
            holder.divider.setVisibility(View.GONE);
        else
            holder.divider.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the internal items adapter list and notifies data changed.
     *
     * @param newItems The new list of items to use
     */
    public void setItems(ArrayList<ListItem> newItems) {
        // Once a list is held, later calls copy newItems into it. On the first call, or when that
        // same list is passed again, the caller's list itself is kept, not copied.
        if (items != null && items != newItems) {
            items.clear();
            items.addAll(newItems);
        } else {
            items = newItems;
        }
        notifyDataSetChanged();
    }

    /**
     * The row id is the item's own id; throws for a position outside the list.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    /**
     * Creates an instance of {ListItemViewHolder}.
     *
     * @param parent    The parent view group
     * @param viewType  The current view type
     * @return An instance of {ListItemViewHolder}
     */
    public ListItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false applies the parent's layout params
        // without adding the view. The list adds it itself.
        final View itemView = LayoutInflater
                .from(context)
                .inflate(R.layout.list_item_generic, parent, false);

        return new ListItemViewHolder(itemView, context, listener);
    }
}
