package com.velvatra.superexplorer2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (README): starts the program the way the launcher does, or with the intent given by
 * -Dstart.action, -Dstart.data and -Dstart.type, runs the activity through its lifecycle, saves a
 * screenshot to -Dstart.out (default target/start.png) and prints the texts that show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartCommand {

	@Test
	public void start() throws Exception {
		Activity activity = launch(intentFromProperties());
		File out = new File(System.getProperty("start.out", "target/start.png"));
		screenshot(activity, out);
		System.out.println("== started " + activity.getClass().getName() + ", screenshot " + out.getAbsolutePath());
		for (String text : shownTexts(activity.getWindow().getDecorView())) System.out.println(text);
	}

	static Intent intentFromProperties() {
		String action = System.getProperty("start.action", "");
		if (action.isEmpty()) return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Intent intent = new Intent(action);
		String data = System.getProperty("start.data", ""), type = System.getProperty("start.type", "");
		if (!data.isEmpty() && !type.isEmpty()) intent.setDataAndType(Uri.parse(data), type);
		else if (!data.isEmpty()) intent.setData(Uri.parse(data));
		else if (!type.isEmpty()) intent.setType(type);
		return intent;
	}

	/** Resolves the intent against the manifest, as the system does, and starts the activity it names. */
	@SuppressWarnings("unchecked")
	static Activity launch(Intent intent) throws Exception {
		bindServices();
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		if (found.isEmpty()) throw new IllegalStateException("no activity of the manifest takes " + intent);
		String name = found.get(0).activityInfo.name;
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name));
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// an activity of this app that the started one opens comes on top, as on a device
		for (int i = 0; i < 5; i++) {
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			if (next == null || next.getComponent() == null
					|| !next.getComponent().getPackageName().equals(intent.getComponent().getPackageName())) break;
			Class<? extends Activity> nextType = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			activity = Robolectric.buildActivity(nextType, next).setup().get();
			ShadowLooper.idleMainLooper();
		}
		return activity;
	}

	private static android.app.Application boundFor;
	private static final List<android.app.Service> bound = new java.util.ArrayList<>();

	/**
	 * The host's part of binding: each service of the manifest is created and its binder handed to
	 * the activities that bind it, as the system does for a service of the same app.
	 */
	@SuppressWarnings("unchecked")
	static void bindServices() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		if (app == boundFor) return;
		// the services of an earlier test's app end, as their process would
		for (android.app.Service service : bound) {
			try {
				service.onDestroy();
			} catch (IllegalArgumentException alreadyUnregistered) {
				// the earlier app's receivers are gone with it
			}
		}
		bound.clear();
		boundFor = app;
		android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_SERVICES);
		if (info.services == null) return;
		for (android.content.pm.ServiceInfo service : info.services) {
			ComponentName name = new ComponentName(app, service.name);
			Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(service.name);
			android.app.Service instance = Robolectric.buildService(type).create().get();
			bound.add(instance);
			Intent bind = new Intent().setComponent(name);
			Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, instance.onBind(bind));
		}
	}

	static void screenshot(Activity activity, File out) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = out.getAbsoluteFile().getParentFile();
		if (dir != null) dir.mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}

	static List<String> shownTexts(View view) {
		List<String> texts = new java.util.ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) texts.add(text.toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
		}
	}
}
