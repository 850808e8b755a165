/*
 * Shows trending videos as an endless list with pull-to-refresh. onCreateView wires the
 * SuperRecyclerView to this fragment as both refresh and load-more listener, then requests the
 * first page through getRecyclerviewData; a pull calls the same method through onRefresh.
 * onMoreAsked asks the server for the page starting at offset and appends it to the current
 * adapter. The fields offset and adapter are shared by these callbacks: offset counts the items
 * loaded so far and is where the next page starts, while the adapter reference tells which list a
 * late page belongs to.
 */
package com.vv.nepalisong.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.vv.nepalisong.R;
import com.vv.nepalisong.adapter.HistoryAdapter;
import com.vv.nepalisong.adapter.HomeAdapter;
import com.vv.nepalisong.model.Video;
import com.vv.nepalisong.services.ApiClient;
import com.vv.nepalisong.services.ApiService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TrendingFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnMoreListener {
    ApiService apiService = null;
    SuperRecyclerView recyclerView;
    HomeAdapter adapter;
    /**
     * Starts at 0; after a first page of 20 and one more page of 20 it is 40, so the next request
     * asks from item 40.
     */
    int offset = 0;
    ArrayList<Video> videoArraylist;

    public TrendingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trending, container, false);

        // A failure while setting up the views is only printed; the first page is still requested
        // below.
        try {

            ImageView ivBackground = view.findViewById(R.id.background);
            // The background comes from an app drawable, and NetworkPolicy.OFFLINE keeps Picasso
            // from reaching for the network.
            Picasso.get().load(R.drawable.background).networkPolicy(NetworkPolicy.OFFLINE).into(ivBackground);

            recyclerView = view.findViewById(R.id.recyclerView);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setRefreshListener(this);
            // The 1 is the library's threshold of remaining items at which onMoreAsked fires.
            recyclerView.setupMoreListener(this, 1);
            recyclerView.setRefreshingColorResources(android.R.color.holo_orange_light, android.R.color.holo_blue_light,
                    android.R.color.holo_green_light, android.R.color.holo_red_light);


        } catch (Exception e) {
            e.printStackTrace();
        }

        getRecyclerviewData();
        return view;
    }

    private void getRecyclerviewData() {
        // A refresh restarts paging: the response puts offset back to 0 and builds a new adapter
        // in place of the old one.
        apiService = ApiClient.getClient().create(ApiService.class);
        // The first page is always fetched from offset 0 with an empty filter string.
        apiService.getTrendingVideos(0, "").enqueue(new Callback<ArrayList<Video>>() {
            @Override
            public void onResponse(Call<ArrayList<Video>> call, Response<ArrayList<Video>> response) {
                offset = 0;
                videoArraylist = response.body();
                // A null body, which Retrofit gives for an unsuccessful response, is handled like
                // an empty page.
                if (videoArraylist != null && videoArraylist.size() > 0) {
                    offset += videoArraylist.size();
                    adapter = new HomeAdapter(getContext(), videoArraylist);
                    recyclerView.setAdapter(adapter);
                    // A new first page pages again, also after an empty page removed the listener.
                    recyclerView.setLoadingMore(false);
                    recyclerView.hideMoreProgress();
                    recyclerView.setupMoreListener(TrendingFragment.this, 1);
                } else {
                    // An empty adapter replaces whatever rows an earlier load showed, and both
                    // spinners are stopped.
                    recyclerView.setAdapter(new HistoryAdapter(getContext(), new ArrayList<Video>()));
                    recyclerView.hideProgress();
                    recyclerView.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Video>> call, Throwable t) {
                // The list and offset stay as they were; stopping both spinners lets a pull try again.
                recyclerView.hideProgress();
                recyclerView.setRefreshing(false);
            }
        });
    }


    @Override
    public void onRefresh() {
        getRecyclerviewData();
    }

    /**
     * Appends the next page at the current offset. A null body changes nothing, nor does a page
     * that arrives after a refresh has put a new adapter in place.
     */
    @Override
    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
        // Kept so the response can compare it with the adapter that is in place when it arrives.
        final HomeAdapter requestedFor = adapter;
        apiService = ApiClient.getClient().create(ApiService.class);
        apiService.getTrendingVideos(offset, "").enqueue(new Callback<ArrayList<Video>>() {
            @Override
            public void onResponse(Call<ArrayList<Video>> call, Response<ArrayList<Video>> response) {
                if (response.body() != null && adapter == requestedFor) {
                    if (response.body().size() > 0) {
                        // Worked example: with offset 20 and a page of 20 items, offset becomes 40
                        // and the adapter grows to 40 rows.
                        offset += response.body().size();
                        adapter.add(response.body());
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty page means the end was reached, so the listener is removed and
                        // further scrolling asks for nothing until a refresh brings a new first
                        // page.
                        recyclerView.setLoadingMore(false);
                        recyclerView.removeMoreListener();
                        recyclerView.hideMoreProgress();
                    }
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Video>> call, Throwable t) {
                // Loading stops, so the next scroll near the end asks for this page again.
                recyclerView.setLoadingMore(false);
                recyclerView.hideMoreProgress();
            }
        });
    }
}
