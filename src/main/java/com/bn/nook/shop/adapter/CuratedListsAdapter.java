/*
 * Presents a cursor of curated lists with one fixed row in front of it, so adapter position 0 is
 * the built-in "picked just for you" entry and position n shows cursor row n-1. getView either
 * fills that fixed row itself or moves the cursor and hands off to bindView. newView inflates the
 * row layout and stores a ViewContainer as the view's plain tag, which both paths cast and fill.
 * getCount and getItemId apply the same one-row offset, and every row view also carries its
 * ItemType under the list_of_lists tag key so click handling can tell the two kinds apart.
 */
package com.bn.nook.shop.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.shop.R;
import com.bn.nook.widget.ProductView;

public class CuratedListsAdapter extends CursorAdapter {

    /**
     * Positions below CURATED_LIST_POSITION_START are fixed rows; with one fixed row at 0,
     * cursor-backed rows begin at adapter position 1.
     */
    private static final int PICKED_JUST_FOR_YOU_POSITION = 0;
    private static final int CURATED_LIST_POSITION_START = PICKED_JUST_FOR_YOU_POSITION + 1;
    private final LayoutInflater mInflater;
    private final Context mContext;
    
    public static enum ItemType
    {
        PickedJustForYou,
        CuratedList,
    };
    
    public CuratedListsAdapter(Context context, Cursor c) {
        super(context, c, false);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor cursor = getCursor();
        // Both the fixed row and the cursor rows are built through newView and bindView with this
        // cursor, so a missing or closed cursor is rejected up front.
        if((cursor == null) || (cursor.isClosed())) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        View newView = convertView;
        // A recycled view without a ViewContainer tag is re-inflated, because the cast on the
        // holder below needs that tag.
        if ((newView == null) || (newView.getTag() == null)) {
            newView = newView(mContext, cursor, parent);
        }

        ViewContainer holder = (ViewContainer)newView.getTag();
        if(position < CURATED_LIST_POSITION_START) {
            newView.setTag(R.id.list_of_lists, ItemType.PickedJustForYou);

            switch(position) {
                case PICKED_JUST_FOR_YOU_POSITION:
                    holder.title.setText(R.string.picked_just_for_you);
                    // The bundled icon is addressed as an android.resource URI built from its
                    // drawable id, because the image-only badge builder takes a string location.
                    Uri imageUri = Uri.parse("android.resource://com.bn.nook.shop/" + R.drawable.pick_just_for_you_icon);
                    BadgeInfo badgeInfo = new BadgeInfo.ImageOnlyBuilder().create(imageUri.toString());
                    holder.productView.setBadgeInfo(badgeInfo);
                    // The title tag key holds the string resource id, not the text.
                    newView.setTag(R.id.title, R.string.picked_just_for_you);
                    break;
            }
        }
        else
        {
            // One is subtracted for the fixed row: adapter position 3 reads cursor row 2.
            if (!cursor.moveToPosition(position - 1)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
    
            bindView(newView, mContext, cursor);
            newView.setTag(R.id.list_of_lists, ItemType.CuratedList);
        }

        return newView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewContainer holder = (ViewContainer)view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
        // A null or empty image URL leaves the badge already on the view untouched.
        if (!TextUtils.isEmpty(imageUrl)) {
            BadgeInfo badgeInfo = new BadgeInfo.ImageOnlyBuilder().create(imageUrl);
            holder.productView.setBadgeInfo(badgeInfo);
        }
        holder.productType = ProductInfo.ProductTypeV1.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("department")));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        View view = mInflater.inflate(R.layout.browse_list_item, viewGroup, false);
        ViewContainer viewContainer = new ViewContainer();
        viewContainer.title = (TextView) view.findViewById(R.id.title);
        viewContainer.productView = (ProductView) view.findViewById(R.id.productview);
        view.setTag(viewContainer);
        return view;
    }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        // With no cursor the count is 0, so the fixed row is not shown either; a 5-row cursor
        // gives 6.
        return cursor != null ? cursor.getCount() + 1 : 0;
    }
    
    @Override
    public long getItemId(int position) {
        // Applies the same offset as getView, so position 1 reports the id of cursor row 0.
        return super.getItemId(position - 1);
    }

    /**
     * Holder kept as the view's plain tag so rows are filled without repeated findViewById
     * lookups.
     */
    public static class ViewContainer {
        public TextView title;
        public ProductView productView;
        public ProductInfo.ProductTypeV1 productType;
    }

}
