/*
 * Shows one student as a row at a route stop and records the student's pickup state (yes, delay or
 * no) while the route is active. The long constructor stores the stop, route and listener
 * settings, registers a local broadcast receiver once per stop and student pair, then calls
 * inicialize. inicialize inflates the layout, fills a ViewHolder and attaches the click handlers.
 * A tap on a mark button passes the fragment's travel check, then updates the Student and hands a
 * StudentState to RouteFragment.addStudentState. Scanned codes arrive through the
 * "onStudentScanned" broadcast. They either click the Yes button or ask for a stop change. The
 * tutor phone entry leads to a dial, a WhatsApp call or an options dialog, chosen from contacts
 * lookups.
 */
package com.dorromex.traceusmon.customviews;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;
import com.squareup.picasso.Picasso;
import com.dorromex.traceusmon.LocationUpdateService;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.ColorUtils;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.data_student.DataStudentActivity;
import com.dorromex.traceusmon.detail_route.route_fragment.RouteFragment;
import com.dorromex.traceusmon.detail_route.route_fragment.StopFragment;
import com.dorromex.traceusmon.main.MainActivity;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Student;
import com.dorromex.traceusmon.persintence.model.StudentState;
import com.dorromex.traceusmon.persintence.model.TutorInfo;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * A LinearLayout that inflates R.layout.component_student into itself. Most methods use holder,
 * which is only built when a student is present.
 */
public class ComponentStudent extends LinearLayout {
    /**
     * Id of the stop this row belongs to. The scan receiver compares it with the scanned stopId to
     * decide between marking and a stop change.
     */
    private int mStopId;
    /**
     * Stop type of this row. A value of 0 chooses the toast text and allows the options button. It
     * must also equal a scanned stopType before a stop change is sent.
     */
    private int mStopType;
    /**
     * Route type. Only Constants.ROUTE_COLLECTED and Constants.ROUTE_DELIVERY produce a toast
     * after a scan.
     */
    private int mRouteType;
    private Activity activity;
    private StopFragment mFragment;
    private ComponentStudentListener mListener;
    private Student mStudent;
    /**
     * Route state fixed at construction. STATE_ACTIVATE wires the mark buttons and STATE_INACTIVE
     * hides them. The listeners read it again at tap time, but it does not change after
     * construction.
     */
    private int routeState;
    /**
     * When true, no mark listeners are attached. The value is also passed to the data activity.
     */
    private boolean readingMode;
    private boolean delaysEnabled;
    private ViewHolder holder;
    /**
     * True once a mark is shown or recorded. markStudent resets it from the stored state on each
     * inicialize. The scan receiver ignores scans while it is true.
     */
    private boolean marked;
    private DBHelper helper;
    /**
     * A value of 1 makes marks call mFragment.notifyStudent and allows the options menu. A value
     * of 0 always hides the options button.
     */
    private int mAppVersion;
    private boolean advancedOptionsEnabled;
    /**
     * Combined with the route's current state each time the phone entry is tapped.
     */
    private boolean isPhonecallEnabled;
    private ComponentStudentCallListener mPhoneCallListener;

    /**
     * Replaces only the reference. The views show the new student after inicialize runs again.
     */
    public void setStudent(Student student) {
        mStudent = student;
    }

    /**
     * The fragment must already be attached, because its activity becomes the view's context. Its
     * stop and route must also be set, because both are read here and in inicialize.
     */
    public ComponentStudent(StopFragment fragment, Student student, int routeState, boolean readingMode, boolean delaysEnabled,
                            int stopId, int stopType, int routeType,
                            ComponentStudentListener listener, int appVersion, boolean advancedOptionsEnabled,
                            boolean isPhonecallEnabled, ComponentStudentCallListener phoneCallListener) {
        super(fragment.getActivity());
        activity = fragment.getActivity();
        this.mFragment = fragment;
        this.mListener = listener;
        this.mStudent = student;
        this.routeState = routeState;
        this.readingMode = readingMode;
        this.delaysEnabled = delaysEnabled;
        this.mStopId = stopId;
        this.mStopType = stopType;
        this.mRouteType = routeType;
        this.mAppVersion = appVersion;
        this.advancedOptionsEnabled = advancedOptionsEnabled;
        this.isPhonecallEnabled = isPhonecallEnabled;
        mPhoneCallListener = phoneCallListener;

        // Esto se hace para asegurar que no se agregan mas broadcast al mismo estudiante si vuelve a ingresar a la misma parada.
        if(!RouteFragment.attachedStudent.containsKey(mFragment.getmStop().getId() + "_" + mStudent.getId())) {

            // attachedStudent is a static map on RouteFragment, so the check holds across every
            // row built for the same stop. For stop 12 and student 345 the key is "12_345". Only
            // the first row built for a pair registers, and later rows for that pair register
            // nothing. The receiver stays registered until detachReceiver runs.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(onStudentScanned, new IntentFilter("onStudentScanned"));
            Log.d("ComponentStudent", "Attached " + mStudent.getName() + " | " + mFragment.getmStop().getName());
            RouteFragment.attachedStudent.put(mFragment.getmStop().getId() + "_" + mStudent.getId(), mStudent);
        }

        // Runs last because it reads every field set above.
        inicialize();
    }

    /**
     * Handles a scanned code. It needs non-empty trimmed text and both stopId and stopType extras,
     * with -1 meaning an extra is missing. It acts only while the Yes button is visible and the
     * row is not yet marked. The text matches when it equals the student's ref or the student id
     * as text. For example, " 345 " trims to "345" and matches id 345.
     */
    private final BroadcastReceiver onStudentScanned = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String value = intent.getStringExtra("textScanned");
            if(value != null)
                value = value.trim();

            int stopId = intent.getIntExtra("stopId", -1);
            int stopType = intent.getIntExtra("stopType", -1);

            if(value != null && !value.isEmpty() && stopId != -1 && stopType != -1) {
                // holder is never null here, because the constructor that registers this receiver
                // also runs inicialize with a non-null student.
                if(holder.imButtonYes.getVisibility() == VISIBLE && !marked) {
                    if (value.equals(getStudent().getRef()) || value.equals(String.valueOf(getStudent().getId()))) {
                        // A scan for this row's own stop marks the student. A scan for another
                        // stop becomes a stop change request.
                        if(stopId == mStopId) {
                            // Runs the same Yes listener as a tap. That listener is attached only
                            // when routeState is 1 and reading mode is off, and the travel may veto
                            // the mark; the beep and the toast below follow only a recorded mark.
                            holder.imButtonYes.performClick();
                            if (!marked) {
                                return;
                            }
                            Utils.playAlarmSound(getContext(), R.raw.beep);
                            // With ROUTE_COLLECTED, stop type 0 shows the "up" text and any other
                            // type shows the "down" text. ROUTE_DELIVERY swaps the two.
                            switch (mRouteType) {
                                case Constants.ROUTE_COLLECTED: // Subida
                                    if (mStopType == 0) {
                                        Toast.makeText(context, context.getString(R.string.children_up_stop, getStudent().getName()), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.children_down_stop, getStudent().getName()), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case Constants.ROUTE_DELIVERY: // Bajada
                                    if (mStopType == 0) {
                                        Toast.makeText(context, context.getString(R.string.children_down_stop, getStudent().getName()), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.children_up_stop, getStudent().getName()), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        } else {
                            // Comprueba que el tipo de parada sea igual
                            if(mStopType == stopType) {
                                // The receiver of "onUpdateRouteBroadcast" gets the student id and
                                // the scanned stop. When the stop types differ the scan is
                                // ignored.
                                sendStopChangeBroadcast(stopId, getStudent().getId());
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Constructor used for layout inflation. With no student, inicialize inflates the layout but
     * binds nothing and leaves holder null.
     */
    public ComponentStudent(Context context, AttributeSet attrs) {
        super(context, attrs);
        inicialize();
    }

    /**
     * The first call inflates the layout into this view. Later calls reuse the holder's view, so
     * refreshing adds no second copy. Every call rewrites texts, images and click listeners from
     * mStudent, replacing the listeners set before.
     */
    public void inicialize() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        if(holder != null) {
            view = holder.getView();
        } else {
            view = inflater.inflate(R.layout.component_student, this);
        }

        if (mStudent != null) {
            if (holder == null) {
                holder = new ViewHolder(view);
            }

            holder.tvName.setText(mStudent.getName());

            // Cleared first so that repeated calls do not stack phone rows.
            holder.lvPhoneList.removeAllViews();

            if (mStudent.getTutorsInfo() != null &&
                    !mStudent.getTutorsInfo().isEmpty() &&
                    mStudent.getTutorsInfo().size() > 0) {

                // Only the first tutor in the list is shown, even when there are several.
                TutorInfo info = mStudent.getTutorsInfo().get(0); // Solo un tutor

                // Teléfono del tutor
                @SuppressLint("InflateParams") final View itemPhone = inflater.inflate(R.layout.item_phone, null);
                TextView phoneView = itemPhone.findViewById(R.id.component_student_textView_phone_tutor);
                TextView tvName = itemPhone.findViewById(R.id.component_student_textView_name_tutor);

                tvName.setText(info.getName());

                // info.getPhone() must not be null. An empty phone gives a row with the tutor's
                // name only and no click action.
                if(!info.getPhone().isEmpty()) {
                    final String phone = info.getPhone();

                    phoneView.setText(phone);
                    if(info.getCall_status_color() != null && !info.getCall_status_color().isEmpty()) {
                    }

                    TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // The click action is only attached on devices with a phone radio. Elsewhere
                    // the number is plain text.
                    if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                        phoneView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The route's state is read at tap time, not the routeState
                                // captured at construction.
                                boolean phoneCallEnabled = isPhonecallEnabled && mFragment.getmRoute().getState() == Constants.STATE_ACTIVATE;
                                checkHowToCall(itemPhone, mStudent, info, phoneCallEnabled);
                            }
                        });
                    }
                }

                holder.lvPhoneList.addView(itemPhone);
            } else {
                holder.lvPhoneList.removeAllViews();
            }

            if (mStudent.getAbsence()) {
                holder.tvName.setTextColor(getContext().getResources().getColor(R.color.red));
            } else {
                holder.tvName.setTextColor(getContext().getResources().getColor(R.color.black));
            }

            // Course, gender and seat are only made visible here and never hidden. Whether they
            // show without data depends on the layout's default visibility.
            if (hasCourse()) {
                holder.tvCourse.setText(mStudent.getCourse());
                holder.tvCourse.setVisibility(VISIBLE);
            }

            if (hasGender()) {
                holder.tvGender.setText(mStudent.getGender());
                holder.tvGender.setVisibility(VISIBLE);
            }

            if (hasSeat()) {
                // The seat value is placed into the R.string.seat format pattern.
                holder.tvSeat.setText(String.format(activity.getString(R.string.seat), mStudent.getSeat()));
                holder.tvSeat.setVisibility(VISIBLE);
            }

            if (hasObservations()) {
                holder.tvObservations.setVisibility(VISIBLE);
                holder.tvObservations.setText(mStudent.getObservations());
            } else {
                holder.tvObservations.setVisibility(GONE);
            }

            // The icon shows whether notes exist. The text is cleared when there are none, so a
            // reused row does not keep old notes.
            if (hasAnnotations()) {
                holder.tvNotes.setText(mStudent.getAnnotations());
                holder.imIconNotes.setImageDrawable(getContext().getResources().getDrawable(R.drawable.route_notes_on));
            } else {
                holder.imIconNotes.setImageDrawable(getContext().getResources().getDrawable(R.drawable.route_notes_off));
                holder.tvNotes.setText("");
            }

            if (mStudent.getPhoto() != null && mStudent.getPhoto().length() > 0) {
                holder.imPhoto.setVisibility(VISIBLE);
                // Picasso loads the image asynchronously and crops it to a circle. An empty URL
                // hides the view instead.
                Picasso
                        .get()
                        .load(mStudent.getPhoto())
                        .transform(new CropCircleTransformation())
                        .into(holder.imPhoto);
            } else {
                holder.imPhoto.setVisibility(GONE);
            }

            if (mStudent.getCourse_image() != null && mStudent.getCourse_image().length() > 0) {
                holder.imCourse.setVisibility(VISIBLE);

                Picasso
                        .get()
                        .load(mStudent.getCourse_image())
                        .into(holder.imCourse);
            } else {
                holder.imCourse.setVisibility(GONE);
            }

            // Must run before the listeners are set, because it resets marked from the student's
            // stored state.
            markStudent(holder.imButtonYes, holder.imButtonNo, holder.imButtonDelay);

            // The delay button appears only when delays are enabled and the stop's type equals the
            // route's type. Otherwise it is hidden, even if it was shown before.
            if (delaysEnabled && mFragment.getmStop().getType() == mFragment.getmRoute().getType()) { // Solo se muestra el botón de retraso si lo tiene activo y es la misma ruta que la parada
                holder.imButtonDelay.setVisibility(VISIBLE);
            } else {
                holder.imButtonDelay.setVisibility(GONE);
            }

            if ((routeState == Constants.STATE_ACTIVATE) && !readingMode) {
                // Built once per inicialize and shared by all three listeners. Each click
                // overwrites its state, date and coordinates and passes the same object again. It
                // starts with the student's stored coordinates.
                final StudentState studentState = new StudentState();
                studentState.setTravelId(mFragment.getmRoute().getTravelId());
                studentState.setStopId(mFragment.getmStop().getId());
                studentState.setAlumnoId(getStudent().getId());
                studentState.setLatitude(getStudent().getLatitude());
                studentState.setLongitude(getStudent().getLongitude());

                // A Yes tap re-checks the route state and lets the travel veto the mark through
                // canSendStudenData. When allowed, it switches the icons, sets marked, stamps the
                // current time and position on both the StudentState and mStudent, and queues the
                // state.
                holder.imButtonYes.setOnClickListener(v -> {
                    if (routeState == Constants.STATE_ACTIVATE && mFragment.getITravel().canSendStudenData(mFragment, getStudent())) {
                        holder.imButtonYes.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_on));
                        holder.imButtonNo.setImageDrawable(getResources().getDrawable(R.drawable.route_child_no_off));
                        holder.imButtonDelay.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_delay_off));
                        marked = true;
                        final String dateState = Utils.formatCurrentDate();

                        try {
                            // Last known position from LocationUpdateService. When it is null, the
                            // previous coordinates stay in place.
                            Location location = LocationUpdateService.mLocation;
                            if (location != null) {
                                studentState.setLatitude(location.getLatitude());
                                studentState.setLongitude(location.getLongitude());
                                mStudent.setLatitude(location.getLatitude());
                                mStudent.setLongitude(location.getLongitude());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        studentState.setDateState(dateState);
                        studentState.setState(Constants.STUDENT_MARKED_YES);
                        mStudent.setNewState(Constants.STUDENT_MARKED_YES);
                        mStudent.setDateState(dateState);

                        RouteFragment.addStudentState(studentState);

                        // Only version 1 notifies the fragment directly.
                        if (mAppVersion == 1) {
                            mFragment.notifyStudent(getStudent());
                        }
                    }
                });

                // Same flow as Yes, but records STUDENT_MARKED_DELAY and lights the delay icon.
                holder.imButtonDelay.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (routeState == Constants.STATE_ACTIVATE && mFragment.getITravel().canSendStudenData(mFragment, getStudent())) {
                            holder.imButtonDelay.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_delay_on));
                            holder.imButtonYes.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_off));
                            holder.imButtonNo.setImageDrawable(getResources().getDrawable(R.drawable.route_child_no_off));
                            marked = true;
                            final String dateState = Utils.formatCurrentDate();

                            try {
                                Location location = LocationUpdateService.mLocation;
                                if (location != null) {
                                    studentState.setLatitude(location.getLatitude());
                                    studentState.setLongitude(location.getLongitude());
                                    mStudent.setLatitude(location.getLatitude());
                                    mStudent.setLongitude(location.getLongitude());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            studentState.setDateState(dateState);
                            studentState.setState(Constants.STUDENT_MARKED_DELAY);
                            mStudent.setNewState(Constants.STUDENT_MARKED_DELAY);
                            mStudent.setDateState(dateState);

                            RouteFragment.addStudentState(studentState);

                            if (mAppVersion == 1) {
                                mFragment.notifyStudent(getStudent());
                            }
                        }
                    }
                });

                // Same flow as Yes, but records STUDENT_MARKED_NO and lights the No icon.
                holder.imButtonNo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (routeState == Constants.STATE_ACTIVATE && mFragment.getITravel().canSendStudenData(mFragment, getStudent())) {
                            holder.imButtonYes.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_off));
                            holder.imButtonNo.setImageDrawable(getResources().getDrawable(R.drawable.route_child_no_on));
                            holder.imButtonDelay.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_delay_off));
                            marked = true;
                            final String dateState = Utils.formatCurrentDate();

                            try {
                                Location location = LocationUpdateService.mLocation;
                                if (location != null) {
                                    studentState.setLatitude(location.getLatitude());
                                    studentState.setLongitude(location.getLongitude());
                                    mStudent.setLatitude(location.getLatitude());
                                    mStudent.setLongitude(location.getLongitude());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            studentState.setDateState(dateState);
                            studentState.setState(Constants.STUDENT_MARKED_NO);
                            mStudent.setNewState(Constants.STUDENT_MARKED_NO);
                            mStudent.setDateState(dateState);

                            RouteFragment.addStudentState(studentState);

                            if (mAppVersion == 1) {
                                mFragment.notifyStudent(getStudent());
                            }
                        }
                    }
                });
            } else if (routeState == Constants.STATE_INACTIVE) {
                holder.imButtonYes.setVisibility(GONE);
                holder.imButtonNo.setVisibility(GONE);
                holder.imButtonDelay.setVisibility(GONE);
            }

            // Shown only for an active route in version 1 at stop type 0. The advanced options
            // block below can still hide it.
            if (routeState == Constants.STATE_INACTIVE) {
                holder.studentOptions.setVisibility(GONE);
            } else {
                if (routeState == Constants.STATE_ACTIVATE &&
                        mAppVersion == 1 &&
                        mStopType == 0) {
                    holder.studentOptions.setVisibility(VISIBLE);
                }
            }

            // Opens the student's data screen only while the route is active. The fragment
            // receives the result under Constants.INTENT_REQUEST_DATA.
            holder.contentData.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((routeState == Constants.STATE_ACTIVATE)) {
                        Intent intent = new Intent(getContext(), DataStudentActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("children", mStudent);
                        bundle.putBoolean("Modo lectura", readingMode);
                        bundle.putSerializable("route", mFragment.getmRoute());
                        intent.putExtras(bundle);

                        mFragment.startActivityForResult(intent, Constants.INTENT_REQUEST_DATA);
                    }
                }
            });

            // Opciones avanzadas
            if(mAppVersion != 0) {
                // Without advanced options, or with version 0, the button is forced to GONE,
                // overriding the VISIBLE set just above.
                if(advancedOptionsEnabled) {
                    holder.studentOptions.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Re-checks the conditions at tap time before building the menu.
                            if (routeState == Constants.STATE_ACTIVATE &&
                                    mAppVersion == 1 &&
                                    mStopType == 0 &&
                                    advancedOptionsEnabled) {
                                holder.studentOptions.setVisibility(VISIBLE);
                                // The order of the two items must match the positions in the
                                // switch below: 0 is stop change and 1 is add absence.
                                PowerMenu powerMenu = new PowerMenu.Builder(getContext())
                                        .addItem(new PowerMenuItem(mFragment.getString(R.string.stop_change), false))
                                        .addItem(new PowerMenuItem(mFragment.getString(R.string.add_absence), false))
                                        .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                                        .setMenuRadius(10f)
                                        .setMenuShadow(10f)
                                        .setTextColor(ColorUtils.getMainColor(getContext()))
                                        .setTextGravity(Gravity.CENTER)
                                        .setTextSize(13)
                                        .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                                        .setSelectedTextColor(Color.WHITE)
                                        .setMenuColor(Color.WHITE)
                                        .setSelectedMenuColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                                        .build();
                                powerMenu.showAsAnchorCenter(holder.getView());
                                powerMenu.setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                                    @Override
                                    public void onItemClick(int position, PowerMenuItem item) {
                                        switch (position) {
                                            case 0: // Cambio de parada
                                                final CustomDialogUtil util = new CustomDialogUtil(mFragment.getActivity(), "Titulo", "mensaje");
                                                // The dialog reports the chosen stop, which is sent
                                                // as a stop change broadcast like a scan for another
                                                // stop.
                                                util.showChangeUserStop(mFragment.getActivity(), mFragment.getmRoute(), mFragment.getmStop(), mStudent, new OnStopSelectedListener() {
                                                    @Override
                                                    public void onStopSelected(int stopId, int userId) {
                                                        sendStopChangeBroadcast(stopId, userId);
                                                    }
                                                });
                                                break;
                                            case 1: // Agregar ausencia
                                                if(mListener != null) {
                                                    mListener.onAddAbsence(getStudent());
                                                }
                                                break;
                                        }
                                        // The menu closes after either choice.
                                        powerMenu.dismiss();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    holder.studentOptions.setVisibility(GONE);
                }
            } else {
                holder.studentOptions.setVisibility(GONE);
            }
        }
    }

    /**
     * Looks up the number in the phone lookup table and returns the _ID of the last matching row.
     * It returns -1 when nothing matches. Any exception, such as a missing permission or a null
     * cursor, is logged and also gives -1. The number is URI-encoded so characters such as "+" and
     * spaces survive in the path.
     */
    public static int getContactIDFromNumber(String contactNumber, Context context) {
        int phoneContactID = -1;
        contactNumber = Uri.encode(contactNumber);
        try {
            Cursor cursor = context.getContentResolver()
                    .query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber),
                            new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                            null, null, null);
            while (cursor.moveToNext()) {
                phoneContactID = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return phoneContactID;
    }

    /**
     * Callback the call dialog runs for one call option.
     */
    public interface CallListener {
        void makeCall();
    }

    /**
     * Dials straight away only when the number is not in contacts, has no WhatsApp raw contact and
     * in-app calling is off. Otherwise it opens the options dialog with a plain dial action, a
     * WhatsApp call action and mPhoneCallListener. When the contact is not found, hasWhatsapp is
     * asked about id "-1".
     */
    private void checkHowToCall(View itemView, Student student,
                                TutorInfo info, boolean isPhonecallEnabled) {
        final String phone = info.getPhone();

        // Comprueba si tiene whastapp este contacto
        int contactId = getContactIDFromNumber(phone, getContext());
        String whatsapp = hasWhatsapp(String.valueOf(contactId), getContext());

        // Si no esta grabado en los contactos ni es whatsapp muestra llamar por telefono por defecto
        if(contactId == -1 && whatsapp == null && !isPhonecallEnabled) {
            makeSimpleCall(phone);
        } else {
            final CustomDialogUtil customDialogUtil = new CustomDialogUtil(mFragment.getActivity(), "", "");
            customDialogUtil.setInfoView(itemView);
            customDialogUtil.setStudent(student);
            customDialogUtil.setInfo(info);
            customDialogUtil.setPhonecallEnabled(isPhonecallEnabled);
            customDialogUtil.setHasWhatsapp(whatsapp != null);
            customDialogUtil.showOptionCallDialog(mFragment.getActivity(), new CallListener() {
                @Override
                public void makeCall() {
                    makeSimpleCall(phone);
                }
            }, new CallListener() {
                @Override
                public void makeCall() {
                    makeWhastappCall(phone);
                }
            }, mPhoneCallListener);
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call, so no
     * call permission is involved.
     */
    private void makeSimpleCall(String _phone) {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + _phone));
        mFragment.startActivity(dialIntent);
    }

    /**
     * Resolves the contact's display name from the number, then the WhatsApp voice call data row
     * for that name. When no row is found the id is 0 and nothing is started.
     */
    private void makeWhastappCall(String _phone) {
        Intent openWaIntent = new Intent();
        openWaIntent.setAction(Intent.ACTION_VIEW);
        int contactId = getContactIdForWhatsAppCall(getContactName(_phone, getContext()), getContext());
        if (contactId != 0) {
            String weID = "content://com.android.contacts/data/"+ contactId;
            openWaIntent.setDataAndType(Uri.parse(weID), "vnd.android.cursor.item/vnd.com.whatsapp.voip.call");
            openWaIntent.setPackage("com.whatsapp");

            mFragment.startActivity(openWaIntent);
        }
    }

    /**
     * Returns the first matching contact's display name. It returns an empty string when there is
     * no match or the cursor is null.
     */
    public String getContactName(String phoneNumber, Context context) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME};

        String contactName="";
        Cursor cursor= context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }

        return contactName;
    }

    /**
     * Returns the _ID of the first data row, sorted by display name, whose name and mime type
     * match. It returns 0 when there is none. Contacts sharing a display name resolve to that
     * first row.
     */
    public int getContactIdForWhatsAppCall(String name, Context context){
        int recordID = 0;

        Cursor  cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ ContactsContract.Data._ID },
                ContactsContract.Data.DISPLAY_NAME + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{name,"vnd.android.cursor.item/vnd.com.whatsapp.voip.call"},
                ContactsContract.Contacts.DISPLAY_NAME);

        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            recordID = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));
        }
        if(cursor != null) {
            cursor.close();
        }
        return recordID;
    }

    /**
     * Video call counterpart of getContactIdForWhatsAppCall. It returns 0 when no matching row
     * exists.
     */
    public int getContactIdForWhatsAppVideoCall(String name, Context context){
        int videoRecordID = 0;

        Cursor  cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ ContactsContract.Data._ID },
                ContactsContract.Data.DISPLAY_NAME + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{name,"vnd.android.cursor.item/vnd.com.whatsapp.video.call"},
                ContactsContract.Contacts.DISPLAY_NAME);

        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            videoRecordID = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));
        } else {
            System.out.println("8888888888888888888          ");
        }
        if(cursor != null) {
            cursor.close();
        }
        return videoRecordID;
    }

    /**
     * Video call counterpart of makeWhastappCall. It starts nothing when no data row is found.
     */
    private void makeWhatsappVideoCall(String _phone) {
        Intent openWaIntent = new Intent();
        openWaIntent.setAction(Intent.ACTION_VIEW);
        int contactId = getContactIdForWhatsAppVideoCall(getContactName(_phone, getContext()), getContext());
        if (contactId != 0) {
            String weID = "content://com.android.contacts/data/"+ contactId;
            openWaIntent.setDataAndType(Uri.parse(weID), "vnd.android.cursor.item/vnd.com.whatsapp.video.call");
            openWaIntent.setPackage("com.whatsapp");

            mFragment.startActivity(openWaIntent);
        }
    }

    /**
     * Without READ_CONTACTS it requests the permission, which requires the context to be an
     * Activity on API 23 and later, and returns null for this call. A later tap repeats the check.
     * With the permission, it returns the raw contact id of the contact's WhatsApp account as
     * text, or null if there is none.
     */
    public String hasWhatsapp(String contactId, Context context) {
        String whatsappId = null;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED)  {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,},
                        MainActivity.MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            }
            return null;
        }

        String selection =
                ContactsContract.RawContacts.CONTACT_ID +
                        " = ? AND "+ ContactsContract.RawContacts.ACCOUNT_TYPE
                        + " IN (?)";

        Cursor cursor = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                selection,
                new String[]{contactId, "com.whatsapp"},
                null);

        if (cursor != null) {
            if(cursor.moveToNext()) {
                whatsappId = cursor.getString(0);
            }
            cursor.close();
        }

        return whatsappId;
    }

    /**
     * Maps the stored newState to the icon set. marked becomes true for No, Yes and Delay and
     * stays false for any other value. Values outside the four listed constants leave the icons as
     * they were.
     */
    private void markStudent(ImageView imButtonYes, ImageView imButtonNo, ImageView imButtonDelay) {
        int state = mStudent.getNewState();
        marked = false;
        if (state == Constants.STUDENT_MARKED_NO) {
            imButtonYes.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_off));
            imButtonNo.setImageDrawable(getResources().getDrawable(R.drawable.route_child_no_on));
            imButtonDelay.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_delay_off));
            marked = true;
        }
        if (state == Constants.STUDENT_MARKED_YES) {
            imButtonYes.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_on));
            imButtonNo.setImageDrawable(getResources().getDrawable(R.drawable.route_child_no_off));
            imButtonDelay.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_delay_off));
            marked = true;
        }
        if (state == Constants.STUDENT_MARKED_DELAY) {
            imButtonDelay.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_delay_on));
            imButtonYes.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_off));
            imButtonNo.setImageDrawable(getResources().getDrawable(R.drawable.route_child_no_off));
            marked = true;
        }
        if (state == Constants.STUDENT_MARKED_INDETERMINATE) {
            imButtonDelay.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_delay_off));
            imButtonYes.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_off));
            imButtonNo.setImageDrawable(getResources().getDrawable(R.drawable.route_child_no_off));
        }
    }

    /**
     * True only for a non-null, non-empty string. hasObservations, hasCourse, hasGender and
     * hasSeat below follow the same rule.
     */
    private boolean hasAnnotations() {
        String annotations = mStudent.getAnnotations();

        return annotations != null && annotations.length() > 0;
    }

    private boolean hasObservations() {
        String observations = mStudent.getObservations();

        return observations != null && observations.length() > 0;
    }

    private boolean hasCourse() {
        String course = mStudent.getCourse();

        return course != null && course.length() > 0;
    }

    private boolean hasGender() {
        String gender = mStudent.getGender();

        return gender != null && gender.length() > 0;
    }

    private boolean hasSeat() {
        String seat = mStudent.getSeat();

        return seat != null && seat.length() > 0;
    }

    /**
     * The fields are package-private because the generated binding class assigns them directly by
     * name. The root view is kept so that inicialize can reuse it.
     */
    public class ViewHolder {
        @BindView(R.id.component_student_layout_data)
        LinearLayout contentData;
        @BindView(R.id.component_studen_textView_name)
        TextView tvName;
        @BindView(R.id.component_studen_textView_course)
        TextView tvCourse;
        @BindView(R.id.component_studen_textView_gender)
        TextView tvGender;
        @BindView(R.id.component_studen_textView_seat)
        TextView tvSeat;
        @BindView(R.id.component_student_separator_bottom)
        LinearLayout separatorBottom;
        @BindView(R.id.component_student_separator_right)
        LinearLayout separatorRight;
        @BindView(R.id.component_studen_textView_observations)
        TextView tvObservations;
        @BindView(R.id.component_student_imageView_course)
        ImageView imCourse;
        @BindView(R.id.component_studen_listView_phones)
        LinearLayout lvPhoneList;
        @BindView(R.id.component_student_imageview_photo)
        ImageView imPhoto;
        @BindView(R.id.component_studen_imageView_note)
        ImageView imIconNotes;
        @BindView(R.id.component_studen_textView_note)
        TextView tvNotes;
        @BindView(R.id.component_studen_imageView_chilc_yes)
        ImageView imButtonYes;
        @BindView(R.id.component_studen_imageView_chilc_no)
        ImageView imButtonNo;
        @BindView(R.id.component_studen_imageView_chilc_yes_delay)
        ImageView imButtonDelay;
        @BindView(R.id.component_student_buttonView_options)
        ImageView studentOptions;
        private final View view;

        public View getView() {
            return view;
        }

        public ViewHolder(View view) {
            // Fills every @BindView field through ComponentStudent$ViewHolder_ViewBinding.
            ButterKnife.bind(this, view);

            this.view = view;
        }
    }

    /**
     * Receives the "add absence" choice from the options menu.
     */
    public interface ComponentStudentListener {
        void onAddAbsence(Student student);
    }

    /**
     * Passed to the call options dialog.
     */
    public interface ComponentStudentCallListener {
        void onPhoneCall(View view, Student student, TutorInfo info);
    }

    public boolean isMarked() {
        return marked;
    }

    /**
     * Needs holder, so it only works on a row built with a student. The same holds for
     * visibleRightSeparator.
     */
    public void visibleBottomSeparator() {
        holder.separatorBottom.setVisibility(View.VISIBLE);
    }

    public void visibleRightSeparator() {
        holder.separatorRight.setVisibility(View.VISIBLE);
    }

    public Student getStudent() {
        return mStudent;
    }

    /**
     * Records a Yes mark in the student's state field, saves the student row whose id matches
     * through a new DBHelper, and lights the Yes icon. It writes getState, while markStudent reads
     * getNewState.
     */
    public void setMarked(boolean marked) {
        this.marked = true;
        mStudent.setState(Constants.STUDENT_MARKED_YES);
        new DBHelper(mFragment.getActivity()).update("students", mStudent.getContentValues(), "id=?", new String[]{String.valueOf(mStudent.getId())});
        holder.imButtonYes.setImageDrawable(getResources().getDrawable(R.drawable.route_child_yes_on));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The scan receiver is not unregistered here. Only detachReceiver removes it.
        super.onDetachedFromWindow();
    }

    /**
     * The owner calls this to stop this row receiving scans. RouteFragment.attachedStudent is left
     * unchanged.
     */
    public void detachReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onStudentScanned);
    }

    /**
     * Asks the receiver of "onUpdateRouteBroadcast" to move the student to stopId. isStopChange
     * marks it as a stop change.
     */
    private void sendStopChangeBroadcast(int stopId, int studentId) {
        Intent i = new Intent("onUpdateRouteBroadcast");
        i.putExtra("userId", studentId);
        i.putExtra("stopId", stopId);
        i.putExtra("isStopChange", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
    }

    /**
     * Reports the stop picked in the stop change dialog together with the student's id.
     */
    public interface OnStopSelectedListener {
        void onStopSelected(int stopId, int userId);
    }

    private void callPhone(String phone) {

    }
}
