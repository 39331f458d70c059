/*
 * Shows a titled list of set-top boxes for the user to pick from. setItems wraps the given address
 * strings in a fresh StbListAdapter on each call, and setItemClickListener attaches the handler
 * that receives taps. Each row displays a numbered label and carries its address as the row view's
 * tag, so a click handler can read the address from the clicked view.
 */
package com.welvelia.android.mobiletv.rc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.util.FontHelper;

import java.util.List;

/**
 * Remote Controller STB Selection view class
 */
public class STBSelectionView extends LinearLayout {
   private final Context context;
   private final ListView stbList;

   /**
    * Default constructor
    * @param context The context
    * @param attrs The set of Attributes
    */
   public STBSelectionView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      this.context = context;

      // The layout is inflated into this view before the title, description and list are looked
      // up.
      LayoutInflater.from(context).inflate(R.layout.rc_main_stb_selection, this);
      FontHelper.applyTitleFont((TextView) this.findViewById(R.id.choice_stb_title));
      FontHelper.applyTextFont((TextView) this.findViewById(R.id.choice_stb_desc));
      this.stbList = (ListView) this.findViewById(R.id.choice_stb_list);
   }

   /**
    * Set the item click listener
    * @param listener the click listener
    */
   public final void setItemClickListener(final AdapterView.OnItemClickListener listener) {
      this.stbList.setOnItemClickListener(listener);
   }

   /**
    * Set the items
    * @param items the set of items
    */
   public final void setItems(final List<String> items) {
      // The adapter keeps the caller's list reference rather than a copy.
      final StbListAdapter adapter = new StbListAdapter(items);
      this.stbList.setAdapter(adapter);
   }

   // STB List Adapter
   final class StbListAdapter extends BaseAdapter {

      /** The list of items */
      List<String> items;

      /**
       * Construct STB List with items
       * @param items the set of items
       */
      public StbListAdapter(final List<String> items) {
         this.items = items;
      }

      @Override
      public boolean areAllItemsEnabled() {
         return true;
      }

      @Override
      public int getCount() {
         return this.items.size();
      }

      @Override
      public Object getItem(final int position) {
         return this.items.get(position);
      }

      @Override
      public long getItemId(final int position) {
         // Every row reports id 0, so click handlers must rely on the position or the view tag
         // rather than the id argument.
         return 0;
      }

      @Override
      public View getView(final int position, View convertView, final ViewGroup parent) {
         View view = null;
         // New rows get the label font once, at inflation; recycled rows keep the font they
         // already have.
         if (convertView == null) {
            final LayoutInflater vi =
               (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.rc_stb_list_item, null);
            final TextView textTitle = (TextView) view.findViewById(R.id.stb_title);
            FontHelper.applyLabelFont(textTitle);
         } else {
            view = convertView;
         }

         // Set element title
         final TextView textTitle = (TextView) view.findViewById(R.id.stb_title);
         final Object item = this.getItem(position);
         // A null entry leaves the row's title and tag untouched.
         if (item != null) {
            final String stbAdresse = (String) item;
            // Labels are numbered from one: position 0 formats stb_label with 1, and position 2
            // formats it with 3.
            textTitle.setText(STBSelectionView.this.context.getString(R.string.stb_label, position + 1));

            view.setTag(stbAdresse);
         }

         return view;
      }
   }

}
