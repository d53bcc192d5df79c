package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program the way Android does (not a test; run by the README's start command):
 * the Application from the manifest, the launcher activity with the launcher intent (or a VIEW
 * intent for -Dstart.data=file:///... or ireader://...), then the steps a user takes on a phone:
 * the agreement dialog answered with its confirming button, permissions granted, and each
 * activity that the program starts followed. Writes screen.png and texts.txt to -Dstart.out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        File out = new File(System.getProperty("start.out", "target/start"));
        String data = System.getProperty("start.data", "");
        java.util.ArrayDeque<Activity> shown = new java.util.ArrayDeque<Activity>();
        java.util.List<String> taps = new java.util.ArrayList<String>();
        for (String tap : System.getProperty("start.tap", "").split(",")) {
            if (!tap.isEmpty()) {
                taps.add(tap);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // a phone's shared storage is mounted and has room (the program read it once at its start), the user allowed
        // all-files access; its battery is charged
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(92, app.getApplicationInfo().uid, app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED); // 92: all-files access
        com.torbedor.iReader.tools.SDCARD.hasSdcard(false);
        shadowOf((android.os.BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        org.robolectric.shadows.ShadowStatFs.registerStats(com.torbedor.iReader.tools.SDCARD.getStorageDir(), 1 << 20, 1 << 19, 1 << 19);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        Intent intent = data.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW).setPackage(app.getPackageName());
        if (!data.isEmpty()) {
            // a file comes with its type, as a file manager sends it
            String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(android.webkit.MimeTypeMap.getFileExtensionFromUrl(data));
            intent.setDataAndType(Uri.parse(data), data.startsWith("file:") ? (type == null ? "application/octet-stream" : type) : null);
        }
        Activity current = launch(app.getPackageManager().resolveActivity(intent, 0).activityInfo.name, intent, null);
        for (int step = 0; step < 60; step++) {
            // real time passes too, so the program's own threads (its init thread) can run
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            } else if (dialog != null && dialog.isShowing() && dialog instanceof androidx.appcompat.app.AlertDialog) {
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            // the user's taps named on the command line (-Dstart.tap=name,...: a view's id name or its
            // content description), each once, when shown
            for (int i = 0; i < taps.size(); i++) {
                View root = current.getWindow().getDecorView();
                View target = root.findViewById(app.getResources().getIdentifier(taps.get(i), "id", app.getPackageName()));
                if (target == null) {
                    target = findByDescription(root, taps.get(i));
                }
                // the screen shown: not one the program has already covered with a started one
                if (target != null && target.isShown() && shadowOf(current).peekNextStartedActivity() == null) {
                    touch(target);
                    taps.remove(i--);
                }
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                shown.push(current);
                current = launch(next.getComponent().getClassName(), next, current);
            } else if (current.isFinishing() && !shown.isEmpty()) {
                // a finished screen uncovers the one below it, as on a phone
                current = shown.pop();
                while (current.isFinishing() && !shown.isEmpty()) {
                    current = shown.pop();
                }
                showOnTop(current.getComponentName());
                // the uncovered screen is restarted and resumed
                if (stopped.remove(current)) {
                    controllers.get(current).restart().resume();
                }
            }
        }
        out.mkdirs();
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter texts = new PrintWriter(new File(out, "texts.txt"), "UTF-8")) {
            texts.println("activity: " + current.getClass().getName());
            collectTexts(root, texts);
        }
    }

    private final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers = new java.util.IdentityHashMap<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>>();
    private final java.util.Set<Activity> stopped = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Activity, Boolean>());

    /** Starts the screen; the one it covers is paused and stopped, as Android does. */
    private Activity launch(String className, Intent intent, Activity covered) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        if (covered != null && !covered.isFinishing() && controllers.containsKey(covered) && stopped.add(covered)) {
            controllers.get(covered).pause().stop();
        }
        showOnTop(new ComponentName(RuntimeEnvironment.getApplication(), className));
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Android reports the shown screen as the top of the app's task (APP.isTopActivity asks). */
    private static void showOnTop(ComponentName component) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = component;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
    }

    /** A finger's tap on the middle of the view, given to the window as a phone gives it. */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // the view posts its click at the lift; a phone's main looper runs it at once (before the screen could stop)
        ShadowLooper.idleMainLooper();
    }

    private static View findByDescription(View view, String description) {
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByDescription(group.getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, PrintWriter texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
