package com.dorromex.traceusmon.Utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.customviews.ComponentStudent;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Stop;
import com.dorromex.traceusmon.persintence.model.Student;
import com.dorromex.traceusmon.persintence.model.TutorInfo;
import com.lorrira.library.seleredlibrary.dialogs.DialogsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The library dialogs plus the app's choice dialogs: stop change, how to call a tutor and which
 * map app to navigate with.
 */
public class CustomDialogUtil extends DialogsUtil {

    /**
     * The tutor row, student and tutor the call dialog is about. The in-app call listener gets
     * them back.
     */
    private View infoView;
    private Student student;
    private TutorInfo info;
    private boolean phonecallEnabled;
    private boolean hasWhatsapp;

    public CustomDialogUtil(Activity activity, String title, String message) {
        super(activity, title, message);
    }

    public void setInfoView(View infoView) {
        this.infoView = infoView;
    }

    public void setStudent(Student student) {
        this.student = student;
    }

    public void setInfo(TutorInfo info) {
        this.info = info;
    }

    public void setPhonecallEnabled(boolean phonecallEnabled) {
        this.phonecallEnabled = phonecallEnabled;
    }

    public void setHasWhatsapp(boolean hasWhatsapp) {
        this.hasWhatsapp = hasWhatsapp;
    }

    /**
     * Lists the other stops of the route with the same type as the student's stop (all stops of
     * the route when the reply carried them, else the stops shown). Picking one closes the dialog
     * and reports the stop and the student. With no other stop, a message says so.
     */
    public void showChangeUserStop(Activity activity, Route route, Stop stop, final Student student,
                                   final ComponentStudent.OnStopSelectedListener listener) {
        List<Stop> source = route.getStopsAll() != null && !route.getStopsAll().isEmpty()
                ? route.getStopsAll() : route.getStops();
        final List<Stop> candidates = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (source != null) {
            for (Stop s : source) {
                if (s.getType() == stop.getType() && s.getId() != stop.getId()) {
                    candidates.add(s);
                    names.add(s.getName());
                }
            }
        }

        if (candidates.isEmpty()) {
            new DialogsUtil(activity, activity.getString(R.string.stop_change),
                    activity.getString(R.string.utils_no_other_stops)).showDialog();
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.stop_change))
                .setSingleChoiceItems(names.toArray(new String[0]), DEFAULT_VALUE_SINGLE_CHOICE,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                listener.onStopSelected(candidates.get(which).getId(), student.getId());
                            }
                        })
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .create()
                .show();
    }

    /**
     * Offers a normal phone call, plus a WhatsApp call when the contact has WhatsApp and an in-app
     * call when that is enabled. The in-app option gets the row, student and tutor set before.
     */
    public void showOptionCallDialog(Activity activity, final ComponentStudent.CallListener phoneListener,
                                     final ComponentStudent.CallListener whatsappListener,
                                     final ComponentStudent.ComponentStudentCallListener inAppListener) {
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();

        labels.add(activity.getString(R.string.utils_call_phone));
        actions.add(new Runnable() {
            @Override
            public void run() {
                phoneListener.makeCall();
            }
        });
        if (hasWhatsapp) {
            labels.add(activity.getString(R.string.utils_call_whatsapp));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    whatsappListener.makeCall();
                }
            });
        }
        if (phonecallEnabled && inAppListener != null) {
            labels.add(activity.getString(R.string.utils_call_in_app));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    inAppListener.onPhoneCall(infoView, student, info);
                }
            });
        }

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.utils_call_title))
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        actions.get(which).run();
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .create()
                .show();
    }

    /**
     * Lets the user pick Google Maps or Waze.
     */
    public void showOptionNavigateDialog(Activity activity, final NavigationCallBack mapsCallBack,
                                         final NavigationCallBack wazeCallBack) {
        String[] options = {activity.getString(R.string.utils_navigate_maps), activity.getString(R.string.utils_navigate_waze)};
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.utils_navigate_title))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            mapsCallBack.startNavigation();
                        } else {
                            wazeCallBack.startNavigation();
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .create()
                .show();
    }
}
