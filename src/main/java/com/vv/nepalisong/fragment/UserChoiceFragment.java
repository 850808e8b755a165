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
import com.vv.nepalisong.adapter.UserChoiceAdapter;
import com.vv.nepalisong.model.Video;
import com.vv.nepalisong.services.ApiClient;
import com.vv.nepalisong.services.ApiService;
import com.vv.nepalisong.util.Util;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Paged list of the user's chosen videos. It follows the same offset rules as the trending list,
 * but every request also sends the stored user id and this app's package name.
 */
public class UserChoiceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnMoreListener {
    ApiService apiService = null;
    SuperRecyclerView recyclerView;
    UserChoiceAdapter adapter;
    int offset = 0;
    ArrayList<Video> videoArraylist;

    public UserChoiceFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user_choice, container, false);

        ImageView ivBackground = view.findViewById(R.id.background);
        Picasso.get().load(R.drawable.background).networkPolicy(NetworkPolicy.OFFLINE).into(ivBackground);

        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshListener(this);
        // More pages are asked for once scrolling gets within one item of the end.
        recyclerView.setupMoreListener(this, 1);
        recyclerView.setRefreshingColorResources(android.R.color.holo_orange_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_red_light);

        getRecyclerviewData();
        return view;
    }

    private void getRecyclerviewData() {
        // Refreshing always starts again from offset 0 and swaps in a new adapter built from the
        // first page; offset is put back to 0 when that page arrives.
        apiService = ApiClient.getClient().create(ApiService.class);
        // getContext() is read both for the user id and for the package name, so the fragment must
        // be attached when this runs.
        apiService.getUserChoice(Util.getUserId(getContext()), 0, getContext().getPackageName()).enqueue(new Callback<ArrayList<Video>>() {
            @Override
            public void onResponse(Call<ArrayList<Video>> call, Response<ArrayList<Video>> response) {
                offset = 0;
                videoArraylist = response.body();
                if (videoArraylist != null && videoArraylist.size() > 0) {
                    // offset becomes the number of items now shown, e.g. 10 after a first page of
                    // 10.
                    offset += videoArraylist.size();
                    adapter = new UserChoiceAdapter(getContext(), videoArraylist);
                    recyclerView.setAdapter(adapter);
                    // A new first page pages again, also after an empty page removed the listener.
                    recyclerView.setLoadingMore(false);
                    recyclerView.hideMoreProgress();
                    recyclerView.setupMoreListener(UserChoiceFragment.this, 1);
                } else {
                    // A null or empty result puts an empty adapter in place and stops both the
                    // progress and the refresh spinners.
                    recyclerView.setAdapter(new UserChoiceAdapter(getContext(), new ArrayList<Video>()));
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
     * Requests the page that starts at offset. A null body leaves everything as it was, and so
     * does a page that arrives after a refresh has put a new adapter in place.
     */
    @Override
    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
        final UserChoiceAdapter requestedFor = adapter;
        apiService = ApiClient.getClient().create(ApiService.class);
        apiService.getUserChoice(Util.getUserId(getContext()), offset, getContext().getPackageName()).enqueue(new Callback<ArrayList<Video>>() {
            @Override
            public void onResponse(Call<ArrayList<Video>> call, Response<ArrayList<Video>> response) {
                if (response.body() != null && adapter == requestedFor) {
                    if (response.body().size() > 0) {
                        // Each non-empty page moves offset on by its size, e.g. from 10 to 18 for
                        // a page of 8.
                        offset += response.body().size();
                        adapter.add(response.body());
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty page ends paging: loading stops, and the more listener is
                        // removed so scrolling asks for nothing more.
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
