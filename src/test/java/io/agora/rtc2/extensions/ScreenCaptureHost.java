/*
 * Test helpers play the system around the library: they build the helper activity from the started
 * intent, register a created LocalScreenSharingService for binding, answer the consent request and
 * run the ScreenCapture looper. Callers use service() before answerConsent, so the bind made on a
 * granted consent reaches a live service. answerConsent idles the main looper, so work posted
 * there finishes before it returns.
 */
package io.agora.rtc2.extensions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.time.Duration;

/** Robolectric's part as the Android host: what the system does around the library. */
class ScreenCaptureHost {

    /** The consent screen's result data: a projection token the framework can start. */
    static Intent projectionToken() {
        Binder binder = new Binder();
        // A dynamic proxy implements IMediaProjection: asBinder returns the binder, and every
        // other method returns null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder : null);
        // attachInterface makes queryLocalInterface return the proxy, so the framework's
        // asInterface gets it without a remote call.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        // EXTRA_MEDIA_PROJECTION is the key MediaProjectionManager.getMediaProjection reads the
        // binder from.
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    /** Creates the helper activity from the intent the library started. */
    static Activity createAssistant(Intent started) {
        // create() runs onCreate, where the helper either asks for consent or finishes.
        return Robolectric.buildActivity(
                MediaProjectionMgr.LocalScreenCaptureAssistantActivity.class, started).create().get();
    }

    /** Answers the system consent screen that the helper activity asked for. */
    static void answerConsent(Activity assistant, int resultCode, Intent data) {
        Intent asked = shadowOf(assistant).getNextStartedActivityForResult().intent;
        shadowOf(assistant).receiveResult(asked, resultCode, data);
        // Runs what handling the result posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates LocalScreenSharingService and hands its onBind binder to the next bindService for it,
     * since Robolectric records bindService but creates no service.
     */
    static ServiceController<MediaProjectionMgr.LocalScreenSharingService> service() {
        ServiceController<MediaProjectionMgr.LocalScreenSharingService> controller =
                Robolectric.buildService(MediaProjectionMgr.LocalScreenSharingService.class).create();
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(),
                MediaProjectionMgr.LocalScreenSharingService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                name, controller.get().onBind(new Intent().setComponent(name)));
        return controller;
    }

    /** Runs what the "ScreenCapture" thread has due within the next delay. */
    static void idleScreenCaptureThread(Duration delay) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Skips a dead ScreenCapture looper left by an earlier dispose; idleFor advances that
            // looper's clock by the delay and runs what falls due.
            if (looper.getThread().getName().equals("ScreenCapture") && looper.getThread().isAlive())
                shadowOf(looper).idleFor(delay);
        }
    }
}
