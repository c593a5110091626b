package net.ixsaza.pocketinformant;

import android.os.Handler;

/**
 * Runs one background load at a time and posts its follow-up through a Handler bound to the thread
 * that created this object.
 */
public class DataLoader
{
	Thread mLoadingThread;
	
	Handler mHandler = new Handler();
	
	public void startDataLoad(final Runnable bgRunnable, final Runnable fgPostRunnable)
	{
		// Stops any earlier load first, so two loads never overlap.
		checkCompletion();
		
		mLoadingThread = new Thread()
		{
			@Override
			public void run()
			{
				bgRunnable.run();
				
				// An interrupted load never posts its UI step.
				if (!Thread.currentThread().isInterrupted())
				{					
					mHandler.post(fgPostRunnable);
				}
			}
		};
		mLoadingThread.setPriority(Thread.NORM_PRIORITY - 1);
		mLoadingThread.start();
	}
	
	/**
	 * Blocks the caller, polling every 100 ms until the old thread has ended.
	 */
	public void checkCompletion()
	{
		if (mLoadingThread != null && mLoadingThread.isAlive())
		{
			// Interrupt the background data load since it is no longer needed
			mLoadingThread.interrupt();

			// Wait on the thread to finish
			try
			{
				while(mLoadingThread.isAlive())
					Thread.sleep(100);
			}
			catch (Exception e){}
		}
	}
}
