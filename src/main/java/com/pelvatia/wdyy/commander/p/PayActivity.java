package com.pelvatia.wdyy.commander.p;

import android.app.Activity;

import com.pelvatia.wdyy.commander.p.DataStruct.GoodsItem;

/**
 * A pay screen for one goods item, handed over in the intent under {@link #goods_key}.
 */
public abstract class PayActivity extends Activity {
    public static final String goods_key = "goods_item";

    protected GoodsItem mGoodsItem;

    /** Builds the screen for {@link #mGoodsItem}. */
    protected abstract void Init();
}
