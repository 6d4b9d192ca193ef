package de.ixlavan.sophia.presentation;

import de.ixlavan.sophia.model.SACOPresentation;

/**
 * What the playback notification shows: the presentation's name and the document it belongs to.
 */
public class PresentationMediaInfo {

    private final String name;
    private final String description;

    public PresentationMediaInfo(SACOPresentation presentation) {
        name = presentation.getDisplayName();
        description = presentation.getDocument().getInfo().documentName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
