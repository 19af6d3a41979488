/*
 * Shows a list of label records, each a map with the keys "labelName", "labelSize", "labelRate",
 * "labelPath" and "labelID" plus an optional "delete" flag, in rows inflated from view_labellist.
 * setData swaps in a new list and refreshes, and getView reuses rows through a ViewHolder kept in
 * the row tag. The holder fills the texts and loads a PNG thumbnail named by labelID. It also
 * toggles the share icon between yellow (1) and gray (0), writing the new state back into the same
 * map, so the caller's list holds the user's choices.
 */
package com.brabevia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmprinter.MainActivity;
import com.brabevia.kmprinter.R;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HistoryAdapter extends BaseAdapter
{
    private Context mContext;
    private List<Map<String, Object>> mData;

    public HistoryAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<Map<String, Object>> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before the first setData the adapter reports zero rows, so the list never asks getView
        // or getItem for a position while mData is null.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different record after setData swaps
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its holder in the tag; only new rows are inflated and
        // looked up, and every row is rebound below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_labellist, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.setData(mData.get(position));
        return convertView;
    }

    /**
     * Each holder is the click listener for its own share icon, so a click acts on whichever map
     * was bound to that row most recently.
     */
    private class ViewHolder implements View.OnClickListener
    {
        TextView labelName;
        TextView labelSize;
        TextView labelRate;
        TextView labelPath;
        TextView labelID;
        ImageView icon;
        ImageView shareIcon;

        public ViewHolder(View view) {
            labelName = (TextView) view.findViewById(R.id.textView1);
            labelSize = (TextView) view.findViewById(R.id.TextView02);
            labelRate = (TextView) view.findViewById(R.id.TextView01);
            labelPath = (TextView) view.findViewById(R.id.textView2);
            labelID = (TextView) view.findViewById(R.id.textView3);
            icon = (ImageView) view.findViewById(R.id.imageView2);
            shareIcon = (ImageView) view.findViewById(R.id.imageView1);
        }

        /**
         * Replaced on every bind, so after recycling, onClick writes into the record now shown
         * rather than the one shown before.
         */
        Map<String, Object> map;
        public void setData(Map<String, Object> map) {
        	this.map = map;
            // Each of these five keys must map to a non-null value, or toString throws a
            // NullPointerException.
            labelName.setText(map.get("labelName").toString());
            labelSize.setText(map.get("labelSize").toString());
            labelRate.setText(map.get("labelRate").toString());
            labelPath.setText(map.get("labelPath").toString());
            labelID.setText(map.get("labelID").toString());
            int isDelete = 0;
            // The state starts at 0 when the map has no "delete"; when present it must parse as an
            // int.
            if (map.get("delete") != null) {
            	isDelete = Integer.parseInt(map.get("delete").toString());
            }
            // The tag mirrors the state so onClick can read the current value from the view
            // itself.
            shareIcon.setTag(isDelete);
            
            shareIcon.setImageResource(isDelete == 1 ? R.drawable.share_yellow : R.drawable.share_gray);//分享
			// The thumbnail is looked up by labelID under the labels folder. When no file exists,
			// the ImageView is left empty.
			icon.setImageDrawable(null);
			String imagePath = MainActivity.contentPathString + "/BrabeViaPrinter/labels/" + map.get("labelID") + ".png";
			File fp=new File(imagePath);
			// The ImageView is cleared just above so that a recycled row does not keep the
			// previous record's thumbnail when this file is missing.
			if(fp.exists()){
				Bitmap bmp = BitmapFactory.decodeFile(imagePath);
				icon.setImageBitmap(bmp);
			}
            shareIcon.setOnClickListener(this);
        }

		@Override
		public void onClick(View view) {
			// A missing tag counts as 0; the tag always holds an Integer set by setData or by this
			// method.
			int isDelete = 0;
			if (shareIcon.getTag() != null) {
				isDelete = Integer.parseInt(shareIcon.getTag().toString());
			}
			
			// Flips the state, for example tag 0 becomes 1, the icon turns yellow and the map gets
			// "delete" = 1; a second click returns it to 0 and gray.
			if(isDelete == 0){
				isDelete = 1;
			}else{
				isDelete = 0;
			}
			
			shareIcon.setImageResource(isDelete == 1 ? R.drawable.share_yellow : R.drawable.share_gray);//分享
			shareIcon.setTag(isDelete);
            // An Integer is stored, and setData parses through toString, so a later bind reads it
            // back correctly.
            map.put("delete", isDelete);
		}
    }

}
