/*
 * Builds a two-button confirmation dialog from settings collected by the setters. show creates a
 * new Dialog each time from the stored fields, so setters called after show only affect the next
 * show, except setOkEnabled, which also updates the current OK button. Both buttons run their
 * listener first and then close the dialog, OK by dismissing and Cancel by cancelling. A custom
 * content view, when set, replaces the message area.
 */
package com.cydeno.flipsi.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;

public class YesNoDialog {

    private Context context;
    private Dialog dialog;
    private String message;
    private String okText;
    private String cancelText;
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;
    private View contentView;
    private boolean okEnabled;
    private boolean hideCancel;

    /**
     * Kept after buildDialog so that setOkEnabled can update the visible button.
     */
    private Button okButton;

    private DialogInterface.OnCancelListener dialogCancelListener;

    public YesNoDialog(Context context) {
        this.context = context;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The two-argument form leaves the button enabled.
     */
    public void setOkButton(String okText, View.OnClickListener listener) {
        setOkButton(okText, listener, true);
    }

    public void setOkEnabled(boolean isEnabled) {
        okEnabled = isEnabled;

        if (okButton != null) {
            okButton.setEnabled(okEnabled);
        }
    }

    public void setOkButton(String okText, View.OnClickListener listener, boolean isEnabled) {
        this.okText = okText;
        this.okListener = listener;
        this.okEnabled = isEnabled;
    }

    public void setHideCancel(boolean hideCancel) {
        this.hideCancel = hideCancel;
        // Hiding cancel also enables OK, so the dialog still has a usable button to close it.
        okEnabled = true;
    }

    public void show() {
        buildDialog();
        dialog.show();
    }

    public void dismiss() {
        // Calling this before show throws, because dialog is only created in buildDialog.
        dialog.dismiss();
    }

    private void buildDialog() {
        dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yes_no_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        RelativeLayout container = (RelativeLayout) dialog.findViewById(R.id.container);
        TextView messageView = (TextView) dialog.findViewById(R.id.tvMessage);

        okButton = (Button) dialog.findViewById(R.id.btnOk);
        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);

        if (contentView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) messageView.getLayoutParams();

            // All children of the container are removed, the message text included, and the custom
            // view takes the message's layout params so it sits where the message was.
            container.removeAllViews();
            container.addView(contentView, lp);
        } else {
            messageView.setText(message);
        }

        // Null texts keep the labels defined in the layout.
        if (okText != null) {
            okButton.setText(okText);
        }

        if (cancelText != null) {
            cancelButton.setText(cancelText);
        }

        if (hideCancel) {
            cancelButton.setVisibility(View.GONE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (okListener != null) {
                    okListener.onClick(view);
                }
                // The listener runs before dismissal, so it can still read views inside the
                // dialog.
                dialog.dismiss();
            }
        });

        okButton.setEnabled(okEnabled);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null) {
                    cancelListener.onClick(view);
                }
                // cancel rather than dismiss is used so that dialogCancelListener, installed
                // below, fires.
                dialog.cancel();
            }
        });

        dialog.setOnCancelListener(dialogCancelListener);
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }
}
