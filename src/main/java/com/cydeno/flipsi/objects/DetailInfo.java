/*
 * Plain holder for the extended profile data, set field by field when a profile is read. Text
 * fields are free strings; emails, sites and phones are arrays; counters, photos and privacy are
 * nested objects. Any of these may be null if never set. Nothing is copied or checked, so getters
 * hand out the same objects the setters got.
 */
package com.cydeno.flipsi.objects;

import java.util.ArrayList;

/**
 * The extended part of a user's profile: contacts, interests, counters and, for VIP profiles,
 * photos and privacy settings.
 */
public class DetailInfo {

    private String about;
    /**
     * Stored as a raw int; it has no getter.
     */
    private int sex;
    private String city;
    private String country;
    private String countryCode;
    private String interests;
    private String music;
    private String movies;
    private String tv;
    private String books;
    private String games;
    private String skype;
    private String viber;
    private String video;
    /**
     * Null when no value was set; an empty array and null are kept apart.
     */
    private String[] emails;
    private String[] sites;
    private String[] phones;
    /**
     * Null until set; callers reading counts must check for it first.
     */
    private Counters counters;
    /**
     * Null when the profile carries no photos.
     */
    private ArrayList<Photo> photos;
    /**
     * Null when no privacy settings were supplied.
     */
    private Privacy privacy;

    public DetailInfo() {
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getInterests() {
        return interests;
    }

    public void setInterests(String interests) {
        this.interests = interests;
    }

    public String getMusic() {
        return music;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public String getMovies() {
        return movies;
    }

    public void setMovies(String movies) {
        this.movies = movies;
    }

    public String getTv() {
        return tv;
    }

    public void setTv(String tv) {
        this.tv = tv;
    }

    public String getBooks() {
        return books;
    }

    public void setBooks(String books) {
        this.books = books;
    }

    public String getGames() {
        return games;
    }

    public void setGames(String games) {
        this.games = games;
    }

    public String getSkype() {
        return skype;
    }

    public void setSkype(String skype) {
        this.skype = skype;
    }

    public String getViber() {
        return viber;
    }

    public void setViber(String viber) {
        this.viber = viber;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    /**
     * Returns the array itself, so writing into it changes this object.
     */
    public String[] getEmails() {
        return emails;
    }

    public void setEmails(String[] emails) {
        this.emails = emails;
    }

    public String[] getSites() {
        return sites;
    }

    public void setSites(String[] sites) {
        this.sites = sites;
    }

    public String[] getPhones() {
        return phones;
    }

    public void setPhones(String[] phones) {
        this.phones = phones;
    }

    public Counters getCounters() {
        return counters;
    }

    public void setCounters(Counters counters) {
        this.counters = counters;
    }

    /**
     * Returns the stored list, not a copy.
     */
    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    public Privacy getPrivacy() {
        return privacy;
    }

    public void setPrivacy(Privacy privacy) {
        this.privacy = privacy;
    }
}
