// Stand-in for Emojicon's EmojiconsFragment (com.rockerhieu.emojicon), which no registry serves.
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The emoji panel: a row of category tabs with a backspace button, over a pager with one
 * EmojiconGridFragment per category. Emoji taps reach the OnEmojiconClickedListener (see
 * EmojiconGridFragment); backspace goes to the first parent fragment, or else the activity, that
 * implements OnEmojiconBackspaceClickedListener. Emoji are always drawn with the system font.
 */
public class EmojiconsFragment extends Fragment {
    /**
     * Code point ranges, first and last, one per page: faces, animals, food, transport.
     */
    private static final int[][] PAGES = {
            {0x1F600, 0x1F64F}, {0x1F400, 0x1F43E}, {0x1F345, 0x1F37C}, {0x1F680, 0x1F6C5}};

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public static EmojiconsFragment newInstance(boolean useSystemDefault) {
        return new EmojiconsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int tabSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(inflater.getContext());
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabSize));

        final ViewPager pager = new ViewPager(inflater.getContext());
        pager.setId(View.generateViewId());
        // Has no recents page, which the library shows first, and each page is a plain code point
        // range rather than the library's own emoji lists.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return EmojiconGridFragment.newInstance(codePoints(PAGES[position]));
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        for (int i = 0; i < PAGES.length; i++) {
            final int page = i;
            TextView tab = new TextView(inflater.getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tab.setText(new String(Character.toChars(PAGES[i][0])));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        ImageButton backspace = new ImageButton(inflater.getContext());
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setBackgroundColor(0);
        // One click deletes once; the library's backspace keeps repeating while it is held down.
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnEmojiconBackspaceClickedListener listener = findBackspaceListener();
                if (listener != null) {
                    listener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        tabs.addView(backspace, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return root;
    }

    private static int[] codePoints(int[] range) {
        int[] codePoints = new int[range[1] - range[0] + 1];
        for (int i = 0; i < codePoints.length; i++) {
            codePoints[i] = range[0] + i;
        }
        return codePoints;
    }

    private OnEmojiconBackspaceClickedListener findBackspaceListener() {
        for (Fragment parent = getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (parent instanceof OnEmojiconBackspaceClickedListener) {
                return (OnEmojiconBackspaceClickedListener) parent;
            }
        }
        return getActivity() instanceof OnEmojiconBackspaceClickedListener
                ? (OnEmojiconBackspaceClickedListener) getActivity() : null;
    }
}
