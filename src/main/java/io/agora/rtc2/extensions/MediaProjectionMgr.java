/*
 * Obtains screen-capture permission, turns the granted result into a MediaProjection, keeps a
 * foreground service bound for capture, and forwards configuration changes to a listener.
 * requestPermission launches LocalScreenCaptureAssistantActivity, which shows the system capture
 * prompt and passes the result to onRequestResult. That method binds LocalScreenSharingService and
 * stores the result, and onServiceConnected then builds the projection and gives it to the
 * RequestListener. The static instance field links the system-created activity and service back to
 * the manager: the constructor sets it and dispose clears it. The service also reports
 * configuration changes directly and again after a delay on the manager's handler thread.
 */
package io.agora.rtc2.extensions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import io.agora.base.internal.ContextUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

@TargetApi(21)
public class MediaProjectionMgr implements ServiceConnection {

    /**
     * Called on the main thread with the real new Configuration, and again later on the
     * ScreenCapture thread with a blank one from displayChangeRunnable.
     */
    interface ConfigurationChangedListener {
        void onConfigurationChanged(@NonNull Configuration newConfig);
    }

    /**
     * Receives the projection only once the sharing service has connected, so the foreground
     * service exists before getMediaProjection runs.
     */
    interface RequestListener {
        void onProjectionResult(MediaProjection mediaProjection);
    }

    interface IScreenCapture {
        boolean startCaptureMaybeAsync();
        void stopCaptureAndBlockUntilStopped();
        void dispose();
        void changeCaptureFormatAsync(int w, int h);
        void changeCaptureFrameRate(int frameRate);
        void changeConfigurationAsync(@NonNull Configuration newConfig);
    }


    interface IAudioCapture{
        boolean startRecording();
        void stopRecording();
    }

    private static final String TAG = "MediaProjectionMgr";

    /**
     * The activity and service are created by the system with no reference to a manager, so they
     * look it up here; a new manager replaces the old one, and the field is null after dispose.
     */
    private static MediaProjectionMgr instance = null;

    /**
     * Static, so it applies to every manager; it is told when the capture prompt is launched and
     * is disposed with the manager.
     */
    private static ScreenCaptureActionListener captureActionListener;

    /**
     * Asked for the foreground notification on each onBind; if it is unset or returns null, the
     * service builds a default notification.
     */
    private static ScreenCaptureConfigFactory screenCaptureConfigFactory;

    /**
     * One shared runnable that re-notifies the listener with an empty Configuration after a
     * configuration change. It re-checks instance and listener when it runs because either may be
     * gone by then.
     */
    private static final Runnable displayChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if(instance == null)
                return;
            ConfigurationChangedListener listener = instance.configurationChangedListenerRef.get();
            if (listener == null)
                return;
            listener.onConfigurationChanged(new Configuration());
        }
    };

    @NonNull
    private final MediaProjectionManager projectionManager;
    @NonNull
    private final WeakReference<RequestListener> requestListenerRef;
    @NonNull
    private final WeakReference<ConfigurationChangedListener> configurationChangedListenerRef;

    /**
     * Read by executeDisplayChange and dispose; clearing it in dispose turns later delayed posts
     * into no-ops.
     */
    @NonNull
    private final WeakReference<Handler> handlerWeakRef;
    // keeps the Handler alive; handlerWeakRef alone would let it be collected
    @NonNull
    private final Handler handler;

    /**
     * Blocks a second permission activity while one is pending; it is set in requestPermission and
     * reset only in onRequestResult.
     */
    private volatile boolean requesting = false;

    /**
     * Written right after bindService and read in onServiceConnected, which is delivered later on
     * the main thread.
     */
    private int resultCode;
    private Intent resultData = null;
    /**
     * True after a successful bindService or a connection, false after a disconnect; dispose and
     * onRequestResult unbind only when it is set.
     */
    private volatile boolean serviceBinded = false;
    /**
     * getContext throws IllegalStateException when there is no application context. The dedicated
     * ScreenCapture thread runs only the delayed display-change posts, and the last step makes
     * this the shared instance.
     */
    public MediaProjectionMgr(@NonNull RequestListener listener, @NonNull ConfigurationChangedListener configurationChangedListener) {
        projectionManager = (MediaProjectionManager)getContext()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        requestListenerRef = new WeakReference<>(listener);
        configurationChangedListenerRef = new WeakReference<>(configurationChangedListener);


        HandlerThread handlerThread = new HandlerThread("ScreenCapture");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handlerWeakRef = new WeakReference<>(handler);
        instance = this;
    }

    /**
     * Does nothing when there is no manager or dispose has cleared the handler. Otherwise the
     * runnable runs on the ScreenCapture thread after delay milliseconds, for example 200 from a
     * configuration change.
     */
    private static void executeDisplayChange(int delay) {
        MediaProjectionMgr mgr = instance;
        if(mgr == null)
            return;
        Handler handler = mgr.handlerWeakRef.get();
        if(handler == null)
            return;
        handler.postDelayed(displayChangeRunnable, delay);
    }

    /**
     * Never returns null, so callers use the result directly.
     */
    @NonNull
    static Context getContext() {
        Context appContext = ContextUtils.getApplicationContext();
        if (appContext == null)
            throw new IllegalStateException("context null");
        return appContext;
    }

    /**
     * Quitting the looper drops any delayed display-change posts. The service is unbound only
     * while bound or being bound. Once instance is null, the helper activity finishes at once and
     * the service callbacks return early.
     */
    void dispose() {
        requestListenerRef.clear();
        configurationChangedListenerRef.clear();

        if(handlerWeakRef.get() != null){
            handlerWeakRef.get().getLooper().quit();
        }
        handlerWeakRef.clear();
        if(serviceBinded){
            getContext().unbindService(this);
        }
        instance = null;
        if(captureActionListener != null){
            captureActionListener.dispose();
        }
    }

    /**
     * Called from the activity's onActivityResult. It clears requesting even when the listener is
     * gone, so a later request is not blocked. The projection is not created here; that waits for
     * the service connection.
     */
    void onRequestResult(int resultCode, Intent data) {
        MediaProjectionSource.logD(TAG, "onRequestSuccess()");
        RequestListener listener = requestListenerRef.get();
        requesting = false;
        if (listener == null)
            return;
        Context context = getContext();
        // A connection that is still bound gets no second onServiceConnected, so release it first.
        if(serviceBinded){
            context.unbindService(this);
        }
        // BIND_AUTO_CREATE creates the service if needed, and its onBind starts the foreground
        // notification before onServiceConnected runs.
        serviceBinded = context.bindService(new Intent(context,LocalScreenSharingService.class),this, Context.BIND_AUTO_CREATE);
        this.resultCode = resultCode;
        this.resultData = data;
}


    /**
     * Marks the binding even when the listener is gone. Otherwise it creates one projection from
     * the stored result for each connection.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        MediaProjectionSource.logD(TAG, "local onServiceConnected");
        RequestListener listener = requestListenerRef.get();
        serviceBinded = true;
        if (listener == null)
            return;
        MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
        listener.onProjectionResult(mediaProjection);
    }

    /**
     * Only clears the flag; no new projection is made until another request binds again.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        MediaProjectionSource.logD(TAG, "local onServiceDisconnected");
        serviceBinded = false;
    }

    /**
     * A call while a request is pending is ignored with a warning. FLAG_ACTIVITY_NEW_TASK is
     * needed because the activity is started from the application context rather than from an
     * activity.
     */
    void requestPermission() {
        MediaProjectionSource.logD(TAG, "requestPermission()");
        if (requesting) {
            MediaProjectionSource.logW(TAG, "mediaProjection request already sent. just waiting...");
            return;
        }
        requesting = true;

        Context context = getContext();
        Intent intent = new Intent(context, LocalScreenCaptureAssistantActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Static setter shared by all managers; it must be set before the prompt is launched to
     * receive screenCaptureRequest.
     */
    public static void setCaptureActionListener(ScreenCaptureActionListener captureActionListener) {
        MediaProjectionMgr.captureActionListener = captureActionListener;
    }

    /**
     * Read on every onBind, so a change affects only later bindings.
     */
    public static void setConfigFactory(ScreenCaptureConfigFactory configFactory) {
        MediaProjectionMgr.screenCaptureConfigFactory = configFactory;
    }

    /**
     * Invisible helper activity that hosts the system capture prompt and finishes once the result
     * arrives.
     */
    public static class LocalScreenCaptureAssistantActivity extends Activity {

        /**
         * Uses reflection on the private mActivityInfo field to set the orientation to
         * unspecified. It returns false, and only prints the stack trace, when the field cannot be
         * read or written.
         */
        private boolean fixOrientation() {
            try {
                Field field = Activity.class.getDeclaredField("mActivityInfo");
                field.setAccessible(true);
                ActivityInfo activityInfo = (ActivityInfo) field.get(this);
                activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                field.setAccessible(false);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Shrinks the window to 1×1 at the top-left corner so that only the system prompt is seen.
         */
        private void request1Pixel(Activity activity){
            Window window = activity.getWindow();
            window.setGravity(Gravity.LEFT | Gravity.TOP);
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = 0; params.y = 0; params.height = 1; params.width = 1;
            window.setAttributes(params);
        }

        /**
         * Set in onCreate only when a manager exists; onActivityResult tolerates the referenced
         * manager being gone.
         */
        WeakReference<MediaProjectionMgr> mgrWeakReference;

        public final static int MEDIA_PROJECTION_REQUEST_CODE = 1001;

        /**
         * Forwards only results for its own request code, and finishes in every case, including
         * when the manager has been collected.
         */
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            MediaProjectionMgr mgr = mgrWeakReference.get();

            if(requestCode == MEDIA_PROJECTION_REQUEST_CODE && mgr != null){
                mgr.onRequestResult(resultCode, data);
            }
            finish();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Applied only on API 26, and before super.onCreate.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) { // only api 26
                boolean fixOrientation = fixOrientation();
                MediaProjectionSource.logD(TAG, "fixOrientation when Oren, result = " + fixOrientation);
            }
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            request1Pixel(this);

            MediaProjectionMgr mgr = MediaProjectionMgr.instance;
            // Without a live manager there is nobody to receive the result, so no prompt is shown.
            if(mgr == null){
                finish();
                return;
            }
            mgrWeakReference = new WeakReference<>(mgr);
            Intent captureIntent = mgr.projectionManager.createScreenCaptureIntent();
            MediaProjectionSource.logD(TAG, "start screen capture request");
            startActivityForResult(captureIntent, MEDIA_PROJECTION_REQUEST_CODE);
            // Notified after the prompt has been launched, not after the user answers.
            if(captureActionListener != null)
                captureActionListener.screenCaptureRequest();
        }

    }

    public interface AudioFrameListener{
        void onDataIsRecorded(int bytes);
        void onCacheBufferReady(ByteBuffer byteBuffer);
    }

    public interface AudioRecordErrorCallback{
        void onWebRtcAudioRecordInitError(String errorMessage);
        void onWebRtcAudioRecordStartError(AudioCapture.AudioRecordStartErrorCode errorCode, String errorMessage);
        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface ScreenCaptureActionListener{
        void screenCaptureRequest();
        void dispose();
    }

    public interface ScreenCaptureConfigFactory{
        Notification createNotification();
    }

    /**
     * Bound only for its lifecycle: onBind makes it a foreground service and returns an empty
     * Binder with no methods.
     */
    public static class LocalScreenSharingService extends Service{

        /**
         * NOTIFICATION_ID is used for whichever notification is shown; CHANNEL_ID is used only by
         * the default notification on API 26 and above.
         */
        private static final int NOTIFICATION_ID = 12345678;
        private static final String CHANNEL_ID = "dummy_channel_id";

        /**
         * Registered once per service in onBind and removed in onDestroy; it forwards changes the
         * same way as the service's own onConfigurationChanged.
         */
        static class ConfigurationCallbacks implements ComponentCallbacks {


            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                if(instance == null)
                    return;
                ConfigurationChangedListener listener = instance.configurationChangedListenerRef.get();
                if (listener == null)
                    return;
                listener.onConfigurationChanged(newConfig);
                // Schedules the follow-up notification 200 ms later on the ScreenCapture thread.
                MediaProjectionMgr.executeDisplayChange(200);
            }

            @Override
            public void onLowMemory() {

            }
        }

        private ConfigurationCallbacks componentCallbacks;

        @Override
        public IBinder onBind(Intent intent) {
            MediaProjectionSource.logD(TAG, "onBind()");
            // A notification from the factory takes precedence; if the factory is unset or returns
            // null, the default notification is used.
            Notification notification = getNotification();
            if(notification == null){
                notification = getDefaultNotification();
            }
            try {
                // the media projection service type is used from Android 10 (API 29) on
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(NOTIFICATION_ID, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                // A startForeground failure is only logged; binding still succeeds and
                // onServiceConnected still runs.
                MediaProjectionSource.logE(TAG, "startForeground error: " + e.getMessage());
            }
            // The guard keeps repeated binds to the same service from registering the callbacks
            // twice.
            if(componentCallbacks == null){
                componentCallbacks = new ConfigurationCallbacks();
                registerComponentCallbacks(componentCallbacks);
            }

            return new Binder();
        }

        /**
         * Builds an ongoing notification from the app label and icon. It falls back to the system
         * default icon, and it adds an action with an empty, immutable PendingIntent.
         */
        private Notification getDefaultNotification(){
            Context context = this.getApplicationContext();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String appName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
            int appIcon = applicationInfo.icon;
            int smallIcon = android.R.mipmap.sym_def_app_icon;
            try {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), appIcon);
                // decodeResource returns null when the icon cannot be decoded as a bitmap, for
                // example when the app has no icon (id 0); the system default icon is used then.
                if(bitmap == null || bitmap.getByteCount() == 0){
                    MediaProjectionSource.logW(TAG, "Couldn't load icon from icon of applicationInfo, use android default");
                    appIcon = android.R.mipmap.sym_def_app_icon;
                }
                smallIcon = appIcon;
            } catch (Exception e){
                MediaProjectionSource.logW(TAG, "Couldn't load icon from icon of applicationInfo, use android default");
            }

            // Channels exist from API 26; creating a channel with the same ID again does not add a
            // second one.
            if(Build.VERSION.SDK_INT >= 26){
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
            }

            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions;
            // FLAG_UPDATE_CURRENT reuses the same request code 0.
            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent emptyPendingIntent = PendingIntent.getActivity(this,
                    /*requestCode=*/0,
                    new Intent(),
                    pendingIntentFlags);

            Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .addAction(smallIcon, appName, emptyPendingIntent)
                    .setContentText(appName)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSmallIcon(smallIcon)
                    .setTicker(appName)
                    .setWhen(System.currentTimeMillis());
            if(Build.VERSION.SDK_INT >= 26){
                notificationBuilder.setChannelId(CHANNEL_ID);
            }
            return notificationBuilder.build();
        }

        /**
         * Returns null both when no factory is set and when the factory itself returns null, and
         * onBind treats both the same way.
         */
        private Notification getNotification(){
            if(screenCaptureConfigFactory == null)
                return null;
            else
                return screenCaptureConfigFactory.createNotification();
        }

        /**
         * Forwards the real configuration at once on the main thread, then schedules the blank
         * follow-up.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if(instance == null)
                return;
            ConfigurationChangedListener listener = instance.configurationChangedListenerRef.get();
            if (listener == null)
                return;
            listener.onConfigurationChanged(newConfig);
            executeDisplayChange(200);
        }

        /**
         * Unregisters the callbacks so the destroyed service stops forwarding configuration
         * changes.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if(componentCallbacks != null){
                unregisterComponentCallbacks(componentCallbacks);
                componentCallbacks = null;
            }
        }
    }
}
