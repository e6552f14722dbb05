package net.pelvera.geniosomobile.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.util.IconTextDrawable;

import net.pelvera.geniosomobile.R;

/**
 * An EditText that shows a clear icon at its end while it is focused and not empty. Tapping the
 * icon empties the text.
 */
public class ClearableEditText
        extends EditText
        implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {

    // Listener for clear operation
    public interface ClearListener {
        public void onClear();
    }

    private ClearListener clearListener;
    private Drawable clearIcon;
    private View.OnTouchListener userTouchListener;
    private View.OnFocusChangeListener userFocusListener;

    public ClearableEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        // During design time, no need for further initialization
        if (isInEditMode()) {
            return;
        }
        // Grab a clear drawable
        if (clearIcon == null) {
            clearIcon = new IconTextDrawable.Builder(getContext(), R.string.icon_backspace)
                    .setTextSize(getTextSize())
                    .setColor(getResources().getColor(R.color.clear_text_box_icon))
                    .build();
        }
        // Make size fit for text size
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        // The padding equals the icon width, and onTouch uses it to size the tap area.
        int compoundDrawablePadding = clearIcon.getIntrinsicWidth();
        setCompoundDrawablePadding(compoundDrawablePadding);
        setMinHeight(clearIcon.getIntrinsicHeight());

        // Hide clear icon initially
        setClearIconVisible(false);
        // Set listeners
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        // From here, text changes drive the icon's visibility.
        addTextChangedListener(this);
    }

    /**
     * Event handler when focus of this view is changing.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // On focus the icon appears only if there is text. Losing focus always hides it.
            setClearIconVisible(!TextUtils.isEmpty(getText()));
        } else {
            setClearIconVisible(false);
        }
        // Callback to actual implemented focus change listener
        if (userFocusListener != null) {
            userFocusListener.onFocusChange(view, hasFocus);
        }
    }

    /**
     * Event handler for when the text of the text box changes.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text set while unfocused never shows the icon.
        if (isFocused()) {
            setClearIconVisible(!TextUtils.isEmpty(s));
        }
    }

    /**
     * Event handler when touch event occurs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                // The distance is measured from the view's left edge. For example, width 400,
                // padding 40 and icon 40 give 320, so taps at x ≥ 320 clear the field.
                int clearButtonEnd = getRight() - getLeft() - getCompoundDrawablePadding()
                        - getCompoundDrawables()[2].getIntrinsicWidth();
                if (motionEvent.getX() >= clearButtonEnd) {
                    // Clearing the text fires onTextChanged, which hides the icon while the view
                    // is focused.
                    setText("");
                    if (clearListener != null) {
                        clearListener.onClear();
                    }
                    // A tap on the icon is consumed and is not forwarded to the user's touch
                    // listener.
                    return true;
                }
            }
        }
        // Callback to actual implemented touch listener
        if (userTouchListener != null) {
            return userTouchListener.onTouch(view, motionEvent);
        }
        return false;
    }

    /**
     * Event handler to implement "before text change" of {@link TextWatcher} implementation.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Event handler to implement "after text change" of {@link TextWatcher} implementation.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Used to show or hide clear icon
     *
     * @param visible Set to true to show clear icon, false to hide.
     */
    protected void setClearIconVisible(boolean visible) {
        // Whether the end drawable slot (index 2) is occupied is the only record of the icon's
        // visibility.
        boolean alreadyVisible = (getCompoundDrawables()[2] != null);
        if (visible != alreadyVisible) {
            Drawable x = visible ? clearIcon : null;
            // This also sets the start, top and bottom drawables to null.
            setCompoundDrawablesWithIntrinsicBounds(null, null, x, null);
        }
    }

    /**
     * Register cleared listener.
     *
     * @param listener to receive callback
     */
    public void setListener(ClearListener listener) {
        clearListener = listener;
    }

    /**
     * Set actual focus listener, called after this view's own focus handling.
     */
    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        userFocusListener = listener;
    }

    /**
     * Set actual touch listener, called when the touch is not on the clear icon.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        userTouchListener = listener;
    }
}
