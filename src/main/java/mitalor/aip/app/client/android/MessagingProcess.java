package mitalor.aip.app.client.android;

import java.io.Serializable;
import java.util.Date;

/**
 * The older record of one notification, as earlier versions stored it in messagingProcesses.ser.
 * It is only read back there and converted by MessagingProcess2(MessagingProcess).
 */
public class MessagingProcess implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Enums.NotificationState _state;
	private AppID _occurredEventId;
	private AppID _notificationId;
	private AppID _receiverNotificationId;
	private Date _eventOccurredTime;
	private String _itemname;
	private String _readableId;
	private String _eventtext;

	public Enums.NotificationState State()
	{
		return _state;
	}

	public AppID OccurredEventID()
	{
		return _occurredEventId;
	}

	public AppID NotificationID()
	{
		return _notificationId;
	}

	public AppID ReceiverNotificationID()
	{
		return _receiverNotificationId;
	}

	public Date EventOccurredTime()
	{
		return _eventOccurredTime;
	}

	public String Itemname()
	{
		return _itemname;
	}

	public String ReadableID()
	{
		return _readableId;
	}

	public String Eventtext()
	{
		return _eventtext;
	}
}
