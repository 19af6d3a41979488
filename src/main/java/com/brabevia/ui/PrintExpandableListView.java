/*
 * Feeds an ExpandableListView from two parallel arrays: generalsTypes gives the five group titles,
 * and the matching row of generals gives each group's children. Counts, items and ids are read
 * from those arrays by position. The rows that are drawn come from fixed layouts,
 * print_setting_title for groups and print_setting_density for children, so none of the array
 * strings appear on screen. The context passed to the constructor is only used when rows are
 * built.
 */
package com.brabevia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.LinearLayout;

import com.brabevia.kmprinter.R;

public class PrintExpandableListView {
	String[] generalsTypes = { "打印机", "数据库打印设置", "增量打印设置", "设置打印份数","打印预览" };
	/**
	 * Indexed by group position, so it must have exactly as many rows as generalsTypes has entries
	 * (5). The last two rows are empty, so those groups expand to nothing.
	 */
	String[][] generals = {
			new String[] { "夏侯惇", "甄姬", "许褚", "郭嘉", "司马懿", "杨修" },
			new String[] { "马超", "张飞", "刘备", "诸葛亮", "黄月英", "赵云" },
			new String[] { "吕蒙", "陆逊", "孙权", "周瑜", "孙尚香" },
			new String[] {}, new String[] {} };

	Context _context = null;

	public PrintExpandableListView(Context context) {
		_context = context;
	}

	/**
	 * 返回属性的适配器BaseExpandableListAdapter
	 */
	public ExpandableListAdapter adapter = new BaseExpandableListAdapter() {
		/**
		 * 取得generalsTypes 的数组长度
		 */
		@Override
		public int getGroupCount() {
			return generalsTypes.length;
		}

		/**
		 * 取得generals中每个数组的长度
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			// A group position past the end of generals throws, which is one more reason the two
			// arrays must stay the same length.
			return generals[groupPosition].length;
		}

		/**
		 * 获取当前父item的数据
		 */
		@Override
		public Object getGroup(int groupPosition) {
			return generalsTypes[groupPosition];
		}

		/**
		 * 得到子item需要关联的数据
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return generals[groupPosition][childPosition];
		}

		/**
		 * 得到当前父item的id
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * 得到当前子item的ID
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The id is the position inside its group, so child 0 of every group gets id 0; ids
			// are unique only within a group even though hasStableIds reports true.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * 设置父item组件
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// convertView is ignored, so every bind allocates a new wrapper and inflates the
			// layout again.
			LinearLayout ll = new LinearLayout(_context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			// Inflating with a null parent drops the root layout params of print_setting_title,
			// which is why they are set explicitly below.
			View parentv = LayoutInflater.from(_context).inflate(
					R.layout.print_setting_title, null);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			parentv.setLayoutParams(params);
			ll.addView(parentv);
			return ll;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			LinearLayout ll = new LinearLayout(_context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			// Every child in every group gets the same print_setting_density layout, whatever
			// getChild returns for that position.
			View child = LayoutInflater.from(_context).inflate(
					R.layout.print_setting_density, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(params);
			ll.addView(child);
			return ll;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Returning true lets child-click listeners on the list fire for these rows.
			return true;
		}
	};
}
