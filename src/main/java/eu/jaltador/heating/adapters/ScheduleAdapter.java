/*
 * Produces one list row per EcoSchedule in the list it was given. getView inflates a row, or
 * reuses a recycled one, and keeps its child views in a ScheduleViewHolder stored as the row tag.
 * It fills them from the schedule's time, read as epoch seconds and split into parts by AppUtils,
 * and from its repeat and action values. Row clicks and long clicks go to the ScheduleListener,
 * which receives the schedule on a click and the position on a long click.
 */
package eu.jaltador.heating.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.EcoSchedule;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.FontManager;

import java.util.ArrayList;

/**
 * An adapter used to generate the list of schedule rows.
 */
public class ScheduleAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes the owner makes to this list show up in getCount and getView.
     */
    ArrayList<EcoSchedule> schedules;

    /**
     * Used for inflation, string formatting, weekday and month names, and fonts.
     */
    Context context;

    /**
     * May be null. Clicks are then ignored and long clicks are not consumed.
     */
    ScheduleListener listener;

    public ScheduleAdapter(ArrayList<EcoSchedule> schedules, Context context, ScheduleListener listener) {
        this.schedules = schedules;
        this.context = context;
        this.listener = listener;
    }

    /**
     * A class which represents the data displayed in a schedule list item.
     */
    public class ScheduleViewHolder {
        /**
         * Looked up once when the row is inflated, then reused whenever the row is recycled.
         */
        TextView dayTime;

        TextView date;

        TextView mode;

        ImageView repeatIcon;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public EcoSchedule getSchedule(int position) {
        return schedules.get(position);
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int position) {
        return getSchedule(position);
    }

    /**
     * The id is simply the position, so an item's id changes whenever the list order changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Row views are set up only when a row is inflated, and inflation needs a non-null
        // context. The repeat icon and the click handlers are set on every call.
        final EcoSchedule schedule = getSchedule(position);
        // A fresh holder is made on every call and is replaced by the tagged one when a row is
        // recycled.
        ScheduleViewHolder holder = new ScheduleViewHolder();

        if (convertView == null && context != null) {
            convertView = View.inflate(context, R.layout.list_item_schedule, null);
            holder.dayTime = (TextView) convertView.findViewById(R.id.text_schedule_day_time);
            holder.date = (TextView) convertView.findViewById(R.id.text_schedule_date);
            holder.repeatIcon = (ImageView) convertView.findViewById(R.id.img_repeat);
            holder.mode = (TextView) convertView.findViewById(R.id.text_eco_schedule_mode);

            convertView.setTag(holder);
        } else if (convertView != null) {
            holder = (ScheduleViewHolder) convertView.getTag();
        }

        // bind the UI strings
        if (holder != null) {
            // configure the icon
            // The repeat icon is hidden only when the repeat value equals "NoRepeat" exactly,
            // case-sensitively. A null repeat value throws.
            holder.repeatIcon.setVisibility(schedule.getRepeat().equals("NoRepeat")
                    ? View.GONE : View.VISIBLE);

            // assign click handlers
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the schedule captured for this call, so a recycled row reports the
                    // item it currently shows.
                    if (listener != null)
                        listener.onScheduleClicked(schedule);
                }
            });

            // A long click is consumed only when a listener is set; otherwise it passes on.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        // Only the position is passed on a long click, while a click passes the
                        // schedule itself.
                        listener.onScheduleLongClicked(position);
                        return true;
                    }
                    return false;
                }
            });

            // get the data parts
            ArrayList<String> parts = AppUtils.getDateTimeParts(AppUtils.parseEpochSeconds(schedule.getTime()));

            // parts is read by index: 1 is the month number and 3 the weekday number. 2 goes with
            // the month in the date text, and 4 and 5 follow the weekday in the day-time text.
            // Integer.valueOf throws on a non-numeric part.
            String dayName = AppUtils.getWeekdayName(context, false, Integer.valueOf(parts.get(3)));
            String monthName = AppUtils.getMonthName(context, false, Integer.valueOf(parts.get(1)));

            holder.dayTime.setText(context.getString(R.string.text_schedule_daytime,
                    dayName, parts.get(4), parts.get(5)));
            holder.date.setText(context.getString(R.string.text_schedule_date,
                    monthName, parts.get(2)));
            // The action value is shown as is.
            holder.mode.setText(schedule.getAction());
        }

        // set the custom font
        FontManager fontManager = FontManager.getInstance(context);
        // The font is applied on every call, recycled rows included.
        fontManager.applyFont(convertView);

        return convertView;
    }

    /**
     * An interface which enables a listener to respond to item events.
     */
    public interface ScheduleListener {

        /**
         * Called when a schedule item was clicked.
         *
         * @param schedule The source schedule
         */
        public void onScheduleClicked(EcoSchedule schedule);

        /**
         * Called when a schedule item was long-clicked.
         *
         * @param position The position of the long-clicked item
         */
        public void onScheduleLongClicked(int position);
    }
}
