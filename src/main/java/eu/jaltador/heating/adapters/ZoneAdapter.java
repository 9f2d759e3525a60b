/*
 * Backs a ListView of heating zones, one row per zone showing its name, room temperature,
 * setpoint, humidity, floor temperature and operating mode. The constructor fixes the globalEco
 * flag and stores the zones. getView reuses a row's holder through its tag, fills every field from
 * the zone's parameters, and sends taps to ZoneClickListener with that zone. The mode line depends
 * on both globalEco and the zone's own mode string.
 */
package eu.jaltador.heating.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.TemperatureUtils;

import java.util.ArrayList;

public class ZoneAdapter extends BaseAdapter {
    
    ArrayList<Zone> zones;
    
    Context context;
    
    ZoneClickListener listener;
    
    /**
     * Set once at construction; while true, every zone whose mode is not exactly "min" shows the
     * global eco label instead of its own mode.
     */
    private final boolean globalEco;
    
    public ZoneAdapter(ArrayList<Zone> zones, Context context, boolean globalEco, ZoneClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.globalEco = globalEco;
        setZones(zones);
    }
    
    private void setZones(ArrayList<Zone> zones) {
        // The first call keeps the caller's list itself; later calls clear and refill it. No
        // refresh of the view is triggered here.
        if (this.zones != null) {
            this.zones.clear();
            this.zones.addAll(zones);
        } else {
            this.zones = zones;
        }
    }
    
    /**
     * Get the zone located on zone index[i]
     */
    public Zone getZone(int i) {
        return zones.get(i);
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return zones == null ? 0 : zones.size();
    }
    
    @Override
    public Object getItem(int i) {
        return getZone(i);
    }
    
    @Override
    public long getItemId(int i) {
        return i;
    }
    
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        final Zone zone = getZone(i);
        FontManager fontManager = FontManager.getInstance(context);
        ZoneViewHolder holder = new ZoneViewHolder();
        
        if (convertView == null && context != null) {
            convertView = View.inflate(context, R.layout.list_item_zone, null);
            
            holder.nameText = (TextView)convertView.findViewById(R.id.text_zone_name);
            holder.roomTempText = (TextView)convertView.findViewById(R.id.text_room_temp);
            holder.setpointText = (TextView)convertView.findViewById(R.id.text_setpoint_temp);
            holder.floorContainer = convertView.findViewById(R.id.floor_container);
            holder.floorText = (TextView)convertView.findViewById(R.id.text_floor);
            holder.modeText = (TextView)convertView.findViewById(R.id.text_mode);
            holder.humidityText = (TextView)convertView.findViewById(R.id.text_humidity);
            holder.divider = convertView.findViewById(R.id.list_item_zone_divider);
            
            convertView.setTag(holder);
        } else if (convertView != null) {
            holder = (ZoneViewHolder)convertView.getTag();
        }
        
        // Replaced on each call so a recycled row reports the zone it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onZoneClicked(zone);
            }
        });
        
        // An empty name falls back to zone_default_name formatted with the zone number.
        holder.nameText.setText(TextUtils.isEmpty(zone.getName()) ?
                String.format(context.getString(R.string.zone_default_name), zone.getZoneNumber()) :
                zone.getName());
        holder.roomTempText.setText(TemperatureUtils.formatDelta(context, zone.getParameters().getRoomTemp(), false));
        // A missing humidity value shows the dash placeholder; otherwise the value goes into
        // text_x_percent.
        holder.humidityText.setText(TextUtils.isEmpty(zone.getParameters().getRoomHumidity()) ?
                context.getString(R.string.text_2_dash_marks) :
                context.getString(R.string.text_x_percent, zone.getParameters().getRoomHumidity()));
        
        // In mode "min" the setpoint shown is a fixed 5, formatted like the other temperatures,
        // instead of the zone's stored setpoint. The match is case-sensitive, so "MIN" shows the
        // stored value.
        if (TextUtils.equals(zone.getParameters().getOperatingMode(), "min")) {
            holder.setpointText.setText(TemperatureUtils.formatDelta(context, String.valueOf(5), false));
        } else {
            holder.setpointText.setText(TemperatureUtils.formatDelta(context, zone.getParameters().getRoomTempSetpoint(), false));
        }
        
        // A null, empty or "NA" floor value hides the floor block with INVISIBLE, which keeps its
        // space in the layout.
        if(zone.getParameters().getFloorTemp() == null ||
                TextUtils.isEmpty(zone.getParameters().getFloorTemp())
                || TextUtils.equals(zone.getParameters().getFloorTemp(), "NA")){
            holder.floorContainer.setVisibility(View.INVISIBLE);
        } else {
            holder.floorContainer.setVisibility(View.VISIBLE);
            holder.floorText.setText(TemperatureUtils.formatDelta(context, zone.getParameters().getFloorTemp(), false));
        }
        
        // Traced cases: globalEco true with mode "x" shows text_global_eco. With globalEco false,
        // "Timer_Eco" in any case shows text_timer_eco, and an empty mode or "global_eco" in any
        // case shows the literal "normal". Any other mode, including "min" when globalEco is true,
        // is shown as its raw string.
        if (globalEco && !TextUtils.equals(zone.getParameters().getOperatingMode(), "min")) {
            holder.modeText.setText(
                    context.getResources().getString(R.string.text_global_eco));
        } else if (zone.getParameters() != null &&
                !TextUtils.isEmpty(zone.getParameters().getOperatingMode()) &&
                zone.getParameters().getOperatingMode().equalsIgnoreCase("timer_eco")) {
            holder.modeText.setText(
                    context.getResources().getString(R.string.text_timer_eco));
        } else {
            holder.modeText.setText(
                    TextUtils.isEmpty(zone.getParameters().getOperatingMode()) ||
                            zone.getParameters().getOperatingMode().equalsIgnoreCase("global_eco") ?
                            "normal" : zone.getParameters().getOperatingMode());
        }
        
        fontManager.applyFont(convertView);
        
        return convertView;
    }
    
    public interface ZoneClickListener {
        void onZoneClicked(Zone zone);
    }
    
    public class ZoneViewHolder {
        TextView nameText;
        TextView roomTempText;
        TextView setpointText;
        TextView humidityText;
        View floorContainer;
        TextView floorText;
        TextView modeText;
        View divider;
    }
}
