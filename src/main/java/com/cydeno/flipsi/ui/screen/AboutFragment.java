/*
 * Builds the About screen. It swaps the activity's toolbar content for a logo, fills a ListView
 * with three menu labels and a version line, and opens a screen when one of the first three rows
 * is tapped. onCreateView builds the list, updateDrawer supplies the version text, and onItemClick
 * replaces R.id.container with the chosen fragment on the back stack. The remaining overrides give
 * BaseFragment the title, no FAB, a non-opaque header and the drawer item to highlight.
 */
package com.cydeno.flipsi.ui.screen;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.ui.drawer.DrawerItem;

public class AboutFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        // toolbar_content belongs to the activity, so each creation clears whatever the previous
        // screen placed there before adding the logo.
        LinearLayout container = (LinearLayout) getActivity().findViewById(R.id.toolbar_content);
        container.removeAllViews();

        View vLogo = pInflater.inflate(R.layout.logo, pContainer, false);
        container.addView(vLogo);

        View root = pInflater.inflate(R.layout.activity_about, pContainer, false);

        // A row whose text equals this marker is drawn with its children removed instead of a
        // label.
        final String space = "space";

        // Positions matter: onItemClick maps 0 to 2 to screens, and index 3, the version line, has
        // no case, so tapping it does nothing.
        final String[] aboutMenu = new String[] {
                getString(R.string.about_ver_history),
                getString(R.string.about_feedback),
                getString(R.string.confidenc),
                updateDrawer()
        };

        ListView lvAboutList = (ListView) root.findViewById(R.id.lvAboutList);
        // Top padding equals the measured toolbar plus logo heights, so the first row starts below
        // the header.
        int paddingToolbar = KeyboardAwareScroller.measureHeight(getToolbar()) + KeyboardAwareScroller.measureHeight(vLogo);
        lvAboutList.setPadding(0, paddingToolbar + 0, 0, 0);
        ArrayAdapter<String> aboutListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.about_menu_item, aboutMenu) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v;

                LayoutInflater inflater = LayoutInflater.from(getContext());
                // A new row is inflated on every call; convertView is not reused.
                v = inflater.inflate(R.layout.about_menu_item, parent, false);

                if (!aboutMenu[position].equals(space)) {
                    TextView text1 = (TextView) v.findViewById(R.id.text1);
                    text1.setText(aboutMenu[position]);
                } else {
                    ViewGroup container = (ViewGroup) v;
                    container.removeAllViews();
                    v.setClickable(true);
                }

                return v;
            }
        };
        lvAboutList.setOnItemClickListener(this);
        lvAboutList.setAdapter(aboutListAdapter);

        return root;
    }

    /**
     * Returns text such as "<version> 1.2 (<build> 15)" for versionName 1.2 and versionCode 15,
     * built from the two string resources; returns null if the package lookup throws.
     */
    private String updateDrawer() {

        PackageInfo pInfo;
        String version = null;
        String build = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = getString(R.string.version) + " " + pInfo.versionName;
            build = getString(R.string.build) + " " + pInfo.versionCode;
            version = version + " (" + build + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    @Override
    public void onItemClick(AdapterView<?> pAdapterView, View pView, int pI, long pL) {
        BaseFragment fragment = null;

        // Any position without a case leaves fragment null, so nothing is opened.
        switch (pI) {
            case 0:
                fragment = new HistoryFragment();
                break;

            case 1:
                fragment = new FeedbackFragment();
                break;

            case 2:
                Bundle args = new Bundle();
                args.putInt("type_key", 1);
                fragment = TextScreenFragment.newInstance(1);
                break;
        }

        if(fragment != null) {
            // Added to the back stack so Back returns to this About list.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.menu_about;
    }

    @Override
    protected boolean hasFab() {
        return false;
    }

    @Override
    protected boolean isOpaqueHeader() {
        return false;
    }

    @Override
    protected DrawerItem.DrawerItemType getDrawerSelection() {
        return DrawerItem.DrawerItemType.ABOUT;
    }

}
