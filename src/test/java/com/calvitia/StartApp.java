package com.calvitia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.calvitia.corepositioning.cppObjects.swig.LicenceStatus;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.positioning.CoreApi;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.ui.CalvitiaMapUiApiProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The README's start command: the app in its host. It starts the stub backend on this machine,
 * lets Robolectric create the manifest's application and launch its launcher activity as Android
 * would, answers the permission prompts as a user who grants them, lets the main looper run until
 * the licence check has answered and the screen settles, then prints the texts on screen and the
 * SDK's licence status (the activity shows no error), and writes a screenshot to target/.
 *
 * <pre>mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    public static final File SCREENSHOT = new File("target/screenshot.png");

    @Test
    public void start() throws Exception {
        StubServer server = SdkTestSupport.startServer();
        try {
            ActivityController<? extends Activity> launched = launch(null);
            settle(launched.get(), () -> licenceStatus(launched.get()) != null);
            settle(launched.get(), null);
            List<String> texts = texts(launched.get());
            System.out.println("On screen:" + (texts.isEmpty() ? " no text" : ""));
            for (String text : texts) {
                System.out.println("  " + text);
            }
            System.out.println("Licence status: " + licenceStatus(launched.get()));
            System.out.println("Screenshot: " + screenshot(launched.get()).getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Launches the app's launcher activity from its launch intent (with the extras, if any), with
     * the SDK's service hosted.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch(Bundle extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Launches the activity with the intent, with the SDK's service hosted, on a phone with location switched on. */
    public static <A extends Activity> ActivityController<A> launch(Class<A> activity, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.hostForegroundService();
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /**
     * The licence status of the SDK under the activity's map UI, from its core's licence manager,
     * with the status's message ("ERR_INCORRECT_LICENCE_FILE: …"); null until the check answers.
     */
    public static String licenceStatus(Activity activity) {
        CoreApi.LicenceManager licence = ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi()
                .getMapApi().getCoreApi().licenceManager();
        LicenceStatus status = licence.getLicenceStatus();
        return status == null ? null : status + ": " + licence.getLicenceStatusCode(status);
    }

    /**
     * Runs the main looper, accepting the permission disclosure and granting the permissions asked
     * for, until the condition holds (or, without one, until the texts on screen have stayed the
     * same for two seconds), for at most 30 s.
     */
    public static void settle(Activity activity, BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        List<String> last = null;
        ShadowActivity.PermissionsRequest answered = null;
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 30000;
        while (System.currentTimeMillis() < end && (done == null || !done.getAsBoolean())) {
            // Android's clock (which Robolectric holds still) moves on as real time passes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            DialogFragment disclosure = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentByTag("PermissionDisclosureDialogFragment");
            if (disclosure != null && disclosure.getDialog() != null && disclosure.getDialog().isShowing()) {
                System.out.println("User: accepts the permission disclosure");
                ((AlertDialog) disclosure.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                continue;
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println("User: grants " + String.join(", ", request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                continue;
            }
            List<String> now = texts(activity);
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (done == null && System.currentTimeMillis() - stableSince > 2000) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the shown views of the activity's window and of a shown dialog, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    /** The texts of the shown text views under the view, in view order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view == null || !view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the activity's window into target/screenshot.png. */
    public static File screenshot(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENSHOT.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(SCREENSHOT)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return SCREENSHOT;
    }
}
