package eu.jaltador.heating.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.GlobalEcoListItem;
import eu.jaltador.heating.util.FontManager;

import java.util.ArrayList;

/**
 * An {Adapter} for showing eco list items.
 */
public class EcoListAdapter extends RecyclerView.Adapter {

    /**
     * A {ViewHolder} class for use when creating list items.
     */
    public static class EcoViewHolder extends RecyclerView.ViewHolder {

        TextView name;

        TextView zoneId;

        TextView temperature;

        View divider;

        View view;

        /**
         * Creates a new instance and keeps a reference of the supplied {View}.
         *
         * @param itemView Generically typed {itemView} received on creation
         * @param context  The context to use
         * @param listener A generic listener which can be used to intercept click events
         */
        public EcoViewHolder(final View itemView,
                             final Context context,
                             ListItemAdapter.ListItemListener listener) {
            super(itemView);

            this.view = itemView;

            name = (TextView) itemView.findViewById(R.id.text_zone_name);
            zoneId = (TextView) itemView.findViewById(R.id.text_zone_id);
            temperature = (TextView) itemView.findViewById(R.id.text_zone_temp);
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

    private ArrayList<GlobalEcoListItem> items;

    private ListItemAdapter.ListItemListener listener;

    // needed by the FontManager
    private final Context context;

    /**
     * Creates a new instance.
     *
     * @param context The current context
     * @param items   The initial list of items
     */
    public EcoListAdapter(Context context,
                          ArrayList<GlobalEcoListItem> items,
                          ListItemAdapter.ListItemListener listener) {
        // context and listener are set before setItems so the first notify sees a fully built
        // adapter.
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
        return createEcoViewHolder(parent, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((EcoViewHolder) viewHolder, position);
    }

    /**
     * Populates an item row with the relevant settings and content.
     *
     * @param holder   A list item container
     * @param position The current item position
     */
    public void bindItem(final EcoViewHolder holder, int position) {
        // The item is looked up by the position argument, as the divider check below is.
        final GlobalEcoListItem item = items.get(position);

        // try to set the content
        holder.name.setText(item.getName());
        holder.name.setVisibility(View.VISIBLE);

        // Name and zone id are always shown; only the temperature line can be hidden.
        holder.zoneId.setText(item.getZone());
        holder.zoneId.setVisibility(View.VISIBLE);

        // An empty or null description hides the temperature view.
        if (!TextUtils.isEmpty(item.getDescription())) {
            holder.temperature.setText(item.getDescription());
            holder.temperature.setVisibility(View.VISIBLE);
        } else {
            holder.temperature.setVisibility(View.GONE);
        }

        // click handler
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            // holder.getAdapterPosition() is read when the click happens, so the reported position is the row's
            // position at that moment, not at bind time.
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClicked(item.getId(), holder.getAdapterPosition());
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
    public void setItems(ArrayList<GlobalEcoListItem> newItems) {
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
     * Creates an instance of {EcoViewHolder}.
     *
     * @param parent   The parent view group
     * @param viewType The current view type
     * @return An instance of {EcoViewHolder}
     */
    public EcoViewHolder createEcoViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated against parent without attaching it, so the parent's layout params
        // apply and the list adds it itself.
        final View itemView = LayoutInflater
                .from(context)
                .inflate(R.layout.list_item_global_eco, parent, false);

        return new EcoViewHolder(itemView, context, listener);
    }
}
