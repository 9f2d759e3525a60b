/*
 * Shows relays in a RecyclerView, one row per relay with its name and an upper-cased mode label.
 * setRelays copies the given relays into the adapter's own list and refreshes the view.
 * onCreateViewHolder inflates a row whose click handler reports that row's adapter position to
 * RelayClickListener, and bindRelay fills the two texts for a position.
 */
package eu.jaltador.heating.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Relay;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.FontManager;

import java.util.ArrayList;

public class RelayAdapter extends RecyclerView.Adapter {



    /**
     * Receives the adapter position of a tapped row, which indexes the list last passed to
     * setRelays.
     */
    public interface RelayClickListener {
        void onRelayClicked(int index);
    }

    private ArrayList<Relay> relays;

    private Context context;

    private final RelayClickListener listener;

    /**
     * ViewHolder for relays
     */
    public static class RelayViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;

        public TextView modeText;

        public RelayViewHolder(View itemView, final RelayClickListener listener, Context context) {
            super(itemView);
            nameText = (TextView)itemView.findViewById(R.id.text_relay_name);
            modeText = (TextView)itemView.findViewById(R.id.text_relay_mode);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it follows rows that have moved, but
                    // it can be RecyclerView.NO_POSITION while a data change is still pending.
                    if (listener != null) listener.onRelayClicked(getAdapterPosition());
                }
            });

            FontManager.getInstance(context).applyFont(itemView);
        }
    }

    public RelayAdapter(Context context, ArrayList<Relay> relays, RelayClickListener listener) {
        this.context = context;
        this.listener = listener;

        setRelays(relays);
    }

    @Override
    public int getItemCount() {
        return relays.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRelayViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRelay((RelayViewHolder)holder, position);
    }

    public void bindRelay(RelayViewHolder holder, int position) {

        Relay relay = relays.get(position);

        // A relay with an empty name falls back to text_relay_x formatted with its index, so an
        // unnamed relay with index 2 shows that string built from "2".
        String title = TextUtils.isEmpty(relay.getRelayName()) ? context.getString(R.string.text_relay_x, String.valueOf(relay.getIndexAsObject())) : relay.getRelayName();

        holder.nameText.setText(title);

        // AppUtils turns the mode into a label, which is shown upper-cased.
        holder.modeText.setText(AppUtils.getRelayLabel(context, relay.getRelayMode()).toUpperCase());
    }

    public void setRelays(ArrayList<Relay> relays) {
        // The adapter keeps its own list and copies into it, so later changes to the caller's list
        // do not show until setRelays is called again; a null argument fails in addAll.
        if (this.relays == null) this.relays = new ArrayList<>();
        this.relays.clear();
        this.relays.addAll(relays);
        notifyDataSetChanged();
    }

    public RelayViewHolder createRelayViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.list_item_relay, parent, false);
        return new RelayViewHolder(root, listener, context);

    }



}
