/*
 * Orders ";"-separated notification rows by rebuilding a MessagingProcess2 from each row's first
 * five fields and comparing by the SortBy chosen at construction.
 */
package mitalor.aip.app.client.android;

import java.util.Comparator;

public class MessagingProcessComparator<T> implements Comparator<T> 
{
	
	/**
	 * Plain lexicographic compare; this is an overload, not the Comparator method used when
	 * sorting.
	 */
	public int compare(String object1, String object2) {
		return object1.compareTo(object2);
	}
	
	private Enums.SortBy _sorting;
	public MessagingProcessComparator(Enums.SortBy sorting)
	{
		_sorting = sorting;
	}
	
	@Override
	public int compare(T lhs, T rhs) 
	{
		
		// The casts require T to be String; any other element type throws ClassCastException here.
		String left = (String)lhs;
		String right = (String)rhs;
		
		// -1 keeps a trailing empty field, so a row without event text still has five.
		String[] leftSplit = left.split(";", -1);
		String[] rightSplit = right.split(";", -1);
		
		MessagingProcess2 leftProcess = new MessagingProcess2(leftSplit[0],leftSplit[1],leftSplit[2], leftSplit[3], leftSplit[4]);
		MessagingProcess2 rightProcess = new MessagingProcess2(rightSplit[0],rightSplit[1],rightSplit[2], rightSplit[3], rightSplit[4]);
		
		
		// NotificationState orders by rank and Itemname lexicographically; any other SortBy swaps
		// the arguments so the newest event time comes first.
		switch (_sorting) 
		{
			case NotificationState:
			{
				return leftProcess.CompareState(rightProcess.State());
			}
			case Itemname: 
			{
				return leftProcess.Itemname().compareTo(rightProcess.Itemname());
			}
			default:
			{
				return rightProcess.EventOccurredTime().compareTo(leftProcess.EventOccurredTime());
			}
		}
	}

}
