package de.ixlavan.sophia.start;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The host's part of the start command (README, "Start"): plays the device for the app. It puts
 * {@code <dir>/files} into the app's files and {@code <dir>/SOPHiA} into its external SOPHiA
 * folder, serves {@code <dir>/server} with the stubs/ server, binds the app's services as the
 * system would, starts the manifest's launcher activity and follows the activities it starts.
 * Then it prints the screen it reached (activity and visible texts) and saves it as
 * {@code <dir>/screen.png}. {@code -Dstart.seconds} is how long the app runs, in app time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = Start.PlatformDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static Activity tab;

    @Test
    public void start() throws Exception {
        File dir = new File(System.getProperty("start.dir", "start")).getAbsoluteFile();
        Application app = RuntimeEnvironment.getApplication();
        copy(new File(dir, "files").toPath(), app.getFilesDir().toPath());
        copy(new File(dir, "SOPHiA").toPath(), new File(app.getExternalFilesDir(null), "SOPHiA").toPath());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Robolectric's StatFs reports no free space until a volume is registered: the app checks it before extracting.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        ContentServer server = new ContentServer(new File(dir, "server"),
                Uri.parse(app.getString(R.string.config_server_url)).getPort());
        bindServices(app);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = follow(app, launch, Long.getLong("start.seconds", 10));
            print(screen);
            // An activity that finished in onCreate never showed its window, which has no size.
            if (screen.getWindow().getDecorView().getWidth() > 0) {
                savePng(screen, new File(dir, "screen.png"));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Robolectric creates no service on bindService: each declared service is made once and its
     * binder handed to every bindService.
     */
    private static void bindServices(Application app) throws Exception {
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class));
            Intent intent = new Intent().setClassName(app, info.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
            services.add(service);
        }
        // Creating one delivers the bindings it makes, so a service comes after those it binds.
        List<String> order = List.of("WebService", "DownloadService", "ContentService", "InstallerService");
        services.sort(Comparator.comparingInt(service -> {
            int index = order.indexOf(service.get().getClass().getSimpleName());
            return index < 0 ? order.size() : index;
        }));
        for (ServiceController<? extends Service> service : services) {
            service.create();
        }
    }

    /**
     * Runs the app: started activities are brought up in turn until none starts for the given
     * time; a tab screen gets its current tab's activity.
     */
    private static Activity follow(Application app, Intent intent, long seconds) throws Exception {
        ActivityController<? extends Activity> current = launch(intent);
        tab = null;
        for (long quiet = 0; quiet < seconds * 10; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            if (tab == null && current.get() instanceof TabActivity
                    && shadowOf(((TabActivity) current.get()).getTabHost()).getCurrentTabSpec() != null) {
                tab = startCurrentTab((TabActivity) current.get());
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                if (!current.get().isFinishing()) {
                    current.pause().stop();
                }
                if (current.get().isFinishing()) {
                    current.destroy();
                }
                current = launch(next);
                tab = null;
                quiet = 0;
            }
        }
        return current.get();
    }

    /**
     * Robolectric's TabHost starts no tab activities: this starts the current tab's activity as a
     * child of the tab screen and shows its window in the tab content, as LocalActivityManager does.
     */
    static Activity startCurrentTab(TabActivity tabs) throws ClassNotFoundException {
        // Its TabHost keeps the indicators to itself; the tab bar of the layout shows them.
        ViewGroup indicators = tabs.findViewById(android.R.id.tabs);
        while (tabs.getTabHost().getChildCount() > 0) {
            View indicator = tabs.getTabHost().getChildAt(0);
            tabs.getTabHost().removeViewAt(0);
            indicators.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        ActivityController<? extends Activity> child = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        shadowOf(child.get()).setParent(tabs);
        child.create().start().postCreate(null).resume().postResume();
        ViewGroup content = tabs.findViewById(android.R.id.tabcontent);
        content.removeAllViews();
        content.addView(child.get().getWindow().getDecorView());
        return child.get();
    }

    /**
     * Robolectric's showDialog calls only onCreateDialog(int); the platform's calls
     * onCreateDialog(int, Bundle), which the app implements. The host runs the platform's own.
     */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDialogs.class, activity).showDialog(id, args);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // A device brings an activity that finishes in onCreate no further.
        return controller.get().isFinishing() ? controller : controller.start().postCreate(null).resume().visible();
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + (tab != null ? ", tab " + tab.getClass().getSimpleName() : "")
                + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(activity.getWindow().getDecorView(), "  ");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + "[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        layOut(root, root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = layOut(dialog.getWindow().getDecorView(), root);
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }

    /** Views changed since the last frame are measured and laid out again before drawing. */
    private static View layOut(View view, View screen) {
        int width = View.MeasureSpec.makeMeasureSpec(screen.getWidth(), view == screen ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
        int height = View.MeasureSpec.makeMeasureSpec(screen.getHeight(), view == screen ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
        view.measure(width, height);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
