/*
 * Shows a fixed layout and only logs its create, new-intent, resume, pause and destroy callbacks
 * under the tag "EmptyMainActivity"; it keeps no state of its own.
 */
package com.ss.fire.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvatia.wdyy.commander.R;

public class EmptyMainActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_main);
        Log.i("EmptyMainActivity","onCreate");

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance is reused for a new intent; getIntent() still returns the
        // original intent afterwards.
        super.onNewIntent(intent);
        Log.i("EmptyMainActivity","onNewIntent");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("EmptyMainActivity","onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("EmptyMainActivity","onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("EmptyMainActivity","onResume");
    }
}
