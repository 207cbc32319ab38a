/*
 * Shows a dialog whose hue, saturation, brightness and alpha seek bars make up an ARGB colour, and
 * hands that colour to a listener when the positive button is pressed. The builder only records
 * options; the picker reads them when show runs. show seeds the bars from the initial colour and
 * hooks one shared listener to all four bars. That listener rebuilds the colour field from every
 * bar on each change, and the positive button reports whatever value that field holds at that
 * moment.
 */
package colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dvid.phototracker.R;

public class ColorPicker {
    public interface ColorPickerListener {
        void onColorPicked(int color);
    }

    public static class ColorPickerBuilder {
        private int initialColor;
        private boolean brightness, alpha, indicator, value;
        private String okTitle, cancelTitle;

        public ColorPickerBuilder(Context context) {
        }

        public ColorPickerBuilder initialColor(int color) {
            initialColor = color;
            return this;
        }

        public ColorPickerBuilder enableBrightness(boolean enable) {
            brightness = enable;
            return this;
        }

        public ColorPickerBuilder enableAlpha(boolean enable) {
            alpha = enable;
            return this;
        }

        public ColorPickerBuilder showIndicator(boolean show) {
            indicator = show;
            return this;
        }

        public ColorPickerBuilder showValue(boolean show) {
            value = show;
            return this;
        }

        public ColorPickerBuilder okTitle(String title) {
            okTitle = title;
            return this;
        }

        public ColorPickerBuilder cancelTitle(String title) {
            cancelTitle = title;
            return this;
        }

        /**
         * The picker keeps this builder itself rather than a copy, so setters called after build
         * still affect the next show.
         */
        public ColorPicker build() {
            return new ColorPicker(this);
        }
    }

    private final ColorPickerBuilder options;
    /**
     * Last colour computed by the bar listener; starts at 0 until show runs its first update.
     */
    private int color;

    private ColorPicker(ColorPickerBuilder options) {
        this.options = options;
    }

    public void show(View view, ColorPickerListener listener) {
        View root = LayoutInflater.from(view.getContext()).inflate(R.layout.color_picker, null);
        SeekBar hueBar = root.findViewById(R.id.sb_Picker_Hue);
        SeekBar satBar = root.findViewById(R.id.sb_Picker_Sat);
        SeekBar valueBar = root.findViewById(R.id.sb_Picker_Value);
        SeekBar alphaBar = root.findViewById(R.id.sb_Picker_Alpha);
        View indicatorView = root.findViewById(R.id.v_Picker_Indicator);
        TextView valueText = root.findViewById(R.id.txt_Picker_Value);
        float[] hsv = new float[3];
        // colorToHSV gives hue in degrees and saturation and value from 0 to 1, so hue goes on its
        // bar as-is and the other two as percentages. For example, Color.RED gives {0, 1, 1},
        // which sets the bars to 0, 100 and 100 when brightness is enabled.
        Color.colorToHSV(options.initialColor, hsv);
        hueBar.setProgress(Math.round(hsv[0]));
        satBar.setProgress(Math.round(hsv[1] * 100));
        // Disabled parts stay hidden at full brightness / opaque
        valueBar.setProgress(options.brightness ? Math.round(hsv[2] * 100) : 100);
        // Color.alpha returns 0 to 255, so the alpha bar works on the same scale that HSVToColor
        // takes.
        alphaBar.setProgress(options.alpha ? Color.alpha(options.initialColor) : 255);
        valueBar.setVisibility(options.brightness ? View.VISIBLE : View.GONE);
        alphaBar.setVisibility(options.alpha ? View.VISIBLE : View.GONE);
        indicatorView.setVisibility(options.indicator ? View.VISIBLE : View.GONE);
        valueText.setVisibility(options.value ? View.VISIBLE : View.GONE);
        SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads all four bars on every change, whichever bar moved, so the colour always
                // matches the whole set of bars.
                color = Color.HSVToColor(alphaBar.getProgress(), new float[]{hueBar.getProgress(),
                        satBar.getProgress() / 100f, valueBar.getProgress() / 100f});
                indicatorView.setBackgroundColor(color);
                // %08X prints all four bytes as AARRGGBB, so opaque red shows as #FFFF0000.
                valueText.setText(String.format("#%08X", color));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // The bars were set before any listener was attached, so setProgress triggered nothing.
        // This manual call fills the colour, indicator and text, so pressing OK without touching a
        // bar reports the initial colour rather than 0.
        update.onProgressChanged(hueBar, hueBar.getProgress(), false);
        hueBar.setOnSeekBarChangeListener(update);
        satBar.setOnSeekBarChangeListener(update);
        valueBar.setOnSeekBarChangeListener(update);
        alphaBar.setOnSeekBarChangeListener(update);
        // The negative button has no handler, so it only closes the dialog and the listener is
        // never called.
        new AlertDialog.Builder(view.getContext())
                .setView(root)
                .setPositiveButton(options.okTitle, (dialog, which) -> listener.onColorPicked(color))
                .setNegativeButton(options.cancelTitle, null)
                .show();
    }
}
