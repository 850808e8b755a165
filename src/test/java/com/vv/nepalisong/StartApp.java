/*
 * Clicks through the app's main paths and prints what each one shows: both lists, a screenshot,
 * the trending list after paging, the posted notification and the page the player loads. Each step
 * waits on the main looper through AppTest.waitFor until the network answer it needs has been
 * handled. The steps depend on each other, so they must run in this order.
 */
package com.vv.nepalisong;

import static android.os.Looper.getMainLooper;
import static com.vv.nepalisong.AppTest.list;
import static com.vv.nepalisong.AppTest.rows;
import static com.vv.nepalisong.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.squareup.picasso.PicassoProvider;
import com.vv.nepalisong.services.MyNewIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's host for the README's start command (not run by a plain mvn test): runs the app in
 * Robolectric against stubs/VideoServer.java on http://localhost:8080/ and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // As in AppTest, Picasso's provider must be registered before the activity starts.
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SuperRecyclerView trending = list(activity, R.id.trending);
        SuperRecyclerView userChoice = list(activity, R.id.userChoice);
        // Waits for at least one row in each list, not just for an adapter, so print has something
        // to show.
        waitFor(() -> rows(trending) > 0 && rows(userChoice) > 0);
        print("Trending", trending);
        print("User choice", userChoice);

        ImageView trendingBackground = activity.findViewById(R.id.trending).findViewById(R.id.background);
        ImageView userChoiceBackground = activity.findViewById(R.id.userChoice).findViewById(R.id.background);
        // Background images arrive asynchronously; the screenshot waits until both are set and
        // then gives one more second for layout and drawing.
        waitFor(() -> trendingBackground.getDrawable() != null && userChoiceBackground.getDrawable() != null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        // With NATIVE graphics mode, draw renders real pixels; the bitmap takes the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");

        // The row count before paging; the wait ends once the next page has added rows.
        int shown = rows(trending);
        trending.getRecyclerView().scrollToPosition(shown - 1);
        waitFor(() -> rows(trending) > shown);
        print("Trending after scrolling to its end", trending);

        // MainActivity's service intent is only recorded by Robolectric, so the service is built
        // from it by hand here.
        Intent serviceIntent = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(MyNewIntentService.class, serviceIntent).create();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Id 2 is the video notification, as in AppTest.
        waitFor(() -> shadowOf(manager).getNotification(2) != null);
        Notification notification = shadowOf(manager).getNotification(2);
        System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getString(Notification.EXTRA_TEXT));

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Opens the player with the intent the notification would send.
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, open).setup().get();
        WebView web = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("VideoPlayActivity: title \"" + player.getTitle() + "\", loads " + shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Binds every row into a fresh holder instead of reading laid-out children, so rows that are
     * off screen are printed too.
     */
    static void print(String name, SuperRecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        System.out.println(name + " (" + adapter.getItemCount() + " rows):");
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list.getRecyclerView(), 0);
            adapter.bindViewHolder(row, i);
            System.out.println("  " + ((TextView) row.itemView).getText());
        }
    }
}
