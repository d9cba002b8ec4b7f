/*
 * Pop-up list that shows the choices for one camera setting. init stores the setting key and keeps
 * the preferences that pass the filter in three parallel lists. It binds those lists to the list
 * view through a SimpleAdapter and checks the row whose value matches the current selection. A tap
 * reports the setting key and the tapped row's value to the listener. init relies on
 * onFinishInflate having found the title and list views, and the listener must be set before the
 * first tap.
 */
package com.elrezo.beforeafter.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elrezo.beforeafter.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Pop-up which shows the entries of a camera setting.
 *
 */
public class SettingPopup extends RelativeLayout implements AdapterView.OnItemClickListener {

  public interface Listener {
    void onSettingChanged(String settingKey, String value);
  }

  private TextView title;
  private ListView list;

  /**
   * Parallel lists: one index refers to the same preference's text, value and icon in all three.
   * filter rebuilds them.
   */
  private ArrayList<CharSequence> entries;
  private ArrayList<CharSequence> entryValues;
  private ArrayList<Integer> entryIcons;

  private Listener listener;

  private String settingKey;

  public SettingPopup(Context context) {
    super(context);
  }

  public SettingPopup(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    title = (TextView) findViewById(R.id.setting_title);
    list = (ListView) findViewById(R.id.setting_list);
  }

  /**
   *
   * @param title The displayed name of the setting represented by the pop-up
   */
  public void init(String settingKey, String title, List<CameraPreference> entries, List<String> filter, String selectedValue) {
    this.settingKey = settingKey;
    this.title.setText(title);

    // Must run before the loop below, because it replaces the lists the loop reads.
    filter(entries, filter);

    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    for (int i = 0; i < this.entries.size(); i++) {
      HashMap<String, Object> map = new HashMap<String, Object>();
      map.put("text", this.entries.get(i));
      int iconId = entryIcons.get(i);
      // Icon ids of zero or less are left out of the row map, so that row's image view gets no
      // value.
      if (iconId > 0) {
        map.put("image", iconId);
      }
    	listItem.add(map);
    }

    SimpleAdapter listItemAdapter = new SimpleAdapter(getContext(), listItem, R.layout.setting_popup_item, 	
    		new String[] {"text", "image"}, new int[] {R.id.text, R.id.image});

    list.setAdapter(listItemAdapter);
    list.setOnItemClickListener(this);

    // The position is looked up in the filtered values, so it lines up with the adapter rows built
    // above.
    int position = this.entryValues.indexOf(selectedValue);
    Log.d("", "selectedValue=" + selectedValue + " position="+position);
    list.setItemChecked(position, true);
  }

  public void filter(List<CameraPreference> entries, List<String> filter) {
    this.entries = new ArrayList<CharSequence>();
    this.entryValues = new ArrayList<CharSequence>();
    this.entryIcons = new ArrayList<Integer>();
    
    for (CameraPreference preference : entries) {
      // A null filter keeps every entry. Otherwise only entries whose value string appears in the
      // filter are kept, in their original order.
      if ((filter == null) || (filter.indexOf(preference.getValue().toString()) > -1)) {
        this.entries.add(preference.getText());
        this.entryValues.add(preference.getValue());
        this.entryIcons.add(preference.getIconId());
      }
    }
  }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    Log.d("click", "position="+position + " size="+this.entryValues.size());
	    
	    // The position indexes the filtered values, which match the adapter rows one to one.
	    listener.onSettingChanged(settingKey, this.entryValues.get(position).toString());
	  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }
}
