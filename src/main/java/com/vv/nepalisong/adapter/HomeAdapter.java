/*
 * Binds a list of videos to single-TextView rows and opens VideoPlayActivity for a tapped row. The
 * constructor keeps the caller's list itself, and add appends to that same list, so the caller and
 * the adapter share one list; getItemCount reads its current size.
 */
package com.vv.nepalisong.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vv.nepalisong.R;
import com.vv.nepalisong.VideoPlayActivity;
import com.vv.nepalisong.model.Video;

import java.util.ArrayList;

/**
 * One row per video showing its title; tapping a row plays that video.
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ViewHolder> {
    Context context;
    ArrayList<Video> videoArraylist;

    public HomeAdapter(Context context, ArrayList<Video> videoArraylist) {
        this.context = context;
        this.videoArraylist = videoArraylist;
    }

    /**
     * Appends the next page; the caller notifies the change.
     */
    public void add(ArrayList<Video> videos) {
        // E.g. 10 rows plus a page of 10 give getItemCount 20, but the RecyclerView shows them
        // only after it is notified.
        videoArraylist.addAll(videos);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of row_video must be a TextView, since the inflated view is cast to one and
        // serves as the whole row.
        return new ViewHolder((TextView) LayoutInflater.from(context).inflate(R.layout.row_video, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Video video = videoArraylist.get(position);
        holder.title.setText(video.getTitle());
        // The listener is set again on every bind, so a recycled row opens the video it now shows,
        // not the one it showed before.
        holder.title.setOnClickListener(v -> {
            Intent intent = new Intent(context, VideoPlayActivity.class);
            // The key is the video string resource, the same key VideoPlayActivity reads; Video is
            // Serializable, so it can travel as an extra.
            intent.putExtra(context.getString(R.string.video), video);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return videoArraylist.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        ViewHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
