package eu.jaltador.heating.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.ListItem;
import eu.jaltador.heating.util.FontManager;

import java.util.ArrayList;

/**
 * A simple class that contains all the UI logic for an alarm list item.
 */
public class AlarmAdapter extends BaseAdapter {

    /**
     * An interface which enables a listener to respond to item events.
     */
    public interface AlarmAdapterListener {

        /**
         * Called when an item is clicked.
         *
         * @param item The clicked item
         */
        public void onItemClicked(ListItem item);
    }

    /**
     * The list item container.
     */
    public class AlarmViewHolder {

        TextView title;

        TextView value;

        View divider;
    }

    private ArrayList<ListItem> items;

    Context context;

    private AlarmAdapterListener listener;

    /**
     * Creates a new instance with the specified reference parameters.
     *
     * @param items    A list of items
     * @param context  The context to use
     * @param listener An instance of {AlarmAdapterListener}
     */
    public AlarmAdapter(ArrayList<ListItem> items, Context context, AlarmAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        setItems(items);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public ListItem getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Updates the internal items adapter list and notifies data changed.
     *
     * @param newItems The new list of items to use
     */
    public void setItems(ArrayList<ListItem> newItems) {
        // Once a list is held, later calls copy newItems into it, so the first list passed in is
        // changed in place. On the first call, or when that same list is passed again, the
        // caller's list itself is kept, not copied.
        if (items != null && items != newItems) {
            items.clear();
            items.addAll(newItems);
        } else {
            items = newItems;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListItem item = items.get(position);
        // A fresh holder is built for every call; for a recycled row it is replaced by the one
        // stored in the view's tag.
        AlarmViewHolder holder = new AlarmViewHolder();

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_item_alarm, null);
            holder.title = (TextView) convertView.findViewById(R.id.text_alarm_title);
            holder.value = (TextView) convertView.findViewById(R.id.text_alarm_value);
            holder.divider = convertView.findViewById(R.id.view_item_divider);

            convertView.setTag(holder);
        } else {
            holder = (AlarmViewHolder) convertView.getTag();
        }

        // Items that are not clickable get a disabled row drawn at 40% opacity.
        convertView.setEnabled(item.isClickable());
        convertView.setAlpha(item.isClickable() ? 1f : 0.4f);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, clicks are ignored.
                if (listener != null)
                    listener.onItemClicked(item);
            }
        });

        holder.title.setText(item.getName());
        holder.value.setText(item.getDescription());

        // Only the last row hides its divider, so the list does not end with a separator line.
        if (position == getCount() - 1)
            holder.divider.setVisibility(View.GONE);
        else
            holder.divider.setVisibility(View.VISIBLE);

        // The font is applied on every call, including for recycled rows.
        FontManager fm = FontManager.getInstance(context);
        fm.applyFont(convertView);

        return convertView;
    }
}
