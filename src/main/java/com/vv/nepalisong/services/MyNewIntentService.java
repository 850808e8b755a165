/*
 * Fetches one video that the server picks for this user and posts it as a big-picture notification
 * that opens VideoPlayActivity. All the work begins in onCreate rather than in onHandleWork: on
 * Android O and later the service first goes foreground with a blank notification, then enqueues
 * getNotificationVideo. The response stores the video in the shared field and starts
 * generatePictureStyleNotification, which downloads the image off the main thread and then, in
 * onPostExecute, builds and posts the notification and stops the service. The video field has to
 * be set before that task runs, since onPostExecute reads it for the tap intent.
 */
package com.vv.nepalisong.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.vv.nepalisong.R;
import com.vv.nepalisong.VideoPlayActivity;
import com.vv.nepalisong.model.Video;
import com.vv.nepalisong.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyNewIntentService extends JobIntentService {
    Video video;

    public MyNewIntentService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older versions skip both the channel
        // and startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name);
            String channelName = "Fetching new video";
            // IMPORTANCE_MIN keeps this placeholder notification as quiet as the system allows.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle("").setContentText("").build();
            // The foreground notification uses id 1 and the video notification uses id 2, so
            // posting the second does not replace the first.
            startForeground(1, notification);
        }

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // Retrofit delivers these callbacks on the main thread, where the AsyncTask below may be
        // started.
        apiService.getNotificationVideo(Util.getUserId(getApplicationContext()), getPackageName()).enqueue(new Callback<Video>() {
            @Override
            public void onResponse(Call<Video> call, Response<Video> response) {
                // A null body, from an unsuccessful or empty response, starts no download.
                if (response.body() != null) {
                    video = response.body();
                    // Image URL for the notification, built around the video code
                    String imageUrl = "2131623999" + video.getVideoCode() + "2131624000";
                    // execute gets no arguments, since the task reads the values handed to its
                    // constructor.
                    new generatePictureStyleNotification(getApplicationContext(), video.getTitle(), video.getDescription(), imageUrl).execute();
                }
            }

            @Override
            public void onFailure(Call<Video> call, Throwable t) {
                stopSelf();
            }
        });
    }

    @Override
    protected void onHandleWork(Intent intent) {

    }

    class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

        private Context mContext;
        private String title, message, imageUrl;

        public generatePictureStyleNotification(Context context, String title, String message, String imageUrl) {
            super();
            this.mContext = context;
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            InputStream in;
            Bitmap myBitmap = null;
            try {

                // This is the URL built in onCreate; a malformed one lands in the first catch.
                java.net.URL url = new java.net.URL(this.imageUrl);

                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();

                in = connection.getInputStream();
                // decodeStream returns null when the bytes are not an image, and that null goes on
                // just like a failed download.
                myBitmap = BitmapFactory.decodeStream(in);
                in.close();
                connection.disconnect();

            } catch (MalformedURLException e) {
                // stopSelf here is the enclosing service's method. onPostExecute still runs
                // afterwards with the null bitmap, so a notification without a picture is still
                // built.
                stopSelf();
            } catch (IOException e) {
                stopSelf();
            }

            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            Intent intent = new Intent(mContext, VideoPlayActivity.class);
            // video is the outer service field, set before this task was started.
            intent.putExtra(getString(R.string.video), video);
            // FLAG_ONE_SHOT lets the pending intent be sent only once, and request code 100
            // identifies it among this app's pending intents.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 100, intent, PendingIntent.FLAG_ONE_SHOT);
            NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService(NOTIFICATION_SERVICE);

            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = getString(R.string.default_notification_channel_id);
                String channelName = getString(R.string.default_notification_channel_title);
                // The system fixes a channel's importance and vibration once it is created, so
                // edits here only take effect where the channel does not exist yet.
                if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableVibration(true);
                    // The pattern alternates off and on durations in milliseconds, starting with a
                    // 100 ms wait.
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                Notification.Builder mBuilder = new Notification.Builder(mContext, NOTIFICATION_CHANNEL_ID);
                notification = mBuilder
                        .setContentIntent(pendingIntent)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(result)
                        .setAutoCancel(true)
                        .setStyle(new Notification.BigPictureStyle().bigPicture(result))
                        .build();
            } else {
                // Before API 26 the builder takes no channel; the rest of the chain matches the
                // branch above.
                Notification.Builder mBuilder = new Notification.Builder(mContext);
                notification = mBuilder
                        .setContentIntent(pendingIntent)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(result)
                        .setAutoCancel(true)
                        .setStyle(new Notification.BigPictureStyle().bigPicture(result))
                        .build();
            }
            try {
                // Posting again under id 2 replaces an earlier video notification if it is still
                // shown.
                notificationManager.notify(2, notification);
            } catch (Exception e) {
                stopSelf();
            }
            // Reached whether or not notify threw, so the service ends once posting has been
            // tried.
            stopSelf();
        }
    }
}
