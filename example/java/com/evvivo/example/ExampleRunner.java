package com.evvivo.example;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the example with Robolectric as its Android host: builds the Activity through create and
 * resume, then prints the view tree on screen and the page that the world's web view loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() {
		// setup() drives the Activity through create, start, resume and visible, so onResume has
		// already been forwarded to the view when printing starts.
		final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		System.out.println("== on screen");
		// The content frame holds what setContentView set, so the printed tree below it starts
		// with the ArchitectView.
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
		System.out.println("== the world");
		print(activity.architectView);
	}

	private static void print(final View view, final String indent) {
		// Hidden views are marked rather than skipped; each level of children is indented two more
		// spaces.
		System.out.println(indent + view.getClass().getName() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	/**
	 * Only direct children are searched, which is where ArchitectView adds its web view.
	 */
	private static void print(final ViewGroup architectView) {
		for (int i = 0; i < architectView.getChildCount(); i++) {
			if (architectView.getChildAt(i) instanceof WebView) {
				// Only loadDataWithBaseURL calls are recorded here, so this shows the processed
				// HTML of an asset world and its asset base URL.
				final ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) architectView.getChildAt(i)).getLastLoadDataWithBaseURL();
				System.out.println("base URL: " + page.baseUrl);
				System.out.println(page.data);
			}
		}
	}
}
