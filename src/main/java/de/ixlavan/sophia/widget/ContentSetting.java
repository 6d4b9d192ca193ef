/*
 * Shows one row for a single tab content item: its name, a state text and update and cancel
 * buttons. Taps on the buttons are passed to an optional controller together with this row's
 * content, and are ignored while no controller is set. The owner calls updateContentState to set
 * the state text and choose which button groups are visible; the button label texts are set
 * separately. Protected content hides the cancel group when installed, installing or outdated, but
 * not while downloading.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.app.AppConfig;

public class ContentSetting extends FrameLayout {

    public enum ContentSettingState {
        UNAVAILABLE,
        DOWNLOADING,
        INSTALLING,
        INSTALLED,
        OUTDATED,
    }

    public interface ContentSettingController {
        void cancelContent(AppConfig.TabContent content);
        void updateContent(AppConfig.TabContent content);
    }

    /**
     * Fixed at construction and passed back with each button click, so one row always refers to
     * the same content.
     */
    private final AppConfig.TabContent content;

    private TextView contentLabel;
    private TextView contentStateLabel;
    private ImageView updateButton;
    private ImageView cancelButton;
    private View updateGroup;
    private View cancelGroup;
    private TextView updateLabel;
    private TextView cancelLabel;

    /**
     * May be null; the click handlers check it on every tap, so a controller can be set or
     * replaced at any time.
     */
    private ContentSettingController controller;

    public ContentSetting(Context context, AppConfig.TabContent content) {
        super(context);
        this.content = content;
        initLayout(context);
    }

    private void initLayout(Context context) {
        // Inflates the layout into this FrameLayout, so the findViewById calls below find its
        // children.
        inflate(context, R.layout.content_setting, this);
        contentLabel = findViewById(R.id.content_label);
        contentStateLabel = findViewById(R.id.content_state_label);

        updateLabel = findViewById(R.id.update_content_label);
        cancelLabel = findViewById(R.id.cancel_content_label);

        cancelButton = findViewById(R.id.cancel_content_button);
        updateButton = findViewById(R.id.update_content_button);

        updateGroup = findViewById(R.id.content_update_group);
        cancelGroup = findViewById(R.id.content_cancel_group);

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controller != null) {
                    controller.cancelContent(content);
                }
            }
        });

        updateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controller != null) {
                    controller.updateContent(content);
                }
            }
        });

        // The name is set once here; later state updates change only the state label.
        contentLabel.setText(content.name);
    }

    public void setContentSettingControler(ContentSettingController controller)
    {
        this.controller = controller;
    }

    /**
     * The state text is always applied; the switch then sets visibility, e.g. OUTDATED on
     * protected content shows the update group and hides the cancel group.
     */
    public void updateContentState(ContentSettingState state, String stateText) {

        contentStateLabel.setText(stateText);

        switch (state) {
            case UNAVAILABLE:
                updateGroup.setVisibility(GONE);
                cancelGroup.setVisibility(GONE);
                break;
            case INSTALLED:
            case INSTALLING:
                updateGroup.setVisibility(GONE);
                cancelGroup.setVisibility(content.isProtected ? GONE : VISIBLE);
                break;
            case OUTDATED:
                updateGroup.setVisibility(VISIBLE);
                cancelGroup.setVisibility(content.isProtected ? GONE : VISIBLE);
                break;
            // Unlike the installed states, the cancel group shows here even for protected content.
            case DOWNLOADING:
                updateGroup.setVisibility(GONE);
                cancelGroup.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Changes only the label text; visibility stays under updateContentState.
     */
    public void setUpdateButtonInformation(String labelText) {
        updateLabel.setText(labelText);
    }

    public void setCancelButtonInformation(String labelText) {
        cancelLabel.setText(labelText);
    }
}
