/*
 * A first-in, first-out queue whose methods all synchronize on the instance, so threads can share
 * it; Dequeue and Peek return null on an empty queue instead of waiting.
 */
package mitalor.aip.app.client.android;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class ThreadSafeQueue<T> {


    private Queue<T> _queue = new LinkedList<T>();

    public synchronized T Dequeue()
    {
        return _queue.poll();
    }

    public synchronized T Peek()
    {
        return _queue.peek();
    }

    public synchronized void Enqueue(T item)
    {
        try
        {
            _queue.add(item);
            // Wakes any threads waiting on this queue's monitor.
            notifyAll();
        }
        catch(Exception e)
        {
            Log.e(getClass().getSimpleName(), "Enqueue " + e.getMessage());
        }
    }

    public synchronized  int Size()
    {
        return _queue.size();
    }
}
