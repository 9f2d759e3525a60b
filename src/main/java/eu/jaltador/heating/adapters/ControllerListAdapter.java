package eu.jaltador.heating.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Alarm;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.MultiPartListItem;
import eu.jaltador.heating.util.FontManager;

import java.util.ArrayList;

/**
 * An adapter for populating content into the multi-part list.
 */
public class ControllerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * An event listener interface used to notify an object about changes in the list.
     */
    public interface ControllerSelectionListener {

        /**
         * Called when a controller list item was long clicked.
         *
         * @param controller The associated controller
         */
        void onControllerSelected(Controller controller);
    }

    /**
     * An event listener interface used to notify an object about changes in the list.
     */
    public interface AlarmSelectionListener {

        /**
         * Called when an alarm list item was clicked.
         *
         * @param alarm The associated alarm
         */
        void onAlarmSelected(Alarm alarm);
    }

    /**
     * A parent item.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        View separator;

        View view;

        /**
         * Creates a new instance and keeps a reference of the supplied {View}.
         *
         * @param itemView Generically typed {itemView} received on creation
         * @param context  The context to use
         */
        public HeaderViewHolder(final View itemView,
                                final Context context) {
            super(itemView);

            this.view = itemView;

            separator = itemView.findViewById(R.id.drawable_device_manager_separator);
            title = (TextView) itemView.findViewById(R.id.text_devices_manger_section_title);

            FontManager.getInstance(context).applyFont(itemView);
        }

        /**
         * Gets the root view kept for an item row.
         */
        public View getItemView() {
            return view;
        }
    }

    /**
     * A device entry.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        TextView name;

        View view;

        /**
         * Creates a new instance and keeps a reference of the supplied {View}.
         *
         * @param itemView Generically typed {itemView} received on creation
         * @param context  The context to use
         */
        public DeviceViewHolder(final View itemView,
                                final Context context) {
            super(itemView);

            this.view = itemView;

            name = (TextView) itemView.findViewById(R.id.text_devices_item_name);

            FontManager.getInstance(context).applyFont(itemView);
        }

        /**
         * Gets the root view kept for an item row.
         */
        public View getItemView() {
            return view;
        }
    }

    private final ControllerSelectionListener controllerListener;

    private final AlarmSelectionListener alarmListener;

    private ArrayList<MultiPartListItem> items;

    // needed by the FontManager
    private final Context context;

    /**
     * Creates a new instance.
     *
     * @param context        The current context
     */
    public ControllerListAdapter(Context context,
                                 String messageTitle,
                                 ArrayList<MultiPartListItem> messageItems,
                                 String controllerTitle,
                                 ArrayList<MultiPartListItem> controllerItems,
                                 ControllerSelectionListener controllerListener) {
        // alarmListener is set to null here, so with this constructor plain row clicks report
        // nothing. Only long clicks reach controllerListener.
        this.context = context;
        this.controllerListener = controllerListener;
        this.alarmListener = null;

        // The list is built as: message header, message rows, then a controller header and
        // controller rows when there are any.
        setItems(messageTitle, messageItems, controllerTitle, controllerItems);
    }

    /**
     * Binds the settings and content of a device list item.
     *
     * @param holder   A device item container
     * @param position The current item position
     */
    private void bindDeviceItem(final DeviceViewHolder holder, int position) {
        // Binds a row for item types 2 and 3. A click reports the item's alarm, and a long click
        // reports its controller.
        final MultiPartListItem item = items.get(position);

        holder.name.setText(item.getLabel());

        // configure the click logic for an alarm item
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarmListener != null)
                    alarmListener.onAlarmSelected(item.getAlarm());
            }
        });

        // configure the click logic for a controller item
        holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // On a long click, the name is recolored before the listener is called, to mark
                // the selected row.
                if (controllerListener != null) {
                    holder.name.setTextColor(context.getResources()
                            .getColor(R.color.text_color_generic_2));
                    controllerListener.onControllerSelected(item.getController());
                }

                // The long click is consumed even when no controller listener is set.
                return true;
            }
        });
    }

    /**
     * Binds the settings and content of a header list item.
     *
     * @param holder   A header item container
     * @param position The current item position
     */
    private void bindHeaderItem(final HeaderViewHolder holder, int position) {
        MultiPartListItem item = items.get(position);

        // show the top separator for items > 0
        if (position > 0) {
            // Only headers below the first get a top separator.
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            holder.separator.setVisibility(View.GONE);
        }

        // The header's own no-op listeners are set in place of any handlers left on this view, so
        // a header row never triggers a selection.
        holder.title.setText(item.getLabel());

        // reset the click handlers
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // no clicking for headers thank you
            }
        });
        // Returning true consumes the long click so it goes no further.
        holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // no clicking for headers thank you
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
        // item types 2 and 3 both use the device row, everything else is a header
        return (items.get(position).getItemType() == 2)
                ? 2
                : (items.get(position).getItemType() == 3)
                ? 2
                : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 2 gets a device row; any other value gets a header row, matching the types
        // returned by getItemViewType(int).
        if (viewType == 2) {
            final View itemView = LayoutInflater
                    .from(context)
                    .inflate(R.layout.list_item_devices, parent, false);

            return new DeviceViewHolder(itemView, context);
        } else {
            final View itemView = LayoutInflater
                    .from(context)
                    .inflate(R.layout.list_header_manage_devices, parent, false);

            return new HeaderViewHolder(itemView, context);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The binder is chosen by holder class, so it must stay in step with the view types from
        // getItemViewType(int).
        if (viewHolder instanceof DeviceViewHolder) {
            bindDeviceItem((DeviceViewHolder) viewHolder, position);
        } else {
            bindHeaderItem((HeaderViewHolder) viewHolder, position);
        }
    }

    /**
     * Updates the internal items list with the new content.
     *
     * @param messageTitle    The message header title
     * @param messageItems    The list of messages
     * @param controllerTitle The controller header title
     * @param controllerItems The list of controllers
     */
    public void setItems(String messageTitle,
                         ArrayList<MultiPartListItem> messageItems,
                         String controllerTitle,
                         ArrayList<MultiPartListItem> controllerItems) {
        // The message header is always added, even when messageItems is empty. The controller
        // header is added only when controllerItems is non-empty. Both input lists are copied into
        // this adapter's own list.
        if (items != null) {
            items.clear();
            items.add(new MultiPartListItem(messageTitle));
            items.addAll(messageItems);

            // optionally add the controllers
            if (controllerItems.size() != 0) {
                items.add(new MultiPartListItem(controllerTitle));
                items.addAll(controllerItems);
            }
        } else {
            items = new ArrayList<MultiPartListItem>();
            items.add(new MultiPartListItem(messageTitle));
            items.addAll(messageItems);

            // optionally add the controllers
            if (controllerItems.size() != 0) {
                items.add(new MultiPartListItem(controllerTitle));
                items.addAll(controllerItems);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * The row id comes from the item's controller, so every row, headers included, is expected to
     * carry a controller.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).getController().getId();
    }
}
