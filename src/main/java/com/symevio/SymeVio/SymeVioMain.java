/*
 * Launch activity that waits for the application's init to report a mode before choosing a start
 * path. In PUSH mode it shows the pushed message, and tapping it starts the flow again without the
 * message. Otherwise the configuration is downloaded when a network is connected, or the stored
 * copy is used when it is not. load accepts only its first call, checks the configuration and
 * stores it, starts the services, then chains the mailing-list, promo-popup and beacon jobs before
 * opening the home once and finishing.
 */
package com.symevio.SymeVio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewStub;

import com.symevio.SymeVio.SymeVioApplication.ABMode;
import com.symevio.SymeVio.SymeVioApplication.ABResult;
import com.symevio.SymeVio.SymeVioApplication.OnAsyncJSONDownloadCompleteListener;
import com.symevio.SymeVio.SymeVioApplication.OnJobCompleteListener;
import com.symevio.SymeVio.Other.MessageBar;

import org.json.JSONObject;

/**
 * Launcher: shows the pushed message, or loads the app's configuration (the stored one when the
 * download fails), runs the startup jobs and opens the home.
 */
public class SymeVioMain extends AppCompatActivity {

	public interface OnABModeListener {
		void callback(ABMode mode);
	}

	private SymeVioApplication app;
	/**
	 * Milliseconds before load(null) is forced. If the download answered first, the loaded flag
	 * turns that call into a no-op. Otherwise null goes to the integrity check, and on FAILED the
	 * stored configuration is tried.
	 */
	private static final long DOWNLOAD_TIMEOUT = 30000;
	/**
	 * Together with loaded, makes load and openHome act only once each, on the main thread.
	 */
	private boolean homeOpened;
	private boolean loaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		((ViewStub) findViewById(R.id.loading)).inflate();
		app = (SymeVioApplication) getApplication();
		start();
	}

	private void start() {
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				if (mode == ABMode.PUSH) {
					showPush();
				}
				else if (Utilities.isNetworkAvailable(SymeVioMain.this)) {
					// getAppJSON does not answer when the server is down and nothing is cached.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// The timer and the download both call load; whichever comes first
							// wins.
							load(null);
						}
					}, DOWNLOAD_TIMEOUT);
					JSONManager.getAppJSON(SymeVioMain.this, new OnAsyncJSONDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(JSONObject json) {
							load(json);
						}
					});
				}
				else {
					load(SymeVioApplication.getJsonApp(SymeVioMain.this));
				}
			}
		});
	}

	private void showPush() {
		String message = getIntent().getStringExtra(SymeVioApplication.AB_NOTIFICATION_PUSH_INTENT);
		app.getAbMessageBar(this, false).show(message, "OK", -1, new MessageBar.OnMessageClickListener() {
			@Override
			public void onMessageClick() {
				getIntent().removeExtra(SymeVioApplication.AB_NOTIFICATION_PUSH_INTENT);
				start();
			}
		});
	}

	private void load(final JSONObject downloaded) {
		SymeVioApplication.prepareRunnableMainThread(this, new Runnable() {
			@Override
			public void run() {
				// Both calls run on the main thread, so checking and setting the flag there stops
				// the second caller from loading twice.
				if (loaded) {
					return;
				}
				loaded = true;
				JSONObject json = downloaded;
				// Order of trust: the downloaded configuration, then the stored one. If both fail,
				// a message is shown and the launcher stays on its loading view.
				if (app.checkForIntegrity(SymeVioMain.this, json) == ABResult.FAILED) {
					json = SymeVioApplication.getJsonApp(SymeVioMain.this);
					if (app.checkForIntegrity(SymeVioMain.this, json) == ABResult.FAILED) {
						app.getAbMessageBar(SymeVioMain.this, false).show("Unable to load the app. Check your internet connection and try again.");
						return;
					}
				}
				// Only a configuration that passed the check is stored and used to start the
				// services and jobs.
				SymeVioApplication.setJsonApp(SymeVioMain.this, json);
				SymeVioStartServices.startServices(SymeVioMain.this);
				startJobs();
			}
		});
	}

	private void startJobs() {
		// The jobs run one after another: each callback starts the next whatever its result, and
		// the beacons job ends by opening the home.
		app.checkForAuth(this);
		app.mailingList(this, new OnJobCompleteListener() {
			@Override
			public void callback(ABResult result) {
				app.promoPopup(SymeVioMain.this, new OnJobCompleteListener() {
					@Override
					public void callback(ABResult result) {
						app.beacons(SymeVioMain.this, new OnJobCompleteListener() {
							@Override
							public void callback(ABResult result) {
								openHome();
							}
						});
					}
				});
			}
		});
	}

	private void openHome() {
		SymeVioApplication.prepareRunnableMainThread(this, new Runnable() {
			@Override
			public void run() {
				// A second callback from the job chain cannot start a second home.
				if (homeOpened) {
					return;
				}
				homeOpened = true;
				Intent intent = new Intent(SymeVioMain.this, SymeVioFragmentActivityCategory.class);
				intent.putExtra("home", true);
				// The "home" extra marks the category activity as the home screen. finish takes
				// the launcher out of the back stack.
				startActivity(intent);
				finish();
			}
		});
	}
}
