/*
 * Confirmation or information dialog whose chainable setters store text and listeners in fields
 * and, once the views exist, also copy them straight onto those views. onCreate inflates the
 * layout, looks up the views, routes button clicks to this object, shows the button section that
 * matches the dialog type, and then replays the stored values through the same setters. Callers
 * may therefore configure the dialog before or after it is shown. Clicks are passed to the back or
 * ok listener together with the dialog itself; onClick never dismisses, so any dismissal is up to
 * the listener.
 */
package com.mobile.android.grptalk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.android.grptalk.R;

public class ConfirmAlertDialog extends Dialog implements
        View.OnClickListener {
    private ButtonListener backListener;
    private ButtonListener okListener;
    TextView backText, messageText, contentText;
    private boolean showExtraButton;
    LinearLayout textLayout;
    Button okButton, infoOkButton;
    RelativeLayout infoLayout;
    LinearLayout confirmLayout;
    RelativeLayout alertLayout;
    int layoutMode = 0;
    /**
     * These values are kept until onCreate pushes them onto the views. buttonText is shared by
     * setBackText and setExtraButtonText, so whichever of the two runs last decides the text.
     */
    private String title, buttonText, message, okText;
    private Button extraButton;
    ViewGroup  parentView;
    private View contentView;
    private int dialogType;


    public ConfirmAlertDialog(Activity context, int type,
                                   ViewGroup  parentView) {
        super(context);
        this.parentView = parentView;
        // Lets the back key cancel the dialog.
        setCancelable(true);
        this.dialogType = type;// dialogType 1 for infoBox,2 for confirmAlertbox and 3 for infoAlertbox

    }

    protected boolean touchOutsideCancel = true;

    /**
     * Sets on back listener.
     *
     * @param listener the listener
     * @return the on back listener
     */
    public ConfirmAlertDialog setOnBackListener(ButtonListener listener) {
        this.backListener = listener;
        return this;
    }

    /**
     * Sets title.
     *
     * @param title the title
     * @return the title
     */
    public ConfirmAlertDialog setTitle(String title) {
        this.title = title;
        // A null title is stored but never written, so the layout's own text stays in place rather
        // than being cleared.
        if (contentText != null && this.title != null) {
            contentText.setText(this.title);
        }
        return this;
    }
    /**
     * Sets extra button visible.
     *
     * @param flag the flag
     * @return the extra button visible
     */
    public ConfirmAlertDialog setExtraButtonVisible(boolean flag) {
        showExtraButton = flag;
        // Before the button exists, only the flag is stored.
        if (extraButton != null) {
            extraButton.setVisibility(showExtraButton ? View.VISIBLE : View.GONE);
        }
        return this;
    }
    /**
     * Picks the visible button section from dialogType: types 1 and 3 show the single-button info
     * section and type 2 shows the confirm section. Only type 3 also forces the message line
     * visible. Any other type leaves the layout's default visibilities. It dereferences views
     * found in onCreate, so calling it any earlier throws NullPointerException.
     */
    void updateLayout() {

        switch (dialogType) {
            case 3:
                confirmLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                break;
            case 2:
                infoLayout.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                confirmLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Sets on ok listener.
     *
     * @param okListener the ok listener
     * @return the on ok listener
     */
    public ConfirmAlertDialog setOnOkListener(ButtonListener okListener) {
        this.okListener = okListener;
        return this;
    }

    /**
     * Sets message text.
     *
     * @param text the text
     * @return the dialog
     */
    public ConfirmAlertDialog setMessage(String text) {
        this.message = text;
        if (messageText != null && this.message != null) {
            messageText.setText(this.message);
        }
        return this;
    }

    public ConfirmAlertDialog setBackText(String text) {
        this.buttonText = text;
        // When back text is given, this also calls setExtraButtonVisible(true), which changes
        // visibility only if extraButton exists.
        if (backText != null && this.buttonText != null) {

            setExtraButtonVisible(true);
            backText.setText(this.buttonText);
        }
        return this;
    }


    /**
     * Sets ok text.
     *
     * @param text the text
     * @return the ok text
     */
    public ConfirmAlertDialog setOkText(String text) {
        this.okText = text;
        if (okButton != null && this.okText != null) {
            okButton.setText(this.okText);
        }
        return this;
    }


    /**
     * Sets extra button text.
     *
     * @param text the text
     * @return the extra button text
     */
    public ConfirmAlertDialog setExtraButtonText(String text) {
        this.buttonText = text;
        if (extraButton != null && this.buttonText != null) {
            setExtraButtonVisible(true);
            extraButton.setText(this.buttonText);
        }
        return this;
    }


    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The view id picks the listener. btnOk and btnInfoOk both go to okListener, so one ok
        // listener serves either layout. A click with no listener registered does nothing.
        if (v.getId() == R.id.btnBack) {
            if (backListener == null) {
                return ;
            }else {
                backListener.onAction(this);
            }

        } else if (v.getId() == R.id.btnOk) {
            if (okListener == null) {
                return ;
            }else {
                okListener.onAction(this);
            }

        }
        else if (v.getId() == R.id.btnInfoOk) {
            if (okListener == null) {
                return ;
            }else {
                okListener.onAction(this);
            }

        }
    }

    /**
     * Listener for clicks on the dialog's buttons.
     */
    public interface ButtonListener {
        /**
         * On action.
         *
         * @param sDialog the dialog
         */
        void onAction(ConfirmAlertDialog sDialog);
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
// Must come first, because every findViewById below searches this inflated content.
setContentView(R.layout.confirmalert);
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.sweetalertdialog_shape));
        contentView = getWindow().getDecorView().findViewById(android.R.id.content);

        backText = (TextView) findViewById(R.id.btnBack);
        okButton = (Button) findViewById(R.id.btnOk);
        infoOkButton = (Button) findViewById(R.id.btnInfoOk);
        contentText = (TextView) findViewById(R.id.txtcontent);
        messageText = (TextView) findViewById(R.id.txtMessage);
        confirmLayout = (LinearLayout)findViewById(R.id.rlytconfirmalrt);
        infoLayout = (RelativeLayout)findViewById(R.id.rlytinfoalrt);
        textLayout = (LinearLayout) findViewById(R.id.lyttext);
        textLayout = (LinearLayout) findViewById(R.id.lyttext);

        // okButton is used without a null check, unlike infoOkButton and backText, so the
        // confirmalert layout must contain btnOk.
        okButton.setOnClickListener(this);
        if (infoOkButton!=null){
            infoOkButton.setOnClickListener(this);
        }
        if (backText !=null) {
            backText.setOnClickListener(this);
        }

        // Visibilities are set first, then each stored value is replayed. Because the setters skip
        // nulls, anything never set keeps the layout's default text. For example,
        // setMessage("Leave group?") called before show() only fills the field, and this replay
        // puts it into txtMessage.
        updateLayout();
        setTitle(title);
        setBackText(buttonText);
        setOkText(okText);
        setMessage(message);
    }



    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removal happens only when a parent view was passed to the constructor.
        if (parentView != null) {

            (  parentView).removeView(alertLayout);
        }
    }

    @Override
    public void setCanceledOnTouchOutside(boolean touchOutsideCancel) {
        // The parameter shadows the touchOutsideCancel field, so this override only forwards to
        // Dialog and leaves the field at its initial true.
        super.setCanceledOnTouchOutside(touchOutsideCancel);
    }

    /**
     * The removal below runs when the listener is registered, not when the dialog is later
     * dismissed.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        if (parentView != null) {
            (  parentView).removeView(alertLayout);
        }
    }

}
