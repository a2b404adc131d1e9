package com.calteren.cyrino.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

/**
 * The host's part under Robolectric, shared by the start command and the tests: starts the game activity as
 * Android would, starts the activities the SDK asks for, answers the system permission dialog, and lets a person
 * (or a test) see and act on the shown screen.
 */
public class Host {
    public final ActivityController<JMUnityPlayerActivity> game;
    /** Every intent the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();
    private final List<Activity> resultWanted = new ArrayList<>();

    public Host() {
        game = Robolectric.buildActivity(JMUnityPlayerActivity.class).setup();
    }

    public JMUnityPlayerActivity activity() {
        return game.get();
    }

    /** The activity on top: the game, or a page the SDK started. */
    public Activity top() {
        settle();
        return shown.isEmpty() ? game.get() : shown.peek().get();
    }

    /** Runs the main looper for about the given real time (its clock moves on as well). */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Waits (running the looper) until a message for the game satisfies the test; returns it or null. */
    public String awaitMessage(int from, Predicate<String> test, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            synchronized (UnityPlayer.sent) {
                for (int i = from; i < UnityPlayer.sent.size(); i++) {
                    if (test.test(UnityPlayer.sent.get(i))) {
                        return UnityPlayer.sent.get(i);
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            idle(20);
        }
    }

    /** Waits for the callback module/func sent after message index {@code from}; returns its {code,msg,data}. */
    public JSONObject awaitCallback(int from, String module, String func, long timeoutMillis) {
        String prefix = "{\"moduleName\":\"" + module + "\",\"funcName\":\"" + func + "\"";
        String line = awaitMessage(from, l -> l.contains("(" + prefix), timeoutMillis);
        if (line == null) {
            return null;
        }
        try {
            String message = line.substring(line.indexOf('(') + 1, line.length() - 1);
            return new JSONObject(new JSONObject(message).getString("data"));
        } catch (Exception e) {
            throw new IllegalStateException(line, e);
        }
    }

    public static int mark() {
        synchronized (UnityPlayer.sent) {
            return UnityPlayer.sent.size();
        }
    }

    /** Starts the activities of this app that were asked for; drops finished ones. */
    private void settle() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Every start is also listed with its request code (-1: no result wanted), in the same order.
            ShadowActivity.IntentForResult forResult = shadowOf((Activity) game.get()).getNextStartedActivityForResult();
            started.add(intent);
            if (intent.getComponent() != null) {
                try {
                    Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    shown.push(Robolectric.buildActivity(c, intent).setup());
                    if (forResult != null && forResult.requestCode >= 0) {
                        resultWanted.add(shown.peek().get());
                    }
                } catch (ClassNotFoundException ignored) {
                    // not an activity of this app
                }
            }
        }
        while (!shown.isEmpty() && shown.peek().get().isFinishing()) {
            Activity done = shown.pop().pause().stop().destroy().get();
            if (resultWanted.remove(done)) {
                // As Android does: the result goes back to the game activity's onActivityResult.
                shadowOf((Activity) game.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            }
        }
    }

    /** The first view of {@code type} in {@code v}'s tree, or null. */
    public static <T extends View> T viewOf(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = viewOf(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The window on top: a dialog the SDK shows, else the top activity's. */
    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The shown views with a text, hint or description, one line each. */
    public List<String> views() {
        List<String> out = new ArrayList<>();
        collect(window(), out, null);
        return out;
    }

    /** Clicks the shown view whose text or description is {@code text} (a link inside a text too). */
    public boolean click(String text) {
        View v = find(text);
        if (v == null) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned s = (Spanned) ((TextView) v).getText();
            for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
                if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(text)) {
                    span.onClick(v);
                    idle(100);
                    return true;
                }
            }
        }
        View target = v;
        while (target != null && !target.isClickable()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        target = target == null ? v : target;
        // As a touch would: a disabled view takes no click.
        if (!target.isEnabled()) {
            return false;
        }
        target.performClick();
        idle(100);
        return true;
    }

    /** Types into the shown field whose hint is {@code hint}. */
    public boolean type(String hint, String text) {
        List<View> all = new ArrayList<>();
        collect(window(), null, all);
        for (View v : all) {
            if (v instanceof EditText && ((EditText) v).getHint() != null && hint.equals(((EditText) v).getHint().toString())) {
                ((EditText) v).setText(text);
                idle(50);
                return true;
            }
        }
        return false;
    }

    public void back() {
        top().onBackPressed();
        idle(100);
    }

    /** Marks an app as installed on the device, so that the SDK can see it and hand content to it. */
    public void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The app last started for a result in {@code packageName} finishes with resultCode and data, as that app would. */
    public boolean finishStarted(String packageName, int resultCode, Intent data) {
        top();
        for (int i = started.size() - 1; i >= 0; i--) {
            if (packageName.equals(started.get(i).getPackage())) {
                shadowOf((Activity) activity()).receiveResult(started.get(i), resultCode, data);
                idle(100);
                return true;
            }
        }
        return false;
    }

    /** Answers the last system permission dialog as the user would. */
    public boolean answerPermission(boolean allow) {
        ShadowActivity shadow = shadowOf((Activity) activity());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // As the system does: the result comes back through the activity's own dispatch, which also ends the request.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity(), "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        idle(100);
        return true;
    }

    private View find(String text) {
        List<View> all = new ArrayList<>();
        collect(window(), null, all);
        View partial = null;
        for (int i = all.size() - 1; i >= 0; i--) {
            View v = all.get(i);
            String t = label(v);
            if (t.equals(text)) {
                return v;
            }
            if (partial == null && t.contains(text)) {
                partial = v;
            }
        }
        return partial;
    }

    private static String label(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            return ((TextView) v).getText().toString();
        }
        if (v.getContentDescription() == null && v instanceof ImageView && v.isClickable()
                && ((ImageView) v).getDrawable() != null) {
            // A tappable icon without a description: "@" and its drawable's resource name (or class).
            int id = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            return "@" + (id > 0 ? v.getResources().getResourceEntryName(id)
                    : ((ImageView) v).getDrawable().getClass().getSimpleName());
        }
        return v.getContentDescription() == null ? "" : v.getContentDescription().toString();
    }

    /** Picks the date (yyyy-MM-dd) in the date picker dialog shown last and confirms it, as the user does. */
    public boolean pickDate(String date) {
        if (!(ShadowDialog.getLatestDialog() instanceof DatePickerDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            return false;
        }
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] ymd = date.split("-");
        dialog.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        return true;
    }

    private static void collect(View v, List<String> lines, List<View> views) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String hint = v instanceof TextView && ((TextView) v).getHint() != null ? ((TextView) v).getHint().toString() : "";
        if (!label(v).isEmpty() || !hint.isEmpty()) {
            if (lines != null) {
                lines.add(v.getClass().getSimpleName() + " \"" + label(v) + "\"" + (hint.isEmpty() ? "" : " hint=\"" + hint + "\""));
            }
            if (views != null) {
                views.add(v);
            }
        } else if (views != null && v.isClickable()) {
            views.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), lines, views);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
