// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model; play-services-maps is not
// served in a version that fits the support library): a marker placed on the stand-in map. It is
// not drawn and has no info window to show; it keeps its texts.
package com.google.android.gms.maps.model;

public final class Marker {

    private String title;
    private String snippet;

    public Marker(MarkerOptions options) {
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /**
     * With no info window here, this does nothing, while the real marker shows its title and
     * snippet.
     */
    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }
}
