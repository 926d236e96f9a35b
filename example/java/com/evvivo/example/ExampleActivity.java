/*
 * Hosts an ArchitectView as the Activity's whole content and loads the world from the app's assets
 * in onCreate. It logs every URL the world invokes and forwards resume, pause, destroy and
 * low-memory to the view. The view is built first in onCreate, so every forwarded callback finds
 * it set.
 */
package com.evvivo.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.evvivo.architect.ArchitectUrlListener;
import com.evvivo.architect.ArchitectView;

import java.io.IOException;

/**
 * Shows an ArchitectView with the world from this app's assets, and forwards its lifecycle to it.
 */
public class ExampleActivity extends Activity {

	ArchitectView architectView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.architectView = new ArchitectView(this);
		this.setContentView(this.architectView);
		this.architectView.registerUrlListener(new ArchitectUrlListener() {
			@Override
			public boolean urlWasInvoked(final String uriString) {
				Log.i("ExampleActivity", "the world says " + uriString);
				return true;
			}
		});
		try {
			this.architectView.load("world/index.html");
		} catch (final IOException e) {
			Log.e("ExampleActivity", "the world could not be loaded", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.architectView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.architectView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.architectView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		this.architectView.onLowMemory();
	}
}
