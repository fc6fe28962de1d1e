package com.mobile.android.grptalk.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.PhoneNumber;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.NetworkUtils;
import com.mobile.android.grptalk.utils.ContactLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Contact upload for auto-sync intents, run only on Wi-Fi or on mobile data judged fast. With an
 * empty local database every device contact is sent: those without a photo in one request, then
 * those with a photo in batches of batchSize. Otherwise only created, edited and deleted contacts
 * are sent, in one request.
 */
public class ContactsSyncService extends IntentService {

    ArrayList<Contact> deviceContacts;
    ArrayList<Contact> allContacts;
    ArrayList<Contact> contactsWithImage;
    ArrayList<Contact> contactsWithoutImage;
    ArrayList<Integer> contactIds;
    ArrayList<int[]> contactStates;
    Intent intent;
    LoginResponse session;
    DatabaseHelper dbHelper;
    String syncCompleteAction;
    int remainderCount = 0;
    int batchCount = 0;
    int startIndex = 0;
    int batchIndex = 0;
    int batchSize = 5;
    int sentCount = 0;

    public ContactsSyncService() {
        super("ContactsSyncService");
    }

    /**
     * Uppercases the first letter after the start or after whitespace and leaves everything else
     * as it is. Null or empty input comes back unchanged. "samsung galaxy" gives "Samsung Galaxy".
     * A leading non-letter keeps the flag set, so "(abc" gives "(Abc".
     */
    static String capitalizeWords(String phrase) {
        if (TextUtils.isEmpty(phrase)) return phrase;
        char[] array = phrase.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phraseBuilder = new StringBuilder();
        for (char c : array) {
            if (capitalizeNext && Character.isLetter(c)) {
                c = Character.toUpperCase(c);
                capitalizeNext = false;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phraseBuilder.append(c);
        }
        return phraseBuilder.toString();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The check is case-sensitive. When the model already starts with the manufacturer it is
        // not repeated. In the other branch only the manufacturer is capitalized.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Returns version and dirty flag over all raw contacts of the contact. It stops at the first
     * dirty one; otherwise the values come from the last row. With no rows both are 0.
     */
    public Pair<Integer, Integer> queryVersionAndDirty(int contactId) {
        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.DIRTY},
                ContactsContract.RawContacts.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)},
                null);
        int version = 0, dirty = 0;
        while (c.moveToNext()) {
            String contactVersion = c.getString(c.getColumnIndex(ContactsContract.RawContacts.VERSION));
            String contactDirty = c.getString(c.getColumnIndex(ContactsContract.RawContacts.DIRTY));

            version = Integer.parseInt(contactVersion);
            dirty = Integer.parseInt(contactDirty);
            if (dirty == 1) {
                c.close();
                return new Pair<>(version, dirty);
            }
        }
        c.close();
        return new Pair<Integer, Integer>(version, dirty);
    }

    /**
     * One object per contact. Numbers and types are joined by commas in the same order, so
     * position i matches in both. For example, two numbers give "111,222" with "2,1". A photo is
     * re-encoded as JPEG at quality 90. When there is no photo URI or the bitmap cannot be loaded,
     * the image field is an empty string.
     */
    JsonArray buildContactsJson(ArrayList<Contact> contacts) {
        JsonArray jsonArray = new JsonArray();
        for (Contact contact : contacts) {
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("contactName", contact.name);
            jsonObj.addProperty("deviceContactId", contact.contactId);

            String phoneNumbers = "";
            String phoneNumberTypes = "";
            for (PhoneNumber phoneNumber : contact.numbers) {
                phoneNumbers += phoneNumber.number + ",";
                phoneNumberTypes += phoneNumber.type + ",";
            }
            if (phoneNumbers.length() > 0)
                phoneNumbers = phoneNumbers.substring(0, phoneNumbers.length() - 1);
            if (phoneNumberTypes.length() > 0)
                phoneNumberTypes = phoneNumberTypes.substring(0, phoneNumberTypes.length() - 1);

            jsonObj.addProperty("mobileNumbers", phoneNumbers);
            jsonObj.addProperty("mobileTypes", phoneNumberTypes);

            if (contact.imagePath != null) {
                Uri imgURI = Uri.parse(contact.imagePath);
                Bitmap bm = null;
                try {
                    bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imgURI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bm != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);

                    byte[] bytes = stream.toByteArray();
                    jsonObj.addProperty("contactImage", org.java_websocket.util.Base64.encodeBytes(bytes));
                } else {
                    jsonObj.addProperty("contactImage", "");
                }
            } else {
                jsonObj.addProperty("contactImage", "");
            }

            jsonArray.add(jsonObj);
        }
        Log.d("alContactIDS", "alContactIDS" + contacts.size());
        return jsonArray;
    }

    /**
     * Replies only when the intent carried syncComplete and has extras. The "messenger" extra must
     * then hold a Messenger. A failed send is only logged.
     */
    void sendCompletion() {
        if (syncCompleteAction != null) {
            Bundle bindle = intent.getExtras();
            if (bindle != null) {
                Messenger messanger = (Messenger) bindle.get("messenger");
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("response", "Sync completed...");
                msg.setData(bundle);

                try {
                    messanger.send(msg);
                } catch (RemoteException e) {
                    Log.i("error", "error");
                }
            }
        }
    }


    /**
     * Sends contactsWithImage[startIndex, endIndex) as new contacts. endIndex is exclusive and
     * must not exceed the list size. The parameter hides the field of the same name.
     */
    void syncBatch(int startIndex, int endIndex) {
        ArrayList<Contact> onlyContacts = new ArrayList<>();
        for (int i = startIndex; i < endIndex; i++) {
            onlyContacts.add(contactsWithImage.get(i));
        }
        JsonObject requestBody = new JsonObject();
        requestBody.add("Contacts", buildContactsJson(onlyContacts));
        requestBody.add("EditContacts", new JsonArray());
        requestBody.addProperty("DeleteContacts", "");
        requestBody.addProperty("IsFirstTime", TelebuTalkApplication.getPreferences().getString("IsFstContactsSync", "1"));

        String mRequestBody = requestBody.toString();
        Log.d("mRequestBody" + onlyContacts.size(), "" + mRequestBody);

        uploadContacts(session.getAccessToken(), getResources().getString(R.string.version_name), requestBody,
                onlyContacts, null, "");
    }

    /**
     * Asynchronous, so the handlers below run after this method returns, possibly after the
     * database was closed by the caller. Each handler reopens it itself.
     */
    void uploadContacts(String token, String appVersion, JsonObject requestBody, final ArrayList<Contact> contacts,
                        final ArrayList<Contact> editContacts, final String deletedContactIds) {

        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);


        Call<JsonObject> service = TelebuTalkApplication.getApiService().syncPhoneContacts(token, "", android_id, "2",
                getDeviceName(), requestBody);

        service.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                try {
                    String responseString = "" + response.body().get("Status");
                    if (responseString.equalsIgnoreCase("true")) {
                        // After the first accepted upload, later requests send IsFirstTime
                        // "0".
                        TelebuTalkApplication.getPreferences().putString("IsFstContactsSync", "0");
                        dbHelper.reopenDatabase();
                        for (int i = 0; i < contacts.size(); i++) {
                            Log.d("alConsSplitalConsSplit", "" + contacts.size());
                            contacts.get(i).syncStatus = "1";
                            dbHelper.saveContact(contacts.get(i));
                        }
                        if (editContacts != null) {
                            for (int i = 0; i < editContacts.size(); i++) {
                                editContacts.get(i).syncStatus = "1";
                                Log.d("alConsEdit version", "" + editContacts.get(i).version);
                                dbHelper.saveContact(editContacts.get(i));
                                // Edited contacts are saved with their new version and then
                                // marked clean on the device, so the next comparison does not
                                // report them as edited again.
                                clearDirtyFlag(editContacts.get(i).contactId);
                            }
                        }

                        // IDs arrive comma-separated. Empty pieces are skipped, so a trailing
                        // comma deletes nothing extra.
                        if (!deletedContactIds.equals("")) {
                            String[] splitDeleteContactIds = deletedContactIds.split(",");
                            for (String deleteContactId : splitDeleteContactIds) {
                                if (!deleteContactId.equals(""))
                                    dbHelper.deleteContact(deleteContactId);
                            }

                        }
                        dbHelper.closeDatabase();
                        // Each accepted response starts the next photo batch. Batches
                        // therefore go out one at a time, never in parallel, and a rejected
                        // batch stops the chain.
                        if (contactsWithImage.size() > 0) {
                            syncNextBatch();
                        } else {
                            sendCompletion();
                        }
                    } else {
                        dbHelper.reopenDatabase();
                        for (int i = 0; i < contacts.size(); i++) {
                            contacts.get(i).syncStatus = "0";
                            dbHelper.saveContact(contacts.get(i));
                        }
                        dbHelper.close();
                        sendCompletion();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(call, e);
                }
            }

            // On a network failure the contacts are stored with syncStatus "0", and completion is
            // still signalled.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dbHelper.reopenDatabase();
                for (int i = 0; i < contacts.size(); i++) {
                    contacts.get(i).syncStatus = "0";
                    dbHelper.saveContact(contacts.get(i));
                }
                dbHelper.close();
                sendCompletion();

            }
        });
    }

    /**
     * Sets DIRTY to 0 on every raw contact of contactId when any of them is not already 0. It
     * returns true when nothing needed changing.
     */
    public Boolean clearDirtyFlag(String contactId) {
        String[] PROJECTION = new String[]{
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.DIRTY,
        };
        String[] args = new String[]{contactId};
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.DIRTY, "0");
        Cursor c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, PROJECTION, ContactsContract.RawContacts.CONTACT_ID
                        + "=?",
                args, null);

        while (c.moveToNext()) {
            String dirty = c.getString(c.getColumnIndex(ContactsContract.RawContacts.DIRTY));

            if (!dirty.equals("0")) {
                int result = getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                        values,
                        ContactsContract.RawContacts.CONTACT_ID
                                + "=?",
                        args);

                if (result == -1)
                    return false;
            }
        }
        c.close();
        return true;
    }

    /**
     * Example: 12 photo contacts with batchSize 5 give batchCount 2 and remainderCount 2.
     * Successive calls send [0,5), [5,10) and then [10,12). The next call sees sentCount 12 and
     * signals completion. With 10 contacts the remainder is 0, so completion follows the second
     * batch. With 5 or fewer, the whole list goes in one request.
     */
    void syncNextBatch() {
        if (contactsWithImage.size() > batchSize) {
            if (batchIndex < batchCount) {
                Log.d("repeatCountVal", batchIndex + "," + batchCount);
                // sentCount is advanced when the request is queued, not when it succeeds.
                sentCount += batchSize;
                syncBatch(batchIndex * batchSize, (batchIndex * batchSize) + batchSize);
                batchIndex++;
            } else {
                if (remainderCount > 0) {
                    if (sentCount < contactsWithImage.size()) {
                        Log.d("syncCoun", "" + sentCount);
                        int firstIndex = contactsWithImage.size() - remainderCount;
                        int lastIndex = contactsWithImage.size();
                        sentCount += remainderCount;
                        syncBatch(firstIndex, lastIndex);
                    } else {
                        sendCompletion();
                    }
                } else {
                    sendCompletion();
                }
            }
        } else {
            if (sentCount < contactsWithImage.size()) {
                int lastIndex = contactsWithImage.size();
                syncBatch(startIndex, lastIndex);
                sentCount += lastIndex - startIndex;
            } else {
                sendCompletion();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 26 and later the service runs in the foreground with notification id 1 on a
        // channel of IMPORTANCE_NONE. Creating a channel whose id already exists does not create a
        // second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("ContactsSyncService", "ContactsSyncService onCreate");

            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "grptalk channel", NotificationManager.IMPORTANCE_NONE);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle((CharSequence) "grpTalk")
                    .setSound((Uri) null)
                    .setPriority(-1)
                    .setAutoCancel(true)
                    .build();
            startForeground(1, notification);

        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService handles intents one at a time on one instance, so these lists are rebuilt
        // for each intent.
        deviceContacts = new ArrayList<>();
        allContacts = new ArrayList<>();
        contactsWithImage = new ArrayList<>();
        contactsWithoutImage = new ArrayList<>();
        contactIds = new ArrayList<>();
        contactStates = new ArrayList<>();

        this.intent = intent;
        syncCompleteAction = intent.getStringExtra("syncComplete");

        boolean isAutoSync = intent.getBooleanExtra("AutoSync", false);
        Log.e("AutoSyncAutoSync", isAutoSync + "......");

        // Unless AutoSync is true and the connection check passes, nothing is done and no
        // completion is sent.
        if (isAutoSync) {
            NetworkChecker netChecker = new NetworkChecker(getApplicationContext());

            if (netChecker.isConnected()) {

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Also true on mobile data that NetworkUtils rates as fast.
                boolean isWiFi = activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                        || (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
                        && NetworkUtils.isConnectionFast(ConnectivityManager.TYPE_MOBILE, ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType())));


                if (isWiFi) {
                    dbHelper = new DatabaseHelper(this.getApplicationContext());
                    dbHelper.reopenDatabase();
                    session = dbHelper.getUser();

                    long contactsCount = dbHelper.getContactCount();
                    ContactLoader contactLoader = new ContactLoader(getApplicationContext(), session);
                    deviceContacts = contactLoader.loadContacts();

                    // A non-empty local database means compare and send changes. An empty one
                    // means a first full upload.
                    if (contactsCount > 0) {
                        Log.d("elseelseelseelse", "elseelseelseelseelseelse");

                        ArrayList<Integer> alContactIDS = dbHelper.getContactIds();
                        ArrayList<int[]> alContactIdVersions = dbHelper.getContactIdVersions();

                        ArrayList<Integer> deletedContactIds = new ArrayList<>();
                        for (Contact contact : deviceContacts) {
                            contactIds.add(Integer.parseInt(contact.contactId));
                            // {contact id, raw contact version, dirty flag}
                            int[] currContactState = new int[3];
                            currContactState[0] = Integer.parseInt(contact.contactId);
                            // One content query per device contact.
                            Pair<Integer, Integer> versionAndDirty = queryVersionAndDirty(Integer.parseInt(contact.contactId));
                            currContactState[1] = versionAndDirty.first;
                            currContactState[2] = versionAndDirty.second;
                            contactStates.add(currContactState);
                        }

                        ArrayList<Contact> alCreated = new ArrayList<>();
                        alCreated.addAll(dbHelper.getUnsyncedContacts());

                        for (Contact contact : alCreated) {
                            Log.d("alCreated", "" + contact.syncStatus);
                        }

                        ArrayList<Contact> alEdited = new ArrayList<>();

                        // Deleted means stored locally but no longer on the device.
                        for (int alContactIDSItem : alContactIDS) {
                            if (!contactIds.contains(alContactIDSItem)) {
                                Log.d("Deleted", "DeletedDeletedDeletedDeletedDeletedDeleted");
                                deletedContactIds.add(alContactIDSItem);
                            }
                        }
                        // Created means on the device but not stored locally. Such contacts are
                        // saved with syncStatus "0" and added to the list to upload.
                        for (int contactIdItem : contactIds) {
                            if (!alContactIDS.contains(contactIdItem)) {
                                for (Contact contact : deviceContacts) {
                                    if (Integer.parseInt(contact.contactId) == contactIdItem) {
                                        alCreated.add(contact);
                                        contact.syncStatus = "0";
                                        dbHelper.saveContact(contact);
                                    }

                                }

                                Log.d("Created", "CreatedCreatedCreatedCreatedCreatedCreated");
                            }
                        }

                        for (int[] contactState : contactStates) {
                            for (int[] alIdVersion : alContactIdVersions) {
                                if (contactState[0] == alIdVersion[0]) {
                                    // Edited means the device raw version is higher than the
                                    // stored one, or the raw contact is dirty.
                                    if (contactState[1] > alIdVersion[1] || contactState[2] == 1) {
                                        for (Contact contact : deviceContacts) {
                                            if (Integer.parseInt(contact.contactId) == contactState[0]) {
                                                contact.version = contactState[1];
                                                contact.syncStatus = "0";
                                                alEdited.add(contact);
                                            }
                                        }
                                        Log.d("Edited", "EditedEditedEditedEditedEditedEditedEdited");
                                    }
                                }
                            }
                        }

                        // All changes go in a single request. With nothing changed, completion is
                        // sent straight away.
                        if (deletedContactIds.size() > 0 || alCreated.size() > 0 || alEdited.size() > 0) {
                            JsonObject requestBody = new JsonObject();
                            requestBody.add("Contacts", buildContactsJson(alCreated));
                            requestBody.add("EditContacts", buildContactsJson(alEdited));
                            requestBody.addProperty("IsFirstTime", TelebuTalkApplication.getPreferences().getString("IsFstContactsSync", "1"));
                            String deletedContactIdsStr = "";
                            for (Integer contactId : deletedContactIds) {
                                deletedContactIdsStr += contactId + ",";
                            }
                            if (deletedContactIdsStr.length() > 0)
                                deletedContactIdsStr.subSequence(0, deletedContactIdsStr.length() - 1);
                            requestBody.addProperty("DeleteContacts", deletedContactIdsStr);

                            Log.d("mRequestBody", "" + requestBody.toString());
                            uploadContacts(session.getAccessToken(),
                                    getResources().getString(R.string.version_name), requestBody,
                                    alCreated, alEdited, deletedContactIdsStr);

                        } else {
                            sendCompletion();
                        }


                    } else {
                        // First sync: every device contact is stored with its raw version and
                        // syncStatus "0" before anything is uploaded.
                        for (Contact contact : deviceContacts) {
                            int version = queryVersionAndDirty(Integer.parseInt(contact.contactId)).first;
                            contact.version = version;
                            contact.syncStatus = "0";
                            dbHelper.saveContact(contact);
                        }
                        allContacts.addAll(deviceContacts);
                        for (Contact contact : allContacts) {
                            if (contact.imagePath != null) {
                                contactsWithImage.add(contact);
                            } else {
                                contactsWithoutImage.add(contact);
                            }
                        }

                        // The batch plan must be ready before the first upload, because its
                        // success handler starts the photo batches.
                        if (contactsWithImage.size() > 0) {
                            batchCount = contactsWithImage.size() / batchSize;
                            remainderCount = contactsWithImage.size() % batchSize;
                        }

                        // The first request carries only contacts without a photo.
                        JsonObject requestBody = new JsonObject();
                        requestBody.add("Contacts", buildContactsJson(contactsWithoutImage));
                        requestBody.add("EditContacts", new JsonArray());
                        requestBody.addProperty("DeleteContacts", "");
                        requestBody.addProperty("IsFirstTime", TelebuTalkApplication.getPreferences().getString("IsFstContactsSync", "1"));
                        String mRequestBody = requestBody.toString();
                        uploadContacts(session.getAccessToken(),
                                getResources().getString(R.string.version_name), requestBody,
                                contactsWithoutImage, null, "");

                    }
                    // Closes the database while the upload is still pending.
                    dbHelper.closeDatabase();
                }
            }
        }
    }
}
