/*
 * Holds one audio track as a database row, a Parcel payload and an item handed to the player.
 * ORMLite maps the annotated fields to the "audio" table columns, and the Parcel constructor reads
 * back exactly what writeToParcel writes. The generated _id is not parcelled, so a copy that came
 * through a Parcel has _id 0. playAudio is the only behaviour here: it packs a list of tracks and
 * a start index into an Intent and opens the player.
 */
package com.cydeno.flipsi.objects;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.database.dao.AudioDao;
import com.cydeno.flipsi.ui.audioplayer.AudioPlayerActivity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.ArrayList;

/**
 * Audio track attachment, stored in the "audio" table and parcelled inside attachments and to the
 * audio player.
 */
@DatabaseTable(tableName = "audio", daoClass = AudioDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Audio")
public class Audio implements Parcelable {

    /**
     * Assigned by the database on insert; stays 0 for objects that are not yet stored or that came
     * from a Parcel.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    /**
     * Track id as a string; kept apart from _id, which is the local row key.
     */
    @DatabaseField(columnName = "aid")
    private String aid;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    @DatabaseField(columnName = "owner")
    private String owner;
    @DatabaseField(columnName = "is_group")
    private boolean isGroup;
    @DatabaseField(columnName = "artist")
    private String artist;
    @DatabaseField(columnName = "title")
    private String title;
    /**
     * Length in seconds.
     */
    @DatabaseField(columnName = "duration")
    private long duration;
    @DatabaseField(columnName = "audio_url")
    private String audioUrl;
    @DatabaseField(columnName = "lyrics_id")
    private String lyricsId;
    @DatabaseField(columnName = "lyrics")
    private String lyrics;
    @DatabaseField(columnName = "album_id")
    private String albumId;
    @DatabaseField(columnName = "hide_on_search")
    private boolean hideOnSearch;

    public Audio() {
    }

    /**
     * Returns the local row id, not aid; 0 when the object was built in memory or rebuilt from a
     * Parcel.
     */
    public int getBaseId() {
        return _id;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getLyricsId() {
        return lyricsId;
    }

    public void setLyricsId(String lyricsId) {
        this.lyricsId = lyricsId;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public boolean isHideOnSearch() {
        return hideOnSearch;
    }

    public void setHideOnSearch(boolean hideOnSearch) {
        this.hideOnSearch = hideOnSearch;
    }

    /**
     * Opens the player on the given list, starting with the track at position. The player reads
     * the extras "audios" and "position".
     */
    public static void playAudio(int position, ArrayList<Audio> audios, Activity activity) {
        Intent intent = new Intent(activity, AudioPlayerActivity.class);
        // The whole list travels in the Intent, so the player gets its own copy of every track,
        // not these instances.
        intent.putExtra("audios", audios);
        // The position is not checked against the list size here; for a 3-track list only 0, 1 or
        // 2 point at a track.
        intent.putExtra("position", position);
        activity.startActivity(intent);
    }

    @Override
    public int describeContents() {
        // 0 because nothing written here is a file descriptor.
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly. _id is left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aid);
        dest.writeInt(networkId);
        dest.writeString(owner);
        // Parcel has no boolean writer here, so true goes out as byte 1 and false as 0.
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeString(artist);
        dest.writeString(title);
        dest.writeLong(duration);
        dest.writeString(audioUrl);
        dest.writeString(lyricsId);
        dest.writeString(lyrics);
        dest.writeString(albumId);
        dest.writeByte((byte) (hideOnSearch ? 1 : 0));
    }

    /**
     * Reads the values in writeToParcel's order; swapping two reads of the same type would
     * silently mix up fields, for example artist and title. _id keeps its default 0.
     */
    protected Audio(Parcel in) {
        aid = in.readString();
        networkId = in.readInt();
        owner = in.readString();
        // Any nonzero byte reads as true, matching the 1/0 written above.
        isGroup = in.readByte() != 0;
        artist = in.readString();
        title = in.readString();
        duration = in.readLong();
        audioUrl = in.readString();
        lyricsId = in.readString();
        lyrics = in.readString();
        albumId = in.readString();
        // Last value read; adding a field means adding it at the same place in both methods.
        hideOnSearch = in.readByte() != 0;
    }

    /**
     * Parcel readers and Intent extras rebuild tracks through this; newArray only allocates an
     * empty array of the given size.
     */
    public static final Parcelable.Creator<Audio> CREATOR = new Parcelable.Creator<Audio>() {
        public Audio createFromParcel(Parcel in) {
            return new Audio(in);
        }

        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };
}
