/*
 * Collects the app's small enumerations: log levels, connection states sent by name in broadcasts,
 * notification states with ranks and localized labels, filter and sort choices, error types,
 * service status names and state-change requests. Several carry an int code, and their Parse
 * methods turn a number or a name back into a constant, returning null when nothing matches.
 */
package mitalor.aip.app.client.android;

import android.content.Context;

public class Enums {

    public enum LogLevel
    {
        ERROR,
        WARN,
        INFO,
        DEBUG,
        VERBOSE;
    }

    /**
     * These travel between components as their toString names, for example in the ConnectionState
     * extra that CoreServiceBoundActivity reads. Renaming a constant therefore changes text that
     * both sides must agree on.
     */
    public enum ConnectionState
    {
        Connecting,
        Connected,
        Disconnected,
        /**
         * showState never stores NoChange or ResponseReceived: NoChange changes nothing, and
         * ResponseReceived is stored as Connected.
         */
        NoChange,
        WaitingForServer,
        ResponseReceived;
    }

    /**
     * Codes start at 1, unlike the ranks in the enums below; Value() returns them.
     */
    public enum NotificationStateForServer
    {
        Received(1),
        Read(2),
        Confirmed(3),
        Acknowledged(4);

        private int _value;

        NotificationStateForServer(int value)
        {
            _value = value;
        }

        public int Value ()
        {
            return _value;
        }
    }

    /**
     * Ranks 0-2 match item positions in the filter dialog, which passes those positions to Parse;
     * any other number gives null.
     */
    public enum FilterState
    {
        InProgress(0),
        HasGone(1),
        Acknowledged(2);

        private int _rank;
        FilterState(int rank)
        {
            _rank = rank;
        }
        public int Rank()
        {
            return _rank;
        }

        public static FilterState Parse (int i)
        {
            FilterState filterState = null;

            switch(i)
            {
                case 0:
                    filterState = FilterState.InProgress;
                    break;
                case 1:
                    filterState = FilterState.HasGone;
                    break;
                case 2:
                    filterState = FilterState.Acknowledged;
                    break;
            }

            return filterState;
        }
    }

    /**
     * Ranks 0-5 follow declaration order, and Parse(int) maps each rank back to its constant.
     */
    public enum NotificationState
    {
        Occurred(0),
        OccurredInProgress(1),
        Acknowledged(2),
        HasGoneInProgress(3),
        HasGone(4),
        AcknowledgedHasGone(5);

        private int _rank;
        NotificationState(int rank)
        {
            _rank = rank;
        }
        public int Rank()
        {
            return _rank;
        }

        public String toLocalString (Context context)
        {
            // Every constant has a case below, so the dash is returned only for a constant added
            // without one.
            String returnString = "-";

            switch (this)
            {
                case Occurred:
                    returnString = context.getString(R.string.Occurred);
                    break;
                case OccurredInProgress:
                    returnString = context.getString(R.string.OccurredInProgress);
                    break;
                case Acknowledged:
                    returnString = context.getString(R.string.Acknowledged);
                    break;
                case HasGoneInProgress:
                    returnString = context.getString(R.string.HasGoneInProgress);
                    break;
                case HasGone:
                    returnString = context.getString(R.string.HasGone);
                    break;
                case AcknowledgedHasGone:
                    returnString = context.getString(R.string.AcknowledgedHasGone);
                    break;
            }

            return returnString;
        }

        public static NotificationState Parse (int i)
        {
            NotificationState notificationState = null;

            switch(i)
            {
                case 0:
                    notificationState = NotificationState.Occurred;
                    break;
                case 1:
                    notificationState = NotificationState.OccurredInProgress;
                    break;
                case 2:
                    notificationState = NotificationState.Acknowledged;
                    break;
                case 3:
                    notificationState = NotificationState.HasGoneInProgress;
                    break;
                case 4:
                    notificationState = NotificationState.HasGone;
                    break;
                case 5:
                    notificationState = NotificationState.AcknowledgedHasGone;
                    break;
            }

            return notificationState;
        }

        /**
         * Compares the text with each constant's name and checks all of them before returning. An
         * unknown name returns null, and a null argument throws NullPointerException.
         */
        public static NotificationState Parse (String notificationString)
        {
            NotificationState notificationState = null;

            if (notificationString.equals(NotificationState.Occurred.toString()))
                notificationState = NotificationState.Occurred;

            if (notificationString.equals(NotificationState.OccurredInProgress.toString()))
                notificationState = NotificationState.OccurredInProgress;

            if (notificationString.equals(NotificationState.Acknowledged.toString()))
                notificationState = NotificationState.Acknowledged;

            if (notificationString.equals(NotificationState.Acknowledged.toString()))
                notificationState = NotificationState.Acknowledged;

            if (notificationString.equals(NotificationState.HasGoneInProgress.toString()))
                notificationState = NotificationState.HasGoneInProgress;

            if (notificationString.equals(NotificationState.HasGone.toString()))
                notificationState = NotificationState.HasGone;

            if (notificationString.equals(NotificationState.AcknowledgedHasGone.toString()))
                notificationState = NotificationState.AcknowledgedHasGone;

            return notificationState;
        }
    }

    public enum SortBy
    {
        NotificationState,
        DateTime,
        Itemname;
    }

    public enum ErrorType
    {
        Undefined,
        EventAcknowledgementFailed,
        NotificationInProgressFailed,
        NotificationStateFailed
    }

    /**
     * The bound service returns the name from getStatus(); the screens log it.
     */
    public enum ServiceStatus {
        BOUND,
        UNBOUND,
        NOT_RUNNING
    }

    public enum NotificationStateChange
    {
        SetInProgress,
        SetAcknowledged,
    }
}
