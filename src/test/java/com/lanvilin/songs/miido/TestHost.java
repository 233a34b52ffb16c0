package com.lanvilin.songs.miido;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Android's part for the tests: builds, starts and idles services as the system would, one
 * instance a class, and records local broadcasts.
 */
final class TestHost
{
    final Application context = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private int startId;

    TestHost()
    {
        try
        {
            // The support library keeps one LocalBroadcastManager for the process; each test has a new one
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // On Android, java.io.tmpdir is the app's cache folder
        System.setProperty("java.io.tmpdir", context.getCacheDir().getPath());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        return (T) running.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Starts the service that the intent names with it, then idles it. */
    <T extends Service> T start(Intent intent)
    {
        try
        {
            @SuppressWarnings("unchecked")
            T service = service((Class<T>) Class.forName(intent.getComponent().getClassName()));
            service.onStartCommand(intent, 0, ++startId);
            idle(service);
            return service;
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Starts every service that the app asked for, until none is left. */
    void runStartedServices()
    {
        Intent next;
        while ((next = shadowOf(context).getNextStartedService()) != null)
            start(next);
    }

    static Looper worker(IntentService service)
    {
        try
        {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void idle(Service service)
    {
        if (service instanceof IntentService)
            shadowOf(worker((IntentService) service)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records each local broadcast of these actions from now on. */
    List<Intent> broadcasts(String... actions)
    {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
