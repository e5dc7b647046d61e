/*
 * Decides from the marking states of a student list whether to send it at once or to ask the user
 * first through a dialog. The constructor reads the modules configuration from the database and
 * counts the states once; getCase turns those counts into a case code, and showDialog acts on it.
 * Marking and sending go through IControllerDialogSend, and the list that markStudents returns is
 * the one that gets sent.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Configuration;
import com.dorromex.traceusmon.persintence.model.Student;

import java.util.ArrayList;
import java.util.HashMap;

public class ControllerDialogSend {
    /**
     * These are the case codes from getCase. All but SEND are also keys into msg, because SEND
     * never opens a dialog.
     */
    private final static int MARK_YES = 10;
    private final static int MARK_NO = 11;
    private final static int NO_SEND = 12;
    private final static int SEND = 13;
    /**
     * These counts are taken once, in the constructor. A delayed mark counts as yes, and any state
     * other than yes, delay or no counts as unmarked. Later changes to the list are not seen.
     */
    private int countYes = 0;
    private int countNo = 0;
    private int countNoMarked = 0;
    private final IControllerDialogSend iControllerDialogSend;
    private final Activity activity;
    private final ArrayList<Student> students;
    private final HashMap<Integer, Integer> msg;
    private Configuration moduleConfig;
    private DBHelper mDb;

    public ControllerDialogSend(Activity activity, IControllerDialogSend iControllerDialogSend, ArrayList<Student> students) {
        this.activity = activity;
        mDb = new DBHelper(activity);
        String jsonModulesConfig = mDb.getObject("modules_config");
        moduleConfig = ParserJson.parseConfiguration(activity, jsonModulesConfig);
        this.students = students;
        this.iControllerDialogSend = iControllerDialogSend;
        for (Student s : students) {
            if (s.getNewState() == Constants.STUDENT_MARKED_YES || s.getNewState() == Constants.STUDENT_MARKED_DELAY) {
                countYes++;
            } else if (s.getNewState() == Constants.STUDENT_MARKED_NO) {
                countNo++;
            } else {
                countNoMarked++;
            }
        }
        msg = new HashMap<>();
        msg.put(MARK_YES, R.string.mark_yes);
        msg.put(MARK_NO, R.string.mark_no);
        msg.put(NO_SEND, R.string.students_no_marked);
    }

    /**
     * The tests run in order and the first match wins. No unmarked student gives SEND, and a mix
     * of yes and no marks gives NO_SEND. Otherwise at most one count is non-zero: only no marks
     * give MARK_YES, only yes marks give MARK_NO, and no marks at all give MARK_YES, or MARK_NO
     * when the reverse check is enabled. Example: yes 2, no 0, unmarked 1 gives MARK_NO. These
     * branches cover every case, so 0 is never returned.
     */
    private int getCase() {
        int caseStop = 0;
        if (countNoMarked == 0) {
            caseStop = SEND;
        } else if (countYes > 0 && countNo > 0) {
            caseStop = NO_SEND;
        } else if ((countYes == 0 && countNo == 0 && !moduleConfig.isReverseCheckSendStopEnabled())
                || (countYes == 0 && countNo > 0)) {
            caseStop = MARK_YES;
        } else if ((countYes == 0 && countNo == 0) || (countYes > 0 && countNo == 0)) {
            caseStop = MARK_NO;
        }
        return caseStop;
    }

    /**
     * The call is skipped when there is no callback or the list is null or empty.
     */
    public void sendStudents() {
        if (iControllerDialogSend != null && students != null && students.size() > 0) {
            iControllerDialogSend.sendData(students);
        }
    }

    public void sendStudentsMarkedNo() {
        sendStudents(Constants.STUDENT_MARKED_NO);
    }

    public void sendStudentsMarkedYes() {
        sendStudents(Constants.STUDENT_MARKED_YES);
    }

    /**
     * Sends the list that markStudents returns rather than the original one, and passes report as
     * false.
     */
    private void sendStudents(int newState) {
        if (iControllerDialogSend != null && students != null && students.size() > 0) {
            ArrayList<Student> arrayMarked = iControllerDialogSend.markStudents(students, newState, false);
            iControllerDialogSend.sendData(arrayMarked);
        }
    }

    public void showDialog() {
        int caseStop = getCase();
        if (caseStop == SEND) {
            iControllerDialogSend.sendData(students);
        } else {

            // caseStop is MARK_YES, MARK_NO or NO_SEND here, and each of these has a message in
            // msg.
            CustomDialogUtil customDialog = new CustomDialogUtil(activity,
                    activity.getString(R.string.dialog_back_detail_route_title),
                    activity.getString(msg.get(caseStop)));
            // When yes and no marks are mixed, the single button only dismisses the dialog, so
            // nothing is sent.
            if (caseStop == NO_SEND) {
                customDialog.showDialog(activity.getString(R.string.dialog_positive_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
            } else {
                // For MARK_YES or MARK_NO, the listener marks the whole list with the matching
                // state, sends the result and dismisses. caseStop is effectively final, which lets
                // the anonymous class read it.
                customDialog.showDialog(activity.getString(R.string.component_stop_text_send), activity.getString(R.string.dialog_negative_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (caseStop == MARK_YES) {
                                    ArrayList<Student> arrayMarked = iControllerDialogSend.markStudents(students, Constants.STUDENT_MARKED_YES, false);
                                    iControllerDialogSend.sendData(arrayMarked);
                                } else if (caseStop == MARK_NO) {
                                    ArrayList<Student> arrayMarked = iControllerDialogSend.markStudents(students, Constants.STUDENT_MARKED_NO, false);
                                    iControllerDialogSend.sendData(arrayMarked);
                                }
                                dialog.dismiss();


                            }
                        });
            }

        }
    }
}
