package com.milatra.applock.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.milatra.applock.R;
import com.milatra.applock.utils.Constants;

import java.io.File;

/**
 * From the intruder grid: the photo at Constants.INTRUDER_PHOTO_POSITION. From the lock screens'
 * notification (extras When and WrongAttempts): every photo of that unlock, with its time and
 * the number of wrong attempts.
 */
public class IntruderDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruder_details);
        LinearLayout photos = findViewById(R.id.intruder_details_photos);
        String when = getIntent().getStringExtra("When");
        if (when == null) {
            addPhoto(photos, Constants.INTRUDER_PHOTOS[Constants.INTRUDER_PHOTO_POSITION]);
            return;
        }
        ((TextView) findViewById(R.id.intruder_details_time)).setText(DateFormat.format("dd/MM/yyyy HH:mm", Long.parseLong(when)));
        ((TextView) findViewById(R.id.intruder_details_attempts)).setText(
                getString(R.string.intruder_details_wrong_attempts) + " " + getIntent().getIntExtra("WrongAttempts", 0));
        for (String path : Constants.INTRUDER_PHOTOS) {
            if (path != null && !path.isEmpty()) {
                addPhoto(photos, path);
            }
        }
    }

    private void addPhoto(LinearLayout photos, String path) {
        ImageView imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        photos.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Glide.with(this).load(new File(path)).fitCenter().into(imageView);
    }
}
