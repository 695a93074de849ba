// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps; play-services-maps
// is not served in a version that fits the support library): an empty view in place of the map,
// and the stand-in GoogleMap that belongs to it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * This never returns null, even before the view exists, and always returns the same map,
     * unlike the real getMap, which can return null.
     */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }
}
