package com.milatra.applock.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;
import com.milatra.applock.R;
import com.milatra.applock.utils.Constants;
import com.milatra.applock.utils.Util;

/**
 * The pattern is drawn, then drawn again to confirm. A match stores it and makes the pattern the
 * lock type; a mismatch starts over.
 */
public class SetLockPatternActivity extends AppCompatActivity {

    private final String TAG = "SetLockPatternActivity";
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_lock_pattern);
        final boolean isInsideChangePattern = getIntent().getBooleanExtra("IsInsideChangePattern", false);
        final TextView hint = findViewById(R.id.set_pattern_hint_textview);
        final PatternView patternView = findViewById(R.id.set_pattern_patternView);
        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override
            public void onPatternDetected() {
                String pattern = patternView.getPatternString();
                patternView.clearPattern();
                if (firstPattern == null) {
                    firstPattern = pattern;
                    hint.setText(R.string.set_pattern_confirm_hint);
                } else if (firstPattern.equals(pattern)) {
                    SharedPreferences.Editor editor = getSharedPreferences(Constants.APPLOCK_PREFERENCE, MODE_PRIVATE).edit();
                    editor.putString("lock_screen_pattern", pattern);
                    editor.putString("password_type", "password_type_pattern");
                    editor.commit();
                    Util.updateLockOptionsDatabase(getApplicationContext(), "lock_screen_pattern", pattern);
                    Util.updateLockOptionsDatabase(getApplicationContext(), "password_type", "password_type_pattern");
                    Toast.makeText(SetLockPatternActivity.this, R.string.set_pattern_success_msg, Toast.LENGTH_SHORT).show();
                    Intent next = new Intent(SetLockPatternActivity.this, isInsideChangePattern ? SettingsActivity.class : MainActivity.class);
                    next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    next.putExtra("IsInsideAppTransition", false);
                    startActivity(next);
                    finish();
                } else {
                    firstPattern = null;
                    hint.setText(R.string.set_pattern_draw_hint);
                    Toast.makeText(SetLockPatternActivity.this, R.string.set_pattern_mismatch_msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
        Util.sendScreenNameToAnalytics(TAG);
    }
}
