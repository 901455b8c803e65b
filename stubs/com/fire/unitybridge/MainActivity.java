package com.fire.unitybridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvatia.wdyy.commander.p.GamePay;
import com.ss.fire.WebViewActivity;

/**
 * Stand-in for the Unity game's activity. It does only the game's part towards this app: it sets up
 * pay with a result handler that shows the result, and has a button for the goods screen and one for
 * the order page.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final TextView result = new TextView(this);
        result.setText("Game stand-in");
        Button buy = new Button(this);
        buy.setText("Buy");
        buy.setOnClickListener(v -> GamePay.get_goods_info());
        Button order = new Button(this);
        order.setText("Order page");
        order.setOnClickListener(v -> startActivity(new Intent(this, WebViewActivity.class)));
        root.addView(result);
        root.addView(buy);
        root.addView(order);
        setContentView(root);

        GamePay.Init(this, (code, msg) -> runOnUiThread(() -> result.setText("Pay result: " + code + " " + msg)));
    }
}
