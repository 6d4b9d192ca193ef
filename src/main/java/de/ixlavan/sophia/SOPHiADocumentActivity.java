/*
 * Binds to the content service on creation and takes the document identifier and language code
 * from the saved state, or from the starting intent on first launch. Once the service is
 * connected, string lookups come from that document, and otherwise from the app's resources. The
 * identifier, language and a remembered screen orientation are saved across recreation.
 * requestOrientation records the orientation it replaces so that restoreOrientation can put it
 * back once. Subclasses supply onServiceConnected, since ServiceConsumer's connect callback is not
 * implemented here.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;

/**
 * A base activity for SOPHiAndroid that hosts a document.
 */
public abstract class SOPHiADocumentActivity extends VolumeControlledActivity implements ServiceConsumer<ContentService>
{
    private static final String LOG_TAG = "SOPHiADocumentActivity";
    /**
     * Bundle key for previousOrientation, which survives recreation so that a pending
     * restoreOrientation still works afterwards.
     */
    private static final String PREVIOUS_ORIENTATION = "SOPHiADocumentActivity.previousOrientation";
    // marks that no previous orientation is stored
    private static final int ORIENTATION_UNCHANGED = -2;
    public static final String DOCUMENT_IDENTIFIER = "SOPHiADocumentActivity.documentIdentifier";
    public static final String DOCUMENT_LANGUAGE = "SOPHiABaseActivity.documentLanguage";

    private DocumentIdentifier identifier;
    private LocalServiceConnection<ContentService> contentServiceConnection;
    private String languageCode;
    /**
     * Holds the orientation that was requested before requestOrientation last changed it, or
     * ORIENTATION_UNCHANGED when there is nothing to restore.
     */
    private int previousOrientation = ORIENTATION_UNCHANGED;

    @Override
    protected void onCreate(@Nullable Bundle bundle)
    {
        super.onCreate(bundle);
        // Binding is asynchronous, so getString can be called before the connection is up and then
        // falls back to the resources.
        bindContentService();
        // Throws IllegalArgumentException when neither the intent nor the saved state carries an
        // identifier bundle.
        initDocumentIdentifier(bundle);

        if (bundle == null)
        {
            // On first creation the language comes only from the intent extra and is null when
            // that extra is absent.
            languageCode = getIntent().getStringExtra(DOCUMENT_LANGUAGE);
        }
        else
        {
            languageCode = bundle.getString(DOCUMENT_LANGUAGE);
            // A saved state without the key yields ORIENTATION_UNCHANGED, so nothing is restored.
            previousOrientation = bundle.getInt(PREVIOUS_ORIENTATION, ORIENTATION_UNCHANGED);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (identifier != null)
        {
            outState.putBundle(DOCUMENT_IDENTIFIER, identifier.getBundle());
        }

        if (languageCode != null)
        {
            outState.putString(DOCUMENT_LANGUAGE, languageCode);
        }

        // Always written, even when it is ORIENTATION_UNCHANGED, so a recreated activity reads
        // back exactly the same state.
        outState.putInt(PREVIOUS_ORIENTATION, previousOrientation);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // unbindContentService nulls the connection, so calling it again does nothing.
        unbindContentService();
    }

    @Override
    @NonNull
    public String getString(@NonNull String key)
    {
        // If the service is connected but has no document for the identifier, control falls
        // through to the resource lookup without logging; only the unconnected case is logged.
        if (contentServiceConnection != null && contentServiceConnection.isConnected())
        {
            ContentService service = contentServiceConnection.getService();
            Document document = service.getDocument(identifier);

            if (document != null)
            {
                return document.getString(key);
            }
        }
        else
        {
            Log.w(
                LOG_TAG,
                "SOPHiABaseActivity.getString called before a document service connection was available.");
        }

        // Fallback to the activity's own resources, used before connection or when the service has
        // no matching document.
        return super.getString(key);
    }

    String getLanguageCode()
    {
        return languageCode;
    }

    private void initDocumentIdentifier(@Nullable Bundle savedInstanceState)
    {
        // An identifier that is already set, for example through setDocumentIdentifier, is kept
        // rather than overwritten from the bundle.
        if (identifier != null)
        {
            return;
        }

        Bundle identifierBundle;

        if (savedInstanceState == null)
        {
            identifierBundle = getIntent().getBundleExtra(DOCUMENT_IDENTIFIER);
        }
        else
        {
            identifierBundle = savedInstanceState.getBundle(DOCUMENT_IDENTIFIER);
        }

        if (identifierBundle == null)
        {
            throw new IllegalArgumentException(
                "You must provide a document identifier when starting " + getClass().getName());
        }

        identifier = new DocumentIdentifier(identifierBundle);
    }

    protected DocumentIdentifier getDocumentIdentifier()
    {
        return identifier;
    }

    void setDocumentIdentifier(DocumentIdentifier identifier)
    {
        this.identifier = identifier;
    }

    private void bindContentService()
    {
        // Drops any earlier connection first, so a repeated bind never leaves an old connection
        // bound.
        unbindContentService();
        contentServiceConnection = new LocalServiceConnection<>(this);
        // When the activity is embedded, for example as a tab, binding goes through the parent.
        // unbindContentService picks the same context, because unbinding has to use the context
        // that bound.
        Activity parent = getParent();

        if (parent == null)
        {
            parent = this;
        }

        parent.bindService(
            new Intent(this, ContentService.class),
            contentServiceConnection,
            Context.BIND_AUTO_CREATE);
    }

    private void unbindContentService()
    {
        if (contentServiceConnection != null)
        {
            Activity parent = getParent();

            if (parent == null)
            {
                parent = this;
            }

            parent.unbindService(contentServiceConnection);
            contentServiceConnection = null;
        }
    }

    /**
     * Return the current content service entry for the app's content.
     *
     * @return The current content service entry for the app's content.
     */
    public ContentService getContentService()
    {
        // Null when no connection exists. Before connection this returns whatever the connection's
        // getService returns at that point.
        return contentServiceConnection != null ? contentServiceConnection.getService() : null;
    }

    protected boolean isContentServiceAvailable()
    {
        return contentServiceConnection != null && contentServiceConnection.isConnected();
    }

    void requestOrientation(@NonNull ActivityOrientation requestedOrientation)
    {
        int orientation;

        // LANDSCAPE is handled by the default branch.
        switch (requestedOrientation)
        {
            case UNSPECIFIED:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            case PORTRAIT:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
        }

        int currentOrientation = getRequestedOrientation();

        // The previous value is recorded only on a real change. Example: starting from
        // unspecified, requesting PORTRAIT stores unspecified; a following LANDSCAPE request
        // overwrites it with portrait, so restoreOrientation goes back one step only.
        if (currentOrientation != orientation)
        {
            previousOrientation = currentOrientation;
            setRequestedOrientation(orientation);
        }
    }

    void restoreOrientation()
    {
        if (previousOrientation == ORIENTATION_UNCHANGED)
        {
            // nothing to do
            return;
        }

        setRequestedOrientation(previousOrientation);
        // Reset so that a second restoreOrientation call is a no-op.
        previousOrientation = ORIENTATION_UNCHANGED;
    }

    @Override
    public void onServiceDisconnected()
    {
    }

    /**
     * Maps one to one onto ActivityInfo screen-orientation constants in requestOrientation.
     */
    protected enum ActivityOrientation
    {
        UNSPECIFIED,
        PORTRAIT,
        LANDSCAPE
    }
}
