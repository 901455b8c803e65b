/*
 * Pay dialog for one goods item, started by GamePay with the item under goods_key. It shows the
 * item's name, description, price and struck-through original price, and offers wechat and alipay
 * buttons filtered by GamePay's channel list. mCurPayChannel holds the selection and is empty when
 * neither channel is enabled. The pay button calls GamePay.pay with that channel unless it is
 * empty, then closes the dialog.
 */
package com.pelvatia.wdyy.commander.p;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvatia.wdyy.commander.R;

import java.util.List;

public class NTPayActivity extends PayActivity
{
    /**
     * Starts as wechat; the channel filtering at the end of Init may overwrite it.
     */
    String mCurPayChannel = "wechat";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read before Init so the labels can be filled. A missing extra leaves it null, and the
        // title, description and price views keep their layout text.
        mGoodsItem = getIntent().getParcelableExtra(goods_key);
        Init();
    }

    @Override
    protected void Init()
    {
        this.setContentView(R.layout.activity_nt_pay);
        ImageView img_wx = findViewById(R.id.bg_xuanze_wx);
        ImageView img_ali = findViewById(R.id.bg_xuanze_ali);
        TextView  text_wx = findViewById(R.id.wxText);
        TextView  text_ali= findViewById(R.id.alipayText);

        View payAliview = this.findViewById(R.id.btnAliPay);
        // Selecting a channel swaps the two highlights: the chosen button gets bg_xuanze1 and
        // white text, and the other gets bg_xuanze2 and the muted color.
        payAliview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurPayChannel = "alipay";
                img_wx.setImageResource(R.drawable.bg_xuanze2);
                img_ali.setImageResource(R.drawable.bg_xuanze1);
                text_wx.setTextColor(Color.parseColor("#616f59"));
                text_ali.setTextColor(Color.parseColor("#FFFFFF"));
            }
        });

        View payWxView = this.findViewById(R.id.btnWxPay);
        payWxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurPayChannel = "wechat";
                img_wx.setImageResource(R.drawable.bg_xuanze1);
                img_ali.setImageResource(R.drawable.bg_xuanze2);
                text_wx.setTextColor(Color.parseColor("#FFFFFF"));
                text_ali.setTextColor(Color.parseColor("#616f59"));
            }
        });

        View root = this.findViewById(R.id.payRoot);
        // A tap on the backdrop closes the dialog without paying.
        root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                NTPayActivity.this.finish();
            }
        });

        View close = this.findViewById(R.id.payClose);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                NTPayActivity.this.finish();
            }
        });
        View pay = this.findViewById(R.id.btn_zhifu);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes whether or not a payment starts; the outcome arrives later
                // through GamePay's IPayResult.
                if(!TextUtils.isEmpty(mCurPayChannel)) {
                    GamePay.pay(mCurPayChannel);
                }
                NTPayActivity.this.finish();
            }
        });

        View panel = this.findViewById(R.id.bg_beijingtu);
        // The empty listener makes the panel consume its own taps, so a tap inside it never
        // reaches the backdrop and closes the dialog.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

            }
        });
        panel.setScaleX(0.9f);
        panel.setScaleY(0.9f);

        View agreement = this.findViewById(R.id.agreement);
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse("https://agreement.example/permission/user.html");
                intent.setData(uri);
                startActivity(intent);
            }
        });


        if(mGoodsItem!=null) {
            TextView payTitle = findViewById(R.id.payTitle);
            TextView payDesc  = findViewById(R.id.payDesc);
            payTitle.setText(mGoodsItem.name);
            payDesc.setText(mGoodsItem.desc);
        }

        // Channel filtering works as follows. With [alipay], the wechat button hides and the
        // channel becomes alipay; the second check then leaves alipay visible. With [wechat], the
        // alipay button hides and wechat stays selected. With an empty list, both buttons hide and
        // the channel is empty, so the pay button only closes.
        List<String> payChannelLst = GamePay.getPayChannelList();
        if(!payChannelLst.contains("wechat")) {
            payWxView.setVisibility(View.GONE);
            if (payChannelLst.contains("alipay"))
            {
                mCurPayChannel = "alipay";
            }else
            {
                mCurPayChannel = "";
            }
        }
        if(!payChannelLst.contains("alipay")) {
            payAliview.setVisibility(View.GONE);
            if (payChannelLst.contains("wechat"))
            {
                mCurPayChannel = "wechat";
            }else
            {
                mCurPayChannel = "";
            }
        }


        TextView newuser = findViewById(R.id.newUser);
        // The new-user label shows only when the item exists and its flag is set.
        if(mGoodsItem!=null && mGoodsItem.new_user_tag) {
            newuser.setVisibility(View.VISIBLE);
        }else
        {
            newuser.setVisibility(View.GONE);
        }

        if(mGoodsItem!=null) {
            TextView money = findViewById(R.id.money);
            money.setText(String.valueOf(mGoodsItem.money));
            TextView orgMoney = findViewById(R.id.showmoney);
            orgMoney.setText("￥" + mGoodsItem.show_money);
            // Adds the strike-through flag to the paint's existing flags so other text styling is
            // kept.
            orgMoney.getPaint().setFlags(orgMoney.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }


    }
}
