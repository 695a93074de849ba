/*
 * Turns the comma-separated names in a multi-autocomplete field into image "chips". Each finished
 * name is drawn from a layout into a bitmap and placed over its own text as an ImageSpan, with a
 * ClickableSpan over the same range. Text edits drive the flow: a comma that is typed or appended
 * calls setChips, and a backspace at the trailing comma calls deleteChip, which removes that name
 * with its comma and rebuilds every chip. The caller owns the selected-contact list, and the
 * OnChipClickListener is told when a user is picked (true) or a chip is removed (false).
 */
package com.cydeno.flipsi.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ChipsMultiAutoCompleteTextview extends MultiAutoCompleteTextView implements AdapterView.OnItemClickListener {
    /**
     * Given by setSelectedContacts and kept by reference, so the caller's later changes are what
     * findUserByName and state restore see; it must be set before either runs.
     */
    private ArrayList<User> selectedContacts;
    private OnChipClickListener chipClickListener;
    private LayoutInflater inflater;

    public ChipsMultiAutoCompleteTextview(Context context) {
        super(context);
        initView(context);
    }

    public ChipsMultiAutoCompleteTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChipsMultiAutoCompleteTextview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Makes the view its own suggestion-click listener and comma watcher, and installs
     * ChipTokenizer so a picked suggestion ends in a single comma, the format setChips splits on.
     */
    public void initView(Context context) {
        inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        this.setOnItemClickListener(this);
        this.addTextChangedListener(textWatcher);
        this.setThreshold(0);
        this.setTokenizer(new ChipTokenizer());
        this.setLongClickable(false);
        this.setTextIsSelectable(false);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The saved state is not passed to the superclass; the text is rebuilt from
        // selectedContacts as "name," pairs, and each appended comma makes the watcher turn the
        // names back into chips.
        super.onRestoreInstanceState(null);
        LogUtils.log("ChipsMultiAutoCompleteTextview onRestoreInstanceState " + selectedContacts.size());
        if (selectedContacts.size() > 0) {
            for (User contact : selectedContacts) {
                this.append(contact.getName());
                this.append(",");
            }
        }
    }

    /**
     * Rebuilds all spans from the plain text on every call. Text that begins with a comma is
     * cleared, and text with no comma is left as ordinary typing.
     */
    public void setChips() {
        String text = this.getText().toString();
        if (text.startsWith(",")) {
            this.setText("");
        } else if (text.contains(",")) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);

            String[] split = text.trim().split(",");
            // end is the offset where the current name starts, beginning after any leading
            // whitespace; for "  Ann,Bob," it starts at 2, so Ann covers 2–5 and Bob covers 6–9.
            int end = text.indexOf(text.trim());
            for (String contactName : split) {
                LogUtils.log("ChipsMultiAutoCompleteTextview setChips " + contactName.length());
                // An empty piece, as from ",,", gets no span, but end still moves past its comma
                // below.
                if (contactName.length() != 0) {
                    final TextView chip = (TextView) inflater.inflate(R.layout.chips_edittext, null);
                    chip.setText(contactName);
                    chip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chips_delete, 0);

                    // An UNSPECIFIED spec lets the chip take its natural size, and the layout call
                    // gives it a non-zero width and height before a bitmap of that size is made.
                    int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    chip.measure(spec, spec);
                    chip.layout(0, 0, chip.getMeasuredWidth(), chip.getMeasuredHeight());
                    Bitmap b = Bitmap.createBitmap(chip.getWidth(), chip.getHeight(), Bitmap.Config.ARGB_8888);
                    chip.draw(new Canvas(b));
                    chip.setDrawingCacheEnabled(true); // Enable cache
                    // The span uses a mutable copy of the drawing cache, so the image outlives
                    // destroyDrawingCache on the next line.
                    b = chip.getDrawingCache().copy(Bitmap.Config.ARGB_8888,
                            true); // copy it
                    chip.destroyDrawingCache(); // destroy it


                    Drawable d = new BitmapDrawable(this.getResources(), b);
                    // Bounds at the intrinsic size make the ImageSpan draw the chip at the size it
                    // was measured.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    ImageSpan img = new ImageSpan(d);
                    ssb.setSpan(img, end, end + contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // LinkMovementMethod is what delivers taps to the ClickableSpan below.
                    this.setMovementMethod(LinkMovementMethod.getInstance());
                    ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Tapping a chip hides the keyboard and removes the chip. The user is
                            // found in selectedContacts rather than in the text, so the lookup
                            // still works after the text is gone.
                            ChipsMultiAutoCompleteTextview.this.clearFocus();
                            InputMethodManager methodManager = (InputMethodManager) getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            methodManager.hideSoftInputFromWindow(ChipsMultiAutoCompleteTextview.this.getWindowToken(), 0);
                            deleteChip(contactName);
                            User user = findUserByName(contactName);
                            if (user != null && chipClickListener != null) {
                                chipClickListener.onChipClicked(user, false);
                            }
                        }
                    }, end, end + contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                end = end + contactName.length() + 1;
            }
            // The new text reports a change from offset 0, which is never a comma on this branch,
            // so the watcher does not call setChips again.
            this.setText(ssb);
            this.setSelection(ssb.length());
        }
    }

    /**
     * Matches ignoring case and returns the first match, or null when no selected user has that
     * name.
     */
    protected User findUserByName(String name) {
        for (User user : selectedContacts) {
            if (user.getName().equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Removes the first literal "name," from the text; Pattern.quote keeps regex characters in a
     * name literal. For example, "Ann,Bob," with "Ann" becomes "Bob,", and setChips then draws the
     * remaining chips again.
     */
    public void deleteChip(String findName) {
        LogUtils.log("ChipsMultiAutoCompleteTextview deleteSpan " + findName);
        findName += ",";
        String newSelectedContacts = this.getText().toString().replaceFirst(Pattern.quote(findName), "");
        this.setText(newSelectedContacts);
        setChips();
    }

    @Override
    public void onItemClick(AdapterView<?> v, View arg1, int position, long a) {
        LogUtils.log("ChipsMultiAutoCompleteTextview onItemClick1");
        User user = (User) v.getItemAtPosition(position);
        if (!selectedContacts.contains(user)) {
            LogUtils.log("ChipsMultiAutoCompleteTextview onItemClick2");
            if (chipClickListener != null) {
                chipClickListener.onChipClicked(user, true);
            }
            setChips();
        } else {
            LogUtils.log("ChipsMultiAutoCompleteTextview onItemClick3");
            deleteChip(user.getName());
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            LogUtils.log("ChipsMultiAutoCompleteTextview onTextChanged " + s + " " + start + " " + before + " " + count);
            // Only a change whose first inserted character is a comma triggers a rebuild, as with
            // a typed comma or addContact's final append.
            if (count >= 1 && s.charAt(start) == ',') {
                LogUtils.log("ChipsMultiAutoCompleteTextview onTextChanged2 ");
                setChips();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            LogUtils.log("ChipsMultiAutoCompleteTextview beforeTextChanged " + s + " " + start + " " + after + " " + count);
            // Runs when one character is about to be deleted while the text ends with a comma. The
            // last name is then removed whole: "Ann,Bob," becomes "Ann,", and Bob is reported as
            // deselected.
            if (after < count && count == 1) {
                if (s.toString().endsWith(",")) {
                    // A lone "," splits into an empty array, so this guard keeps split.length - 1
                    // from going negative.
                    if (s.length() > 1) {
                        String[] split = s.toString().split(",");
                        String possibleName = split[split.length - 1];
                        deleteChip(possibleName);

                        User user = findUserByName(possibleName);
                        if (user != null && chipClickListener != null) {
                            chipClickListener.onChipClicked(user, false);
                        }
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Long-press and text selection are switched off again after every edit, not only at
            // construction.
            ChipsMultiAutoCompleteTextview.this.setLongClickable(false);
            ChipsMultiAutoCompleteTextview.this.setTextIsSelectable(false);
        }
    };


    public ArrayList<User> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Adds a separating comma if the text lacks one, then "name,"; "Ann" plus Bob gives
     * "Ann,Bob,". The final comma makes the watcher build the chips, and selectedContacts is not
     * changed here.
     */
    public void addContact(User userContact) {
        LogUtils.log("ChipsMultiAutoCompleteTextview selectContact");
        String currentText = this.getText().toString();
        if (!currentText.isEmpty() && !currentText.endsWith(",")) {
            this.append(",");
        }
        this.append(userContact.getName());
        this.append(",");
    }

    public void setSelectedContacts(ArrayList<User> contacts) {
        LogUtils.log("ChipsMultiAutoCompleteTextview setSelectedContacts");
        selectedContacts = contacts;
    }

    public void setOnChipsClickListener(OnChipClickListener chipClickListener) {
        this.chipClickListener = chipClickListener;
    }

    public interface OnChipClickListener {
        /**
         * selected is true when a new user is picked from the suggestions, and false when a chip
         * is tapped or removed with backspace.
         */
        void onChipClicked(User user, boolean selected);
    }

    /**
     * CommaTokenizer normally ends a finished token with ", ". Dropping the last character leaves
     * "Ann," instead of "Ann, ", and a token that already ended in a space only loses that space.
     */
    public class ChipTokenizer extends MultiAutoCompleteTextView.CommaTokenizer {
        @Override
        public CharSequence terminateToken(CharSequence text) {
            CharSequence output = super.terminateToken(text);
            return output.subSequence(0, output.length() - 1);
        }
    }

}
