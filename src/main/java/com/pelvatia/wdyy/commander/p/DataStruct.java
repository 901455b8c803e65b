/*
 * Holds the data types passed between screens. GoodsItem carries one goods entry and goes into an
 * Intent as a Parcelable. Its Parcel constructor reads the fields back in exactly the order
 * writeToParcel writes them.
 */
package com.pelvatia.wdyy.commander.p;

import android.os.Parcel;
import android.os.Parcelable;

public class DataStruct {

    /** One item of the pay server's goods_item list. */
    public static class GoodsItem implements Parcelable {
        public int itemid;
        public String name;
        public String desc;
        public boolean new_user_tag;
        /** The price to pay. */
        public String money;
        /** The original price, shown struck through. */
        public String show_money;

        public GoodsItem() {
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; changing the order on one
         * side only would shift every later value into the wrong field.
         */
        protected GoodsItem(Parcel in) {
            itemid = in.readInt();
            name = in.readString();
            desc = in.readString();
            // The boolean travels as one byte, 1 for true and 0 for false, so any nonzero byte
            // reads back as true.
            new_user_tag = in.readByte() != 0;
            money = in.readString();
            show_money = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(itemid);
            dest.writeString(name);
            dest.writeString(desc);
            dest.writeByte((byte) (new_user_tag ? 1 : 0));
            dest.writeString(money);
            dest.writeString(show_money);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<GoodsItem> CREATOR = new Creator<GoodsItem>() {
            @Override
            public GoodsItem createFromParcel(Parcel in) {
                return new GoodsItem(in);
            }

            @Override
            public GoodsItem[] newArray(int size) {
                return new GoodsItem[size];
            }
        };
    }
}
