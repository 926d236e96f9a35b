/*
 * Drives the HTML drawables that ArchitectWebView keeps in the HTML container. It creates them
 * from a URI or from HTML, changes their script, colour, visibility and size, and destroys them.
 * It also checks the base URL they get and what their page client reports to the engine. Each
 * drawable is a DrawableWebView found in the container by its numeric id.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evvivo.architect.HtmlRenderManager.DrawableWebView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaHtmlDrawableTest {

	/**
	 * Only compared with the URLs that the WebView shadows record.
	 */
	private static final String PAGE = "http://127.0.0.1:8/drawable/page.html";

	private ArchitectWebView webView;
	private FrameLayout container;

	@Before
	public void setUp() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ArchitectView view = new ArchitectView(activity);
		webView = (ArchitectWebView) view.getChildAt(1);
		container = (FrameLayout) view.getChildAt(2);
	}

	/**
	 * Changes reach the container only after the main looper runs, so it is idled first. The
	 * drawable is then found by its id, cast to int as a view id.
	 */
	private DrawableWebView drawable(final long id) {
		shadowOf(Looper.getMainLooper()).idle();
		return (DrawableWebView) container.findViewById((int) id);
	}

	@Test
	public void drawableIsCreatedChangedAndDestroyedInTheHtmlContainer() {
		webView.createHtmlRendererWithUri(5, PAGE, 120, 80, "#11223344");
		final DrawableWebView drawable = drawable(5);
		assertEquals(PAGE, shadowOf(drawable).getLastLoadedUrl());
		// The colour string is read as RGBA: "#11223344" becomes ARGB 0x44112233, with the last
		// pair moving into the alpha byte.
		assertEquals(0x44112233, shadowOf(drawable).getBackgroundColor());

		webView.evaluateJsOnHtmlRenderer(5, "go()");
		drawable(5);
		assertEquals("javascript:go()", shadowOf(drawable).getLastLoadedUrl());
		webView.callHtmlRendererSetBackgroundColor(5, "#AABBCCDD");
		drawable(5);
		assertEquals(0xDDAABBCC, shadowOf(drawable).getBackgroundColor());
		// Setting the background colour also reloads the page, once.
		assertEquals(1, shadowOf(drawable).getReloadInvocations());

		webView.setHtmlRendererHidden(5);
		assertTrue(drawable.isHidden());
		webView.updateHtmlRendererTransformation(5, new float[16]);
		// Updating the transformation makes a hidden drawable visible again.
		assertFalse(drawable.isHidden());
		webView.setHtmlRendererViewportSize(5, 200, 100);
		drawable(5);
		assertEquals(200, drawable.getLayoutParams().width);
		assertEquals(100, drawable.getLayoutParams().height);

		webView.destroyHtmlRenderer(5);
		drawable(5);
		assertEquals(0, container.getChildCount());
		assertTrue(shadowOf(drawable).wasDestroyCalled());
	}

	@Test
	public void htmlDrawablesUseAnHttpWorldsFolderOrElseTheAssetsAndTurnShortColoursTransparent() {
		webView.createHtmlRendererWithHtml(6, "<p>six</p>", 10, 10, "#FFF");
		assertEquals("file:///android_asset/", shadowOf(drawable(6)).getLastLoadDataWithBaseURL().baseUrl);
		// A three-digit colour is not expanded; it yields 0, fully transparent.
		assertEquals(0, shadowOf(drawable(6)).getBackgroundColor());

		final WebViewClient worldClient = shadowOf(webView).getWebViewClient();
		worldClient.onPageStarted(webView, "http://127.0.0.1:8/worlds/a/index.html", null);
		webView.createHtmlRendererWithHtml(7, "<p>seven</p>", 10, 10, "#FFFFFFFF");
		// While the world's page is on http, HTML drawables take that page's folder as their base
		// URL.
		assertEquals("http://127.0.0.1:8/worlds/a/", shadowOf(drawable(7)).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<p>seven</p>", shadowOf(drawable(7)).getLastLoadDataWithBaseURL().data);

		worldClient.onPageStarted(webView, "https://127.0.0.1:8/worlds/b/index.html", null);
		webView.createHtmlRendererWithHtml(7, "<p>again</p>", 10, 10, "#FFFFFFFF");
		// After an https world page the asset base comes back. Re-creating id 7 replaces its view,
		// so ids 6 and 7 make two children.
		assertEquals("file:///android_asset/", shadowOf(drawable(7)).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("the drawable with that id is replaced", 2, container.getChildCount());
	}

	@Test
	public void pageLoadErrorAndLaterLocationChangesReachTheEngine() throws Exception {
		webView.createHtmlRendererWithUri(8, PAGE, 10, 10, "");
		final DrawableWebView drawable = drawable(8);
		final WebViewClient client = shadowOf(drawable).getWebViewClient();
		final int mark = EngineLog.mark();
		client.onPageStarted(drawable, PAGE, null);
		// Only the description reaches the engine, as errorLoading(id, description); the numeric
		// code is not logged.
		client.onReceivedError(drawable, -2, "host lookup", PAGE);
		client.onPageFinished(drawable, PAGE);
		client.onPageStarted(drawable, "http://127.0.0.1:8/drawable/next.html", null);
		// The first onPageStarted, for the drawable's own page, is not reported. A later one for
		// another URL is reported as a location change.
		assertEquals(Arrays.asList("HtmlDrawableInterface.errorLoading(8, host lookup)", "HtmlDrawableInterface.finishedLoading(8)",
				"HtmlDrawableInterface.onDocumentLocationChange(8, http://127.0.0.1:8/drawable/next.html)"), EngineLog.since(mark, "HtmlDrawableInterface."));
	}
}
