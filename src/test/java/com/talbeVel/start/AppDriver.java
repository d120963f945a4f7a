/*
 * Simulates the Android host around the app under Robolectric. step() turns script lines such as
 * "tap X", "type id text" or "wait 2" into clicks, text input, picker turns, network changes,
 * pushes and calls. After each one, settle() keeps idling the main looper, delivering the web
 * server's pushes, running started services, opening started activities onto its own stack,
 * closing finished ones with their results, resuming the top and surfacing permission requests
 * until nothing changes. The stack of Act entries with their lifecycle states, together with the
 * away and permReq fields, decides where find() looks and what screen() prints. startServers()
 * must run before launch() or any step, and stop() tears everything down.
 */
package com.talbeVel.start;

import android.app.*;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.*;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.*;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.*;

import io.fabric.sdk.android.Fabric;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServers;
import standin.server.User;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app under Robolectric, and no more: starts the stand-in servers and the other
 * phones, opens the launcher activity, runs the services the app starts, opens the activities it starts (and hands
 * results back), answers permission requests as the steps say, delivers the system's broadcasts, and prints each
 * screen. Used by StartApp (README's start command) and by the tests.
 */
public class AppDriver {
    /**
     * Package name used to complete short class names in open(), in the launcher fallback and in
     * the GCM intent's class and category.
     */
    static final String PKG = "com.talbeVel";
    /**
     * Four package names registered in startServers as activities taking a text/plain ACTION_SEND,
     * so a share intent has somewhere to resolve.
     */
    static final String[] SHARE_APPS = {"com.whatsapp", "com.twitter.android", "com.facebook.katana", "com.android.messaging"};

    /**
     * Null until startServers runs; stop() checks it, so a driver whose servers never started can
     * still be stopped.
     */
    public StandInServers servers;
    public Application app;
    /** Intents the app started that no app activity or service takes (share sheets, store links, calls). */
    public final List<Intent> outside = new ArrayList<>();

    /**
     * The app's back stack, bottom first; the last entry is the top screen.
     */
    private final List<Act> stack = new ArrayList<>();
    /**
     * Synchronized because IntentService worker threads started by runService add to it off the
     * main thread; print() drains it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Started services other than IntentServices, by class name, kept alive so later starts reach
     * the same instance.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Other phones by user id; call() reuses a seeded one or makes one that never answers.
     */
    private final Map<String, SinchClient> phones = new LinkedHashMap<>();
    /**
     * Identity set, so each Notification object is printed once even if another compares equal.
     */
    private final Set<Notification> seenNotes = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The call last passed to watch(); cleared when that call ends, and used by hangup().
     */
    private Call phoneCall;
    private Intent away; // another app in front (store, share sheet, dialer): back returns to the app
    /**
     * The activity that started the outside intent for a result, or null; back() hands it
     * RESULT_CANCELED.
     */
    private Act awayFrom;
    /**
     * The activity with an unanswered permission request, and that request; while permReq is set,
     * taps accept only Allow or Deny and the top is not resumed.
     */
    private Act permAct;
    private ShadowActivity.PermissionsRequest permReq;
    /**
     * The last request seen per activity, compared by identity, so checkPermission handles each
     * request once.
     */
    private final Map<Activity, Object> permSeen = new IdentityHashMap<>();
    private Toast lastToast;
    /**
     * How many of the web server's printed lines have already been shown.
     */
    private int printedIdx;
    /**
     * The network info active at startServers, reused to bring the network back on.
     */
    private NetworkInfo onlineInfo;
    /**
     * startId numbers each startCommand; pushIdx and hitIdx mark how far the server's pushes and
     * the analytics hits have been handled.
     */
    private int startId, pushIdx, hitIdx;
    /**
     * The socket's online set as last printed.
     */
    private Set<String> online = new TreeSet<>();
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>(); // players not yet heard in a print
    /**
     * AsyncTasks submitted but not yet finished, read by busy().
     */
    private final java.util.concurrent.atomic.AtomicInteger tasks = new java.util.concurrent.atomic.AtomicInteger();
    /** No printing (tests that only assert). */
    public boolean quiet;

    /**
     * One activity on the stack with its controller; lower() and up() move its state between the
     * numbers below without skipping a lifecycle call.
     */
    static class Act {
        ActivityController<?> c;
        Activity a, parent; // parent: the activity waiting for this one's result
        Intent req;
        int state; // 4 resumed, 3 paused or started, 2 stopped, 0 destroyed
    }

    /** Starts the servers, the other phones and the app's launcher screen. */
    public AppDriver start() { return startServers().launch(); }

    /** The stand-in servers, the other phones and the phone's share apps, without opening the app (to seed state first). */
    public AppDriver startServers() {
        // A server start failure fails the test as an AssertionError.
        try { servers = StandInServers.start(); } catch (java.io.IOException e) { throw new AssertionError(e); }
        app = RuntimeEnvironment.getApplication();
        // Each seeded user gets a phone that answers or not as the server's record says.
        for (User u : servers.web.seededUsers()) phone(u.clientName, u.answers);
        // Captured before any step changes the network.
        onlineInfo = cm().getActiveNetworkInfo();
        // Hits logged before this point are never printed.
        hitIdx = GoogleAnalytics.getInstance(app).getHits().size();
        ShadowPausedAsyncTask.overrideExecutor(r -> { // counts AsyncTasks until their result is posted (a new worker thread may not have started yet)
            // Counted at submit, before the pool runs the task, and released in finally, so a
            // throwing task does not keep busy() true.
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> { try { r.run(); } finally { tasks.decrementAndGet(); } });
        });
        org.robolectric.util.ReflectionHelpers.setField(onlineInfo, "mTypeName", "MOBILE"); // as Android names it
        for (String p : SHARE_APPS) { // other apps on the phone that take a shared text
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = p;
            ri.activityInfo.name = p + ".ShareActivity";
            ri.activityInfo.applicationInfo = new ApplicationInfo();
            ri.activityInfo.applicationInfo.packageName = p;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), ri);
        }
        // the phone's ring volume (5 of 7) and its sounds, which play for 3 s
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Each new player is kept until print() reports it playing.
        ShadowMediaPlayer.setCreateListener((p, sp) -> sounds.add(sp));
        return this;
    }

    /** Opens the manifest's launcher activity, as tapping the app's icon does. */
    public AppDriver launch() {
        // The manifest's launcher intent, or SplashScreen by name when the package manager has
        // none.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) launch = new Intent(Intent.ACTION_MAIN).setClassName(app, PKG + ".SplashScreen");
        events.add("app created: " + app.getClass().getSimpleName() + ", crash reporting kit "
                + (Fabric.getKit(Crashlytics.class) != null ? "started" : "missing"));
        // Request code −1: not for a result, so there is no parent.
        push(launch, null, -1);
        settle();
        return this;
    }

    public void stop() {
        // Top first; lowering to 0 pauses, stops and destroys each entry as far as its state
        // needs.
        for (int i = stack.size() - 1; i >= 0; i--) lower(stack.get(i), 0);
        stack.clear();
        if (servers != null) { // the phone goes off: the app's sockets close without reconnecting to a later run's server
            shadowOf(cm()).setActiveNetworkInfo(null);
            servers.socket.reachable(false);
        }
        // Services go after the activities, and the phones after that.
        for (ServiceController<?> sc : running.values()) sc.destroy();
        running.clear();
        for (SinchClient c : phones.values()) c.terminate();
        phones.clear();
        if (servers != null) servers.stop();
        // Puts the static StorePaid flag back to false for the next driver.
        standin.billing.StorePaid.set(false);
    }

    private SinchClient phone(final String name, final boolean answers) {
        // A Sinch client for the other phone, started with calling on; its listener logs incoming
        // calls and watches them.
        SinchClient c = Sinch.getSinchClientBuilder().context(app).userId(name).build();
        c.setSupportCalling(true);
        c.start();
        c.getCallClient().addCallClientListener(new CallClientListener() {
            public void onIncomingCall(CallClient client, final Call call) {
                events.add("phone " + name + ": call from " + call.getRemoteUserId() + (answers ? " (answers in 2 s)" : " (never answers)"));
                watch(name, call);
                // The answer is posted to the main looper with a 2 s delay, so it happens only
                // when the looper's clock passes that point, as waitFor moves it; a call ended by
                // then is left alone.
                if (answers) main.postDelayed(() -> { if (call.getState() != CallState.ENDED) call.answer(); }, 2000);
            }
        });
        phones.put(name, c);
        return c;
    }

    private void watch(final String name, final Call call) {
        // Each watched call replaces phoneCall; the end listener clears it only if it is still
        // this call, so a newer call stays reachable by hangup().
        phoneCall = call;
        call.addCallListener(new CallListener() {
            public void onCallProgressing(Call c) { events.add("phone " + name + ": ringing " + c.getRemoteUserId()); }
            public void onCallEstablished(Call c) { events.add("phone " + name + ": talking with " + c.getRemoteUserId()); }
            public void onCallEnded(Call c) {
                events.add("phone " + name + ": call ended (" + c.getDetails().getEndCause() + ")");
                if (phoneCall == c) phoneCall = null;
            }
            public void onShouldSendPushNotification(Call c, List<PushPair> p) { }
        });
    }

    /** Runs the steps (one a line; blank lines and # comments skipped), printing the screen after each. */
    public void run(List<String> lines) {
        // Lines are trimmed before both the skip test and step().
        for (String line : lines) if (!line.trim().isEmpty() && !line.trim().startsWith("#")) step(line.trim());
    }

    public void step(String line) {
        // {code} becomes the server's latest verification code before parsing.
        if (line.contains("{code}")) line = line.replace("{code}", code());
        List<String> w = words(line);
        // rest is the line after the command word. For type name_edit Sam, w is [type, name_edit,
        // Sam], rest is "name_edit Sam" and the text typed is "Sam"; for tap "No", rest starts
        // with a quote, so tap matches by text only.
        String cmd = w.get(0), rest = line.substring(line.indexOf(cmd) + cmd.length()).trim();
        switch (cmd) {
            case "tap": tap(unquote(rest), rest.startsWith("\"")); break;
            case "type": type(w.get(1), unquote(rest.substring(rest.indexOf(w.get(1)) + w.get(1).length()).trim())); break;
            case "back": back(); break;
            case "swipe": swipe(w.get(1), "left".equals(w.get(2))); break;
            case "set": set(w.get(1), w.get(2)); break;
            case "wait": waitFor(Double.parseDouble(w.get(1))); break;
            case "network": network("on".equals(w.get(1))); break;
            case "alarm": alarm(); break;
            case "push": push(pairs(w, 1)); break;
            case "call": call(w.get(1)); break;
            case "favourite": favourite(w.get(1)); break;
            case "hangup": hangup(); break;
            case "open": open(w.get(1), pairs(w, 2)); break;
            case "shot": shot(w.get(1)); break;
            // An unknown command fails the test with the whole line.
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        // Printed after every step; with quiet set, print() still drains the events but writes
        // nothing.
        print("> " + line);
    }

    public void tap(String target, boolean textOnly) {
        // The system permission dialog blocks the screen: only Allow or Deny, in any letter case,
        // is accepted.
        if (permReq != null) {
            if (!target.equalsIgnoreCase("Allow") && !target.equalsIgnoreCase("Deny"))
                throw new AssertionError("a permission dialog is open: tap \"Allow\" or \"Deny\"\n" + screen());
            answerPermission(target.equalsIgnoreCase("Allow"));
        } else {
            // Looks by id name unless the target was quoted, then by visible text, then by
            // scrolling lists.
            View v = find(target, textOnly);
            if (v == null) throw new AssertionError("nothing to tap: " + target
                    + (dialog() != null || popup() != null ? " (in the open dialog)" : "") + "\n" + screen());
            click(v);
        }
        settle();
    }

    public void type(String id, String text) {
        View v = find(id, false);
        if (!(v instanceof EditText)) throw new AssertionError("no text field " + id + "\n" + screen());
        // Focus first, then setText, so text watchers fire as for a typed change; no key events
        // are sent.
        v.requestFocus();
        ((EditText) v).setText(text);
        settle();
    }

    /** Turns the ViewPager one page on (left) or back (right), as a swipe does: its page-change listener hears it. */
    public void swipe(String id, boolean left) {
        // Turns without smooth scrolling; a left swipe moves to the next page and a right one to
        // the previous.
        View v = find(id, false);
        if (!(v instanceof ViewPager)) throw new AssertionError("no pager " + id + "\n" + screen());
        ViewPager pager = (ViewPager) v;
        pager.setCurrentItem(pager.getCurrentItem() + (left ? 1 : -1), false);
        settle();
    }

    /** Sets the TimePicker to HH:MM as turning its wheels does. */
    public void set(String id, String time) {
        // "9:30" and "17:00" both parse, because hours and minutes are read as integers.
        View v = find(id, false);
        if (!(v instanceof TimePicker)) throw new AssertionError("no time picker " + id + "\n" + screen());
        String[] hm = time.split(":");
        turn((TimePicker) v, Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
        settle();
    }

    /**
     * Turns the picker's hour wheel the short way round, then its minute wheel without passing 59/00, a notch at a
     * time; the wheel's listener hears each notch (the picker flips AM/PM at 11/12 and tells its OnTimeChangedListener).
     */
    public static void turn(TimePicker picker, int hour, int minute) {
        // Goes up when the target is at most 12 hours ahead modulo 24: from 8 to 17 is 9 ahead, so
        // nine notches up; from 17 to 6 is 13 ahead, so eleven notches down.
        boolean up = (hour - picker.getHour() + 24) % 24 <= 12;
        // At most 24 hour notches; the minute wheel then moves straight up or down and never
        // wraps.
        for (int k = 0; k < 24 && picker.getHour() != hour; k++) notch(wheel(picker, "hour"), up);
        while (picker.getMinute() != minute) notch(wheel(picker, "minute"), picker.getMinute() < minute);
        // Fails when the hour wheel does not reach the target within 24 notches.
        if (picker.getHour() != hour) throw new AssertionError("the hour wheel does not reach " + hour);
    }

    private static NumberPicker wheel(TimePicker picker, String name) {
        // The wheels are the framework's own views, found by their ids in the android package.
        return (NumberPicker) picker.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
    }

    private static void notch(NumberPicker wheel, boolean up) {
        // Steps one value, wrapping from max to min and back. setValue does not notify listeners,
        // so the change listener is called directly with the old and new values, as a finger's
        // turn would call it.
        int old = wheel.getValue(), min = wheel.getMinValue(), max = wheel.getMaxValue();
        wheel.setValue(up ? (old == max ? min : old + 1) : (old == min ? max : old - 1));
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, wheel.getValue());
    }

    public void back() {
        // Order: another app in front, then the permission dialog (which is denied), then a
        // dialog, a popup, and finally the top activity.
        Dialog d = dialog();
        PopupWindow p = popup();
        if (away != null) { // the other app closes; one started for a result hands back "canceled"
            away = null;
            events.add("back to the app");
            if (awayFrom != null && stack.contains(awayFrom)) {
                up(awayFrom);
                // The last outside intent is taken as the one awayFrom started.
                shadowOf(awayFrom.a).receiveResult(outside.get(outside.size() - 1), Activity.RESULT_CANCELED, null);
            }
            awayFrom = null;
        } else if (permReq != null) answerPermission(false);
        else if (d != null) d.onBackPressed();
        else if (p != null) p.dismiss();
        else if (top() != null) top().a.onBackPressed();
        settle();
    }

    /**
     * Lets time pass on the main looper's clock (timers, delays, call time-outs), settling after each second;
     * while the screen holds a java.util.Timer (wall-clock timers, such as a call's end) real time passes too.
     */
    public void waitFor(double seconds) {
        // Whole seconds at a time: wait 2.5 runs 1000, 1000 and 500 ms, settling after each.
        long left = (long) (seconds * 1000);
        while (left > 0) {
            long step = Math.min(1000, left), t0 = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            left -= step;
            settle();
            // A Timer runs on real time, not on the looper's clock, so the rest of the chunk is
            // slept for real before settling again.
            if (wallClockTimer()) {
                sleep(Math.max(0, step - (System.currentTimeMillis() - t0)));
                settle();
            }
        }
    }

    private boolean wallClockTimer() {
        Activity a = current();
        // Walks the activity's class and superclasses up to Activity; any non-null field of type
        // java.util.Timer counts. With no activity the loop does not run and the answer is false.
        for (Class<?> c = a == null ? Activity.class : a.getClass(); c != Activity.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() != Timer.class) continue;
                f.setAccessible(true);
                try { if (f.get(a) != null) return true; } catch (IllegalAccessException e) { throw new AssertionError(e); }
            }
        }
        return false;
    }

    public void network(boolean on) {
        // Changes what ConnectivityManager reports and whether the socket server can be reached,
        // then sends the connectivity broadcast the app listens for.
        shadowOf(cm()).setActiveNetworkInfo(on ? onlineInfo : null);
        shadowOf(cm()).setDefaultNetworkActive(on);
        servers.socket.reachable(on);
        events.add("network " + (on ? "on" : "off"));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        settle();
        String me = pref("client_name"); // waits (bounded) for the app's socket to reach or leave the presence server
        for (long end = System.currentTimeMillis() + 3000; !me.isEmpty() && servers.socket.online().contains(me) != on
                && System.currentTimeMillis() < end; ) sleep(20);
    }

    /** The daily alarm fires: the PendingIntent scheduled with AlarmManager is sent, as the system would. */
    public void alarm() {
        // The most recently scheduled alarm is sent; with none, index −1 fails and the step fails
        // with no alarm to fire.
        List<ShadowAlarmManager.ScheduledAlarm> all = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        try { all.get(all.size() - 1).operation.send(); } catch (Exception e) { throw new AssertionError("no alarm to fire", e); }
        events.add("alarm fired");
        settle();
    }

    /** A push as GCM delivers it: the app's GCMIntentService gets a RECEIVE intent with the extras. */
    public void push(Map<String, String> extras) {
        // gcm only queues a service start; settle() runs it.
        gcm(extras);
        settle();
    }

    private void gcm(Map<String, String> extras) {
        // RECEIVE aimed at the app's GCMIntentService with the package as its category; every
        // extra is a string.
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, PKG + ".GCMIntentService");
        i.addCategory(PKG);
        for (Map.Entry<String, String> e : extras.entrySet()) i.putExtra(e.getKey(), e.getValue());
        app.startService(i);
    }

    /** GCM: the web service's pushes reach this phone when sent to the device token it registered. */
    private boolean deliverPushes() {
        boolean did = false;
        // pushIdx makes each server push considered once, whether delivered or not.
        while (pushIdx < servers.web.pushes.size()) {
            Map<String, String> p = new LinkedHashMap<>(servers.web.pushes.get(pushIdx++));
            // to names the recipient's client and is removed, so only the payload is delivered.
            User to = servers.web.userByClient(p.remove("to"));
            String key = pref("registeration_key");
            // Delivered only when this app's stored registration key equals the recipient's device
            // token; any other push is skipped.
            if (to == null || key.isEmpty() || !key.equals(to.deviceToken)) continue;
            events.add("GCM delivers the web service's push " + p);
            gcm(p);
            did = true;
        }
        return did;
    }

    /** Another phone (a seeded user's call id) marks this user a favourite, as its app does: a friend request. */
    public void favourite(String from) {
        try {
            // Posts the form as the other phone would, from the given id to this app's
            // client_name, and logs the whole reply, read with the \A delimiter as a single token.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(servers.web.url()
                    + standin.server.WebService.PATH + "mark-favorite-api").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("ClientName=" + from + "&ClientNameContact=" + pref("client_name")).getBytes("UTF-8"));
            events.add("phone " + from + ": marks you a favourite: " + new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } catch (java.io.IOException e) { throw new AssertionError(e); }
        settle();
    }

    /** Another phone (a seeded user's Sinch id) calls the app user's client id. */
    public void call(String from) {
        SinchClient c = phones.get(from);
        // A caller with no phone yet gets one that never answers incoming calls.
        if (c == null) c = phone(from, false);
        String to = pref("client_name");
        events.add("phone " + from + ": calls " + to);
        // The outgoing call is watched, so it becomes phoneCall.
        watch(from, c.getCallClient().callUser(to));
        settle();
    }

    public void hangup() {
        // Ends the call last watched; there must be one, since phoneCall is null once the last
        // call has ended.
        phoneCall.hangup();
        settle();
    }

    public void open(String cls, Map<String, String> extras) {
        // A name without a dot is taken as a class in PKG; NEW_TASK because the start comes from
        // the application context, and openStarted picks it up in settle().
        Intent i = new Intent().setClassName(app, cls.contains(".") ? cls : PKG + "." + cls);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Map.Entry<String, String> e : extras.entrySet()) i.putExtra(e.getKey(), e.getValue());
        app.startActivity(i);
        settle();
    }

    /** PNG of the current screen (and an open dialog over it); needs @GraphicsMode(NATIVE) on the test. */
    public void shot(String file) {
        View root = top().a.getWindow().getDecorView();
        // A bitmap the size of the decor view, at least 1 × 1 when the view is not laid out.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        draw(root, c);
        Dialog d = dialog();
        View over = d != null ? d.getWindow().getDecorView() : popup() != null ? popup().getContentView() : null;
        if (over != null) {
            // Paints a color over the screen before drawing the overlay on top.
            c.drawColor(0x99000000);
            // A dialog is centred horizontally and placed by its window's vertical gravity:
            // bottom, top, or centred otherwise; a popup is centred. With an 800-pixel screen and
            // a 300-pixel dialog, bottom draws at 500 and centre at 250.
            int g = d != null ? d.getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK : 0;
            int y = b.getHeight() - over.getHeight();
            c.translate((b.getWidth() - over.getWidth()) / 2f, g == Gravity.BOTTOM ? y : g == Gravity.TOP ? 0 : y / 2f);
            draw(over, c);
        }
        File f = new File(file).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); } catch (Exception e) { throw new AssertionError(e); }
        events.add("shot " + f);
    }

    /** Draws as shown: list layout animations (which would start on this first draw) count as done. */
    private static void draw(View root, Canvas c) {
        // Clears every group's layout animation before drawing, so rows appear in place rather
        // than at the start of an animation.
        for (View v : views(root)) if (v instanceof ViewGroup) ((ViewGroup) v).setLayoutAnimation(null);
        root.draw(c);
    }

    /** Does what Android would until nothing is left: services, activities, results, the looper, replies. */
    public void settle() {
        // Each round runs every job once; any change resets the quiet count and gives replies
        // another 10 s. With nothing done, it sleeps 20 ms while background tasks are busy or for
        // up to three quiet rounds, and stops on the fourth quiet round or once the deadline
        // passes; 500 rounds is the hard cap.
        long deadline = System.currentTimeMillis() + 10000;
        int idleRounds = 0;
        for (int round = 0; round < 500; round++) {
            boolean did = idle();
            // Pushes come before services because a delivered push only queues a service start,
            // which runServices then runs in the same round.
            did |= deliverPushes();
            did |= runServices();
            did |= openStarted();
            did |= closeFinished();
            // The top is resumed before the permission check, which reads the top's last request.
            ensureTop();
            did |= checkPermission();
            if (did) { idleRounds = 0; deadline = System.currentTimeMillis() + 10000; } // 10 s for replies after the last change
            else if (System.currentTimeMillis() < deadline && (busy() || idleRounds++ < 3)) sleep(20); // replies on their way
            else break;
        }
        ensureTop();
    }

    private boolean idle() {
        // Reports whether work was pending before running everything due on the main looper.
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        boolean pending = !l.isIdle();
        l.idle();
        return pending;
    }

    private boolean busy() {
        // Busy while a counted task is unfinished, a pool thread is active, or the pool's queue
        // holds work.
        ThreadPoolExecutor ex = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.get() > 0 || ex.getActiveCount() > 0 || !ex.getQueue().isEmpty();
    }

    private boolean runServices() {
        boolean did = false;
        ShadowApplication sa = shadowOf(app);
        Intent i;
        // Stop requests come first: a running service is destroyed, and any stop request counts as
        // a change.
        while ((i = sa.getNextStoppedService()) != null) {
            ServiceController<?> sc = running.remove(name(i));
            if (sc != null) { sc.destroy(); events.add("service " + simple(name(i)) + " stopped"); }
            did = true;
        }
        for (String k : new ArrayList<>(running.keySet())) {
            // Services that called stopSelf are destroyed and dropped.
            if (shadowOf(running.get(k).get()).isStoppedBySelf()) running.remove(k).destroy();
        }
        while ((i = sa.getNextStartedService()) != null) {
            did = true;
            runService(i);
        }
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>(); // the system's list, which the app asks for
        for (String k : running.keySet()) {
            infos.add(new ActivityManager.RunningServiceInfo());
            infos.get(infos.size() - 1).service = new ComponentName(app, k);
        }
        // The running-services list the app reads from ActivityManager mirrors running after every
        // round.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
        return did;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runService(final Intent intent) {
        // A class not in the app, or not a Service, is recorded as an outside intent and not run.
        final String cn = name(intent);
        Class<?> cls = load(cn);
        if (cls == null || !Service.class.isAssignableFrom(cls)) {
            outside.add(intent);
            events.add("service not in the app: " + describe(intent));
            return;
        }
        String m = intent.getStringExtra("methodName");
        events.add("service " + simple(cn) + (m != null ? " " + m : intent.getAction() != null ? " " + intent.getAction() : ""));
        // An IntentService is created and its onHandleIntent run by reflection on its own thread;
        // the main looper is idled every 10 ms while waiting, up to 30 s, so work posted to the
        // main thread meanwhile runs. Failures are logged with the invocation's cause, and the
        // service is destroyed afterwards.
        if (IntentService.class.isAssignableFrom(cls)) {
            final ServiceController sc = Robolectric.buildService((Class) cls, intent).create();
            Thread t = new Thread(() -> { // the service's worker thread
                try {
                    Method h = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    h.setAccessible(true);
                    h.invoke(sc.get(), intent);
                } catch (Throwable e) {
                    events.add("service " + simple(cn) + " failed: " + (e.getCause() != null ? e.getCause() : e));
                }
            }, "IntentService[" + simple(cn) + "]");
            t.start();
            for (long end = System.currentTimeMillis() + 30000; t.isAlive() && System.currentTimeMillis() < end; idle()) sleep(10);
            sc.destroy();
        } else {
            // Any other service keeps one controller per class, and each start gets the next start
            // id.
            ServiceController sc = running.get(cn);
            if (sc == null) {
                sc = Robolectric.buildService((Class) cls, intent).create();
                running.put(cn, sc);
            }
            sc.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private boolean openStarted() {
        ShadowApplication sa = shadowOf(app);
        List<ShadowActivity.IntentForResult> got = new ArrayList<>();
        ShadowActivity.IntentForResult r;
        // Everything started since the last round; inserting each at the front reverses the order
        // the shadow hands them back in, and permission requests are left out.
        while ((r = sa.getNextStartedActivityForResult()) != null) {
            // the permission request is shown by checkPermission, not as an activity
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) got.add(0, r);
        }
        sa.clearNextStartedActivities();
        // Each start is pushed with the then-top activity as its possible parent, so of two starts
        // the second's parent is the first.
        for (ShadowActivity.IntentForResult s : got) {
            Act t = top();
            push(s.intent, t == null ? null : t.a, s.requestCode);
        }
        return !got.isEmpty();
    }

    private void push(Intent intent, Activity parent, int code) {
        ComponentName cn = intent.getComponent();
        // An implicit intent, or an explicit one for another package, is resolved; only a resolved
        // activity in the app's own package is opened here.
        if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            cn = ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName)
                    ? new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name) : null;
        }
        Class<?> cls = cn == null ? null : load(cn.getClassName());
        // Anything else is another app: it is recorded and becomes the app in front, and the top
        // drops to started for a share chooser or to stopped otherwise; awayFrom is kept only for
        // a start with a request code.
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            outside.add(intent);
            events.add("outside: " + describe(intent));
            if (top() != null) {
                away = intent;
                awayFrom = code >= 0 ? top() : null;
                lower(top(), Intent.ACTION_CHOOSER.equals(intent.getAction()) ? 3 : 2);
            }
            return;
        }
        intent.setComponent(cn);
        // Launch mode from the manifest, standard when the activity is not found.
        int mode = ActivityInfo.LAUNCH_MULTIPLE;
        try { mode = app.getPackageManager().getActivityInfo(cn, 0).launchMode; } catch (PackageManager.NameNotFoundException ignored) { }
        int flags = intent.getFlags();
        // CLEAR_TASK together with NEW_TASK finishes the whole stack before the new activity
        // opens.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (Act a : stack) a.a.finish();
        }
        Act same = null;
        // The topmost instance of the same class that is not finishing, if any.
        for (Act a : stack) if (a.a.getClass() == cls && !a.a.isFinishing()) same = a;
        // An existing instance is reused with CLEAR_TOP, singleTask or singleInstance, or with
        // singleTop (as mode or flag) only when it is already the top.
        boolean reuse = same != null && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || ((mode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) && same == top()));
        if (reuse) {
            // Everything above the reused instance finishes.
            for (int k = stack.indexOf(same) + 1; k < stack.size(); k++) stack.get(k).a.finish();
            // It gets onNewIntent when SINGLE_TOP is set or its mode is not standard; otherwise,
            // as with CLEAR_TOP alone on a standard activity, it finishes too and a new instance
            // is created below.
            boolean newIntent = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode != ActivityInfo.LAUNCH_MULTIPLE;
            if (newIntent) {
                closeFinished();
                lower(same, 3);
                same.c.newIntent(intent);
                events.add("new intent to " + simple(cn.getClassName()));
                return;
            }
            same.a.finish();
        }
        Act prev = top();
        // The previous top pauses before the new one is created and resumed, and stops only
        // afterwards, unless it is finishing.
        if (prev != null) lower(prev, 3);
        Act a = new Act();
        a.c = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent);
        a.a = (Activity) a.c.get();
        a.parent = code >= 0 ? parent : null;
        a.req = intent;
        stack.add(a);
        events.add("opened " + simple(cn.getClassName()) + extras(intent) + (code >= 0 ? " for a result (" + code + ")" : ""));
        // setup() runs create, start, post-create and resume, and makes the window visible.
        a.c.setup();
        a.state = 4;
        if (prev != null && !prev.a.isFinishing()) lower(prev, 2);
    }

    private boolean closeFinished() {
        boolean did = false;
        // Walks from the top down, removing activities that are finishing or destroyed.
        for (int k = stack.size() - 1; k >= 0; k--) {
            Act a = stack.get(k);
            if (!a.a.isFinishing() && !a.a.isDestroyed()) continue;
            did = true;
            stack.remove(k);
            lower(a, 3);
            // A child opened for a result hands its result code and data to its parent, restarting
            // the parent first if it was stopped; a parent no longer on the stack gets nothing.
            if (a.parent != null) {
                for (Act p : stack) {
                    if (p.a != a.parent) continue;
                    ShadowActivity sa = shadowOf(a.a);
                    up(p);
                    events.add("result " + sa.getResultCode() + " from " + simple(a.a.getClass().getName())
                            + " to " + simple(p.a.getClass().getName()));
                    shadowOf(p.a).receiveResult(a.req, sa.getResultCode(), sa.getResultIntent());
                }
            }
            // A pending permission request of a closing activity is dropped.
            if (permAct == a) permReq = null;
            lower(a, 0);
            events.add("closed " + simple(a.a.getClass().getName()));
        }
        return did;
    }

    private void ensureTop() {
        Act t = top();
        // Nothing is resumed while a permission dialog or another app is in front; the top stays
        // paused.
        if (t == null || permReq != null || away != null) return;
        up(t);
        // A resume is followed by idling, so work posted from onResume runs.
        if (t.state < 4) {
            t.c.resume();
            t.state = 4;
            idle();
        }
    }

    private static void up(Act a) { // a stopped activity comes back: onRestart, onStart
        // Only a stopped activity is restarted; state 3 then waits for ensureTop's resume.
        if (a.state != 2) return;
        a.c.restart();
        a.state = 3;
    }

    private static void lower(Act a, int to) {
        // Steps down one lifecycle call at a time: from 4 to 2 means pause then stop, and to 0
        // also destroys. The state never rises here, and a destroyed entry is left alone.
        if (a.state == 0) return;
        if (a.state >= 4 && to < 4) a.c.pause();
        if (a.state >= 3 && to < 3) a.c.stop();
        if (to == 0) a.c.destroy();
        a.state = Math.min(a.state, to);
    }

    private boolean checkPermission() {
        Act t = top();
        if (t == null || permReq != null) return false;
        // The top activity's last permission request; comparing it by identity with permSeen tells
        // a new request from one already handled.
        ShadowActivity.PermissionsRequest r = shadowOf(t.a).getLastRequestedPermission();
        if (r == null || permSeen.get(t.a) == r) return false;
        permSeen.put(t.a, r);
        boolean all = true;
        // When every permission is already granted, the request is answered at once with no
        // dialog; otherwise the top pauses under the dialog.
        for (String p : r.requestedPermissions) all &= app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
        permAct = t;
        permReq = r;
        if (all) answerPermission(true);
        else {
            lower(t, 3);
            events.add("permission dialog");
        }
        return true;
    }

    private void answerPermission(boolean allow) {
        String[] ps = permReq.requestedPermissions;
        int[] res = new int[ps.length];
        // Results come from checkSelfPermission after granting, so Allow grants all of them and
        // Deny leaves earlier grants granted.
        if (allow) shadowOf(app).grantPermissions(ps);
        for (int k = 0; k < ps.length; k++) {
            res[k] = app.checkSelfPermission(ps[k]);
            // After a denial the app is told to show a rationale for each permission.
            if (!allow) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ps[k], true);
        }
        Act a = permAct;
        int code = permReq.requestCode;
        // permReq is cleared before the callback, so a new request made inside it can be picked up
        // by checkPermission.
        permReq = null;
        events.add("permission " + (allow ? "allowed" : "denied"));
        a.a.onRequestPermissionsResult(code, ps, res);
        ensureTop();
    }

    private View root() {
        // Looking for a view while another app is in front fails the step with that app's
        // description.
        if (away != null) throw new AssertionError("another app is in front: " + describe(away) + " (back returns to the app)");
        Dialog d = dialog();
        // An open dialog first, then a popup, then the top activity's window.
        if (d != null) return d.getWindow().getDecorView();
        PopupWindow p = popup();
        if (p != null) return p.getContentView();
        return top() == null ? null : top().a.getWindow().getDecorView();
    }

    /** A view in the current screen (open dialog or popup first) by id name or by its visible text. */
    public View find(String target, boolean textOnly) {
        View root = root();
        if (root == null) return null;
        // A quoted target skips the id search.
        View v = textOnly ? null : byId(root, target, true);
        if (v == null) v = byText(root, target);
        if (v == null) v = scrollTo(root, target);
        return v;
    }

    private View byId(View root, String id, boolean shown) {
        // A visible view on screen wins; next any visible one, or, with shown false, any view at
        // all.
        for (View v : views(root)) if (id.equals(idName(v)) && v.isShown() && onScreen(v)) return v;
        for (View v : views(root)) if (id.equals(idName(v)) && (v.isShown() || !shown)) return v;
        return null;
    }

    private View byText(View root, String text) {
        // Passes 0 and 1 require the view to be on screen, and the even passes match exactly.
        for (int pass = 0; pass < 4; pass++) { // exact on screen, loose on screen, exact, loose
            for (View v : views(root)) {
                if (v.isShown() && (pass > 1 || onScreen(v)) && matches(v, text, pass % 2 == 0)) return v;
            }
        }
        return null;
    }

    private static boolean matches(View v, String text, boolean exact) {
        String t = v instanceof TextView ? ((TextView) v).getText().toString().trim().replaceAll("\\s+", " ") : "";
        CharSequence cd = v.getContentDescription();
        // Exact compares the collapsed text or the content description; loose compares the text
        // only, equal ignoring case or containing the target when under 80 characters, so long
        // paragraphs do not match.
        if (exact) return t.equals(text) || (cd != null && cd.toString().equals(text));
        return t.equalsIgnoreCase(text) || (t.length() < 80 && t.toLowerCase().contains(text.toLowerCase()));
    }

    /** Scrolls a list or grid to the row showing the text, as a person would, then finds it. */
    private View scrollTo(View root, String text) {
        for (View v : views(root)) {
            if (!(v instanceof AbsListView) || !v.isShown()) continue;
            AbsListView lv = (AbsListView) v;
            Adapter ad = lv.getAdapter();
            // Rows 0 to n − 1 are tried exactly, then n to 2n − 1 loosely, each row built through
            // the adapter with no recycled view. With five rows, a loose match on row 3 is found
            // at pos 8, and 8 % 5 = 3 is selected.
            for (int pos = 0; ad != null && pos < 2 * ad.getCount(); pos++) {
                boolean found = false;
                for (View x : views(ad.getView(pos % ad.getCount(), null, lv))) found |= matches(x, text, pos < ad.getCount());
                if (!found) continue;
                pos %= ad.getCount();
                // After selecting, the list is idled, measured and laid out at its current size so
                // the row's views exist, and only the list is searched.
                lv.setSelection(pos);
                idle();
                lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
                lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
                return byText(lv, text);
            }
        }
        return null;
    }

    private void click(View v) {
        // Walks up from the view: the first view with a click listener, a compound button, or a
        // clickable view that is not a list gets performClick, and a disabled one fails the step.
        // A view whose parent is a list gets an item click at its position instead, and if nothing
        // qualifies the view itself is clicked.
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            ViewParent p = x.getParent();
            if (x.hasOnClickListeners() || x instanceof CompoundButton || (x.isClickable() && !(x instanceof AdapterView))) {
                if (!x.isEnabled()) throw new AssertionError("disabled: " + x + "\n" + screen());
                x.performClick();
                return;
            }
            if (p instanceof AdapterView) {
                AdapterView<?> av = (AdapterView<?>) p;
                int pos = av.getPositionForView(x);
                av.performItemClick(x, pos, av.getItemIdAtPosition(pos));
                return;
            }
        }
        v.performClick();
    }

    /**
     * Pre-order, depth first: the root, then each child's subtree in child order.
     */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) collect(g.getChildAt(k), out);
        }
    }

    private static boolean onScreen(View v) {
        int w = v.getRootView().getWidth();
        // Only the horizontal span is tested, so pages beside a ViewPager's current one are off
        // screen; an unmeasured view or root counts as on screen.
        if (w == 0 || v.getWidth() == 0) return true;
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return xy[0] < w && xy[0] + v.getWidth() > 0;
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID || (v.getId() & 0xff000000) == 0) return null; // none, or set in code
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { return null; }
    }

    private Act top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1); }

    /** The current (top, not finishing) activity. */
    public Activity current() {
        Act t = top();
        return t == null || t.a.isFinishing() ? null : t.a;
    }

    /** The open dialog of the current screen (AlertDialog, custom Dialog or bottom sheet), or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first; a dialog counts when its context, unwrapped through ContextWrappers, is
        // the top activity or is no activity at all.
        for (int k = shown.size() - 1; k >= 0; k--) {
            Dialog d = shown.get(k);
            if (!d.isShowing()) continue;
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (!(c instanceof Activity) || (top() != null && c == top().a)) return d;
        }
        return null;
    }

    /** The last dialog shown, open or not. */
    public Dialog lastDialog() { return ShadowDialog.getLatestDialog(); }

    private PopupWindow popup() {
        // Only the latest popup is considered, and only while it is showing.
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /** The outside intent whose app is in front of the app (back returns), or null. */
    public Intent away() { return away; }

    public boolean permissionDialogOpen() { return permReq != null; }

    /** The text of the view with this id name in the current screen (open dialog first), or null. */
    public String text(String id) {
        // Hidden views are accepted; when a dialog is open and lacks the id, the activity's window
        // is searched too.
        View root = root(), v = root == null ? null : byId(root, id, false);
        if (v == null && top() != null) v = byId(top().a.getWindow().getDecorView(), id, false);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    public String toast() { return ShadowToast.getTextOfLatestToast(); }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The verification code the web service last sent (as an SMS would bring it); steps write it {code}. */
    public String code() {
        String c = "";
        // The last non-seeded user with a code, in the server's user order; empty when there is
        // none.
        for (User u : servers.web.users()) if (!u.seeded && u.code != null) c = u.code;
        return c;
    }

    /** A stored preference of the app (the file SharedPreferenceWriter keeps), as text; "" when missing. */
    public String pref(String key) {
        Object v = app.getSharedPreferences("iuv_prefs", Context.MODE_PRIVATE).getAll().get(key);
        return v == null ? "" : String.valueOf(v);
    }

    /** The screen as a person sees it, with what happened since the last print. */
    public String screen() {
        // The title names the top activity or the other app in front; the permission line lists
        // each permission's last dotted segment.
        StringBuilder sb = new StringBuilder();
        Act t = top();
        Dialog d = dialog();
        if (away != null) sb.append("=== another app: ").append(describe(away)).append(" (back returns) ===\n");
        else sb.append("=== ").append(t == null ? "(no screen: the app is closed)" : simple(t.a.getClass().getName())).append(" ===\n");
        if (t != null && away == null) {
            texts(t.a.getWindow().getDecorView(), "  ", sb);
            if (permReq != null) {
                sb.append("  dialog (system): Allow the app to use");
                for (String p : permReq.requestedPermissions) sb.append(' ').append(p.substring(p.lastIndexOf('.') + 1));
                sb.append("?  (Deny) (Allow)\n");
            }
            if (d != null) {
                sb.append("  dialog:\n");
                texts(d.getWindow().getDecorView(), "    ", sb);
            } else if (popup() != null) {
                sb.append("  popup:\n");
                texts(popup().getContentView(), "    ", sb);
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        // A toast is shown only when it differs from the one seen at the last print.
        if (toast != null && toast != lastToast) sb.append("  toast: \"").append(toast()).append("\"\n");
        return sb.toString();
    }

    private void texts(View root, String ind, StringBuilder sb) {
        for (View v : views(root)) {
            if (!v.isShown() || !onScreen(v)) continue;
            String id = idName(v), s = null;
            if (v instanceof TextView) {
                // Newlines become " / ", and text over 160 characters is cut to 157 plus an
                // ellipsis.
                String t = ((TextView) v).getText().toString().trim().replaceAll("\\s*\n\\s*", " / ");
                if (t.length() > 160) t = t.substring(0, 157) + "...";
                // Each view type has its own form: fields show «text» with the hint when empty,
                // check boxes [x] or [ ], buttons and tappable text go in parentheses, plain text
                // as is, tappable images by id or description, and selected or activated id views
                // with no text.
                if (v instanceof EditText) {
                    CharSequence hint = ((EditText) v).getHint();
                    s = "«" + t + "»" + (t.isEmpty() && hint != null ? " (" + hint + ")" : "");
                } else if (v instanceof CompoundButton) {
                    s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + t;
                } else if (v instanceof Button || (v.hasOnClickListeners() && !t.isEmpty())) {
                    s = "(" + t + ")";
                } else if (!t.isEmpty()) {
                    s = t;
                }
            } else if (v instanceof ImageView && v.hasOnClickListeners() && (id != null || v.getContentDescription() != null)) {
                s = id != null ? "(image button)" : "(" + v.getContentDescription() + ")"; // a map marker
            } else if (id != null && (v.isSelected() || v.isActivated())) {
                s = "";
            } else if (id != null && !(v instanceof AdapterView) && !hasText(v) && (inRow(v)
                    || (v instanceof ViewGroup && ((View) v.getParent()).hasOnClickListeners()))) {
                s = "(shown)"; // a mark in a list row or a tappable row, such as a tick
            }
            if (s == null) continue;
            // Suffixes mark disabled views and selected ones other than plain text views; a view
            // without an id prints "-".
            if (!v.isEnabled()) s += " (disabled)";
            if (v.isSelected() && !(v instanceof TextView && !(v instanceof CompoundButton))) s += " (selected)";
            sb.append(ind).append(id == null ? "-" : id).append(": ").append(s).append('\n');
        }
    }

    private static boolean hasText(View v) {
        // The view itself counts.
        for (View x : views(v)) if (x instanceof TextView) return true;
        return false;
    }

    private static boolean inRow(View v) {
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) if (p instanceof AdapterView) return true;
        return false;
    }

    /** Prints the screen and what happened since the last print: activities, outside intents, phones, notifications, servers. */
    /** A new user's way from the app's icon to the home screen (README's example), for the tests that start there. */
    public AppDriver signUpToHome(String number) {
        // The same script as OnboardingJobsTest's NEW_USER with the given number, plus skip on
        // SendInvite to land on the home screen.
        if (servers == null) startServers(); // a test may start them first to change the server's settings
        launch();
        for (String s : new String[] {"tap \"Allow\"", "wait 4", "tap skip_imageview_btn", "tap btn_get_started",
                "tap country_code", "tap \"United Kingdom\"", "type phone_number " + number, "tap btn_signup",
                "type name_edit Sam", "type age_edit 27", "tap female_radio", "tap done_btn",
                "type enter_verify_code {code}", "tap done_btn", "tap \"Continue\"", "tap done_btn", "tap done_btn",
                "tap skip_btn"}) step(s);
        return this;
    }

    public void print(String title) {
        // The screen is rendered before lastToast moves, so each toast is printed once.
        StringBuilder sb = new StringBuilder(title).append('\n').append(screen());
        lastToast = ShadowToast.getLatestToast();
        for (String e : events) sb.append("  * ").append(e).append('\n');
        events.clear();
        // A sound is reported once it has started and then forgotten; players not yet started wait
        // for a later print.
        for (ShadowMediaPlayer p : new ArrayList<>(sounds)) {
            if (p.getState() != ShadowMediaPlayer.State.STARTED) continue;
            sb.append("  * sound: playing ").append(p.getSourceUri()).append('\n');
            sounds.remove(p);
        }
        for (Notification n : notifications()) {
            if (!seenNotes.add(n)) continue;
            sb.append("  * notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).getHits();
        // Only hits since hitIdx; the subList's end argument also advances hitIdx.
        for (Map<String, String> h : hits.subList(Math.min(hitIdx, hits.size()), hitIdx = hits.size()))
            sb.append("  * analytics: ").append(h.get("&cd")).append(" / ").append(h.get("&ec")).append(" / ").append(h.get("&ea")).append('\n');
        Set<String> on = servers.socket.online();
        // The socket's online set is printed only when it has changed.
        if (!on.equals(online)) sb.append("  server: online on the socket: ").append(online = on).append('\n');
        List<String> lines = servers.web.printed();
        // A server log shorter than what was already printed resets the index to the start.
        if (printedIdx > lines.size()) printedIdx = 0;
        for (String l : lines.subList(printedIdx, lines.size())) sb.append("  server: ").append(l).append('\n');
        printedIdx = lines.size();
        // Events and indexes are consumed even when quiet.
        if (!quiet) System.out.print(sb.append('\n'));
    }

    private ConnectivityManager cm() { return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE); }

    private static String name(Intent i) { return i.getComponent() == null ? null : i.getComponent().getClassName(); }

    private static String simple(String cn) { return cn.substring(cn.lastIndexOf('.') + 1); }

    private static String extras(Intent i) {
        if (i.getExtras() == null || i.getExtras().isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String k : i.getExtras().keySet()) {
            String v = String.valueOf(i.getExtras().get(k));
            // Values over 40 characters are cut to 37 plus an ellipsis.
            sb.append(sb.length() == 0 ? " {" : ", ").append(k).append('=').append(v.length() > 40 ? v.substring(0, 37) + "..." : v);
        }
        return sb.append('}').toString();
    }

    static String describe(Intent i) {
        // A chooser is described by its inner intent, followed by the packages of its extra
        // initial intents.
        if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
            Intent in = i.getParcelableExtra(Intent.EXTRA_INTENT);
            StringBuilder apps = new StringBuilder();
            android.os.Parcelable[] more = i.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            for (Object o : more == null ? new Object[0] : more) apps.append(", ").append(((Intent) o).getPackage());
            return "share sheet \"" + i.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" for "
                    + (in == null ? "?" : describe(in) + apps);
        }
        StringBuilder sb = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) sb.append(' ').append(i.getData());
        if (i.getType() != null) sb.append(" type ").append(i.getType());
        CharSequence text = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text != null) sb.append(" text \"").append(text).append('"');
        if (i.getPackage() != null) sb.append(" to ").append(i.getPackage());
        else if (i.getComponent() != null) sb.append(" to ").append(i.getComponent().getPackageName());
        return sb.toString();
    }

    static List<String> words(String s) {
        List<String> w = new ArrayList<>();
        // A token is either an optional prefix joined to a quoted part, quotes dropped, or a run
        // of non-spaces: tap "United Kingdom" gives [tap, United Kingdom], and title="Hi there"
        // gives [title=Hi there].
        Matcher m = Pattern.compile("([^\\s\"]*)\"([^\"]*)\"|(\\S+)").matcher(s);
        while (m.find()) w.add(m.group(3) != null ? m.group(3) : m.group(1) + m.group(2));
        return w;
    }

    private static Map<String, String> pairs(List<String> w, int from) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String p : w.subList(from, w.size())) {
            int eq = p.indexOf('=');
            // Tokens without '=', or starting with it, are ignored.
            if (eq > 0) m.put(p.substring(0, eq), p.substring(eq + 1));
        }
        return m;
    }

    /**
     * Strips quotes only when they enclose the whole string.
     */
    private static String unquote(String s) { return s.matches("\".*\"") ? s.substring(1, s.length() - 1) : s; }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private static Class<?> load(String name) {
        // A null name, or one that cannot be loaded, gives null.
        try { return name == null ? null : Class.forName(name); } catch (ClassNotFoundException e) { return null; }
    }
}
