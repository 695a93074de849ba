/*
 * Holds the item counts of one profile as plain ints, filled through setters. Only some counts
 * have getters. Any count never set reads as 0.
 */
package com.cydeno.flipsi.objects;

/**
 * Item counts of a user's profile (albums, friends, photos, ...).
 */
public class Counters {

    /**
     * Like every count here it starts at 0, so 0 can mean either none or not supplied.
     */
    private int albums;
    private int videos;
    private int audios;
    private int friends;
    private int notes;
    private int photos;
    private int taggedPhotos;
    private int taggedVideos;
    private int friendsOnline;
    private int friendsMutual;
    private int followers;
    private int subscriptions;
    private int pages;

    /**
     * All counts begin at 0 until their setters run.
     */
    public Counters() {
    }

    public void setAlbums(int albums) {
        this.albums = albums;
    }

    /**
     * Returns the stored value unchanged; no count is ever checked for being negative.
     */
    public int getVideos() {
        return videos;
    }

    public void setVideos(int videos) {
        this.videos = videos;
    }

    public int getAudios() {
        return audios;
    }

    public void setAudios(int audios) {
        this.audios = audios;
    }

    public int getFriends() {
        return friends;
    }

    public void setFriends(int friends) {
        this.friends = friends;
    }

    public void setNotes(int notes) {
        this.notes = notes;
    }

    public int getPhotos() {
        return photos;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }

    public void setTaggedPhotos(int taggedPhotos) {
        this.taggedPhotos = taggedPhotos;
    }

    public void setTaggedVideos(int taggedVideos) {
        this.taggedVideos = taggedVideos;
    }

    public void setFriendsOnline(int friendsOnline) {
        this.friendsOnline = friendsOnline;
    }

    public void setFriendsMutual(int friendsMutual) {
        this.friendsMutual = friendsMutual;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public void setSubscriptions(int subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }
}
