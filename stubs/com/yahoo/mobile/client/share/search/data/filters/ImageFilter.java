// Stand-in for the Yahoo search SDK's ImageFilter (com.yahoo.mobile.client.share.search), which no
// registry serves.
package com.yahoo.mobile.client.share.search.data.filters;

/**
 * Options of an image search. The local stand-in search returns the images as they are, so the
 * size is only carried.
 */
public class ImageFilter {
    public String size;
}
