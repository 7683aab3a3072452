/*
 * Relays its launch extras to OutputActivity and finishes at once, so it never shows a screen of
 * its own and is not left on the back stack.
 */
package com.solnelin.rprogrammingcompiler;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //open the output screen with the extras this start was given
        Intent intent = new Intent(this, OutputActivity.class);
        String output = getIntent().getStringExtra("OUTPUT");
        String imageUrl = getIntent().getStringExtra("IMAGE_URL");
        // Missing strings become empty, so OutputActivity never receives null text in either
        // extra.
        intent.putExtra("OUTPUT", output == null ? "" : output);
        intent.putExtra("IMAGE_URL", imageUrl == null ? "" : imageUrl);
        intent.putExtra("IS_ROOTED", getIntent().getBooleanExtra("IS_ROOTED", false));
        startActivity(intent);
        finish();
    }
}
