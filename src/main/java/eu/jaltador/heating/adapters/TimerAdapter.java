/*
 * Backs a ListView of zone timers and keeps them sorted by ZoneTimer's natural order. The
 * constructor stores and sorts the timers. getView fills a new or recycled row with the start and
 * end time and the weekday short names, and sends taps to TimerListener with the timer and long
 * taps with its position. On the first call setTimers keeps the caller's list itself, so sorting
 * and removal change that list too, and getTimers returns the live list.
 */
package eu.jaltador.heating.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.ZoneTimer;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;

public class TimerAdapter extends BaseAdapter {
    
    ArrayList<ZoneTimer> timers;
    
    Context context;
    
    TimerListener listener;
    
    public TimerAdapter(ArrayList<ZoneTimer> timerArrayList, Context context, TimerListener listener) {
        this.context = context;
        this.listener = listener;
        setTimers(timerArrayList);
        sortTimers();
    }
    
    /**
     * Sets {@link ZoneTimer} array
     */
    private void setTimers(ArrayList<ZoneTimer> ts) {
        // Only the first call stores the given list itself; later calls clear and refill the
        // existing list.
        if (timers != null) {
            timers.clear();
            timers.addAll(ts);
        } else {
            timers = ts;
        }
    }
    
    /**
     * Sorts {@link ZoneTimer}s by their natural order
     */
    private void sortTimers() {
        if (timers != null) {
            // Needs ZoneTimer to be comparable. The sort can move timers, so positions handed out
            // before it may no longer match the same timer.
            Collections.sort(timers);
        }
    }
    
    /**
     * Returns {@link ZoneTimer} for index[i]
     */
    public ZoneTimer getTimer(int index) {
        return timers.get(index);
    }
    
    public ArrayList<ZoneTimer> getTimers() {
        return timers;
    }
    
    /**
     * Removing shifts later timers down by one before the re-sort. The view is not notified here,
     * so the list redraws only once notifyDataSetChanged is called.
     */
    public void removeTimer(int index) {
        timers.remove(index);
        Collections.sort(timers);
    }
    
    @Override
    public int getCount() {
        return timers.size();
    }
    
    @Override
    public Object getItem(int i) {
        return getTimer(i);
    }
    
    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes whenever sorting or removal moves a timer.
        return i;
    }
    
    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {
        final ZoneTimer timer = getTimer(i);
        TimerViewHolder holder = new TimerViewHolder();
        // A new row is inflated only when there is nothing to recycle; a recycled row brings its
        // holder back through its tag, so findViewById runs once per row view.
        if (convertView == null && context != null) {
            convertView = View.inflate(context, R.layout.list_item_timer, null);
            
            holder.timeText = (TextView)convertView.findViewById(R.id.text_timer_time);
            holder.weekdaysText = (TextView)convertView.findViewById(R.id.text_timer_weekdays);
            
            convertView.setTag(holder);
        } else if (convertView != null) {
            holder = (TimerViewHolder)convertView.getTag();
        }
        
        if (convertView != null) {
            // Listeners are replaced on every call because a recycled row still carries the ones
            // bound to the timer it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onTimerClicked(timer);
                }
            });
            
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    // Consumes the long click only when a listener handled it; otherwise returning
                    // false lets the release also count as a normal click.
                    if (listener != null) {
                        listener.onTimerLongClicked(i);
                        return true;
                    }
                    return false;
                }
            });
        }
        
        if (holder != null) {
            // TimeUtils splits each time into parts, and the first two parts of the start time,
            // then those of the end time, fill the four arguments of text_timer_time.
            holder.timeText.setText(context.getString(R.string.text_timer_time,
                    TimeUtils.splitMinutesToParts(context, timer.getStartTime()).get(0),
                    TimeUtils.splitMinutesToParts(context, timer.getStartTime()).get(1),
                    TimeUtils.splitMinutesToParts(context, timer.getEndTime()).get(0),
                    TimeUtils.splitMinutesToParts(context, timer.getEndTime()).get(1)));
            ArrayList<String> names = AppUtils.getShortNames(timer.getWeekday());
            StringBuilder namesString = new StringBuilder();
            // Puts ", " between names but not after the last one, so names A, B, C give "A, B, C"
            // and an empty list gives an empty string.
            for (int j = 0; j < names.size(); j++) {
                namesString.append(names.get(j));
                if (j + 1 != names.size()) namesString.append(", ");
            }
            holder.weekdaysText.setText(namesString.toString());
        }
        
        FontManager.getInstance(context).applyFont(convertView);
        
        return convertView;
    }
    
    public interface TimerListener {
        /**
         * Called when a timer is clicked
         *
         * @param selectedTimer The {@link ZoneTimer} object located
         *                      under the position on which the
         *                      user clicked
         */
        void onTimerClicked(ZoneTimer selectedTimer);
        
        /**
         * Called when a timer is long clicked
         *
         * @param index The index of the long clicked timer
         */
        void onTimerLongClicked(int index);
    }
    
    public class TimerViewHolder {
        TextView timeText;
        
        TextView weekdaysText;
    }
}
