// The host's part of the start command, not a test: Robolectric stands in for the Android device.
// It builds the application and the app's services (binding screens to them, as the system does),
// starts one activity (the manifest's launcher, or the class given as the first argument, with an
// optional data URI and key=value string extras), draws the screen into target/screen.png and
// prints the title and the texts shown.
package com.ls.iris.host;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

public final class Launcher {

    public static void main(String[] args) {
        // The test class runs in Robolectric's own class loader, so the arguments cross as a property
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {

        @Test
        public void start() throws Exception {
            String[] arguments = System.getProperty("launcher.args", "").split("\n");
            Context app = RuntimeEnvironment.getApplication();
            Intent intent;
            if (arguments.length > 0 && !arguments[0].isEmpty()) {
                intent = new Intent().setClassName(app, arguments[0]);
            } else {
                intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                if (intent == null) {
                    throw new IllegalStateException("The manifest names no launcher activity");
                }
            }
            if (arguments.length > 1 && !arguments[1].isEmpty()) {
                intent.setData(Uri.parse(arguments[1]));
            }
            for (int i = 2; i < arguments.length; i++) {
                String[] extra = arguments[i].split("=", 2);
                intent.putExtra(extra[0], extra.length > 1 ? extra[1] : "");
            }
            // As the system does, screens that bind to the app's services get their binders
            for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Service instance = Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class)).create().get();
                ComponentName name = new ComponentName(app, service.name);
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(name), name, instance.onBind(new Intent()));
            }
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
            System.out.println("Title: " + activity.getTitle());
            printTexts(screen);
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("Text: " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
