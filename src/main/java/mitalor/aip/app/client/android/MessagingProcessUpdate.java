/*
 * Carries one update for a notification: its ids, flags for has-gone, acknowledged and in
 * progress, the matching times and the receiver names. NotificationState derives a
 * NotificationState from the three flags and keeps the result in _notificationState; the getters
 * return the stored values unchanged.
 */
package mitalor.aip.app.client.android;

import java.util.Date;

public class MessagingProcessUpdate 
{

	private AppID _occurredEventId;
	private AppID _notificationId;
	private AppID _receiverNotificationId;
	private Boolean _hasGone;
	private Boolean _hasAcknowledged;
	private Boolean _inProgress;
	private Date _hasGoneTime;
	private Date _hasAcknowledgedTime;
	private Date _inProgressTime;
	private Byte _hasAcknowledgedSource;
	private String _hasAcknowledgedReceiverName;
	private String _inProgressReceiverName;
	private String _itemname;
	
	private Enums.NotificationState _notificationState;
	/**
	 * Acknowledged takes precedence over in progress. Acknowledged and gone gives
	 * AcknowledgedHasGone, acknowledged only gives Acknowledged, neither gives OccurredInProgress
	 * or Occurred depending on _inProgress, and gone only gives HasGoneInProgress or HasGone. The
	 * Boolean flags are unboxed, so a null in any flag that gets read throws NullPointerException.
	 */
	public Enums.NotificationState NotificationState()
	{
		if (_hasAcknowledged && _hasGone)
		{
			_notificationState = Enums.NotificationState.AcknowledgedHasGone;
			return _notificationState;
		}
		if (_hasAcknowledged && !_hasGone)
		{
			_notificationState = Enums.NotificationState.Acknowledged;
			return _notificationState;
		}
		if ((!_hasGone) && (!_hasAcknowledged))
		{
			if(_inProgress)
			{
				_notificationState = Enums.NotificationState.OccurredInProgress;
				return _notificationState;
			}
			else
			{
				_notificationState = Enums.NotificationState.Occurred;
				return _notificationState;
			}
		}
		if (_hasGone && !_hasAcknowledged)
		{
			if (_inProgress)
			{
				_notificationState = Enums.NotificationState.HasGoneInProgress;
				return _notificationState;
			}
			else
			{
				_notificationState = Enums.NotificationState.HasGone;
				return _notificationState;
			}
		}
		return _notificationState;
	}
	
	
	/**
	 * Stores every argument as given, without null checks; the Boolean flags must be non-null
	 * before NotificationState is called.
	 */
	public MessagingProcessUpdate
		(AppID _occurredEventId
		,AppID _notificationId
		,AppID _receiverNotificationId
		,Boolean _hasGone
		,Boolean _hasAcknowledged
		,Boolean _inProgress
		,Date _hasGoneTime
		,Date _hasAcknowledgedTime
		,Date _inProgressTime
		,Byte _hasAcknowledgedSource
		,String _hasAcknowledgedReceiverName
		,String _inProgressReceiverName
		)
	{
		this._occurredEventId =_occurredEventId;
		this._notificationId =_notificationId;
		this._receiverNotificationId = _receiverNotificationId;
		this._hasGone = _hasGone;
		this._hasAcknowledged = _hasAcknowledged;
		this._inProgress = _inProgress;
		this._hasGoneTime = _hasGoneTime;
		this._hasAcknowledgedTime = _hasAcknowledgedTime;
		this._inProgressTime = _inProgressTime;
		this._hasAcknowledgedSource = _hasAcknowledgedSource;
		this._hasAcknowledgedReceiverName = _hasAcknowledgedReceiverName;
		this._inProgressReceiverName = _inProgressReceiverName;
		
	}
	
	
	public AppID NotificationId()
	{
		return _notificationId;
	}
	/**
	 * Built from the occurred event id's text, not from a separate readable id; a missing id gives
	 * "".
	 */
	public String ReadableID()
	{
		if(_occurredEventId!=null)
		{
			return _occurredEventId.toString();
		}
		return "";
	
	}
	
	
	public Boolean InProgress()
	{
		return _inProgress;
	}
	public Date InProgressTime()
	{
		return _inProgressTime;
	}
	
	public Date HasGoneTime()
	{
		return _hasGoneTime;
	}
	
	public Boolean Acknowledged()
	{
		return _hasAcknowledged;
	}
	
	public Date AcknowledgedTime()
	{
		return _hasAcknowledgedTime;
	}
	
	public String InProgressReceiverName()
	{
		return _inProgressReceiverName;
	}
	
	public String AcknowledgedReceiverName()
	{
		return _hasAcknowledgedReceiverName;
	}
	
}
