/*
 * Steps a standard presentation through intro, summary, content, options and outro screens, held
 * in nextView. When the content service connects, the presentation is looked up, the summary is
 * enabled when it does not auto-start, and on a first start the initial screen is chosen.
 * onReadyToPresent then displays that screen. Intro and outro run as GuidingPresentationActivity
 * for a result, which moves nextView on. The playback state adapter intercepts content states to
 * pick the following screen, and nextView and playedOnce are kept across recreation through the
 * saved bundle.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOAdditionalPresentation;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.NavigationBar;
import de.ixlavan.sophia.widget.SegmentedButton;
import de.ixlavan.sophia.widget.adapter.ButtonAdapter;

import java.util.Collections;
import java.util.List;

public class StandardPresentationActivity extends BasePresentationActivity
{
    /**
     * The screen that displayNextView shows next.
     */
    private enum NextView
    {
        INTRO,
        SUMMARY,
        CONTENT,
        OPTIONS,
        OUTRO,
    }
    
    /**
     * Bundle keys for nextView and playedOnce.
     */
    private static final String NEXT_VIEW = "StandardPresentationState.nextState";
    private static final String PLAYED_ONCE = "StandardPresentationState.playedOnce";

    /**
     * Request codes that tell onActivityResult which guiding presentation returned.
     */
    private static final int REQUEST_INTRO = 1;
    private static final int REQUEST_OUTRO = 2;
    
    private SACOStandardPresentation presentation;
    private PlaybackStateAdapter playbackStateAdapter;

    private NextView nextView = NextView.INTRO;
    /**
     * Becomes true once the content has completed or been skipped. After that, a cancel or error
     * returns to the summary when the summary is enabled.
     */
    private boolean playedOnce = false;
    
    /**
     * True when the presentation does not auto-start. It enables the summary screen and its
     * transitions.
     */
    private boolean showSummary;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null)
        {
            // Restored from the enum name stored by onSaveInstanceState.
            nextView = NextView.valueOf(savedInstanceState.getString(NEXT_VIEW));
            playedOnce = savedInstanceState.getBoolean(PLAYED_ONCE);            
        }
    }

    @Override
    public void onServiceConnected(ContentService service)
    {
        Document document = service.getDocument(getDocumentIdentifier());
        // The first standard presentation in the document whose id matches the one in the
        // presentation info.
        presentation = document.findFirst(SACOStandardPresentation.class, "id", getPresentationInfo().id);
        showSummary = !presentation.getAutoStart();

        // Only a first start picks the initial screen; otherwise the restored nextView stays. For
        // example, with no intro and auto-start on, the first screen is CONTENT.
        if (isInitialLifeCycle())
        {
            if (presentation.getIntro() != null)
                nextView = NextView.INTRO;
            else
            {
                if (showSummary)
                    nextView = NextView.SUMMARY;
                else
                    nextView = NextView.CONTENT;
            }               
        }

        // Called once nextView is chosen, since it may present right away.
        super.onServiceConnected(service);

        initPlaybackStateAdapter();
        
    }
    
    @Override
    protected void onReadyToPresent()
    {
        // Shows whatever screen nextView currently holds.
        displayNextView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(NEXT_VIEW, nextView.name());
        outState.putBoolean(PLAYED_ONCE, playedOnce);
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_INTRO:
                // Only nextView changes here; this method does not display the screen.
                if (resultCode == RESULT_OK)
                {
                    if (showSummary)
                        nextView = NextView.SUMMARY;                    
                    else
                        nextView = NextView.CONTENT;
                }
                else
                {
                    // A failed or aborted intro forwards the state it reported in its result
                    // extras. The result data must therefore be present.
                    PresentationInfo info = PresentationInfo.fromBundle(data.getBundleExtra(PRESENTATION_INFO));
                    getPlaybackStateAdapter().dispatchState(info.state);
                }
                break;
            case REQUEST_OUTRO:
                // A finished outro completes the presentation. Leaving it any other way returns to
                // the options screen.
                if (resultCode == RESULT_OK)
                    getPlaybackStateAdapter().dispatchState(PresentationState.COMPLETE);
                else
                    nextView = NextView.OPTIONS;
                break;
        }
    }
    
    @Override
    protected SACOPresentation getPresentation()
    {
        return presentation;
    }

    @Override
    protected PlaybackStateAdapter getPlaybackStateAdapter()
    {
        // Created once, lazily, and reused afterwards.
        if (playbackStateAdapter == null)
            playbackStateAdapter = new PlaybackStateAdapter(StandardPresentationActivity.this, getDocumentIdentifier(), presentation.getIdentifier())
            {
                @Override
                public void setState(PresentationState state)
                {
                     switch(state)
                     {
                        case COMPLETE:
                        case SKIPPED:
                            // The state is recorded on the adapter before the next screen is
                            // chosen.
                            this.currentState = state;
                            handleFinishedPresenting(state);
                            break;
                        case CANCELED:
                        case ERROR:
                            // Before the content has finished once, a cancel or error is passed on
                            // unchanged. After that, with the summary enabled, the summary is
                            // shown instead.
                            if (!playedOnce)
                                dispatchState(state);
                            else
                            {
                                if (showSummary)
                                {
                                    nextView = NextView.SUMMARY;
                                    displayNextView();
                                }
                                else
                                    dispatchState(state);
                            }
                            break;
                        default:
                            // Any other state is passed on unchanged.
                            dispatchState(state);
                            break;
                      }
                }
            };
        return playbackStateAdapter; 
    }
    
    private void handleFinishedPresenting(final PresentationState state)
    {
        playedOnce = true;

        // Additional presentations always lead to options. Without them and without the summary,
        // auto-dismiss or a skip goes to the outro, or ends the presentation when there is none.
        // Otherwise the outro leads to options, and no outro leads to the summary.
        if (presentation.getAdditionalPresentations().size() > 0)
            nextView = NextView.OPTIONS;
        else
        {
            if (showSummary)
                nextView = NextView.SUMMARY;
            else
            {
                if (presentation.getAutoDismiss() || state == PresentationState.SKIPPED)
                {
                    if (presentation.getOutro() != null)
                        nextView = NextView.OUTRO;
                    else
                    {
                        getPlaybackStateAdapter().dispatchState(state);
                        // Returns here so displayNextView does not run after the state has been
                        // dispatched.
                        return;
                    }
                } else
                {
                    if (presentation.getOutro() != null)
                        nextView = NextView.OPTIONS;
                    else
                        nextView = NextView.SUMMARY;
                }
            }
        }
        
        displayNextView();
    }

    public void skipToContent()
    {
        // Only sets the screen; the next displayNextView shows it.
        nextView = NextView.CONTENT;
    }
    
    private void displayNextView()
    {
        switch (nextView)
        {
            case INTRO:
                displayIntro();
                break;
            case SUMMARY:
                displaySummaryView();
                break;
            case CONTENT:
                displayContents();
                break;
            case OPTIONS:
                displayOptionsView();
                break;
            case OUTRO:
                displayOutro();
                break;
            default:
                getPlaybackStateAdapter().dispatchState(PresentationState.COMPLETE);
                break;
        }
    }

    private void displayIntro()
    {
        // The result arrives in onActivityResult under REQUEST_INTRO.
        Intent intent = GuidingPresentationActivity.createIntroIntent(this, presentation.getIntro(), getDocumentIdentifier());
        startActivityForResult(intent, REQUEST_INTRO);
    }

    private void displayOutro()
    {
        SACOGuidingPresentation outro = presentation.getOutro();
        // Without an outro nothing starts, and the current screen stays.
        if (outro == null)
            return;
        
        Intent intent = new Intent(this, GuidingPresentationActivity.class);
        intent.putExtra(DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
        // The language comes from this presentation, not from the outro.
        intent.putExtra(DOCUMENT_LANGUAGE, presentation.getLanguage().getLangCode());
        intent.putExtra(PRESENTATION_INFO, new PresentationInfo(outro).getBundle());
        startActivityForResult(intent, REQUEST_OUTRO);
    }

    private void displayAdditionalPresentation(SACOAdditionalPresentation additionalPresentation)
    {
        Intent intent = new Intent(this, AdditionalPresentationActivity.class);
        intent.putExtra(DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
        intent.putExtra(DOCUMENT_LANGUAGE, additionalPresentation.getLanguage().getLangCode());
        intent.putExtra(PRESENTATION_INFO, new PresentationInfo(additionalPresentation).getBundle());
        // Started without a result, so the options screen remains underneath.
        startActivity(intent);
    }

    private void displayContents()
    {
        // Orientation is adjusted before the viewer is built, then playback starts or resumes.
        adjustOrientationToPresentation(presentation);
        
        createPresentableViewer();

        startOrResumePlayback();
    }

    /**
     * The Start button goes on to the content through nextView, so a resumed or recreated activity
     * stays on the content.
     */
    private void displaySummaryView()
    {
        // Cleanup
        cleanupPresentableViewer();
        // Layout        
        requestOrientation(SOPHiADocumentActivity.ActivityOrientation.PORTRAIT);

        System.out.println("Summary view not implemented yet");
        Toast.makeText(this, "Summary view not implemented yet", Toast.LENGTH_SHORT).show();
        
        // The Start button goes into the content_container of this layout.
        setContentView(R.layout.navigation_with_content);
        
        ViewGroup contentContainer = findViewById(R.id.content_container);

        SegmentedButton continueButton = new SegmentedButton(this);
        continueButton.setText("Start");
        continueButton.setStyle(SegmentedButton.Style.BLUE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                nextView = NextView.CONTENT;
                displayNextView();
            }
        });

        contentContainer.addView(continueButton);
    }
    
    private void displayOptionsView()
    {
        // Cleanup
        cleanupPresentableViewer();
        // Layout        
        requestOrientation(SOPHiADocumentActivity.ActivityOrientation.PORTRAIT);
        setContentView(R.layout.options_view);
        
        ListView guidingListView = findViewById(R.id.guiding_list);
        List<SACOAdditionalPresentation> additionalList = presentation.getAdditionalPresentations();
        // The list is sorted with DEFAULT_ENTITY_COMPARATOR before it is bound, so the buttons
        // appear in that order.
        Collections.sort(additionalList, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
        ButtonAdapter<SACOAdditionalPresentation> adapter = new ButtonAdapter<SACOAdditionalPresentation>(additionalList)
        {
            @Override
            protected String getItemName(SACOAdditionalPresentation item)
            {
                return item.getDisplayName();
            }
        };
        guidingListView.setAdapter(adapter);
        guidingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped item is read back from the adapter by its position.
                SACOAdditionalPresentation presentation = (SACOAdditionalPresentation) parent.getItemAtPosition(position);
                displayAdditionalPresentation(presentation);
            }
        });

        // Setup buttons
        SegmentedButton continueButton = findViewById(R.id.continue_button);
        continueButton.setText(getString("summary.button.guiding_content.title"));
        // Without an outro the continue button is hidden but keeps its space, since INVISIBLE is
        // used rather than GONE.
        if (presentation.getOutro() == null)
            continueButton.setVisibility(View.INVISIBLE);
        else
        {
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    displayOutro();
                }
            });
        }

        SegmentedButton repeatButton = findViewById(R.id.repeat_button);
        repeatButton.setText(getString("summary.button.repeat.title"));
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Repeat plays the content again through nextView.
                nextView = NextView.CONTENT;
                displayNextView();
            }
        });

        NavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setTitle(presentation.getDisplayName());
        // The battery display is only added in museum mode.
        if (AppState.inMuseumMode(this))
            displayBattery();
        // Show the left (back) button
        navigationBar.setButtonVisibility(1, true);
        // Back returns to the summary when it is enabled; otherwise it completes the presentation.
        navigationBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (showSummary)
                {
                    nextView = NextView.SUMMARY;
                    displayNextView();                    
                } else
                    getPlaybackStateAdapter().dispatchState(PresentationState.COMPLETE);
            }
        });
    }
}
