/*
 * Runs the whole app once, with its inputs taken from system properties and its outcome printed to
 * standard output. The order matters: radio values are set before the launch so the screen reads
 * them, and a tap only records a service request that runServices then carries out. An optional
 * radio state is delivered to the running service, and the notification it leaves is printed.
 * Finally the screen is destroyed and launched again, to show whether the saved tick makes it ask
 * for the service once more.
 */
package com.talritra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Runs the app: not a test, but run by `mvn -q test -Dtest=RunApp -D...` (see README). Robolectric
 * hosts the app; this class plays the phone (its radio state from system properties), Android
 * (launching the screen, running the services the app asks for) and the user (the checkbox).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication android = shadowOf(app);
    /**
     * Maps a service class name to its controller. Insertion order is kept, so the printed key set
     * lists services in the order they were first started.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager radio = shadowOf(telephony);
        // Each radio value changes only when its property is given. network and phone must be
        // integers, such as TelephonyManager's constants. roaming counts as true only for the text
        // "true", in any case.
        if (System.getProperty("operator") != null) radio.setSimOperatorName(System.getProperty("operator"));
        if (System.getProperty("network") != null) radio.setNetworkType(Integer.getInteger("network"));
        if (System.getProperty("phone") != null) radio.setPhoneType(Integer.getInteger("phone"));
        if (System.getProperty("roaming") != null) radio.setIsNetworkRoaming(Boolean.getBoolean("roaming"));

        ActivityController<? extends Activity> screen = launch();
        CheckBox box = (CheckBox) screen.get().findViewById(R.id.checkBox1);
        String notify = System.getProperty("notify");
        // Taps only when notify differs from the box's current state. For example, notify=true on
        // an already ticked box does nothing.
        if (notify != null && box.isChecked() != Boolean.parseBoolean(notify)) {
            System.out.println("user taps the checkbox");
            box.performClick();
        }
        // Must come after the tap, since the click only queues the start or stop request.
        runServices();
        System.out.println("services running: " + running.keySet());

        String service = System.getProperty("service");
        if (service != null) {
            ServiceState state = new ServiceState();
            // Any value other than "in" counts as out of service.
            state.setState("in".equals(service) ? ServiceState.STATE_IN_SERVICE : ServiceState.STATE_OUT_OF_SERVICE);
            System.out.println("radio: " + ("in".equals(service) ? "in service" : "out of service"));
            radio.setServiceState(state);
            printNotification();
        }

        System.out.println("activity stops; app opened again");
        screen.pause().stop().destroy();
        screen = launch();
        // Peek leaves the relaunch's request queued, so it is reported but never run.
        System.out.println("asked for the service again: " + (android.peekNextStartedService() != null));
    }

    /** Opens the activity the manifest names as MAIN/LAUNCHER, as the launcher does, and prints it. */
    private ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(main, intent).setup();
        Activity activity = screen.get();
        // Prints each view under its resource entry name, in this fixed order.
        for (int id : new int[] {R.id.header, R.id.operator_name, R.id.network_type, R.id.speed, R.id.phoneType, R.id.onRoaming}) {
            TextView view = (TextView) activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
        CheckBox box = (CheckBox) activity.findViewById(R.id.checkBox1);
        System.out.println("checkBox1: [" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
        return screen;
    }

    /** Runs each service the app asked to start, and destroys each it asked to stop. */
    private void runServices() throws Exception {
        // Drains the queue of start requests. A second request for a service already in the map is
        // sent as another startCommand to the same instance, as Android does.
        for (Intent intent; (intent = android.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, service);
            }
            // The start id passed is the number of services in the map at that moment.
            service.startCommand(0, running.size());
        }
        for (Intent intent; (intent = android.getNextStoppedService()) != null; ) {
            // A stop for a service that was never run here finds no controller and is ignored.
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
    }

    private void printNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads id 1, the id the app posts under.
        Notification shown = shadowOf(manager).getNotification(1);
        if (shown == null) {
            System.out.println("notification 1: none");
            return;
        }
        // Here the ongoing flag is tested with a mask, so other flags may be set too.
        System.out.println("notification 1: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT)
                + ", icon " + app.getResources().getResourceEntryName(shown.getSmallIcon().getResId())
                + ", ongoing " + ((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                + ", tap opens " + shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
