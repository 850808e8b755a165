/*
 * Runs the app under Robolectric against a MockWebServer and checks the requests it sends, the
 * rows it shows, paging, refresh, failure handling, the player and the notification service. The
 * dispatcher records each request path, gives fixed answers for the user-id and notification
 * endpoints, and serves list pages of up to ten videos from the offset parameter. There are
 * trendingCount trending videos and 12 user-choice videos in total, and setting failing makes list
 * requests disconnect. HTTP answers come back on other threads, so tests move the paused main
 * looper forward through waitFor until a condition holds.
 */
package com.vv.nepalisong;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.squareup.picasso.PicassoProvider;
import com.vv.nepalisong.fragment.TrendingFragment;
import com.vv.nepalisong.fragment.UserChoiceFragment;
import com.vv.nepalisong.model.Video;
import com.vv.nepalisong.services.ApiClient;
import com.vv.nepalisong.services.MyNewIntentService;
import com.vv.nepalisong.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Each test gets a new server; setUp points ApiClient.BASE_URL at it before any activity is
     * built, and this works because getClient reads BASE_URL on every call.
     */
    MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write because the dispatcher adds to it from server threads while the test thread
     * reads it.
     */
    List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * With 25, the trending pages hold 10, 10 and 5 videos, and the request at offset 25 gets an
     * empty page.
     */
    int trendingCount = 25;
    /**
     * volatile so that a change made on the test thread is seen by the dispatcher's thread.
     */
    volatile boolean failing;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Picasso gets its context from this provider, and Robolectric does not start providers on
        // its own.
        Robolectric.setupContentProvider(PicassoProvider.class);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                requests.add(path);
                // Matched by prefix because the recorded path includes the query string.
                if (path.startsWith("/getUserId.php")) {
                    return new MockResponse().setBody("u7");
                }
                if (path.startsWith("/getNotificationVideo1.php")) {
                    return new MockResponse().setBody(video(3));
                }
                // Checked after the two fixed endpoints, so failing only breaks list pages.
                if (failing) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                // The path includes the query, so offset is read from the parsed URL.
                int offset = Integer.parseInt(request.getRequestUrl().queryParameter("offset"));
                int count = path.startsWith("/getTrendingVideos.php") ? trendingCount : 12;
                StringBuilder page = new StringBuilder("[");
                // Serves videos from offset up to min(count, offset+10)-1; e.g. count 25 and
                // offset 20 give videos 20 to 24, and offset 25 gives [].
                for (int i = offset; i < Math.min(count, offset + 10); i++) {
                    page.append(i > offset ? "," : "").append(video(i));
                }
                return new MockResponse().setBody(page + "]");
            }
        });
        server.start();
        ApiClient.BASE_URL = server.url("/").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Field names match Video's, so Gson fills them; e.g. i=3 gives code3, Song 3 and About 3.
     */
    static String video(int i) {
        return "{\"videoCode\":\"code" + i + "\",\"title\":\"Song " + i + "\",\"description\":\"About " + i + "\"}";
    }

    /**
     * Polls for up to ten seconds. Each round sleeps so that server threads can answer, then moves
     * the paused main looper forward 100 ms so queued callbacks run; the test fails with "timed
     * out" when the time runs out.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Each pane holds a fragment whose layout has a SuperRecyclerView with the id recyclerView.
     */
    static SuperRecyclerView list(MainActivity activity, int pane) {
        return activity.findViewById(pane).findViewById(R.id.recyclerView);
    }

    static int rows(SuperRecyclerView list) {
        // Returns -1 while no adapter is set, which keeps "not loaded yet" apart from an empty
        // list's 0.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    MainActivity launch() throws InterruptedException {
        // setup runs create, start and resume; the wait covers the user-id request and both first
        // pages.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> rows(list(activity, R.id.trending)) >= 0 && rows(list(activity, R.id.userChoice)) >= 0);
        return activity;
    }

    void scrollToEnd(SuperRecyclerView list, int rowsAfter) throws InterruptedException {
        // Showing the last row makes the list ask for the next page; rowsAfter is the count that
        // page should give, e.g. 10 rows and a full page give 20.
        list.getRecyclerView().scrollToPosition(rows(list) - 1);
        waitFor(() -> rows(list) == rowsAfter);
    }

    @Test
    public void firstLaunchStoresTheUserIdShowsBothListsAndStartsTheService() throws Exception {
        // On a first launch the user-id request comes first, and its answer u7 is both stored and
        // sent in the user-choice request.
        MainActivity activity = launch();
        assertEquals("u7", Util.getUserId(context));
        assertTrue(requests.get(0).startsWith("/getUserId.php?dbname=vv_nepalisong"));
        assertTrue(requests.contains("/getTrendingVideos.php?dbname=vv_nepalisong&offset=0&filter="));
        assertTrue(requests.contains("/getUserChoice.php?dbname=vv_nepalisong&userid=u7&offset=0&package=com.vv.nepalisong"));
        assertEquals(10, rows(list(activity, R.id.trending)));
        assertEquals(10, rows(list(activity, R.id.userChoice)));
        assertEquals(MyNewIntentService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // The second launch finds the stored id, so only the two first pages are requested.
        requests.clear();
        launch();
        assertEquals(2, requests.size());
        assertFalse(requests.stream().anyMatch(path -> path.startsWith("/getUserId.php")));
    }

    @Test
    public void trendingAppendsPagesUntilAnEmptyOneAndRefreshReloadsFromZero() throws Exception {
        Util.setUserId(context, "u7");
        MainActivity activity = launch();
        SuperRecyclerView trending = list(activity, R.id.trending);
        // 25 trending videos: the first end-of-list scroll brings 20 rows, the second 25.
        scrollToEnd(trending, 20);
        assertTrue(requests.contains("/getTrendingVideos.php?dbname=vv_nepalisong&offset=10&filter="));
        scrollToEnd(trending, 25);
        trending.getRecyclerView().scrollToPosition(24);
        // At 25 rows the list asks at offset 25 and gets an empty page.
        waitFor(() -> requests.contains("/getTrendingVideos.php?dbname=vv_nepalisong&offset=25&filter="));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the empty page, scrolling away and back to the end must send nothing, so the list
        // stops asking once the server has no more.
        requests.clear();
        trending.getRecyclerView().scrollToPosition(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        trending.getRecyclerView().scrollToPosition(24);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(requests.isEmpty());

        ((TrendingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.trending)).onRefresh();
        // A refresh starts again from offset 0 with 10 rows, and paging works again after it.
        waitFor(() -> rows(trending) == 10);
        assertEquals("/getTrendingVideos.php?dbname=vv_nepalisong&offset=0&filter=", requests.get(0));
        scrollToEnd(trending, 20);
    }

    @Test
    public void userChoicePagesWithTheStoredUserIdAndPackage() throws Exception {
        Util.setUserId(context, "u7");
        MainActivity activity = launch();
        SuperRecyclerView userChoice = list(activity, R.id.userChoice);
        // The user-choice list has 12 videos, so its second page brings only 2.
        scrollToEnd(userChoice, 12);
        assertTrue(requests.contains("/getUserChoice.php?dbname=vv_nepalisong&userid=u7&offset=10&package=com.vv.nepalisong"));
        userChoice.getRecyclerView().scrollToPosition(11);
        // The request at offset 12 gets an empty page; a refresh then starts from the first page
        // again.
        waitFor(() -> requests.contains("/getUserChoice.php?dbname=vv_nepalisong&userid=u7&offset=12&package=com.vv.nepalisong"));
        ((UserChoiceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.userChoice)).onRefresh();
        waitFor(() -> rows(userChoice) == 10);
        scrollToEnd(userChoice, 12);
    }

    @Test
    public void failedLoadsStopTheSpinnersAndAreAskedForAgain() throws Exception {
        Util.setUserId(context, "u7");
        // Set before the activity is built, so both first pages disconnect; there is no user-id
        // request because an id is stored.
        failing = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<SuperRecyclerView> lists = List.of(list(activity, R.id.trending), list(activity, R.id.userChoice));
        List<SwipeRefreshLayout.OnRefreshListener> fragments = List.of(
                (TrendingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.trending),
                (UserChoiceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.userChoice));
        // A failed first load must hide both progress views.
        waitFor(() -> lists.stream().allMatch(list -> list.getProgressView().getVisibility() == View.GONE));
        // The spinners are switched on by hand, and a refresh that fails must switch them off
        // again.
        lists.forEach(list -> list.setRefreshing(true));
        fragments.forEach(SwipeRefreshLayout.OnRefreshListener::onRefresh);
        waitFor(() -> lists.stream().noneMatch(list -> list.getSwipeToRefresh().isRefreshing()));

        failing = false;
        fragments.forEach(SwipeRefreshLayout.OnRefreshListener::onRefresh);
        // Once the server answers again, a refresh fills both lists with a first page.
        waitFor(() -> lists.stream().allMatch(list -> rows(list) == 10));
        failing = true;
        // Row 9 is the last of 10, so this asks both lists for offset 10 while the server fails;
        // the loading-more state must end after the failure.
        lists.forEach(list -> list.getRecyclerView().scrollToPosition(9));
        waitFor(() -> requests.contains("/getTrendingVideos.php?dbname=vv_nepalisong&offset=10&filter=")
                && requests.contains("/getUserChoice.php?dbname=vv_nepalisong&userid=u7&offset=10&package=com.vv.nepalisong"));
        waitFor(() -> lists.stream().noneMatch(SuperRecyclerView::isLoadingMore));
        failing = false;
        // Scrolling away and back to the end asks for the failed page again, now served: 20
        // trending rows and 12 user-choice rows.
        lists.forEach(list -> list.getRecyclerView().scrollToPosition(0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        scrollToEnd(lists.get(0), 20);
        scrollToEnd(lists.get(1), 12);
    }

    @Test
    public void anEmptyFirstPageShowsAnEmptyListAndStopsTheSpinner() throws Exception {
        Util.setUserId(context, "u7");
        // With no trending videos the first page is [], which must give an adapter with 0 rows,
        // not -1.
        trendingCount = 0;
        MainActivity activity = launch();
        SuperRecyclerView trending = list(activity, R.id.trending);
        assertEquals(0, rows(trending));
        // The spinner is switched on by hand, so the wait shows that a refresh returning [] turns
        // it off.
        trending.setRefreshing(true);
        ((TrendingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.trending)).onRefresh();
        waitFor(() -> !trending.getSwipeToRefresh().isRefreshing());
    }

    @Test
    public void tappingARowPlaysItsVideo() throws Exception {
        Util.setUserId(context, "u7");
        MainActivity activity = launch();
        // Lets the list lay out its rows so that child 1 exists; it shows video 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView row = (TextView) list(activity, R.id.trending).getRecyclerView().getChildAt(1);
        assertEquals("Song 1", row.getText().toString());
        row.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The player is built from the intent the row started, so the check covers the extra as it
        // was sent.
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        assertEquals("Song 1", player.getTitle().toString());
        WebView web = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/embed/code1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theServicePostsTheServedVideoAndStops() throws Exception {
        Util.setUserId(context, "u7");
        // Only create is called; the service is expected to fetch, post and stop itself from
        // there.
        MyNewIntentService service = Robolectric.buildService(MyNewIntentService.class).create().get();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Notification 2 carries the served video, and id 1 is the foreground notification.
        waitFor(() -> shadowOf(manager).getNotification(2) != null);
        assertEquals("/getNotificationVideo1.php?dbname=vv_nepalisong&userid=u7&package=com.vv.nepalisong", requests.get(0));
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals("Song 3", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("About 3", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open the player with the served video, code3.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("code3", ((Video) intent.getSerializableExtra(context.getString(R.string.video))).getVideoCode());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theServiceStopsWithNothingPostedWhenTheRequestFails() throws Exception {
        // With the server shut down the notification request fails; no user id is stored in this
        // test either.
        server.shutdown();
        MyNewIntentService service = Robolectric.buildService(MyNewIntentService.class).create().get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2));
    }
}
