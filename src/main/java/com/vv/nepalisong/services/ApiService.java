/*
 * Declares the server's HTTP GET endpoints as a Retrofit interface; callers get an implementation
 * through ApiClient.getClient().create and enqueue the returned Call. Every path has a dbname
 * query fixed in its annotation at compile time, and Retrofit appends each @Query argument after
 * it, so getTrendingVideos(20, "") asks for
 * getTrendingVideos.php?dbname=vv_nepalisong&offset=20&filter=. The paged list endpoints take
 * offset as the count of items the caller already holds.
 */
package com.vv.nepalisong.services;

import com.vv.nepalisong.model.Category;
import com.vv.nepalisong.model.Favourite;
import com.vv.nepalisong.model.Setting;
import com.vv.nepalisong.model.Video;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {
    /**
     * Interface fields are implicitly static and final, so these concatenations are constants and
     * may appear inside the annotations.
     */
    String name = "vv_nepalisong";
    String settingDB = "vv_admin_test";

    @GET("getUserId.php?dbname=" + name)
    Call<String> getUserId(
            @Query("deviceid") String deviceId
    );

    /**
     * The only endpoint sent to settingDB rather than name.
     */
    @GET("getSettings.php?dbname=" + settingDB)
    Call<Setting> getSettings();

    @GET("getCategories3.php?dbname=" + name)
    Call<ArrayList<Category>> getCategories3();

    /**
     * Search pages by offset just like the other list endpoints, so the keyword must stay the same
     * across pages.
     */
    @GET("getSearchVideos.php?dbname=" + name)
    Call<ArrayList<Video>> getSearchVideos(@Query("userid") String userId, @Query("keyword") String keyword, @Query("offset") int offset);

    @GET("getHomeVideos.php?dbname=" + name)
    Call<ArrayList<Video>> getHomeVideos(@Query("userid") String userId, @Query("offset") int offset, @Query("filter") String filterDetails);

    @GET("getHomeVideosBySubCategoryId.php?dbname=" + name)
    Call<ArrayList<Video>> getHomeVideosBySubCategoryId(@Query("offset") int offset, @Query("subcategoryid") int subCategoryId, @Query("filter") String filterDetails);

    @GET("getTrendingVideos.php?dbname=" + name)
    Call<ArrayList<Video>> getTrendingVideos(@Query("offset") int offset, @Query("filter") String filterDetails);

    @GET("getUserChoice.php?dbname=" + name)
    Call<ArrayList<Video>> getUserChoice(@Query("userid") String userId, @Query("offset") int offset, @Query("package") String packageName);

    @GET("getHistoryVideos2.php?dbname=" + name)
    Call<ArrayList<Video>> getHistoryVideos(@Query("userid") String userId, @Query("offset") int offset, @Query("package") String packageName);

    @GET("getNotificationVideos.php?dbname=" + name)
    Call<ArrayList<Video>> getNotificationVideos(@Query("userid") String userId, @Query("offset") int offset, @Query("filter") String filterDetails);

    /**
     * These three return the raw ResponseBody, leaving any reading of the reply to the caller.
     */
    @GET("addFavouriteVideo.php?dbname=" + name)
    Call<ResponseBody> addFavouriteVideo(@Query("userid") String userId, @Query("package") String packageName, @Query("videoid") String videoId);

    @GET("removeHistoryVideo.php?dbname=" + name)
    Call<ResponseBody> removeHistory(@Query("userid") String userId, @Query("package") String packageName, @Query("videoid") String videoId);

    @GET("removeFavouriteVideo.php?dbname=" + name)
    Call<ResponseBody> removeFavouriteVideo(@Query("userid") String userId, @Query("package") String packageName, @Query("videoid") String videoId);

    /**
     * Unlike the other list endpoints it takes no offset, so the whole list comes back in one
     * reply.
     */
    @GET("getFavouriteVideos2.php?dbname=" + name)
    Call<ArrayList<Video>> getFavouriteVideos(@Query("userid") String userId, @Query("package") String packageName);

    @GET("updateVideoError.php?dbname=" + name)
    Call<String> updateVideoError(@Query("reason") String reason, @Query("videoid") String videoId, @Query("userid") String userId);

    /**
     * Returns a single Video, not a list; MyNewIntentService uses it to build its notification.
     */
    @GET("getNotificationVideo1.php?dbname=" + name)
    Call<Video> getNotificationVideo(@Query("userid") String userId, @Query("package") String packageName);

    /**
     * The reply maps to Favourite rather than to a list of videos.
     */
    @GET("getSuggestedVideos2.php?dbname=" + name)
    Call<Favourite> getSuggestedVideos(@Query("userid") String userId, @Query("videoid") String videoId, @Query("categoryid") int categoryId, @Query("package") String packageName);

    @GET("getExitVideo.php?dbname=" + name)
    Call<ArrayList<Video>> getExitVideo();

    /**
     * Sends the user id under the key uid, not userid as the other endpoints do.
     */
    @GET("updateRatingFeedback.php?dbname=" + name)
    Call<ResponseBody> updateRatingFeedback(@Query("uid") String uid, @Query("package") String packageName, @Query("feedback") String feedBack);

    @GET("saveDeletedVideo.php?dbname=" + name)
    Call<String> saveDeletedVideo(@Query("ytcode") String ytCode);
}
