/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * HomeActivity. A data-payload message first stores the host and call names in the default shared
 * preferences, then goes through notifyGroupCall. For key "1", notifyGroupCall updates the stored
 * group call's started flag through SessionManager before notifying. A notification-only message
 * is shown directly with a random id. showNotification decodes the body, puts the call identifiers
 * on the launch intent as extras, and posts the notification on the default channel.
 */
package com.zentador.grptalk.PushNotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.activities.HomeActivity;
import com.zentador.grptalk.database.SessionManager;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.utils.AppUtils;

import java.net.URLDecoder;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Builds and posts one notification. Posting again with the same notificationId replaces the
     * earlier notification instead of adding one. grpId, key, isStarted and batchId may be null
     * and are passed to HomeActivity as they are.
     */
    private void showNotification(String messageBody, int notificationId, String grpId, String key, String isStarted, String batchId) {
        NotificationCompat.BigTextStyle styl=new NotificationCompat.BigTextStyle();
        String decodedMessageBody = messageBody;
        try {
            // Protect literal '%' and '+' from being consumed by URL decoding
            StringBuffer stringBuffer = new StringBuffer();
            int index = 0;
            int length = messageBody.length();
            // Example: the body "50%+off" becomes "50<percentage><plus>off", which URL decoding
            // leaves unchanged, and the two replaceAll calls then give back "50%+off".
            for (index = 0; index < length; index++) {
                char codepoint = messageBody.charAt(index);
                if (codepoint == '%')
                    stringBuffer.append("<percentage>");
                else if (codepoint == '+')
                    stringBuffer.append("<plus>");
                else
                    stringBuffer.append(codepoint);
            }
            decodedMessageBody = stringBuffer.toString();
            decodedMessageBody = URLDecoder.decode(decodedMessageBody, "utf-8");
            decodedMessageBody = decodedMessageBody.replaceAll("<percentage>", "%");
            decodedMessageBody = decodedMessageBody.replaceAll("<plus>", "+");
        } catch (Exception e) {
            e.printStackTrace();
        }
        styl.setBigContentTitle("grpTalk").bigText(decodedMessageBody);
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("grpId", grpId);
        intent.putExtra("key", key);
        intent.putExtra("isStarted",isStarted);
        intent.putExtra("batchId",batchId);
        intent.putExtra("from","Notification");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code keeps the low 28 bits of the current time, so it is non-negative and
        // differs between calls made in different milliseconds. PendingIntents that differ only in
        // their extras would otherwise match each other, and FLAG_ONE_SHOT lets this one fire only
        // once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff) /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String CHANNEL_ID=getString(R.string.default_notification_channel_id);
        // The expanded style shows the decoded text, while the collapsed content text uses the raw
        // messageBody.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,CHANNEL_ID)
                .setSmallIcon(AppUtils.getNotificationIcon())
                .setContentTitle("grpTalk")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setStyle(styl)
                .setSound(defaultSoundUri)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark))
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        // Data payloads take priority: when getData() is non-empty, any notification part of the
        // same message is ignored here.
        if (remoteMessage.getData().size() > 0) {
            Log.e("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            // A missing key gives a null value. commit() writes synchronously, so the host and
            // call names are stored before the notification that opens HomeActivity is posted.
            SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("grpCallName",remoteMessage.getData().get("grpCallName"));
            editor.putString("HostProfilePic",remoteMessage.getData().get("HostProfilePic"));
            editor.putString("HostName",remoteMessage.getData().get("HostName"));
            editor.commit();

            // The payload's grpName fills notifyGroupCall's first parameter, and its message field
            // fills message2, which is the text that is shown.
            notifyGroupCall(remoteMessage.getData().get("grpName"),remoteMessage.getData().get("message"),remoteMessage.getData().get("grpId"),remoteMessage.getData().get("key"),remoteMessage.getData().get("isStarted"),remoteMessage.getData().get("batchId"));
        }
        else {
        if (remoteMessage.getNotification() != null) {
            Log.e("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Math.random() times Integer.MAX_VALUE gives an id from 0 up to MAX_VALUE minus one,
            // so separate plain notifications seldom replace each other.
            showNotification(remoteMessage.getNotification().getBody(),(int)(Math.random()*Integer.MAX_VALUE),null,null,null,null);
        }

        }

    }



    /**
     * Key "1" marks a start or stop update for a group call held in SessionManager, and nothing is
     * shown when that call is not stored. Any exception, for example a non-numeric groupId, is
     * printed and drops the notification. Other keys just show message2 with a random id.
     */
    void notifyGroupCall(String message,String message2,String gcId,String key,String isStarted, String batchId){

        if (key!=null && key.equals("1")){
            try{
                SessionManager databaseHelper =new SessionManager(getApplicationContext());
                databaseHelper.open();
                GroupCall groupCall= databaseHelper.getGroupCall(gcId);

                if (groupCall!=null){
                    // isStarted "1" (in any case) marks the call started, and any other value
                    // marks it stopped. Either way the local record is written before notifying.
                    if (isStarted.equalsIgnoreCase("1")){
                        groupCall.isStarted="1";
                        databaseHelper.open();
                        databaseHelper.updateGroupCall(groupCall);
                        databaseHelper.close();
                        if (AppUtils.shouldShowNotifications()) {
                            // The id is groupId plus 1 for a start and plus 2 for a stop. For
                            // group "40" a start posts id 41 and a stop posts id 42, and a repeat
                            // of the same event replaces its earlier notification.
                            showNotification(message2,Integer.parseInt(groupCall.groupId)+1,gcId,key,isStarted,batchId);
                        }
                    }
                    else {
                        groupCall.isStarted="0";
                        databaseHelper.open();
                        databaseHelper.updateGroupCall(groupCall);
                        databaseHelper.close();
                        if (AppUtils.shouldShowNotifications()) {
                            showNotification(message2,Integer.parseInt(groupCall.groupId)+2,gcId,key,isStarted,batchId);

                        }


                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else {
            showNotification(message2,(int)(Math.random()*Integer.MAX_VALUE),gcId,key,null,null);
        }

    }
}
