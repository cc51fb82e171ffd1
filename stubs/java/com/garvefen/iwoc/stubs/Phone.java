/*
 * Runs the app under Robolectric as a single JUnit test and drives it as a phone and its user
 * would. main passes the arguments in through a system property. The test restores saved app data,
 * starts the cloud server on the firmware folder and adds devices. It then launches the launcher
 * activity and applies taps, waits and back presses in argument order. Time passes only through
 * step, which advances the main looper, answers permission requests, follows started activities
 * and prints screens that changed.
 */
package com.garvefen.iwoc.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: plays the phone's part under Robolectric, the host that stands in for Android,
 * and no more. It starts the cloud stand-in on a firmware folder and points the app at it, puts
 * stand-in devices in range, launches the launcher activity, answers permission prompts as the user
 * would, does the user's taps, and prints what the screens show as the app goes on. It keeps the
 * app's data between starts in target/phone.
 *
 * Arguments: FOLDER [ADDRESS,NAME,RSSI,VERSION ...] [offline] [development] [deny] then, in order,
 * tap=TEXT (taps what shows TEXT, waiting for it), wait=SECONDS, back.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    private static final long STEP_MILLIS = 100;
    private static final long TAP_WAIT_MILLIS = 60_000;
    private static final File STORAGE = new File("target/phone");

    /**
     * The app's io work runs here, so that the phone's clock moves on only once it is done.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> mController;
    private ShadowActivity.PermissionsRequest mAnsweredRequest;
    private boolean mAllowing = true;
    private boolean mPrinting;
    private String mPrintedScreen = "";
    private int mPrintedLogs;

    public Phone() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(IO));
    }

    public static void main(String[] args) {
        System.setProperty("phone.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        List<String> args = Arrays.asList(System.getProperty("phone.args", "stubs/firmware").split("\n"));
        File folder = new File(args.get(0));
        copy(STORAGE.toPath(), mApplication.getDataDir().toPath());
        CloudServer cloud = new CloudServer(folder);
        System.setProperty("iwoc.cloud.url", cloud.getUrl());
        mPrinting = true;
        for (String arg : args.subList(1, args.size())) {
            String[] device = arg.split(",");
            if (device.length == 4) {
                new IwocDevice(device[0], device[1], Integer.parseInt(device[2]), device[3], folder);
            } else if (arg.equals("offline")) {
                goOffline();
            } else if (arg.equals("development")) {
                System.setProperty("iwoc.flavor", "development");
            } else if (arg.equals("deny")) {
                setAllowingPermissions(false);
            }
        }
        launch();
        run(2000);
        for (String arg : args) {
            if (arg.startsWith("tap=")) {
                System.out.println("> tap " + arg.substring(4));
                if (!waitFor(TAP_WAIT_MILLIS, () -> tap(arg.substring(4)))) {
                    System.out.println("  nothing shows " + arg.substring(4));
                }
            } else if (arg.startsWith("wait=")) {
                run(Long.parseLong(arg.substring(5)) * 1000);
            } else if (arg.equals("back")) {
                System.out.println("> back");
                getActivity().onBackPressed();
            }
        }
        run(5000);
        cloud.stop();
        copy(mApplication.getDataDir().toPath(), STORAGE.toPath());
    }

    /**
     * The phone keeps the app's data between starts.
     */
    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public void goOffline() {
        shadowOf((ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * What the phone's user chooses at a permission prompt.
     */
    public void setAllowingPermissions(boolean allowing) {
        mAllowing = allowing;
    }

    /**
     * Bluetooth is on, and the launcher activity starts.
     */
    public Activity launch() throws ClassNotFoundException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mController = open(mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName()));
        return getActivity();
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    public Activity getActivity() {
        return mController.get();
    }

    /**
     * Lets the phone's time pass while the user does nothing.
     */
    public void run(long millis) {
        for (long time = 0; time < millis; time += STEP_MILLIS) {
            step();
        }
    }

    /**
     * Lets time pass until the condition holds; false if it does not within the time given.
     */
    public boolean waitFor(long millis, BooleanSupplier condition) {
        for (long time = 0; time < millis; time += STEP_MILLIS) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step();
        }
        return condition.getAsBoolean();
    }

    /**
     * Unlike a real phone, the clock moves only here, 100 ms per step. Between moves it waits for
     * io work to finish, with up to about 2000 one-millisecond sleeps, so that io work takes no
     * phone time.
     */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        try {
            Thread.sleep(5);
            for (int wait = 0; IO.getActiveCount() > 0 && wait < 2000; wait++) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (mController == null) {
            return;
        }
        Intent started = shadowOf(mApplication).getNextStartedActivity();
        if (started != null) {
            startActivity(started);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(getActivity()).getLastRequestedPermission();
        if (request != null && request != mAnsweredRequest) {
            mAnsweredRequest = request;
            answerPermissionRequest(request);
        }
        if (mPrinting) {
            print();
        }
    }

    /**
     * Unlike Android, there is no back stack. Only activities of the app's own package open, and
     * others are just printed. The previous controller is also dropped, so when the new activity
     * finishes, the one beneath it is not resumed.
     */
    private void startActivity(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(mApplication.getPackageName())) {
            if (mPrinting) {
                System.out.println("* opens " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
            }
            return;
        }
        Activity previous = getActivity();
        try {
            mController.pause().stop();
            if (previous.isFinishing()) {
                mController.destroy();
            }
            mController = open(intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A phone's user answers each prompt, but here every permission in a request gets the one
     * answer set by setAllowingPermissions. When that answer is to allow, the permissions are also
     * granted to the application.
     */
    private void answerPermissionRequest(ShadowActivity.PermissionsRequest request) {
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, mAllowing ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (mAllowing) {
            shadowOf(mApplication).grantPermissions(request.requestedPermissions);
        }
        if (mPrinting) {
            System.out.println("* " + (mAllowing ? "allows " : "denies ") + String.join(", ", request.requestedPermissions));
        }
        getActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Taps the first view on screen, in a dialog first, that shows this text, or the clickable view
     * that holds it; false when none is there.
     */
    public boolean tap(String text) {
        for (View root : roots()) {
            View view = find(root, text);
            while (view != null && !view.isClickable()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view != null && view.isEnabled()) {
                view.performClick();
                return true;
            }
        }
        return false;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(getActivity().getWindow().getDecorView());
        return roots;
    }

    /**
     * What the screen shows: a line a text, a row of a list on one line, [a button], <an image>.
     */
    public String screen() {
        List<String> lines = new ArrayList<>();
        for (View root : roots()) {
            lines.add(root == getActivity().getWindow().getDecorView() ? "= " + getActivity().getClass().getSimpleName() : "= dialog");
            describe(root, lines);
        }
        return String.join("\n", lines);
    }

    private void describe(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            lines.add("[" + ((Button) view).getText() + (view.isEnabled() ? "]" : " (disabled)]"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String icons = "";
            for (Drawable drawable : ((TextView) view).getCompoundDrawables()) {
                icons += drawable == null ? "" : " <" + name(drawable) + ">";
            }
            lines.add(((TextView) view).getText() + icons);
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            lines.add("<" + name(((ImageView) view).getDrawable()) + ">");
        } else if (view instanceof ProgressBar) {
            ProgressBar progress = (ProgressBar) view;
            lines.add(progress.isIndeterminate() ? "(working)" : "(" + progress.getProgress() + " %)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (view instanceof RecyclerView) {
                    List<String> row = new ArrayList<>();
                    describe(((ViewGroup) view).getChildAt(i), row);
                    lines.add("  " + String.join(" | ", row));
                } else {
                    describe(((ViewGroup) view).getChildAt(i), lines);
                }
            }
        }
    }

    private String name(Drawable drawable) {
        int id = shadowOf(drawable).getCreatedFromResId();
        return id > 0 ? mApplication.getResources().getResourceEntryName(id) : "image";
    }

    private void print() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirmwareDownloadManager");
        for (; mPrintedLogs < logs.size(); mPrintedLogs++) {
            if (logs.get(mPrintedLogs).msg.contains("emit status")) {
                System.out.println("  log: " + logs.get(mPrintedLogs).msg);
            }
        }
        String screen = screen();
        if (!screen.equals(mPrintedScreen)) {
            mPrintedScreen = screen;
            System.out.printf("%n--- %.1f s%n%s%n", android.os.SystemClock.uptimeMillis() / 1000.0, screen);
        }
    }
}
