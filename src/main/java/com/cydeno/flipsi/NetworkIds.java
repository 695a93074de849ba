package com.cydeno.flipsi;

/**
 * Network ids the app offers. Ids: 0 Flipsi, 1 Facebook, 3 VK, 7 Skype, 8 Yahoo, 9 Twitter,
 * 10 ICQ, 11 Tencent Weibo, 13 SMS; only 0, 3, 8 and 13 can be logged in to
 * (data.NetworkManager.createNetwork), so only those are listed.
 */
public class NetworkIds {

    /**
     * Order of the network buttons on the onboarding screen; the 0 entry gets no button.
     */
    public static final int[] ORDER = {0, 3, 8, 13};

    /**
     * Networks offered for adding on the profile screen.
     */
    public static final int[] ALL_NETWORKS = {0, 3, 8, 13};

    /**
     * Networks offered for adding on the accounts screen.
     */
    public static final int[] networkIds = {0, 3, 8, 13};

    /**
     * Id of the app store this build is published in, reported with the registration event.
     */
    public static final int store = 0;
}
