/*
 * Shows a test layout, hides its progress bar and hint view, and opens MainActivity two seconds
 * after creation. The pending start is a handler callback, and onDestroy removes it. onItemClick
 * shows a short toast and loads a drawable into the image view through ImageLoader, using the base
 * context saved in onCreate.
 */
package com.pririvan.dnewmusicplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvan.dnewmusicplayer.dsearch.Qq;

import java.util.ArrayList;
import java.util.List;

public class DTestActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private List<Qq> results = new ArrayList<>();

    private Context context;

    private ImageView imageView;
    private ProgressBar progressBar;

    private TextView vipHintView;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.d_activity_test);

        getSupportFragmentManager().beginTransaction().commit();

        // The base context, not the activity, is what ImageLoader.with receives in onItemClick.
        context = getBaseContext();
        imageView = findViewById(R.id.iv_test);
        progressBar = findViewById(R.id.progressBar);
        // The progress bar starts hidden.
        progressBar.setVisibility(View.GONE);

        // The delayed start runs even if this activity has gone to the background by then, but
        // not once it is destroyed.
        handler.postDelayed(new Runnable() {
            public void run() {
                startActivity(new Intent(DTestActivity.this, MainActivity.class));
            }
        }, 2000);

        hideVipHint();

    }

    @Override
    protected void onDestroy() {
        // Removing the callbacks before super.onDestroy keeps the delayed start from firing for a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Toast.makeText(this,"dd",Toast.LENGTH_SHORT).show();
        ImageLoader.with(context).load(R.drawable.exo_controls_fastforward).into(imageView);

    }

    private void hideVipHint() {
        //隐藏信息
        vipHintView = findViewById(R.id.tv_vip_kg_majia_gone);
        // The hint view is hidden on every creation, so it never shows on this screen.
        vipHintView.setVisibility(View.GONE);
    }

}
