/*
 * Backs a list of text fields for editing zone names. Each row shows the zone's name, or, when it
 * has none, an empty field with a hint built from the zone number. When a field loses focus, its
 * current text is sent to ZoneNameListener together with that zone's number. setZones swaps the
 * data and refreshes the list.
 */
package eu.jaltador.heating.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.util.FontManager;

import java.util.ArrayList;

public class ZoneNameAdapter extends BaseAdapter {
    
    private ArrayList<Zone> zones;
    
    private final Context context;
    
    private final ZoneNameListener listener;
    
    public ZoneNameAdapter(Context context, ArrayList<Zone> zones, ZoneNameListener listener) {
        this.context = context;
        setZones(zones);
        this.listener = listener;
    }
    
    /**
     * Replaces the adapter's zones with the ones passed in the
     * list
     *
     * @param zones The new data set
     */
    public void setZones(ArrayList<Zone> zones) {
        // The first call keeps the caller's list itself. Later calls clear that list and refill
        // it, which also changes the caller's copy; that same list passed again is kept as is.
        if (this.zones != null && this.zones != zones) {
            this.zones.clear();
            this.zones.addAll(zones);
        } else {
            this.zones = zones;
        }
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return zones.size();
    }
    
    @Override
    public Object getItem(int i) {
        return zones.get(i);
    }
    
    @Override
    public long getItemId(int i) {
        return i;
    }
    
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
                    Zone zone = zones.get(index);
        ZoneNameViewHolder holder = new ZoneNameViewHolder();
        
        // A new row is inflated only when none can be recycled; a recycled row returns its holder
        // from its tag.
        if (convertView == null && context != null) {
            convertView = View.inflate(context, R.layout.list_item_edit_text, null);
            holder.nameField = (EditText)convertView.findViewById(R.id.edit_text_zone_name);
            
            convertView.setTag(holder);
            holder.nameField.setTag(zone);
        } else if (convertView != null) {
            holder = (ZoneNameViewHolder)convertView.getTag();
        }
        
        // When the name is empty the text is cleared before the hint is set, because a recycled
        // field may still show another zone's name. With no context, neither the text nor the hint
        // changes.
        if (!TextUtils.isEmpty(zone.getName())) {
            holder.nameField.setText(zone.getName());
        } else if (context != null) {
            holder.nameField.setText(null);
            holder.nameField.setHint(context.getResources().getString(R.string.text_zone_x, zone.getZoneNumber()));
        }
        // The field's view id becomes its position, so fields in different rows get different ids.
        holder.nameField.setId(index);
        // Replaced on each bind so the captured zone is the one the row now shows. It fires on
        // every loss of focus, even with unchanged or empty text, and passes the raw field text on
        // to the listener.
        holder.nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    final EditText nameField = ((EditText) v);
                    if (listener != null)
                        listener.onNameChanged(nameField.getText().toString(), zone.getZoneNumber());
                }
            }
        });
        
        FontManager.getInstance(context).applyFont(convertView);
        return convertView;
    }
    
    public class ZoneNameViewHolder {
        EditText nameField;
    }
    
    public interface ZoneNameListener {
        public void onNameChanged(String text, String zoneNumber);
    }
}
