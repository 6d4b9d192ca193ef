/*
 * Builds a vertical column: a large code line, a detail line, then four rows of three keys made
 * from a twelve-entry key table. Digit keys append to one shared StringBuilder, up to the config's
 * maximum, and report each step to the controller. Cancel clears the buffer, and select either
 * hands over a valid code or refuses it. After each change, updateDisplay redraws both lines,
 * asking the controller whether the code is valid and for its detail text. A keypad takes no
 * digits until a config with a positive maximum is set, because the default config's maximum is 0.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.audio.SoundManager;
import de.ixlavan.sophia.model.SACOContainer;

/**
 * Numeric entry pad for access codes. The typed digits and, for a valid code, the controller's
 * detail text are shown above the keys 1-9, cancel, 0 and select. Select hands a valid code to the
 * controller and refuses any other.
 */
public class Keypad extends LinearLayout {

    /**
     * Receives the keypad's input and decides which codes are valid.
     */
    public interface KeypadController {
        /**
         * Called just before the first digit of a new entry is appended, that is, while the buffer
         * is still empty.
         */
        void onStartEntering();

        /**
         * Called once per entry, after the digit that makes the length equal the maximum.
         */
        void onMaxDigitsEntered(int maxDigitCount);

        /**
         * Receives the whole typed string after each accepted digit, for example "4" and then
         * "42".
         */
        void onDigitEntered(String digits);

        void onCancel();

        /**
         * Only called with a code that isValidCode has just accepted.
         */
        void onSelect(String selection);

        /**
         * Asked both on select and on every display refresh, so it may be called many times per
         * entry.
         */
        boolean isValidCode(String code);

        /**
         * Only asked for a non-empty code that isValidCode accepted.
         */
        String getDetailText(String code);
    }

    /**
     * Settings of a keypad; the container is null for the document-wide keypad.
     */
    public static class KeypadConfig {
        private final boolean keySoundsEnabled;
        /**
         * Starts at 0, and with 0 enterDigit refuses every digit.
         */
        private int maxDigitCount;

        /**
         * Key sounds follow the container's "keySoundsEnabled" setting ("true" or "1"), else the
         * app's default.
         */
        public KeypadConfig(Resources resources, SACOContainer container) {
            // A null container stands for the document-wide keypad, so no setting is looked up and
            // the app default applies.
            String setting = container != null ? container.getSetting("keySoundsEnabled") : null;
            // The value is trimmed and compared: " TRUE " turns sounds on, while "yes" or "0" turn
            // them off. Only a missing setting falls back to the resource.
            this.keySoundsEnabled = setting != null
                    ? "true".equalsIgnoreCase(setting.trim()) || "1".equals(setting.trim())
                    : resources.getBoolean(R.bool.keypad_key_sounds_enabled);
        }

        public void setMaxDigitCount(int maxDigitCount) {
            this.maxDigitCount = maxDigitCount;
        }

        public int getMaxDigitCount() {
            return maxDigitCount;
        }

        public boolean getKeySoundsEnabled() {
            return keySoundsEnabled;
        }
    }

    private final StringBuilder digits = new StringBuilder();
    private final TextView codeView;
    private final TextView detailView;
    private KeypadConfig config;
    private KeypadController controller;

    public Keypad(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Placeholder config until setConfig; its maximum digit count is 0.
        config = new KeypadConfig(context.getResources(), null);

        codeView = new TextView(context);
        codeView.setId(R.id.keypad_code);
        codeView.setGravity(Gravity.CENTER);
        codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        addView(codeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        detailView = new TextView(context);
        detailView.setId(R.id.keypad_detail);
        detailView.setGravity(Gravity.CENTER);
        addView(detailView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Rows 1-2-3, 4-5-6, 7-8-9, then cancel, 0 and select.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", null, "0", null};
        // The first pass of the loop (i = 0) creates a row, so row is never null at addView. Every
        // index divisible by 3 starts a new row, so twelve keys give four rows.
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                // Height 0 with weight 1 shares the height left below the two text lines equally
                // among the rows.
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            }
            Button key = new Button(context);
            if (keys[i] != null) {
                // Copied into a final char so the click lambda can capture it.
                final char digit = keys[i].charAt(0);
                key.setText(keys[i]);
                key.setTag(keys[i]);
                key.setOnClickListener(v -> enterDigit(digit));
            } else if (i == 9) {
                key.setText(R.string.keypad_cancel);
                key.setId(R.id.keypad_cancel);
                key.setOnClickListener(v -> cancel());
            } else {
                key.setText(R.string.keypad_select);
                key.setId(R.id.keypad_select);
                key.setOnClickListener(v -> select());
            }
            // Width 0 with weight 1 gives the three keys of a row equal widths.
            row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // An empty buffer makes the first display show the hint.
        updateDisplay();
    }

    public void setConfig(KeypadConfig config) {
        this.config = config;
        // Clearing here keeps an entry typed under the old maximum from outliving the config
        // change.
        reset();
    }

    public KeypadConfig getKeypadConfig() {
        return config;
    }

    /**
     * A null controller detaches the keypad; input is then only shown.
     */
    public void setController(KeypadController controller) {
        this.controller = controller;
        // Redrawn because validity and detail text both come from the controller.
        updateDisplay();
    }

    /**
     * Clears the typed digits.
     */
    public void reset() {
        digits.setLength(0);
        updateDisplay();
    }

    private void enterDigit(char digit) {
        // No code is longer than the maximum, so further digits are ignored.
        if (digits.length() >= config.getMaxDigitCount()) {
            return;
        }
        playKeySound();
        // So onStartEntering fires for the first digit after construction, reset, cancel or a
        // refused select.
        if (digits.length() == 0 && controller != null) {
            controller.onStartEntering();
        }
        digits.append(digit);
        if (controller != null) {
            controller.onDigitEntered(digits.toString());
            // Equality is reached only once per entry, because longer input is blocked above.
            if (digits.length() == config.getMaxDigitCount()) {
                controller.onMaxDigitsEntered(config.getMaxDigitCount());
            }
        }
        updateDisplay();
    }

    private void cancel() {
        playKeySound();
        digits.setLength(0);
        if (controller != null) {
            controller.onCancel();
        }
        updateDisplay();
    }

    private void select() {
        playKeySound();
        String code = digits.toString();
        // Without a controller, every code is refused. For a valid code the digits stay in place
        // and the display is left as it was.
        if (controller != null && controller.isValidCode(code)) {
            controller.onSelect(code);
        } else {
            // An unknown code is refused: the input is cleared and a notice shown.
            digits.setLength(0);
            // The views are set directly: updateDisplay would put the hint over the notice, since
            // the buffer is now empty.
            codeView.setText("");
            detailView.setText(R.string.keypad_invalid_code);
        }
    }

    private void updateDisplay() {
        String code = digits.toString();
        codeView.setText(code);
        // An empty code shows the hint, a valid code shows its detail text, and anything else
        // leaves the line blank.
        if (code.isEmpty()) {
            detailView.setText(R.string.keypad_hint);
        } else if (controller != null && controller.isValidCode(code)) {
            detailView.setText(controller.getDetailText(code));
        } else {
            detailView.setText("");
        }
    }

    private void playKeySound() {
        // The setting is read on each press, so a config set later takes effect at once.
        if (config.getKeySoundsEnabled()) {
            SoundManager.getInstance().playKeySound();
        }
    }
}
