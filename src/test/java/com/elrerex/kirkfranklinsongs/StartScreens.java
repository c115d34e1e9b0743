package com.elrerex.kirkfranklinsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrerex.kirkfranklinsongs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command: the host (Robolectric) launches the three launcher screens as a device would,
 * with the stand-in server running and MediaPlayer given its media info, prints what each screen
 * shows and writes a screenshot of each under target/screens/. It clicks nothing. Its host helpers
 * are shared with ScreensTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens
{
	/**
	 * ScreensTest indexes its expected texts by this order.
	 */
	static final List<Class<? extends Activity>> SCREENS = List.of(Audio567488.class, Audio567502.class, Audio567507.class);

	private StandInServer server;

	@Before
	public void startDevice() throws Exception
	{
		server = startHost();
	}

	@After
	public void stopDevice()
	{
		stopHost(server);
	}

	@Test
	public void start() throws Exception
	{
		for (Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = launch(screen, null);
			System.out.println(describe(activity));
			File png = screenshot(activity, new File("target/screens/" + screen.getSimpleName() + ".png"));
			System.out.println("screenshot: " + png.getAbsolutePath());
		}
	}

	/**
	 * The device's part: app services bind for real, background tasks run when the device
	 * settles, every data source plays 2 s, the server runs.
	 */
	static StandInServer startHost() throws Exception
	{
		// Makes bindService create and connect the real service. stopHost clears it so it does not
		// carry over to other tests in the same JVM.
		System.setProperty("robolectric.bindRealServices", "true");
		// Background tasks wait in this executor until settle runs them.
		ShadowPausedAsyncTask.overrideExecutor(backgroundTasks = new PausedExecutorService());
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
			{
				// Every source lasts 2000 ms, which the screens show as 0:02.
				return new ShadowMediaPlayer.MediaInfo(2000, 0);
			}
		});
		try
		{
			return StandInServer.start(StandInServer.DEFAULT_PORT);
		}
		catch (BindException e)
		{
			return null;  // a stand-in server already serves the port
		}
	}

	static void stopHost(StandInServer server)
	{
		if (server != null)
			server.stop();
		System.clearProperty("robolectric.bindRealServices");
	}

	/** Launches a screen from the launcher (or with the given intent) and lets the device settle. */
	static <T extends Activity> T launch(Class<T> screen, Intent intent)
	{
		Context app = RuntimeEnvironment.getApplication();
		// Without an intent the screen starts as from the launcher. setClass points even a given
		// intent at the screen.
		if (intent == null)
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(app, screen);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/**
	 * One instance per service class. It is kept across calls and replaced once the test's
	 * Application changes.
	 */
	private static final Map<Class<?>, Service> started = new HashMap<>();
	/**
	 * Grows with every start delivered; it is never reset.
	 */
	private static int startId;

	private static PausedExecutorService backgroundTasks;

	/**
	 * Runs the main looper and the background tasks, and hands every started-service intent to
	 * its service, as Android would, until nothing is left. A running bound service gets the
	 * intent; an IntentService handles it on the spot (its worker thread on a device). The host's
	 * record lists binds too: the screens bind AudioService with action START and
	 * AudioCacheService with no action.
	 */
	static void settle()
	{
		Application app = RuntimeEnvironment.getApplication();
		boolean busy = true;
		// Loops until a pass runs no background task and finds no started service. Delayed
		// main-looper messages are not run; tests advance the clock for those.
		while (busy)
		{
			shadowOf(Looper.getMainLooper()).idle();
			busy = backgroundTasks.runAll() > 0;
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				continue;
			busy = true;
			try
			{
				Class<?> cls = Class.forName(intent.getComponent().getClassName());
				boolean bound = cls == AudioService.class || cls == AudioCacheService.class;
				// The host records these binds as starts. They are skipped so they are not
				// delivered as commands.
				if (bound && (intent.getAction() == null || intent.getAction().endsWith(".action.START")))
					continue;
				Service service = service(cls);
				if (service instanceof IntentService)
				{
					// onHandleIntent must be declared by the class itself, since getDeclaredMethod
					// ignores inherited methods. It is protected, hence setAccessible.
					Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				}
				else
				{
					service.onStartCommand(intent, 0, ++startId);
				}
			}
			catch (Exception e)
			{
				// Any failure in delivering an intent fails the calling test.
				throw new RuntimeException(e);
			}
		}
	}

	/** The running instance of an app service: the bound one, else one created once. */
	@SuppressWarnings("rawtypes")
	static Service service(Class<?> cls)
	{
		Application app = RuntimeEnvironment.getApplication();
		Service service = started.get(cls);
		// A new test gets a new Application, so an instance left from an earlier test is not
		// reused.
		if (service != null && service.getApplication() == app)
			return service;
		final Service[] bound = new Service[1];
		ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				if (binder instanceof ServiceBinder)
					bound[0] = (Service)((ServiceBinder)binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		};
		// IntentServices are never bound, and neither is a service whose bind fails; both are
		// built directly below.
		if (!IntentService.class.isAssignableFrom(cls) && app.bindService(new Intent(app, cls), connection, Context.BIND_AUTO_CREATE))
		{
			// Runs onServiceConnected, which fills bound[0].
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(app).getNextStartedService();  // the bind above is no start
		}
		service = bound[0] != null ? bound[0] : (Service)Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
		started.put(cls, service);
		return service;
	}

	/** Action bar title, then every visible text of the content, rows marked "row:". */
	static String describe(Activity activity)
	{
		StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
		// Assumes the screen has an action bar; without one this throws a NullPointerException.
		text.append("action bar: ").append(activity.getActionBar().getTitle()).append('\n');
		for (TextView view : visibleTexts(activity.findViewById(android.R.id.content)))
		{
			text.append(view.getId() == R.id.row_title ? "row: " : "  ").append(view.getText()).append('\n');
		}
		return text.toString();
	}

	static List<TextView> visibleTexts(View view)
	{
		List<TextView> texts = new ArrayList<>();
		// isShown also checks every ancestor, so a hidden subtree adds nothing.
		if (!view.isShown())
			return texts;
		if (view instanceof TextView)
			texts.add((TextView)view);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				texts.addAll(visibleTexts(((ViewGroup)view).getChildAt(i)));
		}
		return texts;
	}

	/** The row views of the screen's track list (each row holds a row_title). */
	static List<View> rows(Activity activity)
	{
		List<View> rows = new ArrayList<>();
		// Only rows the RecyclerView has laid out and shown are found. A title's direct parent is
		// taken as its row.
		for (TextView title : visibleTexts(activity.findViewById(R.id.recycler)))
		{
			if (title.getId() == R.id.row_title)
				rows.add((View)title.getParent());
		}
		return rows;
	}

	static File screenshot(Activity activity, File file) throws Exception
	{
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws if the decor has not been laid out and has zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
