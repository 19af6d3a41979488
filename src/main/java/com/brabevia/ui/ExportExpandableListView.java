/*
 * Builds every view of a two-group expandable list in advance and serves those views through
 * adapter. The constructor takes one array of maps per group, each map holding fileName, filePath,
 * lastModified and fileSize. It inflates a header for each group and a row for each map, storing
 * them in parentht and rowht keyed by position. The adapter's view methods only look these views
 * up, so convertView is never reused and the rows reflect the data given at construction.
 */
package com.brabevia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmprinter.R;

import java.util.Hashtable;
import java.util.Map;

public class ExportExpandableListView {
    /**
     * Placeholder labels that the constructor replaces with string resources; their count fixes
     * the number of groups.
     */
    String[] generalsTypes = new String[] { "SD卡", "微打印" };

    /**
     * The outer index is the group and the inner index the file; the constructor swaps in the
     * caller's array, which must have an entry for every group index.
     */
    public Object[][] generals= new Object[2][];
    Context _context = null;
    /**
     * Maps each group position to its prebuilt header view.
     */
    Hashtable<Object, LinearLayout> parentht = new Hashtable();
    /**
     * Maps each group position to a table of child position to row view.
     */
    Hashtable<Object, Object> rowht = new Hashtable();

    public ExpandableListAdapter adapter = new BaseExpandableListAdapter() {
        public Object getChild(int groupPosition, int childPosition) {
            return generals[groupPosition][childPosition];
        }
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // Keys were stored as autoboxed ints, so looking up by position finds the same
            // entries.
            Hashtable<Object, LinearLayout> row = (Hashtable<Object, LinearLayout>)rowht.get(groupPosition);
            LinearLayout ll = row.get(childPosition);
            return ll;
        }

        public int getChildrenCount(int groupPosition) { return generals[groupPosition].length; }

        public Object getGroup(int groupPosition) {
            return generalsTypes[groupPosition];
        }

        public int getGroupCount() { return generalsTypes.length; }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LinearLayout ll = parentht.get(groupPosition);
            return ll;
        }

        public boolean hasStableIds() { return true; }

        public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
    };

    public ExportExpandableListView(Context context, Object[][] genrObjects) {
        generals = genrObjects;
        _context = context;
        generalsTypes = new String[] { context.getString(R.string.sd_card2), context.getString(R.string.main_app_name) };

        for(int i = 0;i<generalsTypes.length;i++){
            LinearLayout ll = new LinearLayout(_context);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            View parentv= LayoutInflater.from(_context).inflate(R.layout.export_contentwindow_parent, null);
            // One params object is shared by the header and every row of this group, stretching
            // each inflated view to full width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            parentv.setLayoutParams(params);
            ll.addView(parentv);

            TextView tv  = (TextView)parentv.findViewById(R.id.textView1);
            tv.setText(generalsTypes[i]);
            TextView tvtip  = (TextView)parentv.findViewById(R.id.textView2);
            // Group 0 gets the root-files hint, and every other group gets the directory hint.
            if(i == 0) tvtip.setText(R.string.read_only_root_files);
            else tvtip.setText(R.string.read_directory_file);

            parentht.put(i, ll);

            Hashtable<Object, LinearLayout> childht = new Hashtable();

            for(int k = 0;k<generals[i].length;k++){
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>)generals[i][k];
                LinearLayout ll2 = new LinearLayout(_context);
                ll2.setOrientation(LinearLayout.HORIZONTAL);
                View child= LayoutInflater.from(_context).inflate(R.layout.export_contentwindow_child, null);
                child.setLayoutParams(params);
                ll2.addView(child);

                TextView tv2  = (TextView)child.findViewById(R.id.textView1);
                tv2.setText(map.get("fileName"));
                // The file path is not displayed; it is kept only as the name view's tag.
                tv2.setTag(map.get("filePath"));
                TextView tv3  = (TextView)child.findViewById(R.id.textViewprintname);
                tv3.setText(map.get("lastModified"));
                TextView tv4  = (TextView)child.findViewById(R.id.textView3);
                tv4.setText(map.get("fileSize"));

                childht.put(k, ll2);
            }

            rowht.put(i, childht);
        }
    }
}
