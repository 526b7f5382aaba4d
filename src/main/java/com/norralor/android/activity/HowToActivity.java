/*
 * Shows a one-page guide: it hides the action bar, applies the app fonts to its labels and button,
 * and the button opens HomeActivity.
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

public class HowToActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null)
            getSupportActionBar().hide();

        setContentView(R.layout.activity_how_to);

        Button btn_next = findViewById(R.id.btn_next);
        TextView tv_or = findViewById(R.id.tv_or);
        TextView tv_1 = findViewById(R.id.tv_1);
        TextView tv_qualify = findViewById(R.id.tv_qualify);
        TextView tv_2 = findViewById(R.id.tv_2);
        TextView tv_check_back = findViewById(R.id.tv_check_back);
        TextView tv_3 = findViewById(R.id.tv_3);
        TextView tv_unclaimed = findViewById(R.id.tv_unclaimed);

        //load fonts
        Font.loadBoldFont(btn_next);
        Font.loadFont(tv_or, true);
        Font.loadFont(tv_1, true);
        Font.loadFont(tv_qualify);
        Font.loadFont(tv_2, true);
        Font.loadFont(tv_check_back);
        Font.loadFont(tv_3, true);
        Font.loadFont(tv_unclaimed);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HowToActivity.this, HomeActivity.class));
                // Finishing removes this guide from the stack, so back from HomeActivity does not
                // return to it.
                finish();
            }
        });
    }
}
