/*
 * Adds nothing to HomeAdapter: the rows, binding and tap handling are all HomeAdapter's.
 */
package com.vv.nepalisong.adapter;

import android.content.Context;

import com.vv.nepalisong.model.Video;

import java.util.ArrayList;

public class HistoryAdapter extends HomeAdapter {
    public HistoryAdapter(Context context, ArrayList<Video> videoArraylist) {
        super(context, videoArraylist);
    }
}
