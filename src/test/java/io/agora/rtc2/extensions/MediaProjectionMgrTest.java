/*
 * Robolectric tests drive MediaProjectionMgr through its consent flow: requestPermission starts a
 * helper activity, the helper asks for screen-capture consent, and the answer either binds
 * LocalScreenSharingService and hands a projection to the request listener or hands out null. The
 * listeners write into shared lists (projections, configurations with their thread names, capture
 * actions), which each test reads after driving the flow through ScreenCaptureHost. setUp must run
 * before any manager is built, because the constructor throws without a context. tearDown disposes
 * the manager and resets the static listener, factory and context, so each test starts from
 * setUp's state.
 */
package io.agora.rtc2.extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;

import io.agora.base.internal.ContextUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaProjectionMgrTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every projection the request listener got, in order; a null entry means the consent was
     * cancelled.
     */
    private final List<MediaProjection> projections = new ArrayList<>();
    private final List<Configuration> configs = new ArrayList<>();
    /**
     * Name of the thread each configuration callback ran on, index-aligned with configs.
     */
    private final List<String> configThreads = new ArrayList<>();
    /**
     * Records "request" and "dispose" from the static action listener in call order.
     */
    private final List<String> actions = new ArrayList<>();
    // held here because the manager holds its listeners weakly
    private final MediaProjectionMgr.RequestListener requestListener = projections::add;
    private final MediaProjectionMgr.ConfigurationChangedListener configListener = config -> {
        configs.add(config);
        configThreads.add(Thread.currentThread().getName());
    };
    /**
     * Built by each test; tearDown disposes it unless the test already disposed it and set it to
     * null.
     */
    private MediaProjectionMgr mgr;

    @Before
    public void setUp() {
        // Must come before any manager is built; managerNeedsTheContext shows the constructor
        // throws IllegalStateException when the context is null.
        ContextUtils.initialize(app);
        // The action listener is static, not tied to a manager, so it is set for every test and
        // cleared in tearDown.
        MediaProjectionMgr.setCaptureActionListener(new MediaProjectionMgr.ScreenCaptureActionListener() {
            public void screenCaptureRequest() { actions.add("request"); }
            public void dispose() { actions.add("dispose"); }
        });
    }

    @After
    public void tearDown() {
        // Null when a test built no manager or disposed it itself, as disposeReleasesEverything
        // does.
        if (mgr != null)
            mgr.dispose();
        // Resets the static listener, factory and context so no later test sees this test's
        // values.
        MediaProjectionMgr.setCaptureActionListener(null);
        MediaProjectionMgr.setConfigFactory(null);
        ContextUtils.initialize(null);
    }

    /** Makes a manager and runs the flow up to the helper activity asking for consent. */
    private Activity requestConsent() {
        mgr = new MediaProjectionMgr(requestListener, configListener);
        mgr.requestPermission();
        // Takes the activity start recorded on the application, which requestPermission must have
        // made, and builds the helper from that intent.
        return ScreenCaptureHost.createAssistant(shadowOf(app).getNextStartedActivity());
    }

    /** Runs the whole flow with RESULT_OK and a token; the service is bound when it returns. */
    private ServiceController<MediaProjectionMgr.LocalScreenSharingService> grantProjection() {
        Activity assistant = requestConsent();
        // The service has to be registered before consent is answered, because ScreenCaptureHost
        // hands its binder only to the next bindService.
        ServiceController<MediaProjectionMgr.LocalScreenSharingService> service = ScreenCaptureHost.service();
        ScreenCaptureHost.answerConsent(assistant, Activity.RESULT_OK, ScreenCaptureHost.projectionToken());
        return service;
    }

    @Test
    public void requestPermissionStartsTheHelperActivityOnce() {
        mgr = new MediaProjectionMgr(requestListener, configListener);
        mgr.requestPermission();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaProjectionMgr.LocalScreenCaptureAssistantActivity.class.getName(),
                started.getComponent().getClassName());
        // The start comes from the application context rather than an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        mgr.requestPermission();
        // While the first request is pending, a second call starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void managerNeedsTheContext() {
        // Overrides the context set in setUp, so the constructor finds none.
        ContextUtils.initialize(null);
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> new MediaProjectionMgr(requestListener, configListener));
        assertEquals("context null", e.getMessage());
    }

    @Test
    public void helperActivityAsksForConsent() {
        Activity assistant = requestConsent();
        // The helper asks under its own request code; resultForAnotherRequestBindsNothing relies
        // on results under any other code being ignored.
        assertEquals(MediaProjectionMgr.LocalScreenCaptureAssistantActivity.MEDIA_PROJECTION_REQUEST_CODE,
                shadowOf(assistant).peekNextStartedActivityForResult().requestCode);
        assertEquals(List.of("request"), actions);
    }

    @Test
    public void helperActivityWithoutManagerFinishes() {
        // A bare intent, unlike the one requestPermission starts: the helper must finish at once
        // and must not ask for consent.
        Activity assistant = ScreenCaptureHost.createAssistant(new Intent());
        assertTrue(assistant.isFinishing());
        assertNull(shadowOf(assistant).peekNextStartedActivityForResult());
    }

    @Test
    public void grantedConsentHandsOutProjection() {
        grantProjection();
        assertEquals(1, projections.size());
        assertNotNull(projections.get(0));
        // The manager itself is the ServiceConnection, so after the grant it is the only bound
        // connection.
        assertEquals(List.of(mgr), shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void secondConsentWhileBoundRebindsOnce() {
        grantProjection();
        mgr.requestPermission();
        Activity assistant = ScreenCaptureHost.createAssistant(shadowOf(app).getNextStartedActivity());
        ScreenCaptureHost.answerConsent(assistant, Activity.RESULT_OK, ScreenCaptureHost.projectionToken());
        assertEquals(2, projections.size());
        assertNotNull(projections.get(1));
        // Android calls no second onServiceConnected for a connection bound twice; Robolectric does,
        // so the test checks that the first binding was released
        assertEquals(List.of(mgr), shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void cancelledConsentHandsOutNull() {
        Activity assistant = requestConsent();
        ScreenCaptureHost.service();
        // No token comes with RESULT_CANCELED, yet the listener is still called once, with null.
        ScreenCaptureHost.answerConsent(assistant, Activity.RESULT_CANCELED, null);
        assertTrue(assistant.isFinishing());
        assertEquals(1, projections.size());
        assertNull(projections.get(0));
    }

    @Test
    public void resultForAnotherRequestBindsNothing() {
        MediaProjectionMgr.LocalScreenCaptureAssistantActivity assistant =
                (MediaProjectionMgr.LocalScreenCaptureAssistantActivity) requestConsent();
        // Request code 7 is not MEDIA_PROJECTION_REQUEST_CODE. No service is registered here, so
        // the empty list of bound connections shows that bindService was never called.
        assistant.onActivityResult(7, Activity.RESULT_OK, ScreenCaptureHost.projectionToken());
        assertTrue(assistant.isFinishing());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void boundServiceShowsTheFactoryNotification() {
        Notification notification = new Notification.Builder(app, "ch").build();
        // Set before the grant, so it is in place when the bound service picks its foreground
        // notification.
        MediaProjectionMgr.setConfigFactory(() -> notification);
        ServiceController<MediaProjectionMgr.LocalScreenSharingService> service = grantProjection();
        assertSame(notification, shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void boundServiceShowsTheDefaultNotification() {
        ServiceController<MediaProjectionMgr.LocalScreenSharingService> service = grantProjection();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Without a factory, the service falls back to a notification on "dummy_channel_id" and
        // creates that channel.
        assertEquals("dummy_channel_id", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("dummy_channel_id"));
    }

    @Test
    public void configurationChangesAreForwardedThenCheckedAgain() {
        mgr = new MediaProjectionMgr(requestListener, configListener);
        // Runs garbage collection to show that the listeners survive through this test's own
        // fields despite the manager's weak references.
        System.gc();
        ServiceController<MediaProjectionMgr.LocalScreenSharingService> service = ScreenCaptureHost.service();
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Both the service and the application forward the change at once, giving two entries
        // before any idling.
        service.get().onConfigurationChanged(landscape);
        app.onConfigurationChanged(landscape);
        assertEquals(List.of(landscape, landscape), configs);
        // Each forwarded change is followed within 200 ms by a recheck on the ScreenCapture
        // thread, so 2 + 2 = 4 entries; the last one equals a blank Configuration.
        ScreenCaptureHost.idleScreenCaptureThread(Duration.ofMillis(200));
        assertEquals(4, configs.size());
        assertEquals(new Configuration(), configs.get(3));
        assertEquals("ScreenCapture", configThreads.get(3));

        // Destroying the service ends forwarding even of application changes, so the count stays
        // at 4 though the manager is not disposed.
        service.destroy();
        app.onConfigurationChanged(landscape);
        assertEquals(4, configs.size());
    }

    @Test
    public void disposeReleasesEverything() throws InterruptedException {
        ServiceController<MediaProjectionMgr.LocalScreenSharingService> service = grantProjection();
        System.gc();
        Thread screenCapture = null;
        // Finds the manager's live "ScreenCapture" thread so the test can wait for it to end after
        // dispose.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("ScreenCapture") && thread.isAlive())
                screenCapture = thread;
        // Gives one immediate callback and queues a delayed recheck; dispose must drop the
        // recheck, so configs holds only one entry.
        service.get().onConfigurationChanged(new Configuration());
        mgr.dispose();
        // The timeout makes a thread that never quits fail the assertion below instead of hanging
        // the test.
        screenCapture.join(1000);
        assertFalse(screenCapture.isAlive());
        assertEquals(1, configs.size());
        assertEquals(List.of(mgr), shadowOf(app).getUnboundServiceConnections());
        assertEquals(List.of("request", "dispose"), actions);
        // After dispose, the helper no longer finds a manager and finishes at once.
        assertTrue(ScreenCaptureHost.createAssistant(new Intent()).isFinishing());
        // Already disposed, so tearDown skips a second dispose.
        mgr = null;
    }
}
