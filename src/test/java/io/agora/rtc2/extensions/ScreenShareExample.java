/*
 * Walks the whole screen-share sequence once and prints each callback instead of asserting. The
 * caller part sets the context, action listener and notification factory, builds a manager and
 * asks twice; the host part creates the helper, registers the service and grants consent. It then
 * sends one landscape change through both the service and the application, lets the ScreenCapture
 * thread run its delayed work, disposes, and clears the static state.
 */
package io.agora.rtc2.extensions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.res.Configuration;

import io.agora.base.internal.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Example, not a test: does what the SDK that hosts the library does to share the screen, with
 * Robolectric as the Android host. Run it with `mvn -B test -Dtest=ScreenShareExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareExample {

    // the manager holds its listeners weakly, so the caller keeps them
    private final MediaProjectionMgr.RequestListener onProjection =
            projection -> System.out.println("projection: " + projection);
    /**
     * Prints the thread name, which shows the later callbacks coming from the ScreenCapture
     * thread.
     */
    private final MediaProjectionMgr.ConfigurationChangedListener onConfiguration =
            config -> System.out.println("configuration on " + Thread.currentThread().getName() + ": " + config);

    @Test
    public void shareScreen() {
        // Routes Robolectric's log output, including the Log calls in MediaProjectionSource, to
        // stdout.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // the caller's part
        ContextUtils.initialize(app);
        MediaProjectionMgr.setCaptureActionListener(new MediaProjectionMgr.ScreenCaptureActionListener() {
            public void screenCaptureRequest() { System.out.println("consent screen requested"); }
            public void dispose() { System.out.println("screen capture disposed"); }
        });
        // Android rejects a foreground notification that has no small icon.
        MediaProjectionMgr.setConfigFactory(() -> new Notification.Builder(app, "screen_share")
                .setContentText("Sharing the screen").setSmallIcon(android.R.drawable.ic_menu_camera).build());
        MediaProjectionMgr mgr = new MediaProjectionMgr(onProjection, onConfiguration);
        mgr.requestPermission();
        // The second call starts nothing while the first is pending.
        mgr.requestPermission();

        // the host's part: the helper activity, the consent screen and the service
        Activity assistant = ScreenCaptureHost.createAssistant(shadowOf(app).getNextStartedActivity());
        // Registered before the consent is answered so that the bind it triggers reaches this
        // service.
        ServiceController<MediaProjectionMgr.LocalScreenSharingService> service = ScreenCaptureHost.service();
        ScreenCaptureHost.answerConsent(assistant, Activity.RESULT_OK, ScreenCaptureHost.projectionToken());
        System.out.println("foreground notification: " + shadowOf(service.get()).getLastForegroundNotification());

        // Copies the current configuration so that only the orientation differs.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.get().onConfigurationChanged(landscape);
        app.onConfigurationChanged(landscape);
        // 200 ms covers the delayed recheck that each of the two changes scheduled.
        ScreenCaptureHost.idleScreenCaptureThread(Duration.ofMillis(200));

        mgr.dispose();
        // Cleared after dispose so nothing later in the run sees these static values.
        MediaProjectionMgr.setCaptureActionListener(null);
        MediaProjectionMgr.setConfigFactory(null);
        ContextUtils.initialize(null);
    }
}
