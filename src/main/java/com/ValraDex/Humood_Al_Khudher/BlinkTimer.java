package com.ValraDex.Humood_Al_Khudher;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use
 * it to blink the elapsed time.
 */
public class BlinkTimer
{
	private static final long PERIOD_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			if(running)
			{
				tick.run();
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		if(!running)
		{
			running = true;
			handler.post(loop);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
