/*
 * Checks the app's status screen, its checkbox and the phone-state service against Robolectric
 * shadows that stand in for the radio, the system's service bookkeeping and the notification
 * shade. Each test first sets radio values on the shadow and then builds the screen, because the
 * screen reads them while it is being built. Robolectric only records service starts and stops, so
 * tests that need the running service take the recorded intent and drive the service lifecycle
 * themselves. Radio changes then reach the service through deliver, and the outcome is read back
 * from the shade.
 */
package com.talritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/** What the app does, with Robolectric's shadows as the phone, its radio and the notification shade. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Robolectric gives each test a fresh application, so setUp fills these four again before
     * every test.
     */
    private Application app;
    private ShadowTelephonyManager radio;
    private ShadowApplication android;
    private ShadowNotificationManager shade;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The cast selects the shadowOf overload that returns the telephony shadow. It is the same
        // manager the app looks up, so values set here are what the app reads.
        radio = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        android = shadowOf(app);
        shade = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Returns the view's displayed text as a String, so assertEquals can compare it with a plain
     * literal.
     */
    private static String text(MyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CheckBox checkBox(ActivityController<MyActivity> screen) {
        return (CheckBox) screen.get().findViewById(R.id.checkBox1);
    }

    /** Ticks the screen's box and runs the service it asked for, as Android would. */
    private ServiceController<PhoneStateService> startServiceFromCheckBox(CheckBox box) {
        box.performClick();
        Intent started = android.getNextStartedService();
        return Robolectric.buildService(PhoneStateService.class, started).create().startCommand(0, 1);
    }

    /**
     * setup takes the activity through create, start and resume, so the screen has already read
     * the radio when this returns.
     */
    private static ActivityController<MyActivity> screen() {
        return Robolectric.buildActivity(MyActivity.class).setup();
    }

    private CheckBox openScreen() {
        return checkBox(screen());
    }

    /**
     * The tests rely on the shadow passing this state to any listener the service has registered;
     * nothing here calls the service directly.
     */
    private void deliver(int state) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        radio.setServiceState(serviceState);
    }

    /**
     * With LTE the screen is expected to show "LTE" and "100 Mbps". Roaming set to true must show
     * "Roaming ON".
     */
    @Test
    public void statusScreenShowsOperatorNetworkPhoneTypeAndRoaming() {
        radio.setSimOperatorName("Vodafone");
        radio.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        radio.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        radio.setIsNetworkRoaming(true);
        ActivityController<MyActivity> controller = screen();
        MyActivity screen = controller.get();
        assertEquals("Vodafone", text(screen, R.id.operator_name));
        assertEquals("LTE", text(screen, R.id.network_type));
        assertEquals("100 Mbps", text(screen, R.id.speed));
        assertEquals("GSM", text(screen, R.id.phoneType));
        assertEquals("Roaming ON", text(screen, R.id.onRoaming));
        assertEquals(app.getString(R.string.start_notify), checkBox(controller).getText().toString());
    }

    /**
     * Roaming is never set here, so its default of false must show "Roaming OFF".
     */
    @Test
    public void unlistedNetworkCodeClearsTypeAndSpeedAndRoamingOff() {
        radio.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        radio.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        ActivityController<MyActivity> screen = screen();
        assertEquals("473.6 Kbps", text(screen.get(), R.id.speed));
        assertEquals("CDMA", text(screen.get(), R.id.phoneType));
        assertEquals("Roaming OFF", text(screen.get(), R.id.onRoaming));

        // After the restart the screen reads the radio again. UMTS blanks both type and speed,
        // while PHONE_TYPE_NONE leaves the earlier "CDMA" text in place.
        radio.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        radio.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.pause().stop().restart().start();
        assertEquals("", text(screen.get(), R.id.network_type));
        assertEquals("", text(screen.get(), R.id.speed));
        assertEquals("CDMA", text(screen.get(), R.id.phoneType));
    }

    @Test
    public void tickingStartsTheServiceAndUntickingStopsIt() {
        CheckBox box = openScreen();
        // An unticked box on opening must not ask for the service.
        assertNull(android.getNextStartedService());
        box.performClick();
        assertEquals(PhoneStateService.class.getName(), android.getNextStartedService().getComponent().getClassName());
        box.performClick();
        assertEquals(PhoneStateService.class.getName(), android.getNextStoppedService().getComponent().getClassName());
    }

    /**
     * The tick is kept across a destroyed activity: the next screen comes up ticked and asks to
     * start the service again.
     */
    @Test
    public void choiceSurvivesStopAndRestoredTickStartsTheServiceAgain() {
        ActivityController<MyActivity> first = screen();
        checkBox(first).performClick();
        // Clears the start request from the first click, so the next check sees only what the
        // second screen asked for.
        android.clearStartedServices();
        first.pause().stop().destroy();

        ActivityController<MyActivity> second = screen();
        assertTrue(checkBox(second).isChecked());
        assertEquals(PhoneStateService.class.getName(), android.getNextStartedService().getComponent().getClassName());

        checkBox(second).performClick();
        second.pause().stop().destroy();
        // Clears again, so the null check below reflects only the third screen, which must come up
        // unticked.
        android.clearStartedServices();
        assertFalse(openScreen().isChecked());
        assertNull(android.getNextStartedService());
    }

    @Test
    public void inServicePostsOngoingNotificationAndOutOfServiceOrUnlistedTypeRemovesIt() {
        radio.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        startServiceFromCheckBox(openScreen());
        deliver(ServiceState.STATE_IN_SERVICE);
        // The service posts under id 1. Title, text and icon all follow the LTE network type.
        Notification posted = shade.getNotification(1);
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(" LTE(4G)"));
        assertEquals("100 Mbps", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.nify_notification_4g, posted.getSmallIcon().getResId());
        // Equality, not a bit test: the ongoing flag must be the only flag set.
        assertEquals(Notification.FLAG_ONGOING_EVENT, posted.flags);

        deliver(ServiceState.STATE_OUT_OF_SERVICE);
        assertNull(shade.getNotification(1));

        // Coming back into service posts again, but an in-service state with UMTS removes the
        // notification instead.
        deliver(ServiceState.STATE_IN_SERVICE);
        assertNotNull(shade.getNotification(1));
        radio.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        deliver(ServiceState.STATE_IN_SERVICE);
        assertNull(shade.getNotification(1));
    }

    @Test
    public void stoppedServiceRemovesNotificationAndStopsListening() {
        radio.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        CheckBox box = openScreen();
        ServiceController<PhoneStateService> service = startServiceFromCheckBox(box);
        deliver(ServiceState.STATE_IN_SERVICE);
        assertEquals(R.drawable.notificationiconedge, shade.getNotification(1).getSmallIcon().getResId());
        // Unticking only records the stop request; service.destroy() below plays Android's part,
        // and it is the destroy that must clear the notification.
        box.performClick();
        assertEquals(PhoneStateService.class.getName(), android.getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(shade.getNotification(1));
        deliver(ServiceState.STATE_IN_SERVICE);
        // A size of 0 after a fresh in-service state shows the destroyed service no longer reacts
        // to radio changes.
        assertEquals(0, shade.size());
    }

    @Test
    public void tappingTheNotificationOpensTheScreen() {
        radio.setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
        startServiceFromCheckBox(openScreen());
        deliver(ServiceState.STATE_IN_SERVICE);
        // getSavedIntent unwraps the PendingIntent, so the test can see which component a tap
        // would open.
        Intent opened = shadowOf(shade.getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MyActivity.class.getName(), opened.getComponent().getClassName());
    }
}
