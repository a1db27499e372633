/*
 * Holds one notification: its state, ids, occurrence time, item name, event text, a read flag and
 * optional in-progress, acknowledge and has-gone details. An object can be built from the five
 * fields of a ";"-separated row (state, notification id, time, item name, text), from explicit
 * values, or copied from a MessagingProcess. GetParameterArray writes those five fields back in
 * the same order the string constructor reads them. States are ordered through their Rank() values
 * in CompareState, and GetDetails flattens everything into a fixed-index list.
 */
package mitalor.aip.app.client.android;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MessagingProcess2 implements Serializable
{
	/**
	 * Fixes the serialized form's version so stored or passed instances keep matching this class;
	 * getSerialVersionUID exposes the same value.
	 */
	private static final long serialVersionUID = 2L;
	
	private Enums.NotificationState _state;
	private AppID _occurredEventId; 
	private AppID _notificationId;
	private AppID _receiverNotificationId;
	private Date _eventOccurredTime;
	private String _itemname;
	private String _readableId;
	private String _eventtext;
	/**
	 * Once SetRead sets this flag, no method in this class clears it again.
	 */
	private boolean _read=false;
	
	// welche Daten beim ...wann/durch wen
	private Date _inProgressTime;
	private Date _acknowledgedTime;
	private String _inProgressReceiverName;
	private String _acknowledgedReceiverName;
	private Date _hasGoneTime;
	
	
	public MessagingProcess2(String stateString, String notificationId, String eventOccurredTime, String itemname, String eventtext)
	{
		super();
		
		// Each check compares against an enum constant's toString; if the string matches none of
		// the six, _state stays null.
		if (stateString.equals(Enums.NotificationState.OccurredInProgress.toString()))
		{
			_state = Enums.NotificationState.OccurredInProgress;
		}
		
		if (stateString.equals(Enums.NotificationState.Occurred.toString()))
		{
			_state = Enums.NotificationState.Occurred;
		}
		
		if (stateString.equals(Enums.NotificationState.AcknowledgedHasGone.toString()))
		{
			_state = Enums.NotificationState.AcknowledgedHasGone;
		}
		
		if (stateString.equals(Enums.NotificationState.HasGone.toString()))
		{
			_state = Enums.NotificationState.HasGone;
		}
		
		if (stateString.equals(Enums.NotificationState.HasGoneInProgress.toString()))
		{
			_state = Enums.NotificationState.HasGoneInProgress;
		}
		
		if (stateString.equals(Enums.NotificationState.Acknowledged.toString()))
		{
			_state = Enums.NotificationState.Acknowledged;
		}
		
		// This constructor leaves _occurredEventId, _receiverNotificationId and _readableId null,
		// so GetDetails and IsEqualTo, which dereference them, need objects from the other
		// constructors.
		this._notificationId = new AppID(notificationId);
		// Parsed with Date's deprecated string parser, which throws IllegalArgumentException when
		// the text cannot be read as a date.
		this._eventOccurredTime = new Date(eventOccurredTime);
		this._itemname =itemname;
		this._eventtext = eventtext;
	}
	
	public MessagingProcess2(Enums.NotificationState _state
							,AppID _occurredEventId
							,AppID _notificationId
							,AppID _receiverNotificationId
							,Date _eventOccurredTime
							,String _itemname
							,String _readableId
							,String _eventtext)
	{
		this._state = _state;
		this._occurredEventId = _occurredEventId;
		this._notificationId = _notificationId;
		this._receiverNotificationId = _receiverNotificationId;
		this._eventOccurredTime = _eventOccurredTime;
		this._itemname = _itemname;
		this._readableId = _readableId;
		this._eventtext = _eventtext;
	}
	
	/**
	 * Copies only the eight core values; the read flag and the detail times and names start unset.
	 */
	public MessagingProcess2(MessagingProcess mp)
	{
		this._state = mp.State();
		this._occurredEventId = mp.OccurredEventID();
		this._notificationId = mp.NotificationID();
		this._receiverNotificationId = mp.ReceiverNotificationID();
		this._eventOccurredTime = mp.EventOccurredTime();
		this._itemname = mp.Itemname();
		this._readableId = mp.ReadableID();
		this._eventtext = mp.Eventtext();
	}
	
	/**
	 * Produces e.g. "Occurred;<id>;<GMT time>;<item>;<text>", with the id through AppID's
	 * toString. A ";" inside the item name or text would shift the fields when the row is split
	 * again.
	 */
	public String GetParameterArray()
	{
		return 
		this._state.toString() +
		 ";"+ 
		 this._notificationId+
		 ";"+
		 this._eventOccurredTime.toGMTString()+
		 ";"+ 
		 this._itemname+
		 ";"+
		 this._eventtext;
	}
	
	/**
	 * Indices are fixed: the seven core values at 0–6, the state at 7, then five optional details
	 * at 8–12. Each unset detail is stored as "" so later indices never move; the core fields must
	 * all be non-null.
	 */
	public List<String> GetDetails()
	{
		List<String> lstProcess = new ArrayList<String>();
		
		lstProcess.add(this._occurredEventId.toString());	// 0
		lstProcess.add(this._notificationId.toString());	// 1
		lstProcess.add(this._receiverNotificationId.toString()); // 2
		lstProcess.add(this._eventOccurredTime.toGMTString()); // 3
		lstProcess.add(this._itemname);	// 4
		lstProcess.add(this._readableId); // 5
		lstProcess.add(this._eventtext); // 6
		
		lstProcess.add(this._state.toString()); // 7
		
		if(this._inProgressTime != null)
		{
			lstProcess.add(this._inProgressTime.toGMTString()); // 8
		}
		else
		{
			lstProcess.add(""); // 8
		}
		
		if (this._acknowledgedTime != null)
		{
			lstProcess.add(this._acknowledgedTime.toGMTString()); // 9
		}
		else
		{
			lstProcess.add(""); // 9
		}
		
		if(this._inProgressReceiverName != null)
		{
			lstProcess.add(this._inProgressReceiverName); // 10
		}
		else
		{
			lstProcess.add(""); // 10
		}
		
		if(this._acknowledgedReceiverName != null)
		{
			lstProcess.add(this._acknowledgedReceiverName); // 11
		}
		else
		{
			lstProcess.add(""); // 11
		}
		
		if(this._hasGoneTime != null)
		{
			lstProcess.add(this._hasGoneTime.toGMTString()); // 12
		}
		else
		{
			lstProcess.add(""); // 12
		}
		
		return lstProcess;
	}
	
	public Date EventOccurredTime()
	{
		return _eventOccurredTime;
		
	}
	
	public Enums.NotificationState State()
	{
		return _state;
	}
	
	/**
	 * The old state is dereferenced for the log line, so _state must already be set.
	 */
	public void SetState(Enums.NotificationState state)
	{
		Log.v(getClass().getSimpleName(), "SetState(): Change state from " + _state.toString() + " to " + state.toString());
		_state = state;
	}
	
	public String Itemname()
	{
		return _itemname;
	}
	
	public AppID NotificationID()
	{
		return _notificationId;
	}
	
	public AppID OccurredEventID()
	{
		return _occurredEventId;
	}
	
	public AppID ReceiverNotificationID()
	{
		return _receiverNotificationId;
	}
	
	public String Eventtext()
	{
		return _eventtext;
	}
	
	public String ReadableID()
	{
		return _readableId;
	}
	
	// kleiner, gleich oder groesser?
	public int CompareStateAsString(String state)
	{
		Enums.NotificationState s = Enums.NotificationState.Occurred;
		
		if (state.equals(Enums.NotificationState.Occurred.toString()))
			s = Enums.NotificationState.Occurred;
		if (state.equals(Enums.NotificationState.OccurredInProgress.toString()))
			s = Enums.NotificationState.OccurredInProgress;
		if (state.equals(Enums.NotificationState.Acknowledged.toString()))
			s = Enums.NotificationState.Acknowledged;
		if (state.equals(Enums.NotificationState.HasGoneInProgress.toString()))
			s = Enums.NotificationState.HasGoneInProgress;
		if (state.equals(Enums.NotificationState.HasGone.toString()))
			s = Enums.NotificationState.HasGone;
		if(state.equals(Enums.NotificationState.AcknowledgedHasGone.toString()))
			s = Enums.NotificationState.AcknowledgedHasGone;
		
		return this.CompareState(s);
	}
	
	// kleiner, gleich oder groesser?
	public int CompareState(Enums.NotificationState state)
	{
		if (this._state.Rank() > state.Rank())
			return 1;
		if (this._state.Rank() < state.Rank())
			return -1;
		else
			return 0;
	}
	
	/**
	 * Compares values: the ids by their bytes, the time, itemname, eventtext and readableId with
	 * equals(), so all of them must be non-null. _read and the progress, acknowledge and gone
	 * details are not compared.
	 */
	public Boolean IsEqualTo(MessagingProcess2 other)
	{
		// The first field that differs returns false; the order of the checks does not change the
		// result.
		if(!Arrays.equals(this._notificationId.GetByte(), other.NotificationID().GetByte()))	
		{
			return false;
		}
		
		if(this._state != other.State())	
		{
			return false;
		}
		
		if(!this._eventOccurredTime.equals(other.EventOccurredTime()))	
		{
			return false;
		}
		
		if(!this._eventtext.equals(other.Eventtext()))	
		{
			return false;
		}
		
		if(!Arrays.equals(this._occurredEventId.GetByte(), other.OccurredEventID().GetByte()))	
		{
			return false;
		}
		
		if(!Arrays.equals(this._receiverNotificationId.GetByte(), other.ReceiverNotificationID().GetByte()))	
		{
			return false;
		}
		
		if(!this._itemname.equals(other.Itemname()))	
		{
			return false;
		}
		
		if(!this._readableId.equals(other.ReadableID()))	
		{
			return false;
		}
		
		
		return true;
	}
	
	public boolean Read() 
	{
		return _read;
	}

	public void SetRead() 
	{
		_read = true;
	}
	
	/**
	 * True only for the two in-progress states, HasGoneInProgress and OccurredInProgress.
	 */
	public Boolean InProgress()
	{
		if (this._state == Enums.NotificationState.HasGoneInProgress || this._state == Enums.NotificationState.OccurredInProgress)
			return true;
		else
			return false;
	}
	
	/**
	 * The detail setters only feed GetDetails; neither GetParameterArray nor IsEqualTo reads these
	 * values.
	 */
	public void SetInProgressTime(Date inprogresstime)
	{
		this._inProgressTime = inprogresstime;
	}
	
	public void SetHasGoneTime(Date hasgoneTime)
	{
		this._hasGoneTime = hasgoneTime;
	}
	
	public void SetAcknowledgedTime(Date acknowledgedTime)
	{
		this._acknowledgedTime = acknowledgedTime;
	}
	
	public void SetInProgressReceiverName(String name)
	{
		this._inProgressReceiverName = name;
	}
	
	public void SetAcknowledgedReceiverName(String name)
	{
		this._acknowledgedReceiverName = name;
	}
	
	public static long getSerialVersionUID()
	{
		return serialVersionUID;
	}
	
}
