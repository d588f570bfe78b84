/*
 * Turns incoming Firebase data messages into a notification that opens a chosen screen.
 * onMessageReceived parses the payload into JSON and passes it to sendPushNotification. That
 * method reads the nested data.message object and picks a target activity from its integer flag.
 * It may also set static fields on PreferenceUtil, then hands the sender and language-specific
 * text to MyNotificationManager. Parse errors and missing keys are only logged, so no notification
 * appears in those cases. sendNotification and getBitmapfromUrl are standalone helpers that the
 * other methods here do not call.
 */
package com.app.tbc.Pushnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.app.tbc.Account.Notification;
import com.app.tbc.Account.Subcription;
import com.app.tbc.Category.Category_Details;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.MainActivity;
import com.app.tbc.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "token===============>";
    public final static String FCM_PARAM_TEXT = "text";
    public final static String FCM_PARAM_TEXT_BODY = "body";
    public final static String IMAGE_URL = "picture";
    public static final String CHANNEL_NAME = "Message";
    public static final String NOTIFICATION_CHANNEL_ID = "IncomingMessages";
    private String title;
    private String body;
    Bitmap bitmap;
    /**
     * Holds the flag from the most recently parsed message; each sendPushNotification call
     * overwrites it.
     */
    int flag = 0;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e("Remote", remoteMessage.getData().toString());


        try{

            // The JSON is built from the string form of the data map, so it must contain a "data"
            // object with a "message" entry. Otherwise the next line throws, the catch below logs
            // it, and sendPushNotification is never reached.
            JSONObject json = new JSONObject(remoteMessage.getData().toString());
            Log.e("hiiiii",json.getJSONObject("data").getString("message"));
            sendPushNotification(json);


        }catch (Exception e){

            Log.e(TAG, "Exception: " + e.getMessage());
        }


    }

    //this method will display the notification
    //We are passing the JSONObject that is received from
    //firebase cloud messaging
    private void sendPushNotification(JSONObject json) {
        //optionally we can display the json into log
        Log.e(TAG, "Notification JSON " + json.toString());

        Context context = getApplicationContext();
        String PACKAGE = context.getPackageName();

        try {

            JSONObject data = json.getJSONObject("data");
            JSONObject message = data.getJSONObject("message");
            // Every key read here is required. getInt and getString throw JSONException on a
            // missing key, so a payload lacking any one of these fields shows no notification at
            // all.
            flag=message.getInt("flag");
            String comment_sw=message.getString("comment_sw");
            String news_type=message.getString("news_type");
            String user_id=message.getString("user_id");
            String sender=message.getString("sender");
            String rs_id=message.getString("rs_id");
            String vs_id=message.getString("vs_id");
            String cat_id=message.getString("cat_id");
            String cat_name=message.getString("cat_name");
            String comment=message.getString("comment");
            String to_user_a_id=message.getString("sender_a_id");
            String news_id=message.getString("news_id");

            MyNotificationManager mNotificationManager = new MyNotificationManager(getApplicationContext());


            Intent intent;

            // The flag picks the screen. Flag 5 and any unrecognised value open MainActivity; 4
            // and 3 also open MainActivity but first set a PreferenceUtil marker; 2 opens
            // Subcription; 1 opens Category_Details with category extras.
            if (flag == 5) {
                intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            else if (flag == 4) {
                intent = new Intent(getApplicationContext(), MainActivity.class);
                PreferenceUtil.MyFirebaseMessagingService=3;
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            else if (flag == 3) {
                intent = new Intent(getApplicationContext(), MainActivity.class);

                // For flag 3, a nonzero vs_id takes priority. With vs_id "5" and rs_id "7" the
                // marker becomes 3; with vs_id "0" and rs_id "7" it becomes 4; if both are "0" the
                // marker keeps whatever value an earlier message left.
                if(!vs_id.equalsIgnoreCase("0")){
                    PreferenceUtil.MyFirebaseMessagingService=3;
                }

                else if(!rs_id.equalsIgnoreCase("0")){
                    PreferenceUtil.MyFirebaseMessagingService=4;
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            else if (flag == 2) {
                // Unlike the other branches, this one sets no launch flags on the intent.
                PreferenceUtil.MyFirebaseMessagingService_subscr_backpress=1;
                intent = new Intent(getApplicationContext(), Subcription.class);
            }
            else if (flag == 1) {
                intent = new Intent(getApplicationContext(), Category_Details.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The category id and name are passed as strings, exactly as received in the
                // payload.
                intent.putExtra("cat_id", cat_id);
                intent.putExtra("cat_name", cat_name);
            }
            else {
                intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            // pick the notification text for the chosen language
            String noti=null;
            // A stored language of "1" selects comment and "2" selects comment_sw. Any other
            // value, including the empty default, leaves noti null when it is passed on.
            if(PreferenceUtil.getData(getApplicationContext()).getString("language","").equalsIgnoreCase("1")){
                noti=comment;
            }
            else if(PreferenceUtil.getData(getApplicationContext()).getString("language","").equalsIgnoreCase("2")){
                noti=comment_sw;
            }

            // The sender text becomes the first argument; PACKAGE is the app's own package name
            // read from the application context.
            mNotificationManager.showSmallNotification(sender,
                    noti, intent,PACKAGE);

        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }


    private void sendNotification(String title,String body) {

        Intent intent=new Intent(this,Notification.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              // Request code 0 with FLAG_ONE_SHOT lets this PendingIntent be used only once.
              PendingIntent pendingintent=PendingIntent.getActivity(this,0,intent, PendingIntent.FLAG_ONE_SHOT);
        Uri notificationSoound=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notifiBuilder=new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(notificationSoound)
                .setContentIntent(pendingintent);
        NotificationManager noticationmessanger=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Using the fixed id 0 makes each call replace the notification from the previous call
        // instead of adding another.
        noticationmessanger.notify(0,notifiBuilder.build());

    }
    /**
     * Opens a blocking HTTP connection and decodes the response stream into a Bitmap, so it
     * belongs off the main thread. A malformed URL, a network failure or undecodable data all
     * yield null.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }
}
