/*
 * Feeds a RecyclerView with a flat list of alarm rows split into two titled sections, and the
 * second section appears only when it has items. updateItems builds that list in order: the first
 * header, the first-section alarms, then, if any exist, the second header and its alarms.
 * getItemViewType maps each entry's item type to view type 2 for alarm rows or 1 for headers,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder dispatches on the holder
 * class to fill it. Taps on alarm rows go to the NotificationClickListener with the bound item,
 * while header rows swallow both taps and long taps.
 */
package eu.jaltador.heating.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Alarm;
import eu.jaltador.heating.data.NotificationsListItem;
import eu.jaltador.heating.util.FontManager;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //List holding all items
    private ArrayList<NotificationsListItem> items;
    //App context
    private final Context context;
    //Click listener
    private final NotificationClickListener listener;

    private HashMap<String, Pair<String, Boolean>> stateMap = new HashMap<>();

    /**
     * Implemented by the host to react to a tap on an alarm row; with a null listener such taps do
     * nothing.
     */
    public interface NotificationClickListener {
        /**
         * Called when an {@link Alarm} item is clicked
         * @param alarmItem {@link NotificationsListItem}
         */
        void onNotificationClicked(NotificationsListItem alarmItem);
    }

    public NotificationsAdapter(Context context, String unprocessedTitle, ArrayList<NotificationsListItem> unProcessedAlarms,
                                String processedTitle, ArrayList<NotificationsListItem> processedAlarms,
                                NotificationClickListener listener, HashMap<String, Pair<String, Boolean>> stateMap) {
        this.context = context;
        this.listener = listener;
        this.stateMap = stateMap;
        // Runs last so the list exists before the RecyclerView first asks for getItemCount. Both
        // alarm lists must be non-null, since updateItems calls addAll and size() on them.
        updateItems(unprocessedTitle, unProcessedAlarms, processedTitle, processedAlarms);
    }

    /**
     * ViewHolder for notification items
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {

        View root;

        TextView titleText;

        TextView timeText;

        TextView cuText;

        TextView zoneText;

        public NotificationViewHolder(View itemView, Context context) {
            super(itemView);

            root = itemView;

            titleText = (TextView)itemView.findViewById(R.id.text_notification_title);

            timeText = (TextView)itemView.findViewById(R.id.text_notification_time);

            cuText = (TextView)itemView.findViewById(R.id.text_notification_cu);

            zoneText = (TextView)itemView.findViewById(R.id.text_notification_zone);

            // Fonts are applied once when the holder is built, not on each bind, because the same
            // views are reused for other rows.
            FontManager.getInstance(context).applyFont(itemView);
        }

        public View getRoot() {
            return root;
        }
    }

    /**
     * ViewHolder for section header
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        View root;

        View separator;

        TextView titleText;

        public HeaderViewHolder(View root, Context context) {
            super(root);

            this.root = root;

            separator = root.findViewById(R.id.drawable_device_manager_separator);

            titleText = (TextView)root.findViewById(R.id.text_devices_manger_section_title);

            FontManager.getInstance(context).applyFont(root);
        }

        public View getRoot() {
            return root;
        }
    }

    /**
     * Binds alarm item to the view
     */
    private void bindAlarmItem(final NotificationViewHolder holder, int index) {
        final NotificationsListItem item = items.get(index);
        Alarm alarm = item.getAlarm();
        String time = item.getTimeString();
        holder.titleText.setText(alarm.getMessageText());
        holder.timeText.setText(time);
        holder.cuText.setText(alarm.getController().getName());
        // Visibility is set in both branches because a recycled holder may still carry the state
        // of the row it showed before. A zone number of 0 or below hides the field with GONE so it
        // takes no space, while zone 3 shows text_zone_number_x formatted with 3.
        if(alarm.getZoneNumber() > 0){
            holder.zoneText.setVisibility(View.VISIBLE);
            holder.zoneText.setText(context.getString(R.string.text_zone_number_x, alarm.getZoneNumber()));
        } else {
            holder.zoneText.setVisibility(View.GONE);
        }
        // A new listener is set on every bind so it captures the item now in this row rather than
        // the one a recycled holder showed earlier.
        holder.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onNotificationClicked(item);
            }
        });
    }

    /**
     * Binds header item to the view
     */
    private void bindHeaderItem(HeaderViewHolder vh, int index) {
        NotificationsListItem item = items.get(index);
        // Only the row at position 0 lacks the separator, so with both sections present the second
        // header, at position 1 plus the unprocessed count, gets a dividing line.
        if (index > 0) vh.separator.setVisibility(View.VISIBLE);
        else vh.separator.setVisibility(View.GONE);
        vh.titleText.setText(item.getLabel());
        // The empty click handler and the long-click handler returning true make header rows
        // consume both gestures, so nothing else reacts to them.
        vh.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        vh.getRoot().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Item types 2 and 3 use the notification layout, all others the header layout
        return items.get(position).getItemType() == 2 ? 2 : items.get(position).getItemType() == 3 ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 2 gets the alarm layout; every other value, including 1, falls to the header
        // layout.
        if (viewType == 2) {
            View root = LayoutInflater.from(context).inflate(R.layout.list_item_notifications, parent, false);
            return new NotificationViewHolder(root, context);
        } else {
            View root = LayoutInflater.from(context).inflate(R.layout.list_header_manage_devices, parent, false);
            return new HeaderViewHolder(root, context);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class rather than by view type, which agrees because
        // onCreateViewHolder chooses the holder class from that same type.
        if (holder instanceof NotificationViewHolder) {
            bindAlarmItem((NotificationViewHolder)holder, position);
        } else {
            bindHeaderItem((HeaderViewHolder)holder, position);
        }
    }

    /**
     * Rebuilds the item list from the two sections and refreshes the list.
     *
     * @param unprocessedTitle The header title of the first section
     * @param unProcessedAlarms The items shown under the first header
     * @param processedTitle The header title of the second section, shown
     *                       only when processedAlarms is not empty
     * @param processedAlarms The items shown under the second header
     */
    public void updateItems(String unprocessedTitle,
                            ArrayList<NotificationsListItem> unProcessedAlarms,
                            String processedTitle,
                            ArrayList<NotificationsListItem> processedAlarms) {
        // Both branches build the same sequence; only the first call creates the list. Example: 2
        // unprocessed and 0 processed alarms give 3 rows (header plus two alarms); adding 1
        // processed alarm gives 5 rows, with the second header at position 3.
        if (items != null) {
            items.clear();
            items.add(new NotificationsListItem(unprocessedTitle));
            items.addAll(unProcessedAlarms);
            if (processedAlarms.size() != 0) {
                items.add(new NotificationsListItem(processedTitle));
                items.addAll(processedAlarms);
            }
        } else {
            items = new ArrayList<>();
            items.add(new NotificationsListItem(unprocessedTitle));
            items.addAll(unProcessedAlarms);
            if (processedAlarms.size() != 0) {
                items.add(new NotificationsListItem(processedTitle));
                items.addAll(processedAlarms);
            }
        }

        // Refreshes every row, since headers and both sections may all have shifted position.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the entry's controller, so alarms of the same controller share one
        // id.
        return items.get(position).getController().getId();
    }
}
