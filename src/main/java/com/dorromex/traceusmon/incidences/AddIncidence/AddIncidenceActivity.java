/*
 * Lets the user compose and send a new incidence. The user picks an incidence type from the
 * incidence configuration cached in the database, picks an associated option of that type when
 * there are any, and writes a description. The send menu item then validates and posts it.
 * Choosing a type rebuilds the option list, and that list decides whether an option is required.
 * With a non-zero "id" extra, the type and option are preselected and no click handler is set on
 * the option label. A successful post stores the response and finishes with RESULT_OK.
 */
package com.dorromex.traceusmon.incidences.AddIncidence;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.DialogsTraceus;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.PreferencesTraceus;
import com.dorromex.traceusmon.persintence.model.AssociatedOption;
import com.dorromex.traceusmon.persintence.model.IncidenceConfig;
import com.dorromex.traceusmon.persintence.responser.ResponseConfig;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

public class AddIncidenceActivity extends BaseActivity {

	@BindView(R.id.add_incidence_icon_type_incidence)   ImageView ivIconTypeIncidence;
	@BindView(R.id.add_incidence_type_incidence)        TextView tvTypeIncidence;
	@BindView(R.id.add_incidence_associated_option)     TextView tvAssociatedOption;
	@BindView(R.id.add_incidences_description)          EditText etDescription;
	@BindView(R.id.layout_associated_option)            LinearLayout layoutAssociatedOptions;
	@BindView(R.id.main_text_demo)      TextView tvDemo;
	/**
	 * Parsed once in onCreate; every popup and lookup on this screen reads types and options from
	 * it.
	 */
	private ResponseConfig config;
	/**
	 * Null until a type is picked or preselected; checkParameters reports null as an error.
	 */
	private IncidenceConfig mIncidence;
	private AssociatedOption mAssociated;
	private DBHelper mDb;
	/**
	 * Options of the chosen type, rebuilt by searchOptions. It starts empty, so the option popup
	 * and the option check do nothing before a type is chosen.
	 */
	private ArrayList<AssociatedOption> options;
	/**
	 * Maps a type id to its icon resource. It must be filled before showIncidence runs.
	 */
	private HashMap<Integer, Integer> mapDrawable;
	/**
	 * Value of the "id" extra, 0 when absent; a non-zero value selects the preselected mode.
	 */
	private int id;
	int  routeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_incidence);

		Intent intent = getIntent();
		routeId = intent.getIntExtra("route_id", 0);

		// Must follow setContentView, because the annotated views are looked up in the inflated
		// layout.
		ButterKnife.bind(this);

		configDrawables();
		configuredActionBar();
		mDb = new DBHelper(this);
		config = ParserJson.parserConfig(this, mDb.getObject(Services.INCIDENCES_CONFIG));
		options = new ArrayList<>();

		id = 0;
		if (getIntent().hasExtra("id")){
			id = getIntent().getExtras().getInt("id",0);
		}
		tvTypeIncidence.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isDelivered = false;
				if (id != 0) {
					isDelivered=true;
				}
				DialogsTraceus.initPopupWindowTypIncidence(AddIncidenceActivity.this,
						tvTypeIncidence, config.getIncidenceConfigs(), isDelivered, new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v,	int position,
													long id) {
								// Popup rows carry their IncidenceConfig as the view tag. The id
								// parameter here shadows the activity's id field.
								IncidenceConfig incidenceConfig = (IncidenceConfig ) v.getTag();
								showIncidence(incidenceConfig);
							}

						});
			}
		});
		if (id != 0) {
			// Opened for a delivery: preselect the "delivered" incidence type (4) and its matching option
			for (int i = 0; i < config.getIncidenceConfigs().size() && mIncidence == null; i++) {
				// The loop stops at the first config of that type because mIncidence becomes
				// non-null. showIncidence shows the placeholder, since mAssociated is still null
				// at this point.
				IncidenceConfig  incidenceConfig = config.getIncidenceConfigs().get(i);
				if (incidenceConfig.getTypeId() == Constants.INCIDENCE_STUDENTS) {
					mIncidence = incidenceConfig;
					showIncidence(mIncidence);
				}
			}
			// Runs after the type is set, so options already exist. The option must match both the
			// type and the id extra, and showAssociated replaces the placeholder. If nothing
			// matches, checkParameters asks for an option whenever options is non-empty.
			for (int i = 0; i < config.getIncidenceAssociatedOptions().size() && mAssociated == null; i++) {
				AssociatedOption  associatedOption = config.getIncidenceAssociatedOptions().get(i);
				if (associatedOption.getTypeId() == Constants.INCIDENCE_STUDENTS
					&& associatedOption.getAssociatedId() == id) {
					mAssociated = associatedOption;
					showAssociated(mAssociated);
				}
			}
		}else{

			// The option popup is wired only when no id was given. It opens only after a type with
			// options has been chosen.
			tvAssociatedOption.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(mIncidence!=null && options.size()>0){
						DialogsTraceus.initPopupWindowAssociated(AddIncidenceActivity.this,
								tvAssociatedOption, options, new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View v,
															int position, long id) {
										AssociatedOption associatedOption = (AssociatedOption) v.getTag();
										showAssociated(associatedOption);
									}
								});
					}
				}
			});
		}
		showDemo();
	}


	/**
	 * Stores the choice that checkParameters and sendIncidence read.
	 */
	private void showAssociated(AssociatedOption associated){
		mAssociated = associated;
		tvAssociatedOption.setText(associated.getAssociatedName());
	}

	/**
	 * showIncidence expects the chosen type id to be one of these five keys.
	 */
	private void configDrawables() {
		mapDrawable = new HashMap<>();
		mapDrawable.put(Constants.INCIDENCE_PLATFORM , R.drawable.incidences_icon_1);
		mapDrawable.put(Constants.INCIDENCE_TRANSPORTE , R.drawable.incidences_icon_2);
		mapDrawable.put(Constants.INCIDENCE_MONITORES , R.drawable.incidences_icon_3);
		mapDrawable.put(Constants.INCIDENCE_STUDENTS , R.drawable.incidences_icon_4);
		mapDrawable.put(Constants.INCIDENCE_TUTORS , R.drawable.incidences_icon_5);
	}

	/**
	 * SRC_ATOP paints the main colour only over the icon's opaque pixels. The option list is
	 * recomputed for the new type.
	 */
	private void showIncidence(IncidenceConfig incidence){
		mIncidence = incidence;
		tvTypeIncidence.setText(incidence.getName());
		ivIconTypeIncidence.setVisibility(View.VISIBLE);
		ivIconTypeIncidence.setImageDrawable(getResources().getDrawable(mapDrawable.get(mIncidence.getTypeId())));
		ivIconTypeIncidence.setColorFilter(getMainColor(), PorterDuff.Mode.SRC_ATOP);
		searchOptions();
	}

	/**
	 * A type with no options hides the option row, and the empty list then lets checkParameters
	 * skip the option check.
	 */
	private void searchOptions() {
		options = new ArrayList<>();
		for (AssociatedOption option: config.getIncidenceAssociatedOptions()) {
			if (mIncidence.getTypeId() == option.getTypeId()) {
				options.add(option);
			}
		}
		if (options.size() > 0) {
			layoutAssociatedOptions.setVisibility(View.VISIBLE);
		} else {
			layoutAssociatedOptions.setVisibility(View.GONE);
		}
		// An option of another type is dropped. An already chosen option of this type keeps its
		// label; otherwise the placeholder text is shown.
		if (mAssociated != null && mAssociated.getTypeId() != mIncidence.getTypeId()) {
			mAssociated = null;
		}
		if (mAssociated != null) {
			tvAssociatedOption.setText(mAssociated.getAssociatedName());
		} else {
			tvAssociatedOption.setText(getString(R.string.default_associated_option));
		}
	}

	/**
	 * The title is drawn black through a span over the whole string. If the appcompat back arrow
	 * is not found, the app's own back icon is tinted and used instead.
	 */
	private void configuredActionBar(){
		ActionBar actionBar = getSupportActionBar();

		Spannable text = new SpannableString(getString(R.string.new_incidence));
		text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(text);

		actionBar.setDisplayHomeAsUpEnabled(true);
		Drawable arrow = null;
		try {
			arrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			arrow = getResources().getDrawable(R.drawable.traceus_icon_back);
		}
		arrow.setColorFilter(getMainColor(), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(arrow);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setMenuTextColor(menu, R.id.send, getMainColor());
		Log.d("COLOR@", "seteando color");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu_add_incidence, menu);
		Log.d("COLOR@", "creando menu");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Sending is attempted only after validation passes; the item is consumed either way.
			case R.id.send:
				if (checkParameters()) {
					sendIncidence();
				}
				return true;
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Collects every failed check into one message, one per line, and shows it in a single dialog.
	 * Returns true only when none failed. A description of spaces alone passes. An option is
	 * required only when the chosen type has options.
	 */
	private boolean checkParameters() {

		StringBuffer error = new StringBuffer();

		if (mIncidence == null) {
			error.append(getString(R.string.error_add_incidence_incidence));
			error.append("\n");
		}
		if (etDescription.getText().toString().isEmpty()) {
			error.append(getString(R.string.error_add_incidence_description));
			error.append("\n");
		}
		if (options.size() > 0 && mAssociated == null) {
			error.append(getString(R.string.error_add_incidence_option));
			error.append("\n");
		}

		if (error.length() > 0) {
			launchDialogFieldsEmpty(error.toString());
			return false;
		} else {
			return true;
		}
	}

	private void launchDialogFieldsEmpty(String errorMsg) {
		new CustomDialogUtil(this,getString(R.string.dialog_login_title_error),errorMsg).showDialog();
	}

	private void sendIncidence() {
		String sessionId = mDb.getObject("session_id");
		String description = etDescription.getText().toString();
		// mAssociated may be null here when the chosen type has no options.
		final String params = ParamsJson.paramsAddIncidence(sessionId, mIncidence, description, mAssociated, routeId, Utils.getVersionApp(getApplicationContext()));

		// Shown in onStart and closed in both outcomes.
		final ProgressDialog pDialog = new ProgressDialog(this);
		prepareProgressDialog(pDialog);
		Services.post(getApplicationContext(),Services.ADD_INCIDENCE, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						pDialog.setMessage(getString(R.string.dialog_send_progress));
						if (!pDialog.isShowing()) pDialog.show();
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String response = new String (responseBody);
						// Only a response that parses as incidences is stored and closes the
						// screen. Otherwise the dialog closes and the screen stays open with no
						// message.
						if (ParserJson.parserIncidences(AddIncidenceActivity.this, response) != null) {
							mDb.save(Services.INCIDENCES, response);
							setResult(RESULT_OK);
							finish();
						}
						if (pDialog.isShowing()) pDialog.cancel();
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if (pDialog.isShowing()) pDialog.cancel();
						Log.d("onFailure", "" + statusCode);
						if (!isFinishing()) {
							final String errorMsg = getString(R.string.connection_error);
							new CustomDialogUtil(AddIncidenceActivity.this,getString(R.string.dialog_login_title_error),errorMsg).showDialog();
						}
					}
				});
	}

	/**
	 * Shows the demo label only when the "demo_date" preference holds text. The preference is
	 * written back either way, which turns a missing value into an empty string.
	 */
	private void showDemo(){
		String demo= PreferencesTraceus.getPref(this,"demo_date");
		if (demo==null || demo.isEmpty()){
			tvDemo.setVisibility(View.GONE);
			PreferencesTraceus.writePref(this,"demo_date","");
		}else {
			Utils.demoVersion(this,tvDemo,demo);
			tvDemo.setVisibility(View.VISIBLE);
			PreferencesTraceus.writePref(this,"demo_date",demo);
		}

	}
}
