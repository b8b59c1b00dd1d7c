package ak.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric as Android does (the Application, then the launcher activity) and
 * drives it by a script of actions, one a line, printing what the screen shows:
 * <pre>
 *   start [Activity] [-a ACTION] [-d URI] [-t TYPE] [-text TEXT] [-file FILE] [key=value ...]
 *                                      start an activity (default: the one of the manifest that takes the action, else
 *                                      the launcher) with that action, data, type, shared text or file and string extras;
 *                                      "quotes" keep spaces in a word
 *   type ID TEXT                       type into the view with that id name (ID#N: the n-th view of that id)
 *   code ID PHONE                      type into it the last SMS code the server stand-in printed for that phone
 *   click ID | click "TEXT"            click a view by id name or by its text (or the parent or list row that takes it)
 *   longclick ID | longclick "TEXT"    long-click it the same way
 *   hold ID MILLIS [TO_ID]             press the view with a finger, hold it that long (real time too), let go
 *                                      (having slid the finger onto view TO_ID, if named)
 *   grant PERMISSION                   the user allows the app that permission (e.g. android.permission.RECORD_AUDIO)
 *   pick FILE                          the phone's gallery, camera app or file picker gives FILE for the app's last
 *                                      pick or capture (the camera app writes it where the app asks)
 *   gallery FILE ...                   the phone's gallery holds these pictures and videos (.mp4, .3gp)
 *   back                               press back
 *   wait MILLIS                        let time pass on the main looper
 *   until NAME | TEXT                  let time pass until that activity is on top or that text shows (30 s at most)
 *   print                              print the visible texts of the top window, dialogs and toasts
 *   shot FILE.png                      save a screenshot of the top window
 * </pre>
 * The script comes from the file named by the system property app.script, or from app.actions
 * (actions split by ';'); app.log prints the app's log too. Start: see README. The phone has Bluetooth LE and
 * the microphone of MicrophoneShadow (robolectric.properties).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    private final java.util.Set<ActivityController<? extends Activity>> started = new java.util.HashSet<>();
    private final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    /** An activity started for a result: its caller and the request code. */
    private final java.util.Map<ActivityController<? extends Activity>, Object[]> resultTo = new java.util.HashMap<>();

    /** The phone has Bluetooth LE, as phones do (the app's Bluetooth keys need it). */
    public AppDriver() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppDriver.class);
        r.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("app.log") != null) ShadowLog.stream = System.out; // the app's log, with -Dapp.log
        String file = System.getProperty("app.script");
        String script = file != null ? new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)
                : System.getProperty("app.actions", "start;print").replace(';', '\n');
        for (String line : script.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            act(line);
            System.out.print(out);
            out.setLength(0);
        }
    }

    /** Does one action of the script. */
    public AppDriver act(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "start":
                List<String> parts = new ArrayList<>();
                java.util.regex.Matcher words = java.util.regex.Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+").matcher(line);
                while (words.find()) parts.add(words.group().replaceFirst("^([^\"=]*=)?\"([^\"]*)\"$", "$1$2"));
                Intent intent = new Intent();
                for (int i = 1; i < parts.size(); i++) {
                    String p = parts.get(i);
                    int eq = p.indexOf('=');
                    if (p.equals("-a")) intent.setAction(parts.get(++i).contains(".") ? parts.get(i) : "android.intent.action." + parts.get(i));
                    else if (p.equals("-d")) intent.setDataAndType(Uri.parse(parts.get(++i)), intent.getType());
                    else if (p.equals("-t")) intent.setDataAndType(intent.getData(), parts.get(++i));
                    else if (p.equals("-text")) intent.putExtra(Intent.EXTRA_TEXT, parts.get(++i));
                    else if (p.equals("-file")) intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(parts.get(++i))));
                    else if (eq > 0) intent.putExtra(p.substring(0, eq), p.substring(eq + 1));
                    else intent.setComponent(new ComponentName("ak.im", p.contains(".") ? p : "ak.im.ui.activity." + p));
                }
                if (intent.getComponent() == null && intent.getAction() != null) { // as Android does: the activity that takes it
                    android.content.pm.ResolveInfo ri = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                            .resolveActivity(new Intent(intent).setPackage("ak.im"), 0);
                    if (ri == null) throw new IllegalStateException("no activity takes " + intent);
                    intent.setComponent(new ComponentName("ak.im", ri.activityInfo.name));
                }
                start(intent.getComponent() != null ? intent : launcherIntent().putExtras(intent));
                break;
            case "pick":
                pick(new File(w[1]));
                break;
            case "gallery":
                List<File> media = new ArrayList<>();
                for (String f : line.substring(8).trim().split("\\s+")) media.add(new File(f));
                gallery(media.toArray(new File[0]));
                break;
            case "code":
                w[2] = StandIn.smsCode(w[2]); // then typed
            case "type":
                View v = find(w[1]);
                // as a user does: a field the app has disabled (e.g. the login form while it waits for the server) is typed once it is back
                for (long end = System.currentTimeMillis() + 30000; !v.isEnabled() && System.currentTimeMillis() < end; v = find(w[1])) {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                    Thread.sleep(200);
                    settle();
                }
                ((EditText) v).setText(w.length > 2 ? w[2] : "");
                ((EditText) v).setSelection(((EditText) v).length()); // the cursor after the text, as typing leaves it
                break;
            case "click":
                String target = line.substring(6).trim();
                View c = target.startsWith("\"") ? findText(target.replace("\"", "")) : find(target);
                if (c == null) throw new IllegalStateException("no view " + target);
                click(c, false);
                break;
            case "longclick":
                String t2 = line.substring(10).trim();
                View lc = t2.startsWith("\"") ? findText(t2.replace("\"", "")) : find(t2);
                if (lc == null) throw new IllegalStateException("no view " + t2);
                click(lc, true);
                break;
            case "hold":
                View h = find(w[1]);
                int[] at = new int[2];
                h.getLocationInWindow(at);
                float x = at[0] + h.getWidth() / 2f, y = at[1] + h.getHeight() / 2f;
                long down = android.os.SystemClock.uptimeMillis();
                activity().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                String[] hw = w[2].split("\\s+");
                for (long held = 0; held < Long.parseLong(hw[0]); held += 100) {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                    Thread.sleep(100);
                }
                if (hw.length > 1) {
                    View to = find(hw[1]); // maybe in another window: where it is on the screen, in the activity's window
                    int[] win = new int[2];
                    to.getLocationOnScreen(at);
                    activity().getWindow().getDecorView().getLocationOnScreen(win);
                    x = at[0] - win[0] + to.getWidth() / 2f;
                    y = at[1] - win[1] + to.getHeight() / 2f;
                    activity().dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                            android.view.MotionEvent.ACTION_MOVE, x, y, 0));
                }
                activity().dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                        android.view.MotionEvent.ACTION_UP, x, y, 0));
                break;
            case "grant":
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(w[1]);
                break;
            case "back":
                top().get().onBackPressed();
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Long.parseLong(w[1])));
                break;
            case "until":
                until(line.substring(6).trim());
                break;
            case "print":
                break;
            case "shot":
                shot(w[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + line);
        }
        settle();
        if (w[0].equals("print")) out.append(screen());
        return this;
    }

    /** Clicks (or long-clicks) the view, else the nearest parent that takes it, or the list row it stands in. */
    @SuppressWarnings("unchecked")
    private static void click(View c, boolean longClick) {
        for (View v = c; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (longClick ? v.isLongClickable() : v.isClickable() || v.hasOnClickListeners()) {
                if (longClick) v.performLongClick(); else v.performClick();
                return;
            }
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<android.widget.Adapter> list = (android.widget.AdapterView<android.widget.Adapter>) v.getParent();
                int pos = list.getPositionForView(v);
                if (!longClick) list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                else if (list.getOnItemLongClickListener() != null)
                    list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        if (!longClick) c.performClick();
    }

    /** Lets time pass (at most 30 s) until the top activity has that simple name or the screen shows that text. */
    private void until(String what) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!activity().getClass().getSimpleName().equals(what) && !screen().contains(what)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("not seen: " + what + "\n" + screen());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(200);
            settle();
        }
    }

    public static Intent launcherIntent() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("ak.im");
        android.content.pm.ResolveInfo ri = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(i, 0);
        return i.setComponent(new ComponentName("ak.im", ri.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    public void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // As on a device, an activity that finishes in onCreate is not started or resumed.
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, intent).create();
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : top();
        stack.add(ctl);
        if (ctl.get().isFinishing()) return;
        // as Android does: the activity below pauses, and resumes when this one is gone
        if (below != null && started.contains(below) && !below.get().isFinishing()) below.pause();
        started.add(ctl);
        ctl.start().postCreate(null).resume().visible();
        ctl.windowFocusChanged(true);
    }

    /**
     * The phone's gallery, camera app or file picker answers the top activity's last pick or capture with the file:
     * a capture gets it written where the app asked, a pick gets its URI. Returns the intent answered.
     */
    public Intent pick(File file) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult ifr = null;
        for (org.robolectric.shadows.ShadowActivity.IntentForResult next; (next = shadowOf(activity()).getNextStartedActivityForResult()) != null; ) ifr = next;
        if (ifr == null) throw new IllegalStateException("no pick or capture asked for");
        Uri output = ifr.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) try (java.io.OutputStream to = activity().getContentResolver().openOutputStream(output)) {
            Files.copy(file.toPath(), to);
        }
        shadowOf(activity()).receiveResult(ifr.intent, Activity.RESULT_OK, output != null ? null : new Intent().setData(Uri.fromFile(file)));
        return ifr.intent;
    }

    /** The phone's gallery (its media store) holds these pictures and videos (.mp4, .3gp: of 3 s); null ones are left out. */
    public static void gallery(File... files) {
        MatrixCursor pictures = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED});
        MatrixCursor videos = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.Video.VideoColumns.DURATION});
        long id = 0;
        for (File f : files) {
            if (f == null) continue;
            id++;
            if (f.getName().matches(".*\\.(mp4|3gp)")) videos.addRow(new Object[]{id, f.getAbsolutePath(), id, 3000L});
            else pictures.addRow(new Object[]{id, f.getAbsolutePath(), id});
        }
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery(pictures, videos));
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** The phone's media store: its pictures and videos. */
    static class Gallery extends android.content.ContentProvider {
        final android.database.Cursor pictures, videos;

        Gallery(android.database.Cursor pictures, android.database.Cursor videos) {
            this.pictures = pictures;
            this.videos = videos;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? pictures : uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? videos : null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** As Android does: a service is created at its first start, and each start reaches onStartCommand. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> ctl = services.get(name);
        if (ctl == null) {
            ctl = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, ctl);
            // as Android does: the app's own bind to the running service (explicit, with its package) gets its binder
            android.os.IBinder binder = ctl.get().onBind(intent);
            if (binder != null) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setClassName("ak.im", name).setPackage("ak.im"), new ComponentName("ak.im", name), binder);
        }
        ctl.withIntent(intent).startCommand(0, services.size());
    }

    /**
     * Runs the main looper, follows started activities and services, and drops finished ones, giving work on
     * background threads a moment to post back.
     */
    private void settle() throws Exception {
        int quiet = 0;
        for (int round = 0; round < 40; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            // started intents are recorded app-wide: the top activity (the one acted on) is taken as their caller. A new
            // task's root (the launcher's main screen, CLEAR_TASK) goes beneath those started at the same time, such as
            // the call screen of a push or of an invitation that comes at login, whichever came first.
            ActivityController<? extends Activity> caller = top();
            List<Intent> pending = new ArrayList<>();
            for (Intent next; (next = shadowOf(caller.get()).getNextStartedActivity()) != null; ) {
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) pending.add(0, next);
                else pending.add(next);
            }
            for (Intent next : pending) {
                if (next.getComponent() != null) {
                    org.robolectric.shadows.ShadowActivity.IntentForResult ifr = shadowOf(caller.get()).peekNextStartedActivityForResult();
                    if (ifr != null && ifr.intent.filterEquals(next)) shadowOf(caller.get()).getNextStartedActivityForResult();
                    start(next);
                    if (ifr != null && ifr.intent.filterEquals(next) && ifr.requestCode >= 0) resultTo.put(top(), new Object[] {caller, ifr.requestCode});
                    changed = true;
                }
            }
            Intent svc = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
            if (svc != null && svc.getComponent() != null) {
                startService(svc);
                changed = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing() && stack.size() > 1) {
                    boolean wasTop = c == top();
                    stack.remove(c);
                    // as Android does: the caller of startActivityForResult gets the result
                    Object[] to = resultTo.remove(c);
                    if (to != null && stack.contains(to[0])) shadowOf(((ActivityController<? extends Activity>) to[0]).get())
                            .callOnActivityResult((Integer) to[1], shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    if (started.remove(c)) c.pause().stop();
                    c.destroy();
                    if (wasTop && started.contains(top()) && !top().get().isFinishing()) top().resume();
                    changed = true;
                }
            }
            if (changed) quiet = 0;
            else if (++quiet >= 4) break;
            else Thread.sleep(100);
        }
    }

    public ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    public Activity activity() {
        return top().get();
    }

    /** The root views of every window now shown: the activity's, then dialogs and pop-ups. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> views = new ArrayList<>();
            for (View v : (List<View>) f.get(global)) if (v.isShown()) views.add(v);
            return views;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<View> topWindows() {
        List<View> all = windows();
        List<View> res = new ArrayList<>();
        View decor = activity().getWindow().getDecorView();
        res.add(decor);
        int at = all.indexOf(decor);
        for (int i = at + 1; i < all.size(); i++) res.add(all.get(i));
        return res;
    }

    /** The view with that id name, of the topmost window that has one; ID#N: the n-th of them there. */
    public View find(String idName) {
        String[] idN = idName.split("#");
        int id = activity().getResources().getIdentifier(idN[0], "id", "ak.im");
        for (int i = topWindows().size() - 1; i >= 0; i--) {
            ArrayList<View> all = new ArrayList<>();
            withId(topWindows().get(i), id, all);
            int n = idN.length > 1 ? Integer.parseInt(idN[1]) : 1;
            if (all.size() >= n) return all.get(n - 1);
        }
        throw new IllegalStateException("no view with id " + idName);
    }

    private static void withId(View v, int id, List<View> all) {
        if (v.getId() == id) all.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) withId(((ViewGroup) v).getChildAt(i), id, all);
    }

    public View findText(String text) {
        List<View> wins = topWindows();
        for (int i = wins.size() - 1; i >= 0; i--) {
            View v = findText(wins.get(i), text);
            if (v != null) return v;
        }
        return null;
    }

    private static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findText(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The visible texts of the top window, each dialog or pop-up over it, and the last toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(activity().getClass().getSimpleName()).append("]\n");
        List<View> wins = topWindows();
        for (int i = 0; i < wins.size(); i++) {
            if (i > 0) sb.append("[window ").append(i).append("]\n");
            texts(wins.get(i), sb);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && !wins.contains(d.getWindow().getDecorView())) {
            sb.append("[dialog]\n");
            texts(d.getWindow().getDecorView(), sb);
        }
        if (ShadowToast.getLatestToast() != null) sb.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
            if (t != null && t.length() > 0) sb.append("  ").append(id.isEmpty() ? "" : id + ": ").append(t).append('\n');
            else if (h != null && h.length() > 0) sb.append("  ").append(id.isEmpty() ? "" : id + ": ").append("(").append(h).append(")\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    /** Draws the top window with its dialogs and pop-ups (centred) into a PNG. */
    public void shot(String file) throws Exception {
        View decor = activity().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        List<View> wins = topWindows();
        for (View w : wins) {
            canvas.save();
            if (w != decor) canvas.translate((decor.getWidth() - w.getWidth()) / 2f, (decor.getHeight() - w.getHeight()) / 2f);
            w.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        out.append("saved ").append(file).append('\n');
    }
}
