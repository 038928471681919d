// The host's part of the start command, not a test: Robolectric stands in for the Android device.
// It starts the Drive stand-in and points the app at it, copies the files named by -Dpush into the
// device's recordings folder, builds the application and the app's services (binding screens to
// them and handing them their commands, as the system does), starts one activity (the manifest's launcher, or the class given as the first argument,
// with an optional data URI and key=value string extras), draws the screen into
// target/screen.png and prints the title and the texts shown.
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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ls.iris.apps.recorder.ServiceHost;
import com.ls.iris.standins.drive.DriveServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Launcher {

    public static void main(String[] args) {
        // The test class runs in Robolectric's own class loader, so the arguments cross as a property
        System.setProperty("launcher.args", String.join("\n", args));
        // The app's Drive client talks to the Drive stand-in on this machine
        DriveServer drive = DriveServer.start();
        System.setProperty("recorder.drive.rootUrl", drive.rootUrl());
        Result result = JUnitCore.runClasses(Start.class);
        drive.close();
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
            // Files pushed to the device's storage, as with adb push, land in the recordings folder
            for (String push : System.getProperty("launcher.push", "").split(",")) {
                if (!push.isEmpty()) {
                    File pushed = new File(android.os.Environment.getExternalStorageDirectory(), "Recordings/" + new File(push).getName());
                    pushed.getParentFile().mkdirs();
                    Files.copy(new File(push).toPath(), pushed.toPath());
                    // The device's media framework knows a pushed WAV's length from its header
                    byte[] header = Arrays.copyOf(Files.readAllBytes(pushed.toPath()), 44);
                    ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int byteRate = wav.getInt(28);
                    int duration = byteRate > 0 ? (int) ((pushed.length() - 44) * 1000 / byteRate) : 0;
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pushed.toURI().toString()), new ShadowMediaPlayer.MediaInfo(duration, 0));
                    ShadowMediaMetadataRetriever.addMetadata(pushed.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
                }
            }
            // As the system does, screens that bind to the app's services get their binders
            Map<String, Service> services = new HashMap<>();
            for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                bind(services, Class.forName(service.name).asSubclass(Service.class));
            }
            Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (!System.getProperty("launcher.push", "").isEmpty() && !intent.getComponent().equals(home.getComponent())) {
                // The user opens the app first, which finds the pushed files
                Robolectric.buildActivity(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home).setup();
                deliverCommands(services);
            }
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            deliverCommands(services);
            // Let the screen lay out what it loaded
            activity.findViewById(android.R.id.content).requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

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

        private static void bind(Map<String, Service> services, Class<? extends Service> serviceClass) {
            Service instance = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), instance);
            ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), serviceClass);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(name), name, instance.onBind(new Intent()));
        }

        /**
         * Started services get their commands, for a while.
         */
        private static void deliverCommands(Map<String, Service> services) throws Exception {
            for (int round = 0; round < 50; round++) {
                int startId = round + 1;
                ServiceHost.runStartedServices(command -> {
                    Service service = services.get(command.getComponent().getClassName());
                    if (service != null && command.getAction() != null) {
                        service.onStartCommand(command, 0, startId);
                        if (shadowOf(service).isStoppedBySelf()) {
                            // A service that stopped itself is gone; the next command starts a new one
                            service.onDestroy();
                            bind(services, service.getClass());
                        }
                    }
                });
                Thread.sleep(20);
            }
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
