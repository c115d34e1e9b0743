package com.elrerex.kirkfranklinsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed rate until stopped; the screens use it to blink the
 * paused time.
 */
public class Blinker
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			// A run already taken off the queue when stop() was called ends here instead of
			// ticking once more.
			if (!running)
				return;
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		// Starting twice would post a second loop, so the tick would run twice per interval.
		if (running)
			return;
		running = true;
		handler.post(loop);
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
