/*
 * Checks under Robolectric that an ArchitectView builds its four children and joins them, and that
 * the lifecycle calls it forwards reach the web view and the services. Engine calls are read from
 * the EngineLog file after a mark, so each assertion sees only what happened after that mark.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchitectViewTest {

	private Activity activity;
	private ArchitectView view;
	private ArchitectWebView webView;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new ArchitectView(activity);
		activity.setContentView(view);
		// Index 1 is the web view because the constructor adds the camera host, web view, HTML
		// container and splash in that order. The other tests cast by the same indexes.
		webView = (ArchitectWebView) view.getChildAt(1);
	}

	@Test
	public void startCreatesAndJoinsItsParts() throws Exception {
		assertEquals(4, view.getChildCount());
		// the render view is laid out inside the camera host, over its preview
		assertTrue(((CameraPreviewAR) view.getChildAt(0)).getChildAt(0) instanceof Gameplay3dView);
		final FrameLayout htmlContainer = (FrameLayout) view.getChildAt(2);
		// the placeholder art fails the splash's check: the splash layout is shown empty
		assertEquals(0, ((FrameLayout) view.getChildAt(3)).getChildCount());

		// the web view holds the HTML container ...
		webView.createHtmlRendererWithHtml(7, "<p>drawable</p>", 64, 64, "#00000000");
		// The drawable shows up in the container only after the main looper has run, so the looper
		// is idled before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, htmlContainer.getChildCount());

		// ... and the ServiceManager, which knows the three services by name
		final int mark = EngineLog.mark();
		// The unknown name checks that a name the ServiceManager does not know starts nothing and
		// logs nothing.
		for (final String name : new String[] { "sensors", "camera", "renderservice", "unknown" }) {
			webView.startService(name);
		}
		final List<String> calls = EngineLog.since(mark);
		assertTrue(calls.toString(), calls.contains("ServiceManager.platformServiceStarted(sensors)"));
		assertTrue(calls.toString(), calls.contains("ServiceManager.platformServiceStarted(camera)"));
		assertTrue(calls.toString(), calls.contains("ServiceManager.platformServiceStarted(renderservice)"));
		assertFalse(calls.toString(), calls.toString().contains("unknown"));
	}

	@Test
	public void forwardedLifecycleReachesWebViewAndServices() throws Exception {
		webView.startService("renderservice");
		int mark = EngineLog.mark();
		view.onResume();
		assertTrue(EngineLog.since(mark).contains("Gameplay.onResume()"));
		assertTrue(EngineLog.since(mark).contains("ArchitectWebView.setActive(1)"));

		// once resumed, the engine's model results are delivered at once
		mark = EngineLog.mark();
		webView.modelLoad(3, "file:///android_asset/no-such-model.wt3");
		// await keeps running the main looper until the error for model 3 is logged. The missing
		// asset makes that load fail.
		EngineLog.await(mark, "ArchitectWebView.errorLoadingModel(3)");

		mark = EngineLog.mark();
		view.onPause();
		// The prefix filter keeps only setActive calls, so pausing must log exactly one of them,
		// with 0.
		assertEquals("[ArchitectWebView.setActive(0)]", EngineLog.since(mark, "ArchitectWebView.setActive").toString());
		view.onLowMemory();
		final String lastUrl = shadowOf(webView).getLastLoadedUrl();
		webView.onLocationChanged(1, 47.0, 15.0, null);
		// assertSame on the last URL shows that a location change after pause loads nothing into
		// the web view.
		assertSame(lastUrl, shadowOf(webView).getLastLoadedUrl());

		mark = EngineLog.mark();
		view.onDestroy();
		assertTrue(EngineLog.since(mark).contains("Gameplay.onDestroy()"));
	}
}
