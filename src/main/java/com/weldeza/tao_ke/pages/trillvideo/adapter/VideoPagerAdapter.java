/*
 * Backs a pager with one page per VideoInfo. Each page's layout is inflated once, and its product
 * controls and cover are filled on every bind. clear and addData change the shared list and then
 * send RecyclerView the matching notification, so the pager's count and positions stay in step
 * with the list the activity indexes.
 */
package com.weldeza.tao_ke.pages.trillvideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weldeza.tao_ke.R;
import com.weldeza.tao_ke.pages.trillvideo.view.ControllerView;
import com.weldeza.tao_ke.pojo.VideoInfo;

import java.util.List;

/**
 * One page per video: its cover and its product controls. It changes the very list it is given,
 * which the activity reads by position.
 */
public class VideoPagerAdapter extends RecyclerView.Adapter<VideoPagerAdapter.PageHolder> {

    private final Context context;
    /**
     * Any change made to this list outside clear and addData needs its own notify call, or
     * RecyclerView's item count and positions go stale.
     */
    private final List<VideoInfo> videos;

    public VideoPagerAdapter(Context context, List<VideoInfo> videos) {
        this.context = context;
        this.videos = videos;
    }

    public void clear() {
        videos.clear();
        // Every position is gone, so the whole set is reported as changed, with no item-level
        // animation.
        notifyDataSetChanged();
    }

    public void addData(List<VideoInfo> list) {
        // The old size is the first new index: with 5 videos and 3 added, the reported insert
        // covers positions 5 to 7.
        int start = videos.size();
        videos.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PageHolder(LayoutInflater.from(context).inflate(R.layout.item_trill_video_mall, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        VideoInfo video = videos.get(position);
        // Holders are recycled, so each bind must set both the controller and the cover from this
        // position's video.
        holder.controller.bind(video, false);
        Glide.with(context).load(video.getFirstFrame()).into(holder.cover);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final ControllerView controller;
        final ImageView cover;

        PageHolder(View itemView) {
            super(itemView);
            controller = itemView.findViewById(R.id.controller);
            cover = itemView.findViewById(R.id.iv_cover);
        }
    }
}
