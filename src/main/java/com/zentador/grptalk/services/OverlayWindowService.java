/*
 * Runs as a started service that shows a full-width banner over other apps with the host's name,
 * the call name and a round profile picture, all read from the default shared preferences.
 * onCreate calls showOverlay to build and attach the view, then on Android O and later creates a
 * notification channel and enters the foreground. The window manager and the attached view are
 * kept in fields so that the cancel button and onDestroy can detach the same view. Tapping cancel
 * stops the service and detaches the banner.
 */
package com.zentador.grptalk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.CircleTransform;

public class OverlayWindowService extends Service {
    /**
     * Reassigned on every showOverlay call, so later removal always targets the most recently
     * inflated view.
     */
    private View overlayView;
    /**
     * Null until showOverlay runs, which is why onDestroy checks it before use.
     */
    WindowManager windowManager;
    Context context;

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service only works when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The overlay is shown on every SDK level; only the foreground notification below depends
        // on the version.
        showOverlay();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "grptalk channel";
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this on each service creation leaves a single channel.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setSmallIcon(AppUtils.getLauncherIcon())
                    .setContentTitle("grpTalk")
                    .setAutoCancel(true)
                    .build();
            // Id 1 identifies this notification; below O this branch is skipped and the service is
            // never promoted to the foreground.
            startForeground(1, notification);
        }

    }
    public void showOverlay() {
        Log.e("createDialog","....................................................................");
        int overlay;
        // Window type by SDK level: 26 and up use TYPE_APPLICATION_OVERLAY, exactly 24 uses
        // TYPE_PHONE, and every other level, including 25 and anything below 24, falls through to
        // TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlay = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            overlay = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            overlay = WindowManager.LayoutParams.TYPE_TOAST;
        }

        // FLAG_NOT_TOUCH_MODAL passes touches outside the banner on to the windows behind it,
        // while FLAG_WATCH_OUTSIDE_TOUCH still reports them to the overlay as ACTION_OUTSIDE
        // events.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                // Fill the screen's width and wrap the content's height
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                // Display it on top of other application windows
                overlay,
                // Don't let it grab the input focus
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        ,
                // Make the underlying application window visible through any transparent parts
                PixelFormat.TRANSLUCENT);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the window manager, not a view hierarchy, hosts it;
        // the params given to addView decide its size.
        overlayView = layoutInflater.inflate(R.layout.grptalk_alert_view, null);

        ImageButton btnCancel = (ImageButton) overlayView.findViewById(R.id.btnCancel);
        ImageView imgProfile = (ImageView) overlayView.findViewById(R.id.imgProfile);
        TextView txtName = (TextView) overlayView.findViewById(R.id.txtName);
        TextView txtMeeting = (TextView) overlayView.findViewById(R.id.txtMeeting);
        // Keys that are absent yield empty strings, so the name and call-name fields show blank
        // text instead of failing.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        txtName.setText(preferences.getString("HostName",""));
        txtMeeting.setText(preferences.getString("grpCallName",""));

        // The launcher icon shows until the picture arrives; if any step here throws, the error is
        // printed and the overlay is still attached without the picture.
        try {
            Picasso.get()
                    .load(preferences.getString("HostProfilePic",""))
                    .placeholder(R.drawable.ic_launcher)
                    .transform(new CircleTransform())
                    .into(imgProfile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Any exception from detaching, such as for a view that is not attached yet, is
            // printed and ignored so that addView below still runs.
            windowManager.removeView(overlayView);
        } catch (Exception e) { e.printStackTrace();}
        try {
            // If adding fails, for example when the overlay permission is not granted, only a
            // stack trace is printed and the service keeps running with no visible window.
            windowManager.addView(overlayView, params);
        } catch (Exception e) { e.printStackTrace();}

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the service, then detaches the overlay; onDestroy also removes the view if
                // it is still attached.
                OverlayWindowService.this.stopSelf();
                windowManager.removeView(overlayView);
            }
        });
    }

    @Override
    public void onDestroy() {
        try {
            // The null checks cover showOverlay failing before these fields were set; any
            // exception from removal is printed and ignored so that super.onDestroy still runs.
            if (windowManager != null && overlayView != null) {
                windowManager.removeView(overlayView);
            }
        } catch (Exception e) { e.printStackTrace();}
        super.onDestroy();
    }

}
