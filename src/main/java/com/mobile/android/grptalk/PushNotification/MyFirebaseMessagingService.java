/*
 * Receives Firebase Cloud Messaging messages and turns them into drawer notifications that open
 * HomeActivity with the message's group details as extras. When a message carries a data payload,
 * the call name, host picture and host name are saved in the app preferences and the message goes
 * to updateCallStatus. For key "1", updateCallStatus records whether the stored group call has
 * started and then notifies; for other keys it notifies directly. A message with only a
 * notification payload is shown under a random id. Each new registration token is saved in the
 * preferences under "gcmtoken".
 */
package com.mobile.android.grptalk.PushNotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.HomeActivity;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.utils.AppUtils;

import java.net.URLDecoder;

/*Push notification handling
  1.Data payload: call name, host profile picture and host name are stored, call status is updated
  2.Notification payload: the body is shown directly
* */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /*Notification creation on drawer notification*/

    private void showNotification(String messageBody, int counter, String grpId, String key, String isStarted, String batchId) {

        // The inbox style carries the decoded body for the expanded view, while the collapsed text
        // set on the builder below uses the raw messageBody.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // Falls back to the raw body if the block below throws before its first assignment.
        String decodedBody = messageBody;
        try {
            // keep literal '%' and '+' intact through URL decoding
            StringBuffer result = new StringBuffer();
            int len = messageBody.length();
            char ch;
            // Each '%' and '+' is swapped for a placeholder token before decoding and restored
            // after it, so URLDecoder cannot read '+' as a space or a '%' as an escape, e.g.
            // "50%+off" becomes "50<percentage><plus>off" and then "50%+off" again.
            for (int i = 0; i < len; i++) {
                ch = messageBody.charAt(i);
                if (ch == 37)
                    result.append("<percentage>");
                else if (ch == 43)
                    result.append("<plus>");
                else
                    result.append(ch);
            }
            decodedBody = result.toString();
            decodedBody = URLDecoder.decode(decodedBody, "utf-8");

            decodedBody = decodedBody.replaceAll("<percentage>", "%");
            decodedBody = decodedBody.replaceAll("<plus>", "+");

        } catch (Exception e) {
            e.printStackTrace();
        }

        inboxStyle.setBigContentTitle("grpTalk").addLine(decodedBody);

        Intent IntentObj;
        // HomeActivity reads these extras, and "from" set to "Notification" marks the launch as
        // coming from a notification; CLEAR_TOP drops activities stacked above an existing
        // HomeActivity.
        IntentObj = new Intent(this, HomeActivity.class);
        IntentObj.putExtra("grpId", grpId);
        IntentObj.putExtra("key", key);
        IntentObj.putExtra("isStarted",isStarted);
        IntentObj.putExtra("batchId",batchId);
        IntentObj.putExtra("from", "Notification");
        IntentObj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Masking keeps the low 28 bits of the clock, so the request code is a non-negative int
        // that differs between notifications and a one-shot PendingIntent is not reused with stale
        // extras.
        int requestCode = (int) (System.currentTimeMillis() & 0xfffffffL);


        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, IntentObj,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The builder needs a channel id, and Android O and later post notifications only on a
        // channel.
        String channelId = getString(R.string.default_notification_channel_id);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(AppUtils.getLauncherIcon())
                        .setContentTitle((CharSequence) "grpTalk").setContentText(messageBody)
                        .setAutoCancel(true).setStyle(inboxStyle)
                        .setSound(defaultSoundUri).setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark)).setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The counter is the notification id: posting again under the same id replaces the earlier
        // notification instead of adding one.
        notificationManager.notify(counter, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Log.e("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        // A message with both payloads takes only the data branch, so its notification block is
        // ignored here.
        if (remoteMessage.getData().size() > 0) {

            Log.e("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            // Keys missing from the data map are stored as null values.
            TelebuTalkApplication.getPreferences().putString("grpCallName", remoteMessage.getData().get("grpCallName"));
            TelebuTalkApplication.getPreferences().putString("HostProfilePic", remoteMessage.getData().get("HostProfilePic"));
            TelebuTalkApplication.getPreferences().putString("HostName", remoteMessage.getData().get("HostName"));
            updateCallStatus(remoteMessage.getData().get("grpName"), remoteMessage.getData().get("message"), remoteMessage.getData().get("grpId"),remoteMessage.getData().get("key"),remoteMessage.getData().get("isStarted"),remoteMessage.getData().get("batchId"));
        } else if (remoteMessage.getNotification() != null) {
            Log.e("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // A random id in [0, Integer.MAX_VALUE) keeps separate plain notifications from
            // replacing each other in most cases.
            showNotification(remoteMessage.getNotification().getBody(), (int) (Math.random() * Integer.MAX_VALUE),null,null,null,null);
        }

    }

    /*update call status on db*/
    void updateCallStatus(String name, String messageBody, String groupId, String key, String isStarted,String batchId) {
        if (key != null && key.equals("1")) {
            try {
                DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
                dbHelper.reopenDatabase();
                // When no call is found or isStarted is missing, nothing is saved and no
                // notification is shown.
                GroupCall.GroupCallDetails call = dbHelper.getGroupCall(groupId);
                if (call != null && isStarted != null) {
                    if (isStarted.equalsIgnoreCase("1")) {
                        call.isStarted = "1";
                        dbHelper.reopenDatabase();
                        dbHelper.saveGroupCall(call);
                        dbHelper.closeDatabase();
                        if (AppUtils.supportsJellyBean())
                            showNotification(messageBody, Integer.parseInt(call.getGroupId()) + 1, groupId, key, isStarted,batchId);
                    } else {
                        call.isStarted = "0";
                        dbHelper.reopenDatabase();
                        dbHelper.saveGroupCall(call);
                        dbHelper.closeDatabase();
                        if (AppUtils.supportsJellyBean())
                            showNotification(messageBody, Integer.parseInt(call.getGroupId()) + 2, groupId,key,isStarted,batchId);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Messages without key "1" change nothing in the database, and isStarted and batchId
            // reach the intent as null.
            showNotification(messageBody, (int) (Math.random() * Integer.MAX_VALUE), groupId,key,null,null);
        }


    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("MyFirebaseMsgService", "token: " + (token != null ? "received" : "null"));
        // Only whether each token is present is logged, not the token value.
        Log.e("MyFirebaseMsgService", "tokenId: " + (FirebaseInstanceId.getInstance().getToken() != null ? "present" : "null"));
        TelebuTalkApplication.getPreferences().putString("gcmtoken", token);

    }
}
