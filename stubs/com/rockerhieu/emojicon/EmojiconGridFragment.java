// Stand-in for Emojicon's EmojiconGridFragment (com.rockerhieu.emojicon), which no registry serves.
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

/**
 * A grid of emoji, drawn with the system font. A tap goes to the first parent fragment, or else
 * the activity, that implements OnEmojiconClickedListener.
 */
public class EmojiconGridFragment extends Fragment {
    private static final String ARG_CODE_POINTS = "code_points";

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    static EmojiconGridFragment newInstance(int[] codePoints) {
        Bundle args = new Bundle();
        args.putIntArray(ARG_CODE_POINTS, codePoints);
        EmojiconGridFragment fragment = new EmojiconGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int[] codePoints = getArguments().getIntArray(ARG_CODE_POINTS);
        final int cellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());
        GridView grid = new GridView(inflater.getContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(cellSize);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return codePoints.length;
            }

            @Override
            public Emojicon getItem(int position) {
                return Emojicon.fromCodePoint(codePoints[position]);
            }

            @Override
            public long getItemId(int position) {
                return codePoints[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = (TextView) convertView;
                if (cell == null) {
                    cell = new TextView(parent.getContext());
                    cell.setGravity(Gravity.CENTER);
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    cell.setMinHeight(cellSize);
                }
                cell.setText(getItem(position).getEmoji());
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnEmojiconClickedListener listener = findListener();
                if (listener != null) {
                    listener.onEmojiconClicked((Emojicon) parent.getItemAtPosition(position));
                }
            }
        });
        return grid;
    }

    private OnEmojiconClickedListener findListener() {
        for (Fragment parent = getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (parent instanceof OnEmojiconClickedListener) {
                return (OnEmojiconClickedListener) parent;
            }
        }
        return getActivity() instanceof OnEmojiconClickedListener ? (OnEmojiconClickedListener) getActivity() : null;
    }
}
