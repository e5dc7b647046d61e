/*
 * Shows a full-screen dialog that identifies travellers at the route's current stop by QR code,
 * NFC or a face photo checked by a server. Each match is reported to the rest of the app through
 * local broadcasts. The scanner type passed in the arguments chooses the ViewFlipper page and
 * which camera or receiver is active, and onResume and onPause start and stop that camera. Every
 * identified reference goes through handleResult, or the NFC receiver, which compares it with the
 * route's students and the current stop. The result is an onStudentScanned or
 * onPosibleStudentScanned broadcast, or a refusal dialog. mRoute and mCurrentStop are the shared
 * state: incoming broadcasts replace them, and loadData redraws the stop header from them.
 */
package com.dorromex.traceusmon.camera;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.Result;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lorrira.library.seleredlibrary.dialogs.DialogsUtil;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.ColorUtils;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.face.PermissionsDelegate;
import com.dorromex.traceusmon.main.TraceusMonitoresApplication;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Stop;
import com.dorromex.traceusmon.persintence.model.Student;

import cz.msebera.android.httpclient.Header;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.FotoapparatSwitcher;
import io.fotoapparat.facedetector.Rectangle;
import io.fotoapparat.facedetector.processor.FaceDetectorProcessor;
import io.fotoapparat.facedetector.view.RectanglesView;
import io.fotoapparat.log.Loggers;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.selector.LensPositionSelectors;
import io.fotoapparat.photo.BitmapPhoto;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.transformer.SizeTransformers;
import io.fotoapparat.view.CameraView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class SimpleScannerFragment extends DialogFragment
		implements ZXingScannerView.ResultHandler
{

	/**
	 * Chooses the input used to identify a traveller; onCreateView falls back to QR when the
	 * arguments carry no type.
	 */
	public static enum TypeScanner
	{
		QR, NFC, FACE
	}

	/**
	 * Face mode shows the captured photo here until resetResult clears it three seconds after the
	 * check ends.
	 */
	@BindView(R.id.resultImage) ImageView resultImageView;
	@BindView(R.id.feedback) ImageView feedback;
	@BindView(R.id.stop_fragment_icon_stop) ImageView ivIconStop;
	@BindView(R.id.stop_fragment_location_stop) ImageView ivLocationStop;
	@BindView(R.id.stop_fragment_stop_name) TextView tvNameStop;
	@BindView(R.id.mScannerView) ZXingScannerView mScannerView;
	@BindView(R.id.stop_fragment_count_students) TextView tvCountStudents;
	@BindView(R.id.view_flipper_scan) ViewFlipper mViewFlipper;
	@BindView(R.id.backStop) Button backStop;
	@BindView(R.id.nextStop) Button nextStop;
	@BindView(R.id.flipCamera) ImageView flipCamera;

	@BindView(R.id.camera_view) CameraView cameraView;
	@BindView(R.id.switchCamera) View switchCameraButton;
	@BindView(R.id.rectanglesView) RectanglesView rectanglesView;

	/**
	 * Set when a face photo is taken and cleared only by resetResult, so at most one photo is
	 * being verified at any time.
	 */
	public boolean checkingFaces = false;
	private Fotoapparat frontFotoapparat;
	private Fotoapparat backFotoapparat;
	private FotoapparatSwitcher fotoapparatSwitcher;

	/**
	 * Camera index for the QR scanner: 0 also selects the back Fotoapparat as the default and 1
	 * the front one, and the flip button toggles only between these two values.
	 */
	private int cameraId = 0;
	private TypeScanner mTypeScanner;
	private Route mRoute;
	private DBHelper mDb;
	/**
	 * Index into mRoute.getStops(); getCurrentStop reads it unchecked, so it must stay between
	 * zero and the stop count minus one.
	 */
	private int mCurrentStop;
	/**
	 * These three indices must match the order of the children in the ViewFlipper layout.
	 */
	private final int PAGE_SCAN_QR = 0;
	private final int PAGE_SCAN_NFC = 1;
	private final int PAGE_SCAN_FACE = 2;
	private boolean hasCameraPermission;
	private OnUnloadView onUnloadView;
	private PermissionsDelegate permissionsDelegate;

	public SimpleScannerFragment() {
	}


	/**
	 * Packs the arguments under the same keys that onCreateView reads back, so the values survive
	 * the fragment being recreated.
	 */
	public static SimpleScannerFragment newIntance(final int cameraId, Route route, int currentStop, TypeScanner typeScanner) {
		Bundle args = new Bundle();
		args.putInt("cameraId", cameraId);
		args.putSerializable("route", route);
		args.putInt("currentStop", currentStop);
		args.putSerializable("typeScanner", typeScanner);
		SimpleScannerFragment fragment = new SimpleScannerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Raised here and lowered in onDetach, so the application-wide flag is true for as long as
		// the fragment is attached and its view has been built.
		TraceusMonitoresApplication.scannerEnabled = true;
		View rootView = inflater.inflate(R.layout.activity_camera_qr, null);
		ButterKnife.bind(this, rootView);
		mDb = new DBHelper(getActivity());
		permissionsDelegate = new PermissionsDelegate(getActivity());
		// Arguments without a scanner type default to QR scanning.
		if (getArguments().containsKey("typeScanner")) {
			mTypeScanner = (TypeScanner) getArguments().get("typeScanner");
		}
		else {
			mTypeScanner = TypeScanner.QR;
		}
		cameraId = getArguments().getInt("cameraId");
		mRoute = (Route) getArguments().getSerializable("route");
		mCurrentStop = getArguments().getInt("currentStop");

		flipCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Any cameraId other than 0 or 1 is left unchanged, and the scanner simply
				// restarts on that same camera.
				switch (cameraId) {
					case 0:
						cameraId = 1;
						break;
					case 1:
						cameraId = 0;
				}
				// The preview is stopped before restarting so the scanner releases the current
				// camera before opening the other one.
				mScannerView.stopCamera();
				mScannerView.startCamera(cameraId);
			}
		});

		// Fills the stop header and wires the back and next buttons; it needs mRoute and
		// mCurrentStop, so it must run after the arguments are read.
		loadData(null);

		nextStop.setBackgroundColor(ColorUtils.getMainColor(getActivity()));
		backStop.setBackgroundColor(ColorUtils.getMainColor(getActivity()));
		backStop.setTextColor(ColorUtils.getContrastColor(getActivity()));
		nextStop.setTextColor(ColorUtils.getContrastColor(getActivity()));

		// These four receivers are registered in every mode and are unregistered together in
		// onDestroy.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(changePositionStopDialogScan,
				new IntentFilter("changePositionStopDialogScan"));
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(resumeCameraReceiber,
				new IntentFilter("resumeCameraReceiber"));
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(OnRouteUpdatesBroadcast,
				new IntentFilter("OnRouteUpdates"));
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(onAddedStudentInRoute,
				new IntentFilter("onAddedStudentInRoute"));

		if (mTypeScanner == TypeScanner.QR) {
			mViewFlipper.setDisplayedChild(PAGE_SCAN_QR);
		}
		else if (mTypeScanner == TypeScanner.NFC) {
			mViewFlipper.setDisplayedChild(PAGE_SCAN_NFC);
			if (mTypeScanner == TypeScanner.NFC) {
				// Asks the NFC reader to start by broadcast; onDestroy sends the matching request
				// to stop it.
				setNfcReader(true);
			}
			// NFC and face receivers are registered only in their own modes, which is why
			// onDestroy unregisters them under the same conditions.
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(nfcScannedBroadcastReceiver, new IntentFilter("resultScanNfc"));
		}
		else if (mTypeScanner == TypeScanner.FACE) {
			mViewFlipper.setDisplayedChild(PAGE_SCAN_FACE);
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(onCheckedFaces, new IntentFilter("onCheckedFaces"));
		}

		// The camera view stays hidden until permission is granted; onRequestPermissionsResult
		// shows the view, and lets the face camera start, once the user accepts.
		hasCameraPermission = permissionsDelegate.hasCameraPermission();
		if (hasCameraPermission) {
			cameraView.setVisibility(View.VISIBLE);
		} else {
			permissionsDelegate.requestCameraPermission();
		}

		// Both lens setups are built up front so switchCamera can swap between them without
		// rebuilding them.
		frontFotoapparat = createFotoapparat(LensPosition.FRONT);
		backFotoapparat = createFotoapparat(LensPosition.BACK);
		if (cameraId == 0) {
			fotoapparatSwitcher = FotoapparatSwitcher.withDefault(backFotoapparat);
		} else {
			fotoapparatSwitcher = FotoapparatSwitcher.withDefault(frontFotoapparat);
		}

		switchCameraButton.setVisibility(canSwitchCameras() ? View.VISIBLE : View.GONE);
		switchCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchCamera();
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mTypeScanner == TypeScanner.QR) {
			// The QR camera runs only while resumed; onPause stops it again.
			mScannerView.setResultHandler(this);
			mScannerView.startCamera(cameraId);
		} else if (mTypeScanner == TypeScanner.FACE) {
			// The face camera is started only once permission is known to be granted; otherwise
			// onRequestPermissionsResult starts it.
			if (hasCameraPermission) {
				fotoapparatSwitcher.start();
			}
		}
	}

	@Override
	public void handleResult(Result result) {
		handleResult(result.getText());
	}

	/**
	 * Decides what a scanned reference means. If the traveller belongs to the route and to the
	 * current stop, the scan is confirmed. If adding travellers is enabled (flag equal to 1), a
	 * possible scan is sent for review. Otherwise the scan is refused. A traveller who is on the
	 * route but at another stop is also refused while adding is disabled.
	 */
	public void handleResult(String textEncode) {
		Boolean travellerInRoute = false;
		// An empty list skips the loop and leaves travellerInRoute false, so the result depends
		// only on the add-traveller flag.
		List<Student> students = mRoute.getAllStudentsInRoute();
		if (students.size() > 0) {
			for (Student student : students) {
				if (student.getRef().equals(textEncode)) {
					travellerInRoute = true;
					break;
				}
			}
		}

		if (travellerInRoute && isInCurrentStop(textEncode)) {
			Utils.playAlarmSound(getContext(), R.raw.beep);
			notifyScanByBroadcast(textEncode);
		}
		else if (mRoute.isAddTravellerEnabled() == 1) {
			Utils.playAlarmSound(getContext(), R.raw.beep);
			notifyPosibleScanByBroadcast(textEncode, travellerInRoute);
		}
		else {
			notifyRouteCantAddTravellers();
		}
	}

	/**
	 * Looks only at the current stop's students, unlike the route-wide search in handleResult.
	 */
	private boolean isInCurrentStop(String textEncode) {
		for (Student student : getCurrentStop().getListStudent()) {
			if (student.getRef().equals(textEncode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Warns that the route does not accept new travellers, plays the denial sound and reopens the
	 * scanner preview for the next code.
	 */
	private void notifyRouteCantAddTravellers() {
		DialogsUtil dialogsUtil = new DialogsUtil(getActivity(), getString(R.string.atencion), getString(R.string.add_traveller_disabled));
		dialogsUtil.showDialog();
		Utils.playAlarmSound(getContext(), R.raw.access_denied);
		resumeCamera();
	}

	/**
	 * Sends the confirmed reference together with the current stop's id and type, then resumes the
	 * scanner preview after the standard delay.
	 */
	private void notifyScanByBroadcast(String textEncode) {
		Log.d("@@@@@@ Scanner   @@@@@", "Student Scanned: " + textEncode);
		Intent intent = new Intent("onStudentScanned");
		intent.putExtra("textScanned", textEncode);
		intent.putExtra("stopId", getCurrentStop().getId());
		intent.putExtra("stopType", getCurrentStop().getType());
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		resumeCamera();
	}

	/**
	 * A possible scan is broadcast only for a delivery route at a school stop or a collected route
	 * at a stop of type 0. The two opposite pairs get their own error dialog. Any other
	 * combination leaves dialogsUtil null and nothing further happens here.
	 */
	private void notifyPosibleScanByBroadcast(String textEncode, boolean travellerInRoute) {
		if ((mRoute.getType() == Constants.ROUTE_DELIVERY && getCurrentStop().getType() == Constants.STOP_SCHOOL) ||
				(mRoute.getType() == Constants.ROUTE_COLLECTED && getCurrentStop().getType() == 0)) {
			Intent intent = new Intent("onPosibleStudentScanned");
			intent.putExtra("textScanned", textEncode);
			intent.putExtra("stopId", getCurrentStop().getId());
			intent.putExtra("stopType", getCurrentStop().getType());
			// Tells listeners whether the traveller already belongs to the route, which is the
			// case when the traveller was found at another stop.
			intent.putExtra("isStopChange", travellerInRoute);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		}
		else {
			DialogsUtil dialogsUtil = null;
			if (mRoute.getType() == Constants.ROUTE_DELIVERY && getCurrentStop().getType() == 0) { // Recoge -> entrega
				dialogsUtil = new DialogsUtil(getActivity(), getString(R.string.atencion), getString(R.string.add_traveller_delivery_error));
			}

			if (mRoute.getType() == Constants.ROUTE_COLLECTED && getCurrentStop().getType() == Constants.STOP_SCHOOL) { // Entrega -> Recoge
				dialogsUtil = new DialogsUtil(getActivity(), getString(R.string.atencion), getString(R.string.add_traveller_pickup_error));
			}
			if (dialogsUtil != null) {
				dialogsUtil.showDialog();
				Utils.playAlarmSound(getActivity(), R.raw.access_denied);
				resumeCamera();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();

		// Stretches the dialog window to the whole screen; getDialog is null when the fragment is
		// embedded rather than shown as a dialog.
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(width, height);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mTypeScanner == TypeScanner.QR) {
			mScannerView.stopCamera();
		} else if (mTypeScanner == TypeScanner.FACE) {
			if (hasCameraPermission) {
				fotoapparatSwitcher.stop();
			}
		}
	}


	/**
	 * Redraws the stop header from mRoute and mCurrentStop and rebinds both buttons; a null
	 * context falls back to the fragment's own. Receivers call it again after changing the route
	 * or the index.
	 */
	private void loadData(Context context) {
		if (context == null) {
			context = getContext();
		}
		// The back button is disabled on the first stop.
		backStop.setEnabled(mCurrentStop > 0);
		// On the last stop the next button reads finish: with three stops and index 2, 2 + 1 == 3.
		if (mCurrentStop + 1 == mRoute.getStops().size()) {
			nextStop.setText(getString(R.string.finish_route));
		}
		else {
			nextStop.setText(getString(R.string.next_stop));
		}
		// The position is shown one-based, so index 0 of 5 stops is formatted with the values 1
		// and 5.
		tvNameStop.setText(getCurrentStop().getName() + " " + String.format(context.getString(R.string.text_name_stop_post_stop), mCurrentStop + 1, mRoute.getStops().size()));
		if (getCurrentStop().getType() == Constants.STOP_SCHOOL) {
			ivIconStop.setImageResource(R.drawable.travel_icon_school);
		}
		else {
			// Transport types other than 1, 2 and 3 keep whatever icon the view already showed.
			switch (mRoute.getTransport_type()) {
				case 1:
					ivIconStop.setImageResource(R.drawable.travel_icon_stop);
					break;
				case 2:
					ivIconStop.setImageResource(R.drawable.travel_icon_stop_walk);
					break;
				case 3:
					ivIconStop.setImageResource(R.drawable.travel_icon_stop_bike);
					break;
			}
		}
		// Shows how many travellers at this stop are still unmarked, as counted by lackStudent.
		tvCountStudents.setText(String.format(context.getString(R.string.travellers), lackStudent()));
		
		final Context buttonContext = context;
		backStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The back button announces the step and then moves the local index itself,
				// reloading only if the index stays at 0 or above.
				Intent intent = new Intent("previousStopQR");
				LocalBroadcastManager.getInstance(buttonContext).sendBroadcast(intent);
				if (mCurrentStop - 1 >= 0) {
					mCurrentStop = mCurrentStop - 1;
					loadData(null);
				}
			}
		});
		nextStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike the back button, the next button only broadcasts the current position and
				// leaves mCurrentStop unchanged; here the index moves forward only when
				// changePositionStopDialogScan sets it.
				Intent intent = new Intent("nextStopQR");
				intent.putExtra("currentStopPosition", mCurrentStop);
				LocalBroadcastManager.getInstance(buttonContext).sendBroadcast(intent);
			}
		});
	}

	/**
	 * Counts the current stop's students whose state is still indeterminate, that is, not yet
	 * marked either way.
	 */
	private int lackStudent() {
		int count = 0;
		for (Student stu : getCurrentStop().getListStudent()) {
			if (stu.getState() == Constants.STUDENT_MARKED_INDETERMINATE) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Throws IndexOutOfBoundsException when mCurrentStop is outside the stop list, which is why
	 * route receivers adjust the index before reloading.
	 */
	private Stop getCurrentStop() {
		return mRoute.getStops().get(mCurrentStop);
	}

	/**
	 * Handles a traveller just added to the route. It confirms the scan first, so the stop id sent
	 * is the one in use before any new route replaces mRoute.
	 */
	public BroadcastReceiver onAddedStudentInRoute = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String travellerRef = intent.getStringExtra("traveller_ref");
			notifyScanByBroadcast(travellerRef);
			if (intent.hasExtra("route")) {
				Route route = (Route) intent.getSerializableExtra("route");
				if (route != null) {
					mRoute = route;
					// When the new route has fewer stops and the index now equals or passes the
					// end, it moves back one stop.
					if (mCurrentStop >= mRoute.getStops().size()) {
						mCurrentStop--;
					}
					loadData(context);
				}
			}
		}
	};

	public BroadcastReceiver onCheckedFaces = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};

	/**
	 * Lets other components reopen the QR preview after they finish handling a scan, with the same
	 * half-second delay as resumeCamera.
	 */
	public BroadcastReceiver resumeCameraReceiber = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			new Handler().postDelayed(new Runnable() {
				@Override  
				public void run() {
					mScannerView.resumeCameraPreview(SimpleScannerFragment.this);
				}
			}, 500);
		}
	};

	/**
	 * Takes a new route and stop position. It dismisses the dialog when the current index is the
	 * new route's last stop; otherwise it jumps to the broadcast position.
	 */
	public BroadcastReceiver changePositionStopDialogScan = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			mRoute = (Route) intent.getSerializableExtra("route");
			if (mCurrentStop == mRoute.getStops().size() - 1) {
				SimpleScannerFragment.this.dismiss();
			} else {
				mCurrentStop = intent.getIntExtra("stopPosition", -1);
			}
			loadData(null);
		}
	};

	/**
	 * Same route replacement and index adjustment as onAddedStudentInRoute. Here the scan is
	 * confirmed after loadData, so the stop id sent is taken from the updated route.
	 */
	public BroadcastReceiver OnRouteUpdatesBroadcast = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("route")) {
				Route route = (Route) intent.getSerializableExtra("route");
				if (route != null) {
					mRoute = route;
					if (mCurrentStop >= mRoute.getStops().size()) {
						mCurrentStop--;
					}
					loadData(null);
				}
			}
			String travellerRef = intent.getStringExtra("traveller_ref");
			notifyScanByBroadcast(travellerRef);
		}
	};

	/**
	 * NFC version of handleResult, with a different branch order. Adding disabled refuses only
	 * travellers who are not on the route at all. A route traveller at another stop is passed to
	 * notifyPosibleScanByBroadcast even when adding is disabled. No beep is played on this path.
	 */
	public BroadcastReceiver nfcScannedBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String textScanned = intent.getStringExtra("textScanned");
			Boolean studentInRoute = false;
			for (Student s : mRoute.getAllStudentsInRoute()) {
				if (s.getRef().equals(textScanned)) {
					studentInRoute = true;
					break;
				}
			}

			if (studentInRoute && isInCurrentStop(textScanned)) {
				notifyScanByBroadcast(textScanned);
			}
			else if (mRoute.isAddTravellerEnabled() != 1 && studentInRoute == false) {
				notifyRouteCantAddTravellers();
			}
			else {
				notifyPosibleScanByBroadcast(textScanned, studentInRoute);
			}
		}
	};

	/**
	 * Start of the current three-second face-detection window; zero makes the first detection
	 * callback act at once.
	 */
	long lastFaceWindowMillis = 0;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Receivers are unregistered under the same mode conditions used when registering them in
		// onCreateView.
		if (mTypeScanner == TypeScanner.NFC) {
			setNfcReader(false);
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(nfcScannedBroadcastReceiver);
		}
		if (mTypeScanner == TypeScanner.FACE) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onCheckedFaces);
		}
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changePositionStopDialogScan);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(OnRouteUpdatesBroadcast);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(resumeCameraReceiber);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onAddedStudentInRoute);
	}


	/**
	 * The NFC reader is not controlled directly; the request goes out as a broadcast whose enable
	 * extra carries the wanted state.
	 */
	private void setNfcReader(boolean enableReader) {
		Intent intent = new Intent("onEnableOrDisableReadNFC");
		intent.putExtra("enable", enableReader);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}


	/**
	 * Reattaches this fragment as the scanner's result handler after half a second so the next
	 * code can be read; the delay keeps the same code from being handled again at once.
	 */
	public void resumeCamera() {
		new Handler().postDelayed(new Runnable() {
			@Override  
			public void run() {
				mScannerView.resumeCameraPreview(SimpleScannerFragment.this);
			}
		}, 500);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		TraceusMonitoresApplication.scannerEnabled = false;
	}

	/**
	 * Lets the owner react when the dialog's view goes away, for example to refresh its own
	 * screen; no listener means nothing is called.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (onUnloadView != null) {
			onUnloadView.onUnloadView();
		}
	}

	public void setOnUnloadView(OnUnloadView onUnloadView) {
		this.onUnloadView = onUnloadView;
	}

	public interface OnUnloadView
	{
		void onUnloadView();
	}

	private boolean canSwitchCameras() {
		return frontFotoapparat.isAvailable() == backFotoapparat.isAvailable();
	}

	/**
	 * Builds a camera bound to the shared cameraView with a face-detector frame processor and
	 * logcat plus file logging. Both lens setups share the same detection callback and state.
	 */
	private Fotoapparat createFotoapparat(LensPosition position) {
		return Fotoapparat.with(getActivity()).into(cameraView).lensPosition(LensPositionSelectors.lensPosition(position)).frameProcessor(FaceDetectorProcessor.with(getActivity()).listener(new FaceDetectorProcessor.OnFacesDetectedListener() {
            @Override
                    public void onFacesDetected(List<Rectangle> faces) {
                        Log.d("&&&", "Detected faces: " + faces.size());

                        long currentTime = System.currentTimeMillis();

                        // The callback acts at most once per window of more than 3000 ms. Because
                        // the window restarts after every check, even one with no faces, a photo
                        // can be taken at most once about every three seconds.
                        if ((currentTime - lastFaceWindowMillis) > 3000) {
                            if (faces.size() > 0) {
                                // checkingFaces allows only one photo to be verified at a time;
                                // resetResult clears it 3 s after the server answers or the
                                // photo fails.
                                if (!checkingFaces) {
                                    checkingFaces = true;
                                    // Draws the detected face boxes; resetResult clears them.
                                    rectanglesView.setRectangles(faces);
                                    PhotoResult result = null;
                                    // The photo is taken with whichever camera the switcher
                                    // currently runs.
                                    if (fotoapparatSwitcher.getCurrentFotoapparat() == frontFotoapparat) {
                                        result = frontFotoapparat.takePicture();
                                    } else {
                                        result = backFotoapparat.takePicture();
                                    }

                                    if (result != null) {
                                        processResult(result);
                                    }
                                }
                            }

                            lastFaceWindowMillis = System.currentTimeMillis();
                        }
                    }
                }).build()).logger(Loggers.loggers(Loggers.logcat(), Loggers.fileLogger(getActivity()))).build();
	}


	/**
	 * Saves the full photo to the app's photos folder and builds a quarter-size bitmap for the
	 * preview. It then sends a resized, rotated JPEG of the saved file to the face-verification
	 * service. Every exit path calls resetResult, so checkingFaces is released whether the photo,
	 * the request or the parsing fails.
	 */
	public void processResult(PhotoResult photoResult) {
		try {
			// The lens is read before the asynchronous work, so a camera switch during processing
			// does not change the rotation applied.
			final boolean frontCamera = fotoapparatSwitcher.getCurrentFotoapparat() == frontFotoapparat;
			// The same file name is reused for each capture, so each photo replaces the previous
			// one.
			final File file = new File(getActivity().getExternalFilesDir("photos"), "photo.jpg");
			photoResult.saveToFile(file);

			photoResult
                    .toBitmap(SizeTransformers.scaled(0.25f))
                    .whenDone(new PendingResult.Callback<BitmapPhoto>() {
            @Override
                        public void onResult(BitmapPhoto result) {
                            if (result == null) {
                                Log.e("FaceRec", "Couldn't capture photo.");
                                resetResult();
                                return;
                            }

                            resultImageView.setImageBitmap(result.bitmap);
                            // The preview is turned back by the photo's rotation so it appears
                            // upright.
                            resultImageView.setRotation(-result.rotationDegrees);

                            if (file.exists() && file.length() > 0) {
                                Bitmap bitmapImg = BitmapFactory.decodeFile(file.getAbsolutePath());
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                // Keeps the aspect ratio at a width of 480: a 1920 by 1080 photo
                                // gives prop 1.7778 and newHeight round(270) = 270.
                                float prop = bitmapImg.getWidth() / (float) bitmapImg.getHeight();
                                int newWidth = 480;
                                int newHeight = Math.round(newWidth / prop);
                                Matrix matrix = new Matrix();
                                // Front and back sensors are rotated in opposite directions by 90
                                // degrees, so the 480 by 270 example becomes 270 by 480.
                                if (frontCamera) {
                                    matrix.postRotate(-90);
                                } else {
                                    matrix.postRotate(90);
                                }
                                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapImg, newWidth, newHeight, false);

                                Bitmap bitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);

                                // JPEG at quality 80, then Base64 with DEFAULT flags, which adds
                                // line breaks, is the form the request parameters carry.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                                byte[] byteArray = baos.toByteArray();
                                String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                                String params = ParamsJson.paramsVerifyFaceRec(mDb.getObject("session_id"), encoded);

                                Services.post(getActivity(), Services.VERIFY_TRAVELLER_FACE, params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        super.onStart();
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        String response = new String(responseBody);
                                        try {
                                            JSONObject json = new JSONObject(response);
                                            // Only a status equal to STATUS_OK counts as
                                            // recognised; the returned alum_id then goes through
                                            // handleResult like a scanned code.
                                            if (json.has("status") && json.getInt("status") == Constants.STATUS_OK) {
                                                JSONObject responseJson = json.getJSONObject("response");
                                                String alum_id = responseJson.getString("alum_id");
                                                handleResult(alum_id);
                                                showFeedback(R.drawable.success);
                                            }
                                            else {
                                                Toast.makeText(getActivity(), "No ha sido posible reconocer al viajero", Toast.LENGTH_LONG).show();
                                                showFeedback(R.drawable.denied);
                                            }
                                        }
                                        catch(Exception e) {
                                            Log.e("Scanner", "Error verificando cara", e);
                                        }

                                        resetResult();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        Toast.makeText(getActivity(), "No ha sido posible reconocer al viajero", Toast.LENGTH_LONG).show();
                                        resetResult();
                                    }
                                });
                            } else {
                                resetResult();
                            }
                        }
                    });
		}
		catch(Exception e) {
			Log.e("Scanner", "Error verificando cara", e);
			resetResult();
		}
	}

	/**
	 * Shows the success or denied image with a bounce animation until resetResult hides it.
	 */
	private void showFeedback(int resourceId) {
        feedback.setImageResource(resourceId);
        Animation bounce = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
        feedback.setAnimation(bounce);
        feedback.setVisibility(View.VISIBLE);
        bounce.startNow();
    }

    /**
     * Delays the reset by three seconds so the photo and feedback stay visible. Only after that
     * can a new face photo be taken, because checkingFaces is cleared here.
     */
    private void resetResult() {
        resultImageView.postDelayed(new Runnable() {
        @Override
            public void run() {
                checkingFaces = false;
                resultImageView.setImageBitmap(null);
                feedback.setVisibility(View.GONE);
                rectanglesView.setRectangles(new ArrayList<Rectangle>());
            }
        }, 3000);
    }

    /**
     * Swaps between the two lens setups built in onCreateView.
     */
    private void switchCamera() {
        if (fotoapparatSwitcher.getCurrentFotoapparat() == frontFotoapparat) {
            fotoapparatSwitcher.switchTo(backFotoapparat);
        }
        else {
            fotoapparatSwitcher.switchTo(frontFotoapparat);
        }
    }

    /**
     * Answers the request made in onCreateView when permission was missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a granted camera permission starts the face camera here, in face mode and while
        // resumed; otherwise onResume starts it, now that the flag is set.
        if (permissionsDelegate.resultGranted(requestCode, permissions, grantResults)) {
            hasCameraPermission = true;
            if (mTypeScanner == TypeScanner.FACE && isResumed()) {
                fotoapparatSwitcher.start();
            }
            cameraView.setVisibility(View.VISIBLE);
        }
    }
}
