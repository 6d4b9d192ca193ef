package de.ixlavan.sophia.presentation;

import android.os.Bundle;

import de.ixlavan.sophia.model.SACOPresentation;

/**
 * The presentation an activity plays and, once it ended, how. Travels as a bundle in intents.
 */
public class PresentationInfo {

    private static final String KEY_ID = "id";
    private static final String KEY_STATE = "state";

    /**
     * The presentation's id, or -1 for none.
     */
    public int id;

    /**
     * Null until the presentation has ended.
     */
    public PresentationState state;

    public PresentationInfo(SACOPresentation presentation) {
        id = presentation != null ? presentation.getId() : -1;
    }

    /**
     * A null bundle gives an info without a presentation.
     */
    public static PresentationInfo fromBundle(Bundle bundle) {
        PresentationInfo info = new PresentationInfo(null);
        if (bundle != null) {
            info.id = bundle.getInt(KEY_ID, -1);
            String state = bundle.getString(KEY_STATE);
            info.state = state != null ? PresentationState.valueOf(state) : null;
        }
        return info;
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, id);
        if (state != null) {
            bundle.putString(KEY_STATE, state.name());
        }
        return bundle;
    }
}
