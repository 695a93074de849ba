/*
 * Answers per-network feature questions by comparing the id against fixed values. Any id not
 * listed, including unknown ones, gets false from every method.
 */
package com.cydeno.flipsi.objects;

/**
 * What each network supports. Network ids: 0 Flipsi, 3 VK, 8 Yahoo, 13 SMS (phone book).
 */
public class Ability {

    /**
     * Only VK has a news feed.
     */
    public static boolean getNewsFeed(int networkId) {
        return networkId == 3;
    }

    /**
     * Forwarding needs the server's message ids, which Flipsi and VK give.
     */
    public static boolean forwardMessage(int networkId) {
        return networkId == 0 || networkId == 3;
    }

    /**
     * Flipsi and VK delete on the server, SMS in the phone's message store.
     */
    public static boolean deleteMessage(int networkId) {
        return networkId == 0 || networkId == 3 || networkId == 13;
    }

    /**
     * Networks whose online status can be set (and so hidden) through the server; SMS has none.
     */
    public static boolean hideStatus(int networkId) {
        // Traced: VK (3) passes all four checks, Flipsi (0) all but the news feed, Yahoo (8) only
        // this one, and SMS (13) only deleteMessage.
        return networkId == 0 || networkId == 3 || networkId == 8;
    }
}
