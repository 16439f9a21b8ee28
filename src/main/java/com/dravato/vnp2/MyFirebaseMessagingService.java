/*
 * Receives Firebase Cloud Messaging callbacks. Each data message becomes a notification built from
 * its "title" and "body" entries, and any "link_url"/"link_type" pair in it is saved to the
 * "application" shared preferences. The static getActions reads that saved pair back once and
 * deletes it, so each stored link is handed out a single time. A refreshed token is stored under
 * "push_token". Every notification is posted with id 0, so a new message replaces the one still
 * shown.
 */
package com.dravato.vnp2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.Utility;
import manage.Versioning;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "OnMessageReceived");
        // Check if message contains a data payload.
        if ( remoteMessage.getData() != null ) {
            // The notification is posted before the link is stored. A message without "title" or
            // "body" still produces a notification, with the missing entries passed on as null.
            sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"));
            checkActions( remoteMessage.getData() );
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }


    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Stores the push token locally.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Any exception while storing the token is printed and swallowed, so a storage failure
        // never escapes onNewToken.
        try {
            Versioning.getInstance().setValue("push_token", token);
            Utility.Log("PUSH TOKEN " + token );
        }catch (Exception e ) {
            e.printStackTrace();
        }

    }

    /**
     * Stores a pair only when "link_url" is present, and "link_type" defaults to "locale". A later
     * message overwrites a pair that getActions has not yet read, so only the newest link
     * survives.
     */
    private void checkActions( Map<String, String> action ) {
        if ( action.get("link_url") != null ){
            String url = ApiUtils.getString(action.get("link_url"));
            String type = "locale";
            if ( action.get("link_type") != null )
                type =  ApiUtils.getString(action.get("link_type"));
            SharedPreferences sharedPref = getSharedPreferences("application", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("LINK_URL", url);
            editor.putString("LINK_TYPE", type);
            editor.apply();
        }
    }

    /**
     * Returns a map with keys "link" and "type", or null when no type is stored. Testing LINK_TYPE
     * is enough because checkActions always writes it together with LINK_URL. Removing both keys
     * makes the read one-shot: a second call returns null until another message arrives.
     */
    static public Map<String, String> getActions( Context context ){

        SharedPreferences sharedPref = context.getSharedPreferences("application", Context.MODE_PRIVATE);
        if ( sharedPref.getString("LINK_TYPE", null) != null ){

            HashMap<String,String>output = new HashMap<String,String>();
            output.put("link", sharedPref.getString("LINK_URL", null));
            output.put("type", sharedPref.getString("LINK_TYPE",null ));

            //clean
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("LINK_URL");
            editor.remove("LINK_TYPE");
            editor.apply();

            return output;
        }
        return null;
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and closes the activities
        // above it, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);



        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        // The same id must be used for the builder and for the channel created below, or the
        // notification would not be attached to that channel on Android O and later.
        String channelId = "-";
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setNumber( 0 )
                        .setContentIntent(pendingIntent);

        // While Utility.context is set, tapping the notification opens AppViewActivity instead of
        // MainActivity. Both pending intents use request code 0 with FLAG_UPDATE_CURRENT, so a
        // repeated intent replaces the extras of the earlier one.
        if ( Utility.context != null ) {

            Intent contentIntent = new Intent( this, AppViewActivity.class );

            PendingIntent pContentIntent = PendingIntent.getActivity( this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT );
            notificationBuilder.setContentIntent(pContentIntent);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so running
            // this on every message is harmless. Badges are turned off for the channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge( false );
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means at most one notification from this service is visible at a time.
        notificationManager.notify( 0 /* ID of notification */, notificationBuilder.build());
    }
}
