/*
 * Runs feed sync on a background thread held by the enum singleton, and starts a new FeedsSync
 * runnable only when the previous thread is not alive. Sync code can call shouldPause to wait out
 * a short pause window that tryToPause opens from any thread through the shared static pauseUntil.
 */
package com.sollerel.jreader.sync;

import android.content.Context;
import android.util.Log;

public enum FeedsSyncThread
{
	INSTANCE;
	
	protected static final long HREAD_PAUSE_SHORT = 300;
	
	protected static long pauseUntil;
	
	private FeedsSync feedSync = null;
	private Thread thread = null;
	
	public void startSync(final Context context)
	{
		// The only other states are NEW and TERMINATED, and only in those is a new thread created;
		// otherwise the call does nothing.
		if(thread == null || ( thread.getState() != Thread.State.RUNNABLE && thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TIMED_WAITING && thread.getState() != Thread.State.BLOCKED))//no thread working
		{
			//create new thread
			this.feedSync = new FeedsSync(context);
			this.thread = new Thread(feedSync);
			this.thread.start();
		}
		
		//old thread was working
	}
	
	public void stopSync()
	{
		if(feedSync != null)
		{
			feedSync.tryToStop();
		}
	}
	
	public boolean isRunning()
	{
		if(thread != null)
		{
			final Thread.State threadState = thread.getState();
			if(threadState == Thread.State.RUNNABLE || threadState == Thread.State.TIMED_WAITING || threadState == Thread.State.WAITING || threadState == Thread.State.BLOCKED)
			{
				return true;
			}
		}
		return false;
	}
	
	public static void shouldPause()
	{
		if(System.currentTimeMillis() < pauseUntil)
		{
			try
			{
				// Loops because tryToPause may push pauseUntil further out during the sleep. For
				// example, tryToPause at 1000 ms sets 1300, so a check at 1100 sleeps 200 ms.
				do { Thread.sleep(Math.max(0, pauseUntil - System.currentTimeMillis())); } while(System.currentTimeMillis() < pauseUntil);
			}
			catch (InterruptedException e)
			{
				Log.w("FeedsSyncThread", "InterruptedException occurred while trying to pause the thread");
			}
		}
	}
	
	public static void tryToPause()
	{
		pauseUntil = System.currentTimeMillis() + HREAD_PAUSE_SHORT;
	}
}
