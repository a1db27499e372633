package mitalor.aip.app.client.android;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a fixed set of sample rows through a SimpleAdapter over key-value maps.
 */
public class MyTwoListItemsActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    // from and to pair up by index: "name" goes to text1 and "purpose" to text2, so
	    // R.layout.layout_event must contain views with those ids.
	    super.onCreate(savedInstanceState);
	    // We need an Array of key-value maps (HashMap<String, String>) 
	    ArrayList<Map<String, String>> sampleRows = buildData();

	    // Each row in the list stores name and purpose
	    String[] from = { "name", "purpose" };          

	    // Ids of the views the values are shown in
	    int[] to = { android.R.id.text1, android.R.id.text2 };
	    
	    // Instantiating an adapter to store each items
	    // R.layout.layout_event defines the layout of each item
	    SimpleAdapter adapter = new SimpleAdapter(this, sampleRows,
	          R.layout.layout_event, from, to);
	    
	    // Setting the adapter to the listView
	    setListAdapter(adapter);
	  }

	// This is a structure that contains name and purpose of each entry
	private ArrayList<Map<String, String>> buildData() 
	{
		// Hard-coded rows; "name" holds a time of day and "purpose" the row text.
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
	    
	    list.add(putData("10:14:33", "Alarm Pumpe1"));
	    list.add(putData("10:52:10", "\ufffdberlauf Becken2"));
	    list.add(putData("13:41:06", "Stromausfall_GG"));
	    
	    return list;
	  }
	  
	// Store an item in the required format
	private HashMap<String, String> putData(String name, String purpose) 
	{
	    // The keys must match the from array in onCreate, or the value is not shown.
	    HashMap<String, String> item = new HashMap<String, String>();
	  
	    item.put("name", name);
	    item.put("purpose", purpose);
	  
	    return item;
	  }
	
}
