/*
 * List adapter that turns each ";"-separated notification row into a row view. Each row shows a
 * state icon, a localized timestamp of the event time and the event text, all read through a
 * MessagingProcess2 built from the row's first five fields.
 */
package mitalor.aip.app.client.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MySimpleArrayAdapter extends ArrayAdapter<String> 
{
	  private final Context _context;
	  /**
	   * The same array handed to the superclass; getView indexes it by list position.
	   */
	  private String[] _values;

	  public MySimpleArrayAdapter(Context context, String[] values) 
	  {
		    super(context, R.layout.layout_event, values);
		    this._context = context;
		    this._values = values;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) 
	  {
		    LayoutInflater inflater = (LayoutInflater) _context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // A new row is inflated on every call; convertView is not reused.
		    View rowView = inflater.inflate(R.layout.layout_event, parent, false);
		    ImageView imageView = rowView.findViewById(R.id.icon);
		    TextView timestampView = rowView.findViewById(R.id.textViewTimestamp);
		    TextView labelView = rowView.findViewById(R.id.label);
		    
		    // Without a limit, split drops trailing empty fields, so "Occurred;id;time;item;"
		    // gives four parts and the first branch supplies " " as text. Fewer than four parts
		    // throws ArrayIndexOutOfBoundsException at arr[3].
		    String[] arr = _values[position].split(";");
		    MessagingProcess2 messagingProcess = null;
		    
		    // important to hold an event text! Otherwise parameter text (string after 5th ";") gets not displayed
		    if ((arr.length < 5))
		    {
		    	messagingProcess = new MessagingProcess2(arr[0],arr[1],arr[2], arr[3], " ");
		    }
		    else
		    {
		    	// An empty fifth field survives only when more fields follow, e.g. "a;b;c;d;;x";
		    	// it is also replaced by " ".
		    	if (arr[4] == null || arr[4].equals(""))
		    	{
		    		messagingProcess = new MessagingProcess2(arr[0],arr[1],arr[2], arr[3], " ");
		    	}
		    	else
		    	{
		    		messagingProcess = new MessagingProcess2(arr[0],arr[1],arr[2], arr[3], arr[4]);
		    	}
		    }

		    
		    Enums.NotificationState state = messagingProcess.State();
		    
		    // A row whose state string matched no state leaves State() null, and switching on null
		    // throws NullPointerException.
		    switch (state) 
		    {
				case Occurred:
		    	{
		    		imageView.setImageResource(R.drawable.sign_warning);
		    		break;
		    	}
		    	case OccurredInProgress:
		    	{
		    		imageView.setImageResource(R.drawable.sign_warning_wrench);
		    		break;
		    	}
	    		case HasGone:
		    	{
	    			imageView.setImageResource(R.drawable.information);
		    		
		    		break;
		    	}
		    	case HasGoneInProgress:
		    	{
		    		imageView.setImageResource(R.drawable.information_wrench);
		    		break;
		    	}
		    	case Acknowledged:
		    	{
		    		imageView.setImageResource(R.drawable.ok_sign_warning);
		    		break;
		    	}
		    	case AcknowledgedHasGone:
		    	{
		    		imageView.setImageResource(R.drawable.ok);
		    		break;
		    	}
			}
		    
		    // The time shown is the one parsed back from the row's third field, formatted through
		    // Helper.
		    timestampView.setText(Helper.LocalizedTimestamp(messagingProcess.EventOccurredTime()));
		    labelView.setText(messagingProcess.Eventtext());

		    return rowView;
		  }
	  }
