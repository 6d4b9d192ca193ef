/*
 * Shows a numeric keypad whose valid codes come from the document: all access codes when the
 * keypad is global, otherwise only the container's. A valid selection looks up the matching entity
 * and hands it to the access module handler, after which further selections are ignored until the
 * next resume resets the keypad. Setup needs both the view and the content service, so whichever
 * arrives second runs initKeypad.
 */
package de.ixlavan.sophia.access;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.audio.SoundManager;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.Keypad;

import java.util.List;

public class KeypadAccessModule extends AccessModule
{
	/**
	 * Set when a selection opens an entity; while true, selections are ignored, and onResume
	 * clears it after resetting the keypad.
	 */
	private boolean resetKeypadOnNextDisplay;
	private Keypad keypad;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		keypad = new Keypad(getActivity());

		if (isContentServiceAvailable())
		{
			initKeypad(getContentService());
		}
		return keypad;
	}

	@Override
	public void onServiceConnected(ContentService contentService)
	{
		super.onServiceConnected(contentService);
		if (keypad != null)
		{
			initKeypad(contentService);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resets only when returning after a selection opened a child.
		if (isContentServiceAvailable() && resetKeypadOnNextDisplay)
		{
			keypad.reset();
			resetKeypadOnNextDisplay = false;
		}
	}

	private void initKeypad(ContentService contentService)
	{
		Activity activity = getActivity();
		final SACOContainer container = getContainer();
		Document doc;
		// Without a container the title is left unchanged and the document is fetched from the
		// content service by identifier.
		if (container != null)
		{
			activity.setTitle(container.getDisplayName());
			doc = container.getDocument();
		}
		else
		{
			doc = getContentService().getDocument(getDocumentIdentifier());
		}

		List<String> codes = null;
		// A null container asks the document for all access codes.
		if (ModelUtil.getKeypadIsGlobal(container, false))
		{
			codes = doc.getAccessCodes(null);
		}
		else
		{
			codes = doc.getAccessCodes(container);
		}
		// The longest code sets the digit limit: codes "7", "42" and "105" give 3; an empty list
		// gives 0.
		int codeLength = 0;
		for (String code : codes)
		{
			codeLength = Math.max(codeLength, code.length());
		}
		Keypad.KeypadConfig config = new Keypad.KeypadConfig(activity.getResources(), container);
		config.setMaxDigitCount(codeLength);
		// Initialized only when key sounds are on; onDestroyView performs the matching cleanup.
		if (config.getKeySoundsEnabled())
			SoundManager.getInstance().init(activity);

		keypad.setConfig(config);
		final List<String> validCodes = codes;
		final Document currentDoc = doc;
		keypad.setController(new Keypad.KeypadController()
		{
			@Override
			public void onStartEntering()
			{
			}

			@Override
			public void onMaxDigitsEntered(int maxDigitCount)
			{
			}

			@Override
			public void onDigitEntered(String digits)
			{
			}

			@Override
			public void onCancel()
			{
			}

			@Override
			public void onSelect(String selection)
			{
				displayDocumentContent(selection);
			}

			@Override
			public boolean isValidCode(String code)
			{
				return validCodes.contains(code);
			}

			@Override
			public String getDetailText(String code)
			{
				// Shows the display name of the first entity with that access code, or an empty
				// string if none matches.
				SACOEntity entity = currentDoc.findFirst(SACOEntity.class, "accesscode", code);
				return entity != null ? entity.getDisplayName() : "";
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (keypad != null)
		{
			if (keypad.getKeypadConfig().getKeySoundsEnabled())
				SoundManager.getInstance().cleanup();
			keypad.setController(null);
			keypad = null;
		}
	}

	private void displayDocumentContent(String accessCode)
	{
		if (resetKeypadOnNextDisplay)
			return;

		SACOContainer parentContainer = getContainer();
		AccessModuleHandler moduleHandler = getAccessModuleHandler();

		Document doc;
		if (parentContainer != null)
		{
			doc = parentContainer.getDocument();
		}
		else
		{
			doc = getContentService().getDocument(getDocumentIdentifier());
		}

		SACOEntity entity;
		if (ModelUtil.getKeypadIsGlobal(parentContainer, false))
		{
			entity = doc.getEntity(accessCode);
		}
		else
		{
			// The non-global lookup uses the parent container's id, so it needs a container.
			entity = doc.getEntityWithParent(accessCode, parentContainer.getId());
		}

		if (entity != null)
		{
			// Set before notifying the handler so repeated selections are ignored until the next
			// resume.
			resetKeypadOnNextDisplay = true;
			moduleHandler.onChildSelected(parentContainer, entity);
		}
	}
}
