/*
 * Shows the profile photo screen with fonts applied to its buttons and its "or" label; tapping
 * next opens HowToActivity.
 */
package com.norralor.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norralor.android.R;
import com.norralor.android.util.Font;
import com.norralor.android.view.CircleImageView;

public class PhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar()!=null)getSupportActionBar().hide();
        setContentView(R.layout.activity_photo);

        Button btn_next = findViewById(R.id.btn_next);
        Button btn_remove = findViewById(R.id.btn_remove);
        Button btn_skip = findViewById(R.id.btn_skip);
        CircleImageView civ_photo = findViewById(R.id.civ_photo);
        TextView tv_or = findViewById(R.id.tv_or);

        Font.loadBoldFont(btn_next);
        Font.loadBoldFont(btn_skip);
        Font.loadBoldFont(btn_remove);
        Font.loadFont(tv_or, true);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the navigation on the login and signup screens, this does not call
                // finish(), so pressing back from HowToActivity returns to this screen.
                startActivity(new Intent(PhotoActivity.this, HowToActivity.class));
            }
        });

    }
}
