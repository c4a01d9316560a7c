package com.milatra.applock.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.milatra.applock.R;
import com.milatra.applock.utils.Constants;

import java.io.File;

/**
 * Shows the vault photo Constants.VAULT_IMAGES[VAULT_IMAGE_POSITION] full screen.
 */
public class FullScreenImageViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image_view);
        ImageView imageView = findViewById(R.id.full_screen_image);
        Glide.with(this).load(new File(Constants.VAULT_IMAGES[Constants.VAULT_IMAGE_POSITION])).fitCenter().into(imageView);
    }
}
