/*
 * Shows a target temperature with minus and plus buttons, or an off label in their place. The
 * buttons never change the value themselves: they pass a stepped value to the registered
 * OnSelectedStateChangeListener. The value changes only when setTargetTemp is called, which
 * formats the text, sets the unit label and updates the button states. targetTemp, minValue,
 * maxValue and on are shared by the click handlers, setOn and setTargetTemp, so limits and the on
 * state should be set before setTargetTemp for the buttons to reflect them. getTargetTemp reads
 * the shown text back rather than the field.
 */
package eu.jaltador.heating.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.TemperatureUtils;

public class NumberPicker extends RelativeLayout {

    private TextView minusButton;
    private TextView plusButton;
    private OnSelectedStateChangeListener selectedStateListener;
    /**
     * Starts true in init; when false, the controls are hidden and disabled and the off label is
     * shown.
     */
    private boolean on;
    private RelativeLayout targetTempLayout;
    private TextView offView;
    private Context context;
    private TextView unitView;

    public interface OnSelectedStateChangeListener {
        public void onSelected(double newValue);
    }

    public int minValue = 0;
    public int maxValue = 35;
    public double targetTemp = 24;
    public TextView targetTempView;

    public NumberPicker(Context context) {
        super(context);
        init();
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Clamps the value read back from the text, not targetTemp, and returns it without storing it;
     * with limits 0 and 35, a shown 37 gives 35, and 20 stays 20.
     */
    public double clampTargetTemp(int min, int max) {
        double temp = getTargetTemp();
        if (temp < min) {
            temp = min;
        } else if (temp > max) {
            temp = max;
        }
        return temp;
    }

    public void init() {
        this.context = getContext();
        // Inflated with no root, so layout parameters from the XML root are not applied; the next
        // lines add the view and make it fill this layout.
        View view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.number_picker_layout, null);
        addView(view);
        view.isInEditMode();
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.minusButton = (TextView) findViewById(R.id.btn_minus);
        this.plusButton = (TextView) findViewById(R.id.btn_plus);
        this.targetTempView = (TextView) findViewById(R.id.text_target_temperature);
        this.unitView = (TextView) findViewById(R.id.text_target_temperature_unit);
        this.offView = ((TextView) findViewById(R.id.text_numberpicker_off));
        this.targetTempLayout = ((RelativeLayout) view.findViewById(R.id.layout_target_temperature));
        this.on = true;
        this.targetTempView.setGravity(Gravity.CENTER);
        this.minusButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Compares against the stored targetTemp, not the text. The new value is cut to an
                // int: 21.5 gives (int) 20.5 = 20, so a fractional value snaps to a whole number
                // instead of moving by exactly one.
                if (NumberPicker.this.targetTemp > NumberPicker.this.minValue) {
                    if (selectedStateListener != null) {
                        selectedStateListener.onSelected((int) (targetTemp - 1));
                    }

                }
            }
        });
        this.plusButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (NumberPicker.this.targetTemp < NumberPicker.this.maxValue) {
                    if (selectedStateListener != null) {
                        // The same truncation applies going up: 21.5 becomes (int) 22.5 = 22.
                        // Nothing happens without a listener, and at maxValue the click is
                        // ignored.
                        selectedStateListener.onSelected((int) (targetTemp + 1));
                    }

                }
            }
        });
    }

    public void hideUnit() {
        this.unitView.setVisibility(View.GONE);
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public int getMinValue() {
        return this.minValue;
    }

    public double getTargetTemp() {
        // This default is returned only when the text view is missing. For unit id 0 the text is
        // parsed as is; otherwise it is parsed, passed through TemperatureUtils.toDisplayString
        // and parsed again. Text that is not a number makes Double.parseDouble throw
        // NumberFormatException.
        double temp = 24.0;
        if (this.targetTempView != null) {
            if (SharedPrefsHelper.getTemperatureUnitId(this.context) == 0) {
                temp = Double.parseDouble(this.targetTempView.getText().toString());
            } else {
                temp = Double.parseDouble(TemperatureUtils.toDisplayString(this.context, Double.parseDouble(this.targetTempView.getText().toString())));
            }
        }

        return temp;
    }

    public double getValue() {
        return getTargetTemp();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    /**
     * True shows the controls and false shows the off label. If the buttons are
     * missing, only the flag is stored.
     */
    public void setOn(boolean on) {
        this.on = on;
        if ((this.minusButton != null) && (this.plusButton != null)) {
            // Uses the stored targetTemp, so the enabled states match the last setTargetTemp call;
            // the minus button turns off at minValue and the plus button at maxValue.
            this.minusButton.setEnabled((this.targetTemp > this.minValue) && (on));
            boolean enabled = false;
            if (this.targetTemp < this.maxValue) {
                enabled = (on);
            }
            this.plusButton.setEnabled(enabled);
            this.targetTempView.setEnabled(on);
            this.unitView.setEnabled(on);
            int visibility;
            if (!this.on) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;

            }

            this.offView.setVisibility(visibility);
            targetTempLayout.setVisibility(this.on ? View.VISIBLE : View.GONE);
            this.minusButton.setVisibility(this.on ? View.VISIBLE : View.GONE);
            this.plusButton.setVisibility(this.on ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnSelectedStateChangeListener(OnSelectedStateChangeListener listener) {
        this.selectedStateListener = listener;
    }

    public void setTargetTemp(double temp) {
        this.targetTemp = temp;
        if (this.targetTempView != null) {
            this.targetTempView.setText(TemperatureUtils.formatTempRounded(context, temp));
            this.unitView.setText(TemperatureUtils.getTempUnitLabel(this.context));
            this.minusButton.setEnabled((temp > this.minValue) && (this.on));
            boolean enabled = false;
            if (temp < this.maxValue) {
                enabled = (this.on);
            }
            this.plusButton.setEnabled(enabled);
            int visibility = View.GONE;
            // When minValue equals maxValue there is nothing to step to, so both buttons are
            // hidden even while on.
            if ((this.minValue != this.maxValue) && (this.on)) {
                visibility = View.VISIBLE;

            }

            this.minusButton.setVisibility(visibility);
            if ((this.minValue == this.maxValue) || (!this.on)) {

                plusButton.setVisibility(View.GONE);
            } else {
                plusButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
