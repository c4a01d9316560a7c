/*
 * Shows a help screen of five step-by-step illustrations under a toolbar with an up arrow. Both
 * the up arrow and the back key return to MainActivity with the "IsInsideAppTransition" extra set
 * to false, then finish this screen. The two flags are shared between onPause and onResume: coming
 * back to this screen after it was paused sends the user to LockActivity instead of showing the
 * help again.
 */
package com.milatra.applock.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.milatra.applock.R;

public class AccessibilityHelpActivity extends AppCompatActivity {

    private final String TAG = "AccessibilityHelp";
    /**
     * When true, the next onResume skips the lock redirect and clears this flag.
     */
    private boolean isInsideAppTransition = false;
    /**
     * Set by onPause and read by onResume, so the first resume right after onCreate (flag still
     * false) is told apart from a return after the screen was left.
     */
    private boolean isActivityPaused = false;

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        setContentView(R.layout.activity_accessibility_help_screen);

        Toolbar toolbar = findViewById(R.id.accessibility_help_toolbar);
        toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);

        //Setting the toolbar.
        if (toolbar != null) {

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        ImageView imgView1, imgView2, imgView3, imgView4, imgView5;

        imgView1 = findViewById(R.id.ic_accessibility_help_1_img);
        imgView2 = findViewById(R.id.ic_accessibility_help_2_img);
        imgView3 = findViewById(R.id.ic_accessibility_help_3_img);
        imgView4 = findViewById(R.id.ic_accessibility_help_4_img);
        imgView5 = findViewById(R.id.ic_accessibility_help_5_img);

        // fitCenter scales each drawable to fit inside its view while keeping its aspect ratio.
        Glide.with(this).load(R.drawable.ic_accessibility_help_1).fitCenter().into(imgView1);
        Glide.with(this).load(R.drawable.ic_accessibility_help_2).fitCenter().into(imgView2);
        Glide.with(this).load(R.drawable.ic_accessibility_help_3).fitCenter().into(imgView3);
        Glide.with(this).load(R.drawable.ic_accessibility_help_4).fitCenter().into(imgView4);
        Glide.with(this).load(R.drawable.ic_accessibility_help_5).fitCenter().into(imgView5);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Opens MainActivity explicitly rather than relying on default up navigation, then
                // finishes so this screen is not kept behind it.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("IsInsideAppTransition", false);
                startActivity(intent);
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "on Resume");

        // Example: the first onResume after onCreate sees paused=false and shows the screen. After
        // the user leaves, onPause sets paused=true. On return, LockActivity starts, the flag is
        // reset, and this screen finishes.
        if (!isInsideAppTransition && isActivityPaused) {
            Intent intent = new Intent(this, LockActivity.class);
            startActivity(intent);
            isActivityPaused = false;
            finish();
        } else {
            isInsideAppTransition = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "on Pause");
        isActivityPaused = true;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity in the task forward and removes any activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IsInsideAppTransition", false);
        startActivity(intent);
        finish();
    }


}
