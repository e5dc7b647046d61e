/*
 * Shows the user's notification list. The last saved server response is parsed and shown at once;
 * then a POST to the notifications service replaces both the list and the saved copy when its
 * reply parses. mData holds the list on display, and mAdapter is made once, in loadData, which
 * every refresh goes through. On each start the demo date is read from the local store and written
 * back.
 */
package com.dorromex.traceusmon.notification_list;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Notification;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class NotificationsActivity extends BaseActivity {
	@BindView(R.id.list)
	ListView listView;
	@BindView(R.id.empty)
	TextView empty;
	@BindView(R.id.main_text_demo)
	TextView tvDemo;

	private List<Notification> mData;
	private AdapterNotifications mAdapter;

	private DBHelper mDb;

	static {
		// Runs once when the class loads, before any layout with vector drawables is inflated.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		ButterKnife.bind(this);

		mDb = new DBHelper(this);
		mData = new ArrayList<>();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		configuratedActionbar(getString(R.string.notifications));

		// Show the cached response first, then refresh from the server
		String notifications = mDb.getObject(Services.NOTIFICATIONS_LIST);
		if (notifications != null) {
			mData = ParserJson.parserNotifications(this, notifications);
		}

		// loadData must come after the cache read, so that the cached list, or an empty one, is
		// shown before the request returns.
		loadData();
		requestData();

		showDemo(mDb.getObject("demo_date"));
	}

	private void loadData() {
		// The adapter is set on the list only once; later calls just hand it the current list.
		if (mAdapter == null) {
			mAdapter = new AdapterNotifications(this, mData);
			listView.setAdapter(mAdapter);
		}

		mAdapter.refreshData(mData);

		// The empty-state label shows only when the list has no items.
		if (mData.size() > 0) {
			empty.setVisibility(View.GONE);
		} else {
			empty.setVisibility(View.VISIBLE);
		}
	}

	private void requestData() {
		String sessionId = mDb.getObject("session_id");

		String jsonParams = ParamsJson.paramsNotifications(sessionId);

		// The dialog is final so that the response callbacks can close it.
		final ProgressDialog pDialog = new ProgressDialog(this);
		prepareProgressDialog(pDialog);

		Services.post(this, Services.NOTIFICATIONS_LIST,
				jsonParams, new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						pDialog.setMessage(getString(R.string.dialog_downdload_progress));
						if (!pDialog.isShowing()) {
							pDialog.show();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						final String jsonResponse = new String(response);

						List<Notification> notifications = ParserJson
								.parserNotifications(NotificationsActivity.this,
										jsonResponse);

						// A reply that does not parse leaves both the shown list and the stored
						// copy unchanged; the dialog is closed in either case.
						if (notifications != null) {
							mData = notifications;

							mDb.save(Services.NOTIFICATIONS_LIST,
									jsonResponse);

							loadData();
						}

						if (pDialog.isShowing()) {
							pDialog.cancel();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable e) {
						if (pDialog.isShowing()) {
							pDialog.cancel();
						}

						// Only failures that carry a response body are logged and reported in an
						// error dialog; the others just close the progress dialog.
						if (response != null) {
							Log.d("onFailure", "" + statusCode + " "+ (new String(response)));

							new CustomDialogUtil(
									NotificationsActivity.this,
									getString(R.string.dialog_login_title_error),
									getString(R.string.connection_error))
									.showDialog();
						}
					}

				});
	}

	private void showDemo(String demoDateText) {
		// The demo date is written back on each start, as an empty string when absent, so the
		// store holds a value for that key after every start.
		if (demoDateText != null && !demoDateText.isEmpty()) {
			Utils.demoVersion(this, tvDemo, demoDateText);
			tvDemo.setVisibility(View.VISIBLE);
			mDb.save("demo_date", demoDateText);
		} else {
			tvDemo.setVisibility(View.GONE);
			mDb.save("demo_date", "");
		}
	}

	/*
	 * ACTION BAR
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes this screen rather than navigating to a parent.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
