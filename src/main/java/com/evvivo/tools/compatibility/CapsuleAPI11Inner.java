package com.evvivo.tools.compatibility;

import android.os.AsyncTask;

/**
 * Call this only on API 11 or higher, because executeOnExecutor exists only there.
 */
public class CapsuleAPI11Inner
{
	private static CapsuleAPI11Inner instance;

	/**
	 * Created lazily on the first call. The object holds no state, so any instance serves all
	 * callers.
	 */
	public static final CapsuleAPI11Inner instance()
	{
		if(instance == null)
		{
			instance = new CapsuleAPI11Inner();
		}

		return instance;
	}

	private CapsuleAPI11Inner()
	{}

	public void startAsyncTaskParallel(final AsyncTask<Object, ?, ?> task, final Void params)
	{
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
