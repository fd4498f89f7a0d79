package com.welmerix.songs.PrincessShahrzad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric records the services that the app starts without running them; these helpers run
 * them as the system would, and collect the app's local broadcasts.
 */
final class Services
{
	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}
	
	/**
	 * Clears what the app keeps in static fields, which outlive a test in Robolectric's sandbox.
	 */
	static void reset()
	{
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
	}
	
	/**
	 * Runs the service that the intent names through its own onStartCommand; an IntentService works
	 * off its queue and is destroyed.
	 */
	static Service run(Intent intent) throws ClassNotFoundException
	{
		final ServiceController<? extends Service> controller = Robolectric.buildService(
			Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
		
		if (controller.get() instanceof IntentService)
		{
			finish((IntentService) controller.get());
			controller.destroy();
		}
		
		idle();
		return controller.get();
	}
	
	/**
	 * Runs each service started meanwhile, in order, until none is left. Robolectric lists the
	 * main screen's bind of AudioCacheService (no action) among them: that one is no start.
	 */
	static void runStarted() throws ClassNotFoundException
	{
		idle();
		
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
			if (intent.getAction() != null || !AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) run(intent);
	}
	
	/**
	 * Waits until the IntentService has handled each intent queued so far.
	 */
	static void finish(IntentService service)
	{
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}
	
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/**
	 * Works the main looper until the condition holds, for at most ten seconds.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}
	
	/**
	 * The local broadcasts of the given actions, as they arrive.
	 */
	static List<Intent> receive(String... actions)
	{
		final List<Intent> received = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		
		for (String action : actions)
			filter.addAction(action);
		
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
