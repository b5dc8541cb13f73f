package it.zab.bert.witransfer;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the system that Robolectric leaves out: each service has one instance, made on
 * first use; a bind gets the binder of that instance's onBind; the intents that the app starts are
 * handed to onStartCommand of the same instance. Robolectric lists binds among the started intents,
 * so a bind reaches onStartCommand too, with the extras of the bind intent.
 */
public class SystemHost {
	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	/** The user has granted the storage permission that the screens ask for. */
	public SystemHost() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The running instance of a service, created on first use. */
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return type.cast(controller.get());
	}

	/** Binds of this service get the binder that its onBind returns for the given intent. */
	public <T extends Service> T bindable(Class<T> type, Intent intent) {
		T service = service(type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			intent, new ComponentName(app, type), service.onBind(intent));
		return service;
	}

	public <T extends Service> T bindable(Class<T> type) {
		return bindable(type, new Intent(app, type));
	}

	/** Hands every intent started so far to its service. */
	public void deliver() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(type).onStartCommand(intent, 0, 0);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper and delivers started intents until the condition holds (20 s at most). */
	public void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			deliver();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
