/*
 * A one-line row that either shows a label between two icons or, in edit mode, a text field with a
 * confirm icon, and hands the entered text to a DoneListener. Tapping the row or the left icon
 * enters edit mode. The right icon or any editor action calls submit, which reports the text and
 * leaves edit mode. Two flags drive the views: editMode, switched only by setEditTextMode with
 * fade and slide animations, and enabled, which through updateLayout replaces everything with a
 * centered disabled message. Both flags are saved and restored with the view state.
 */
package com.ls.iris.apps.recorder.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ls.iris.apps.recorder.R;

/**
 * Item view appearing as a clickable item with an icon on the left and an icon on the right. When
 * user clicks on the item, the item takes an appearance of an edit field containing a hint.
 *
 * This element also provides a {@link DoneListener}
 * allowing client code to react when user is done editing the text
 */
public final class NewItemView extends LinearLayout {
    ImageView leftIcon;
    ImageView rightIcon;
    private TextView textView;
    private TextView editText;
    private CharSequence normalText;
    private CharSequence disabledText;
    private boolean editMode;
    private DoneListener doneListener;
    /**
     * This class's own enabled flag, separate from View's. It starts true and changes only through
     * setEnabled.
     */
    private boolean enabled = true;

    public NewItemView(Context context) {
        super(context);
        initView(context, null);
    }

    public NewItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public NewItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Clickable so taps on the row reach performClick, which opens edit mode.
        setClickable(true);

        TypedArray typedArray =
                context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        // The minimum height follows the theme's action bar size. A missing attribute yields 0,
        // meaning no minimum.
        setMinimumHeight((int) typedArray.getDimension(0, 0));
        typedArray.recycle();

        // Inflating with this as the root attaches the layout's children to this LinearLayout.
        // content is therefore this view, and the lookups below find its children.
        View content = LayoutInflater.from(context).inflate(R.layout.view_new_item, this);
        leftIcon = (ImageView) content.findViewById(R.id.view_new_item_compound_left);
        rightIcon = (ImageView) content.findViewById(R.id.view_new_item_compound_right);

        textView = (TextView) content.findViewById(R.id.view_new_item_text);
        editText = (TextView) content.findViewById(R.id.view_new_item_text_edit);

        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditTextMode(true);
            }
        });

        rightIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Any editor action, including an Enter key event, submits. Returning true consumes it, so
        // the field does not handle it further.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submit();
                return true;
            }
        });

        // Without attributes the texts stay null and the icons keep the layout's drawables.
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NewItemView);
            if (array == null) return;

            // Indices are positions in R.styleable.NewItemView: hint 3, action label 5, normal
            // text 2, disabled text 4, and the left and right drawables 0 and 1.
            editText.setHint(array.getText(3));
            editText.setImeActionLabel(array.getText(5), 0);
            // The right icon does the same as the keyboard action, so it is described with the
            // same label.
            rightIcon.setContentDescription(editText.getImeActionLabel());

            normalText = array.getText(2);
            disabledText = array.getText(4);
            textView.setText(normalText);

            leftIcon.setImageDrawable(array.getDrawable(0));
            rightIcon.setImageDrawable(array.getDrawable(1));

            array.recycle();
        }
    }

    /**
     * Sets the visibility of all four views from enabled and editMode at once, without animation.
     * Only setEnabled calls it.
     */
    private void updateLayout() {
        if (!enabled) {
            // When disabled, both icons are GONE, so the centered message can use the full row
            // width.
            leftIcon.setVisibility(GONE);
            rightIcon.setVisibility(GONE);
            textView.setText(disabledText);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            textView.setVisibility(VISIBLE);
            editText.setVisibility(GONE);
        } else {
            textView.setText(normalText);
            if (editMode) {
                // INVISIBLE rather than GONE keeps the left icon's space, so the field sits where
                // the label was.
                leftIcon.setVisibility(INVISIBLE);
                rightIcon.setVisibility(VISIBLE);
                textView.setVisibility(GONE);
                editText.setVisibility(VISIBLE);
            } else {
                leftIcon.setVisibility(VISIBLE);
                rightIcon.setVisibility(INVISIBLE);
                // Gravity is reset here because the disabled branch centered it horizontally.
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setVisibility(VISIBLE);
                editText.setVisibility(GONE);
            }
        }
    }

    /**
     * Whitespace-only input is replaced by the hint, if any. The listener sees the text before edit
     * mode is left. Without a listener, the input is simply discarded.
     */
    final void submit() {
        // With a hint of "Untitled" and input "   ", trim gives an empty string and the listener
        // receives "Untitled". Input " a " arrives as "a".
        if (doneListener != null) {
            String text = editText.getText().toString().trim();
            if (text.isEmpty() && editText.getHint() != null) {
                text = editText.getHint().toString();
            }
            doneListener.onDone(this, text);
        }
        // Runs even without a listener. If edit mode is already off, this returns early, but the
        // field is still cleared below.
        setEditTextMode(false);
        // Cleared after leaving edit mode so the next edit starts empty.
        editText.setText(null);
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not written by this class go straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Edit mode is restored first, then enabled. If the saved view was disabled, updateLayout
        // then overrides the visibilities just set. If the view has no width yet, the right icon
        // is shown without sliding.
        setEditTextMode(ss.editMode);

        // A restored true does nothing, because enabled already starts true and setEnabled ignores
        // unchanged values.
        setEnabled(ss.enabled);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.enabled = enabled;
        ss.editMode = editMode;
        return ss;
    }

    @Override
    public boolean performClick() {
        // A disabled or already-editing row reports the click as not handled. super.performClick
        // is never called, so no row-level OnClickListener runs.
        if (!enabled || editMode) {
            return false;
        }
        setEditTextMode(true);
        return true;
    }

    /**
     * Toggle the edit mode where user can enter the item and submit or cancel the action
     * @param editMode new edit mode of the view
     */
    public void setEditTextMode(boolean editMode) {
        if (this.editMode == editMode) {
            // same state, deduplicating
            return;
        }
        this.editMode = editMode;
        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (editMode) {
            textView.setVisibility(GONE);
            editText.setVisibility(VISIBLE);
            editText.requestFocus();
            // Focus moves to the field first because the soft keyboard is shown for the focused
            // field.
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            // Only the icon that matches the mode stays clickable, so a faded left icon cannot
            // reopen edit mode and a hidden right icon cannot submit.
            leftIcon.setClickable(false);
            rightIcon.setClickable(true);

            // Fades alpha only; the left icon keeps its visibility and its space.
            ObjectAnimator.ofFloat(leftIcon, "alpha", 1f, 0f).start();
            // A width of 0 means the row is not laid out yet, so there is no edge to slide from.
            if (getWidth() > 0) {
                // Slides the right icon in from the right edge: in a 400 px row with a 48 px icon,
                // x goes from 400 to 352.
                ObjectAnimator animator =
                        ObjectAnimator.ofFloat(rightIcon, "x", getWidth(), getWidth()
                                - rightIcon.getWidth());
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // Made visible only when the slide starts, so it does not flash in its
                        // final place first.
                        rightIcon.setVisibility(VISIBLE);
                    }
                });
                animator.start();
            } else {
                rightIcon.setVisibility(VISIBLE);
            }
        } else {
            // The keyboard is hidden using the field's window token before the field is set to
            // GONE.
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            textView.setVisibility(VISIBLE);
            editText.setVisibility(GONE);

            leftIcon.setClickable(true);
            rightIcon.setClickable(false);

            ObjectAnimator animator = ObjectAnimator.ofFloat(leftIcon, "alpha", 0f, 1f);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Visibility is restored when the fade starts because updateLayout may have
                    // left the icon INVISIBLE.
                    leftIcon.setVisibility(VISIBLE);
                }
            });
            animator.start();
            if (getWidth() > 0) {
                // Slides from the current x to the right edge, leaving the icon VISIBLE but
                // outside the row. With no width, the icon is simply made INVISIBLE.
                ObjectAnimator animator2 =
                        ObjectAnimator.ofFloat(rightIcon, "x", rightIcon.getX(), getWidth());
                animator2.setInterpolator(new AccelerateInterpolator());
                animator2.start();
            } else {
                rightIcon.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Same-value calls return early, so updateLayout runs only on a real change.
        // super.setEnabled is not called, so View's own enabled state stays as it was.
        if (this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;
        updateLayout();
    }

    /**
     * Set the listener to allow making edit results visible to client code
     * @param listener listener to set
     */
    public void setOnDoneClickedListener(DoneListener listener) {
        this.doneListener = listener;
    }

    @Override
    public void setOrientation(int orientation) {
        // Every call throws; the row relies on LinearLayout's default horizontal orientation.
        throw new UnsupportedOperationException("Orientation can't be changed in NewItemView");
    }

    /**
     * Sets the disabled text to display
     * @param text text to display when view is disabled
     */
    public void setTextDisabled(CharSequence text) {
        disabledText = text;
        // Always stored, but shown at once only while disabled. Otherwise the next updateLayout in
        // the disabled state shows it.
        if (!enabled) textView.setText(text);
    }

    /**
     * Sets the hint text to use when user taps the item
     * @param text text to set as hint
     */
    public void setTextEditHint(CharSequence text) {
        // The hint is also the fallback text that submit reports for blank input.
        editText.setHint(text);
    }

    /**
     * Sets the normal text to display
     * @param text text to display when view is enabled
     */
    public void setTextNormal(CharSequence text) {
        normalText = text;
        // Applied to the label right away only when enabled and not editing. updateLayout also
        // sets it whenever the view is re-enabled.
        if (enabled && !editMode) textView.setText(text);
    }

    /**
     * Carries enabled and editMode across state save and restore, on top of the superclass state.
     */
    static final class SavedState extends View.BaseSavedState {
        boolean enabled;
        boolean editMode;

        SavedState(Parcel in) {
            super(in);
            // Read in the same order writeToParcel writes them, enabled then editMode, each as an
            // int where 0 means false.
            enabled = (in.readInt() != 0);
            editMode = (in.readInt() != 0);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(enabled ? 1 : 0);
            out.writeInt(editMode ? 1 : 0);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

}
