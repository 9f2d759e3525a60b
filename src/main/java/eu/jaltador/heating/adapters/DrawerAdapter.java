package eu.jaltador.heating.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.util.FontManager;

import java.util.ArrayList;

/**
 * An adapter which enables custom bindings on the drawer items.
 */
public class DrawerAdapter extends BaseAdapter {

    ArrayList<String> items;

    Context context;

    int notificationCount;

    /**
     * Creates a new instance.
     *
     * @param context The context to use
     */
    public DrawerAdapter(Context context, int notificationCount) {
        this.context = context;
        this.notificationCount = notificationCount;
        buildItems();
    }

    /**
     * Builds the internal items list.
     */
    private void buildItems() {
        // Positions are fixed by this order: 0 add controller, 1 manage controllers, 2 invite
        // user, 3 notifications, 4 log out, 5 delete account. When the count is above zero, the notifications label
        // is formatted with it; zero or a negative count uses the plain label.
        items = new ArrayList<>();
        items.add(context.getResources().getString(R.string.text_add_controller));
        items.add(context.getResources().getString(R.string.text_manage_controllers));
        items.add(context.getResources().getString(R.string.text_title_invite_user));

        // special case for notifications
        if (notificationCount > 0) {
            items.add(context.getResources()
                    .getString(R.string.text_notifications_x, notificationCount));
        } else {
            items.add(context.getResources()
                    .getString(R.string.text_notifications));
        }

        items.add(context.getResources().getString(R.string.text_log_out));
        // 5 delete account: MainActivity.selectDrawerItem handles it
        items.add(context.getResources().getString(R.string.title_delete_current_user));
    }

    public String getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Updates the internal notification count and builds the drawer items.
     *
     * @param notificationCount The notification count to use
     */
    public void setNotificationCount(int notificationCount) {
        // The list is rebuilt before notifying, so the label reflects the new count.
        this.notificationCount = notificationCount;
        buildItems();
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

    /**
     * The row id is just the position, since the labels carry no ids.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getItemAt(position);
        DrawerViewHolder holder = new DrawerViewHolder();

        // The font is applied only when a row is inflated; the text is set on every call.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_drawer, null);
            holder.text = (TextView) convertView.findViewById(R.id.text_drawer_item);
            FontManager.getInstance(context).applyFont(holder.text);

            convertView.setTag(holder);
        } else {
            holder = (DrawerViewHolder) convertView.getTag();
        }

        // Labels are parsed as HTML, so markup in the string resources is rendered and a literal
        // '<' or '&' must be escaped.
        holder.text.setText(Html.fromHtml(item));

        return convertView;
    }

    /**
     * A class used internally to hold the list item view.
     */
    public class DrawerViewHolder {

        TextView text;
    }
}
