/*
 * Holds a page of videos and a count, both set through setters; the count is stored apart and
 * never checked against the list size.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.objects.Video;

import java.util.ArrayList;

/**
 * Reply of a video list request: one page of videos and the total count.
 */
public class VideoResult {

    private int count;
    private ArrayList<Video> videoList;

    public VideoResult() {
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setVideoList(ArrayList<Video> videoList) {
        this.videoList = videoList;
    }
}
