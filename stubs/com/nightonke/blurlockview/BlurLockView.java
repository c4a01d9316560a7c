/*
 * Replacement for the PIN pad view of com.nightonke.blurlockview, which is not served here. Built
 * in code: a title, the locked app's icon, a row of dots for the typed digits, keys 0-9 and a left
 * and a right button (the right one clears). When as many digits as the correct password has are
 * typed, the listener hears correct or incorrect and the input is cleared.
 */
package com.nightonke.blurlockview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BlurLockView extends FrameLayout {

    public interface OnPasswordInputListener {
        void correct(String inputPassword);

        void incorrect(String inputPassword);

        void input(String inputPassword);
    }

    private final LinearLayout pad;
    private final TextView title;
    private final ImageView appIcon;
    private final TextView indicator;
    private final Button leftButton;
    private final Button rightButton;
    private final List<Button> keys = new ArrayList<>();
    private final StringBuilder typed = new StringBuilder();
    private String correctPassword;
    private OnPasswordInputListener listener;
    private int overlayColor = Color.argb(96, 0, 0, 0);

    public BlurLockView(Context context) {
        this(context, null);
    }

    public BlurLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A flat translucent colour stands in for the backdrop here; the library's view blurs the
        // view it is given as its background instead.
        setBackgroundColor(overlayColor);
        pad = new LinearLayout(context);
        pad.setOrientation(LinearLayout.VERTICAL);
        pad.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(pad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        title = addText(20);
        appIcon = new ImageView(context);
        pad.addView(appIcon, new LinearLayout.LayoutParams(dp(56), dp(56)));
        indicator = addText(28);
        LinearLayout row = null;
        String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", ""};
        Button left = null, right = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                pad.addView(row);
            }
            Button key = new Button(context);
            key.setText(labels[i]);
            row.addView(key, new LinearLayout.LayoutParams(dp(80), dp(64)));
            if (i == 9) {
                left = key;
            } else if (i == 11) {
                right = key;
                key.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearInput();
                    }
                });
            } else {
                keys.add(key);
                final String digit = labels[i];
                key.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        type(digit);
                    }
                });
            }
        }
        leftButton = left;
        rightButton = right;
    }

    private TextView addText(int sizeSp) {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        text.setTextSize(sizeSp);
        text.setGravity(Gravity.CENTER);
        pad.addView(text);
        return text;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private void type(String digit) {
        if (!isEnabled()) {
            return;
        }
        typed.append(digit);
        updateIndicator();
        String input = typed.toString();
        if (listener != null) {
            listener.input(input);
        }
        if (correctPassword != null && input.length() >= correctPassword.length()) {
            clearInput();
            if (listener != null) {
                if (input.equals(correctPassword)) {
                    listener.correct(input);
                } else {
                    listener.incorrect(input);
                }
            }
        }
    }

    private void clearInput() {
        typed.setLength(0);
        updateIndicator();
    }

    private void updateIndicator() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < typed.length(); i++) {
            dots.append('\u25CF');
        }
        indicator.setText(dots);
    }

    public void setCorrectPassword(String correctPassword) {
        this.correctPassword = correctPassword;
        clearInput();
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * Shows the icon of the given package, or this app's own when the package is null or unknown.
     */
    public void setLockeAppIcon(String packageName) {
        PackageManager packageManager = getContext().getPackageManager();
        try {
            appIcon.setImageDrawable(packageManager.getApplicationIcon(packageName == null ? getContext().getPackageName() : packageName));
        } catch (PackageManager.NameNotFoundException e) {
            appIcon.setImageDrawable(getContext().getApplicationInfo().loadIcon(packageManager));
        }
    }

    public void setLeftButton(String text) {
        leftButton.setText(text);
        leftButton.setVisibility(text.isEmpty() ? INVISIBLE : VISIBLE);
    }

    public void setRightButton(String text) {
        rightButton.setText(text);
    }

    /**
     * NUMBER shows the keypad; PATTERN leaves only the backdrop for a pattern drawn on top.
     */
    public void setType(Password type, boolean animate) {
        // The animate flag is ignored in this stub, so the switch between keypad and pattern is
        // always immediate, unlike the library's view, which can animate it.
        pad.setVisibility(type == Password.NUMBER ? VISIBLE : GONE);
    }

    public int getOverlayColor() {
        return overlayColor;
    }

    public void setOverlayColor(int color) {
        overlayColor = color;
        setBackgroundColor(color);
    }

    public void show(int duration, Directions.ShowType showType, Eases.EaseType easeType) {
        setVisibility(VISIBLE);
        if (duration > 0) {
            float from = showType == Directions.ShowType.FROM_BOTTOM_TO_TOP ? getHeight() : -getHeight();
            ObjectAnimator.ofFloat(this, "translationY", from, 0f).setDuration(duration).start();
        }
    }

    public void setOnPasswordInputListener(OnPasswordInputListener listener) {
        this.listener = listener;
    }

    public void shakeIndicator() {
        ObjectAnimator.ofFloat(indicator, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0).setDuration(500).start();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (Button key : keys) {
            key.setEnabled(enabled);
        }
        rightButton.setEnabled(enabled);
    }
}
