/*
 * Embeds an HTML plugin bundle in a WebView as an access module and drives it through JavaScript
 * lifecycle calls: init and willAppear when shown, didAppear and unlock once a size is known, then
 * willDisappear, didDisappear and lock on pause. Every call goes through
 * AttachWebView.executeJsFunction, which wraps it in a try/catch that reports back through the
 * AttachJsInterface bridge by numeric id, and which queues calls until the page has finished
 * loading. The page sends actions by navigating to "sa" URLs, which become PluginAction values
 * passed to the hosting activity. The state string returned by willDisappear is cached per
 * container and merged into the next willAppear. Loading needs both the view and the content
 * service, so whichever arrives second starts initPlugin.
 */
package de.ixlavan.sophia.access;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.model.SACOAttachAccess;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.uri.SophiaAppUriHandler;
import de.ixlavan.sophia.util.JsonUtil;
import de.ixlavan.sophia.util.location.JavascriptLocationConsumer;
import de.ixlavan.sophia.util.location.LocationModule;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachAccessModule extends AccessModule
{
	/**
	 * Argument key naming the attach access to show; when absent, the container's primary access
	 * module is used.
	 */
	public static final String ATTACH_ACCESS_IDENTIFIER = "AttachAccessModule.accessId";

	private static final String PLUGIN_LOG_TAG = "AttachLog";
	private static final String LOG_TAG = "AttachAccessModule";
	private static final String CONSOLE_LOG_TAG = "JsConsole";

	private static final String MODULE_API_INIT = "SOPHiAttach.access.init";
	private static final String MODULE_API_WILL_APPEAR = "SOPHiAttach.access.willAppear";
	private static final String MODULE_API_DID_APPEAR = "SOPHiAttach.access.didAppear";
	private static final String MODULE_API_WILL_DISAPPEAR = "SOPHiAttach.access.willDisappear";
	private static final String MODULE_API_DID_DISAPPEAR = "SOPHiAttach.access.didDisappear";
	private static final String MODULE_API_LOCK_PLUGIN = "SOPHiAttach.lock";
	private static final String MODULE_API_UNLOCK_PLUGIN = "SOPHiAttach.unlock";

	private static final String PARAM_IS_ANDROID = "isAndroid";
	private static final String PARAM_SHOW_SETTINGS = "showSettings";

	private PluginActionHandler pluginActionHandler;
	/**
	 * Container encoded to JSON once and reused for every later init call.
	 */
	private JSONObject containerJson;
	private AttachWebView view;
	private AttachWebViewClient viewClient;
	/**
	 * JSON text returned by the plugin's willDisappear; when null, the cached copy for the
	 * container is read instead.
	 */
	private String pluginState = null;
	/**
	 * This flag and isPluginStateRestored must both be true before handleViewAppearance sends
	 * anything.
	 */
	private boolean viewSizeAvailable = false;
	private int viewWidth;
	private int viewHeight;
	private boolean isPluginStateRestored = false;
	private SACOAttachAccess attachAccess;
	private LocationModule locationModule;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast below relies on the hosting activity implementing PluginActionHandler, which is
		// checked first.
		checkActivityInterface(activity, PluginActionHandler.class);
		pluginActionHandler = (PluginActionHandler)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created here so it exists before onCreateView hands it to the link handler and the
		// WebView.
		locationModule = new LocationModule();
		locationModule.attachTo(this, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		viewClient = new AttachWebViewClient(this);
		viewClient.setPluginActionHandler(pluginActionHandler);
		viewClient.setLocationTracker(locationModule);
		viewClient.addUriHandler(new SophiaAppUriHandler(container.getContext()));

		view = new AttachWebView(getActivity(), viewClient);

		// Forwards the page's console output to logcat at a matching level, with the source line
		// appended; returning true marks the message as handled.
		view.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				StringBuilder msgSB = new StringBuilder(cm.message())
						.append(" Line: ")
						.append(cm.lineNumber());
				switch (cm.messageLevel())
				{
					case DEBUG:
						Log.d(CONSOLE_LOG_TAG, msgSB.toString());
						break;
					case ERROR:
						Log.e(CONSOLE_LOG_TAG, msgSB.toString());
						break;
					case WARNING:
						Log.w(CONSOLE_LOG_TAG, msgSB.toString());
						break;
					case TIP:
					case LOG:
					default:
						Log.i(CONSOLE_LOG_TAG, msgSB.toString());

				}
				return true;
			}
		});
		view.setWebViewClient(viewClient);
		locationModule.setLocationConsumer(new JavascriptLocationConsumer(view));

		// Each layout size change records the new dimensions and retries the appearance calls.
		view.setOnSizeChangedListener(new AttachWebView.OnSizeChangedListener()
		{
			@Override
			public void onSizeChanged(int w, int h)
			{
				viewSizeAvailable = true;
				viewWidth = w;
				viewHeight = h;
				handleViewAppearance();
			}
		});
		
		// If the service is already connected, load now; otherwise onServiceConnected does it once
		// the view exists.
		if (isContentServiceAvailable())
		{
			initPlugin(getContentService());
		}
		return view;
	}

	@Override
	public void onServiceConnected(ContentService contentService)
	{
		super.onServiceConnected(contentService);
		String accessId = getArguments().getString(ATTACH_ACCESS_IDENTIFIER);
		// Without an identifier argument the primary access module is used; otherwise the first
		// SACOAttachAccess in the document whose identifier matches.
		if (accessId == null)
		{
			attachAccess = (SACOAttachAccess)this.getContainer().getPrimaryAccessModule();
		}
		else
		{
			Document doc = this.getContainer().getDocument();
			attachAccess = doc.findFirst(SACOAttachAccess.class,
							"identifier", accessId);
		}

		// Before onCreateView the view is null, and onCreateView starts the load itself.
		if (view != null)
		{
			initPlugin(contentService);
		}
	}

	private void initPlugin(ContentService contentService)
	{
		File attachPath = getContainer().getDocument()
					.getPath(attachAccess.getAttachBundle());

		File indexFile = new File(attachPath, "index.html");
		if (indexFile.exists() && indexFile.isFile())
		{
			// loadUrl returns before the page has loaded, so the init and willAppear calls issued
			// by restorePluginState wait in the queue until onPageFinished.
			view.loadUrl(Uri.fromFile(indexFile).toString());
		}
		else
		{
			Log.e(LOG_TAG, "The attach bundle index cannot be opened: " + indexFile.toString());
		}

		if (!isPluginStateRestored)
			restorePluginState();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		locationModule.onResume();
		// After a pause the flag is false again, so returning re-sends init and willAppear with
		// the latest state.
		if (isContentServiceAvailable() && !isPluginStateRestored)
			restorePluginState();
	}

	/**
	 * Sends init with the container JSON, then willAppear with the saved state plus platform
	 * flags, then marks the state restored and tries the size-dependent calls.
	 */
	private void restorePluginState()
	{
		final SACOContainer container = getContainer();
		if (containerJson == null)
		{
			containerJson = JsonUtil.encode(container);
		}
		view.executeJsFunction(MODULE_API_INIT, new Object[]{ containerJson }, null);
		if (pluginState == null)
		{
			pluginState = AppState.getCachedAttachModuleState(getActivity(), container.getIdentifier());
		}

		// State that fails to parse is logged and replaced by an empty object, so willAppear
		// always receives an object carrying isAndroid and showSettings.
		JSONObject stateDict = null;
		if (pluginState != null)
		{		
			try
			{
				stateDict = new JSONObject(pluginState);
			}
			catch (JSONException e)
			{
				Log.d(LOG_TAG, e.toString());
			}
		}
		
		if (stateDict == null)
		{
			stateDict = new JSONObject();
		}

		try
		{
			stateDict.put(PARAM_IS_ANDROID, true);
			// The settings button is hidden while the app is in museum mode.
			stateDict.put(PARAM_SHOW_SETTINGS, !AppState.inMuseumMode(getActivity()));
		}
		catch (JSONException e)
		{
			Log.d(LOG_TAG, e.toString());
		}
		view.executeJsFunction(MODULE_API_WILL_APPEAR, new Object[] { stateDict }, null);
		// Set before handleViewAppearance, which returns early while this is false.
		isPluginStateRestored = true;
		handleViewAppearance();
	}

	private void handleViewAppearance()
	{
		// Also reached on every size change, so didAppear and unlock are sent again with the new
		// dimensions, but only after init and willAppear.
		if (!viewSizeAvailable || !isPluginStateRestored)
			return;

		// With a 1080 by 1920 view this sends {"width":1080,"height":1920}.
		JSONObject sizeJson = new JSONObject();
		try
		{
			sizeJson.put("width", viewWidth);
			sizeJson.put("height", viewHeight);
		}
		catch (JSONException e)
		{
			Log.d(LOG_TAG, e.toString());
		}
		view.executeJsFunction(MODULE_API_DID_APPEAR, new Object[]{ sizeJson }, null);
		view.executeJsFunction(MODULE_API_UNLOCK_PLUGIN, null, null);
		Log.d(LOG_TAG, "Attach module resumed.");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		locationModule.onPause();
		final Activity activity = getActivity();
		final SACOContainer container = getContainer();
		// Before the page has loaded, queued calls are dropped rather than sent to a page that is
		// not running, and the next resume queues init and willAppear again.
		if (!viewClient.isPluginLoaded())
		{
			view.clearPendingJsCalls();
			isPluginStateRestored = false;
		}
		else
		{
			// The plugin's return value becomes its saved state; the handler stores and caches it
			// on the UI thread so a later restore can read it back.
			view.executeJsFunction(MODULE_API_WILL_DISAPPEAR, null,
				new JavascriptResultHandler(activity)
				{
					@Override
					public void onResult(String result)
					{
						pluginState = result;
						AppState.cacheAttachModuleState(activity, container.getIdentifier(), pluginState);
					}
				});
			view.executeJsFunction(MODULE_API_DID_DISAPPEAR, null, null);
			view.executeJsFunction(MODULE_API_LOCK_PLUGIN, null, null);
			// Forces the next onResume to run init and willAppear again.
			isPluginStateRestored = false;
			Log.d(LOG_TAG, "Attach module suspended.");
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		view = null;
		viewClient = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The location module lives from onCreate to onDestroy, outliving the view.
		locationModule.detach();
		locationModule = null;
		pluginActionHandler = null;
		attachAccess = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		locationModule.saveStateTo(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes the location module recognises stop here; any other result goes to the
		// superclass.
		if (locationModule.onRequestPermissionsResult(requestCode, grantResults))
			return;

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Implemented by the hosting activity; targetID is the decoded path after the command and is
	 * null when the URL has none.
	 */
	public interface PluginActionHandler
	{
		public void handlePluginAction(AttachAccessModule source, PluginAction action, String targetID);
	}
	
	/**
	 * Each commandText is the host part of an "sa" URL sent by the plugin page.
	 */
	public static enum PluginAction
	{
		NAV_BACK("didPressNavBackButton"),
		NAV_SETTINGS("didPressSettingsButton"),
		NAV_KEYPAD("didPressKeyPadButton"),
		SELECT_EXHIBIT("presentExhibit"),
		SELECT_CONTAINER("presentContainer"),
		SELECT_ENTITY("presentEntity"),
		LOG("log");

		PluginAction(String s)
		{
			commandText = s;
		}

		public final String commandText;

		/**
		 * Linear search over all values; returns null for an unknown command.
		 */
		public static PluginAction getAction(String commandText)
		{
			for (PluginAction command : PluginAction.values())
			{
				if (command.commandText.equals(commandText))
					return command;
			}
			return null;
		}
	}
	
	/**
	 * Turns "sa" URLs into plugin actions, passes other links to HTMLFragment.LinkHandler, and
	 * records when the page has finished loading.
	 */
	private static class AttachWebViewClient extends HTMLFragment.LinkHandler
	{
		private static final String SOPHIA_URL_SCHEME = "sa";

		interface OnPluginLoadedListener
		{
			public void onPluginReady();
		}
		
		private final AttachAccessModule accessModule;
		
		public AttachWebViewClient(AttachAccessModule accessModule)
		{
			super(AppConfig.HTMLLinkBehaviour.INTERNAL);
			this.accessModule = accessModule;
		}

		private boolean isPluginLoaded = false;

		public boolean isPluginLoaded()
		{
			return isPluginLoaded;
		}

		private OnPluginLoadedListener pluginLoadedListener;

		/**
		 * Calls the listener at once if the page has already loaded, so a late registration still
		 * flushes the queue.
		 */
		private void setOnPluginLoadedListener(OnPluginLoadedListener l)
		{
			this.pluginLoadedListener = l;
			if (this.isPluginLoaded && l != null)
				l.onPluginReady();
		}
	
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// check for sophia URL scheme
			if (url.startsWith(SOPHIA_URL_SCHEME))
			{
				int hostEnd = url.indexOf("/", SOPHIA_URL_SCHEME.length() + 3);
				if (hostEnd < 0)
					hostEnd = url.length();

				// get command from URL
				PluginAction command = PluginAction.getAction(url.substring(5, hostEnd));
				int targetStart = hostEnd + 1;
				String targetID = targetStart < url.length() ?
						Uri.decode(url.substring(Math.min(targetStart, url.length()))) : null;
				// An unknown command is logged and the URL falls through to the superclass
				// handling.
				if (command == null)
				{
					Log.e(AttachAccessModule.LOG_TAG, "Null attach command received");
				}
				else
				{
					// LOG messages are written to the plugin log and still passed to the action
					// handler.
					if (command == PluginAction.LOG)
					{
						Log.d(PLUGIN_LOG_TAG, String.valueOf(targetID));
					}

					if (actionHandler != null)
					{
						actionHandler.handlePluginAction(this.accessModule, command, targetID);
					}
					
					return true;
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			// Marks the page as ready and flushes any JavaScript calls queued before it loaded.
			this.isPluginLoaded = true;
			if (this.pluginLoadedListener != null)
				this.pluginLoadedListener.onPluginReady();
		}
		
		private PluginActionHandler actionHandler;

		public void setPluginActionHandler(PluginActionHandler actionHandler)
		{
			this.actionHandler = actionHandler;
		}
	}

	private static class AttachWebView extends WebView
	{
		private final AttachWebViewClient viewClient;

		/**
		 * FIFO of calls waiting for the page to load.
		 */
		private final LinkedBlockingQueue<JavascriptCallback> queuedJavascriptCalls;

		private final AttachJsInterface jsInterface;

		public AttachWebView(Context context, AttachWebViewClient viewClient)
		{
			super(context);
			this.viewClient = viewClient;
			setWebViewClient(viewClient);
			viewClient.setOnPluginLoadedListener(new AttachWebViewClient.OnPluginLoadedListener()
			{
				@Override
				public void onPluginReady()
				{
					processQueuedJavascriptCalls();
				}
			});

			queuedJavascriptCalls = new LinkedBlockingQueue<>();

			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			WebSettings settings = getSettings();
			settings.setAllowFileAccess(true);
			settings.setSupportZoom(false);
			settings.setJavaScriptEnabled(true);
			settings.setGeolocationEnabled(true);
			settings.setDomStorageEnabled(true);
			
			jsInterface = new AttachJsInterface();
			// Exposes the bridge under the name the wrapped calls use to report results and
			// errors.
			addJavascriptInterface(jsInterface, AttachJsInterface.INTERFACE_NAME);
		}

		private void executeJsFunction(String functionName, Object[] arguments,
									   JavascriptResultHandler resultHandler)
		{
			JavascriptCallback callback = new JavascriptCallback(functionName, arguments, resultHandler);
			// Registered before sending, so a result arriving right away finds its callback.
			jsInterface.registerCallback(callback);

			// Sent directly only when the page is loaded and nothing is waiting; otherwise queued,
			// so calls run in the order they were issued.
			if (viewClient.isPluginLoaded() && queuedJavascriptCalls.isEmpty())
				loadUrl(callback.url);
			else
				queuedJavascriptCalls.offer(callback);
		}

		private void processQueuedJavascriptCalls()
		{
			while (!queuedJavascriptCalls.isEmpty())
			{
				loadUrl(queuedJavascriptCalls.poll().url);
			}
		}

		public void clearPendingJsCalls()
		{
			// Dropped calls are never answered, so their callbacks are unregistered too.
			for (JavascriptCallback call : queuedJavascriptCalls)
				jsInterface.unregisterCallback(call.id);
			queuedJavascriptCalls.clear();
		}

		private OnSizeChangedListener sizeChangedListener;

		public void setOnSizeChangedListener(OnSizeChangedListener l)
		{
			sizeChangedListener = l;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			OnSizeChangedListener l = sizeChangedListener;
			if (l != null)
				l.onSizeChanged(w, h);
		}

		interface OnSizeChangedListener
		{
			void onSizeChanged(int w, int h);
        }
	}

	/**
	 * Methods on the JavaScript bridge run on a WebView background thread, so results and errors
	 * are posted to the activity's UI thread before the subclass sees them.
	 */
	private abstract class JavascriptResultHandler
	{
		private final Activity activity;

		public JavascriptResultHandler(Activity activity)
		{
			this.activity = activity;
		}

		public void handleResult(final String result)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onResult(result);
				}
			});
		}

		protected abstract void onResult(String result);

		public void handleError()
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onError();
				}
			});
		}

		/**
		 * Errors are ignored unless a subclass overrides this.
		 */
		protected void onError()
		{
		}
	}

	public static class JavascriptCallback
	{
		/**
		 * Shared by all callbacks; Math.max keeps each id at least 1 even if the counter wraps.
		 */
		private static int callId = 0;
		private static final String JS_PREFIX = "javascript:";
		public final int id;
		public final String url;
		private final JavascriptResultHandler resultHandler;

		private JavascriptCallback(String name, Object[] arguments, JavascriptResultHandler resultHandler)
		{
			id = Math.max(1, ++callId);
			url = createFunctionCall(name, arguments);
			this.resultHandler = resultHandler;
		}

		/**
		 * Builds name(arg1,arg2,...): String arguments are wrapped in double quotes, others use
		 * their string form, so a JSONObject becomes a JSON literal. For "f" with {"a", 3} this
		 * gives f("a",3); a null array gives f().
		 */
		private String createFunctionCall(String name, Object[] arguments)
		{
			int k;
			Object arg;
			boolean quoteString;
			int argCount;
			StringBuilder sb;

			sb = new StringBuilder(name).append("(");

			if (arguments != null)
			{
				argCount = arguments.length;
				for (int i = 0; i < argCount; ++i)
				{
					arg = arguments[i];
					k = i + 1;
					quoteString = arg instanceof String;
					if (quoteString)
						sb.append('"');

					sb.append(arg);

					if (quoteString)
						sb.append('"');

					if (k < argCount)
						sb.append(",");
				}
			}

			sb.append(")");

			return wrapFunction(sb);
		}

		/**
		 * For id 7 and SOPHiAttach.lock() the result is
		 * javascript:try{AttachJsInterface.handleResult(7,SOPHiAttach.lock());}catch(e){AttachJsInterface.handleError(7,
		 * e.message);}; so each call reports back and frees its registration, even without a
		 * handler.
		 */
		private String wrapFunction(StringBuilder functionUrl)
		{
			StringBuilder wrapperFunction = new StringBuilder();
			wrapperFunction.append(JS_PREFIX);
			wrapperFunction.append(String.format("try{%1$s.handleResult(", AttachJsInterface.INTERFACE_NAME));
			wrapperFunction.append(id).append(",").append(functionUrl).append(");}");
			wrapperFunction.append(String.format("catch(e){%1$s.handleError(", AttachJsInterface.INTERFACE_NAME));
			wrapperFunction.append(id).append(", e.message);};");
			return wrapperFunction.toString();
		}

		public void handleJavascriptResult(String result)
		{
			if (resultHandler != null)
			{
				resultHandler.handleResult(result);
			}
		}

		public void handleJavascriptError()
		{
			if (resultHandler != null)
			{
				resultHandler.handleError();
			}
		}
	}
	
	/**
	 * Maps call ids to callbacks; access is synchronized because registration happens on the UI
	 * thread while results arrive on the bridge thread.
	 */
	private static class AttachJsInterface
	{
		private static final String INTERFACE_NAME = "AttachJsInterface";

		private final SparseArray<JavascriptCallback> callbacks;

		public AttachJsInterface()
		{
			this.callbacks = new SparseArray<>(7);
		}

		public void registerCallback(JavascriptCallback call)
		{
			synchronized (this)
			{
				callbacks.put(call.id, call);
            }
		}

		/**
		 * Removes the entry and returns it, so each id is answered at most once.
		 */
		private JavascriptCallback unregisterCallback(int id)
		{
			synchronized (this)
			{
				JavascriptCallback call = callbacks.get(id);
				callbacks.delete(id);
				return call;
			}
		}

		@JavascriptInterface
		public void handleResult(int id, String result)
		{
			JavascriptCallback call = unregisterCallback(id);
			Log.d(INTERFACE_NAME,
					String.format("Javascript call OK: id = %d result = '%s' call = %s", id, result, call.url));
			call.handleJavascriptResult(result);
		}

		@JavascriptInterface
		public void handleError(int id, String message)
		{
			JavascriptCallback call = unregisterCallback(id);
			Log.e(INTERFACE_NAME,
					String.format("Javascript call failed: message = '%s' id = %d call = %s", message, id, call.url));
			call.handleJavascriptError();
		}
	}
}
