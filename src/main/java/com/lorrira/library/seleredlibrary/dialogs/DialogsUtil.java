package com.lorrira.library.seleredlibrary.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Show the different dialogs of the app with a title, message and button event,
 * also make a selectionable dialog.
 */

public class DialogsUtil {

    /**
     * Title and message are fixed at construction. Every dialog and toast from this object shows
     * the same text.
     */
    private final Activity mActivity;
    private final String mTitle;
    private final String mMessage;

    public static final int DEFAULT_VALUE_ANIM               = -1;
    /**
     * -1 tells setSingleChoiceItems that no item starts checked.
     */
    public static final int DEFAULT_VALUE_SINGLE_CHOICE      = -1;

    /**
     * @param activity
     *      to create the dialog.
     * @param title
     *      of the dialog.
     * @param message
     *      of the dialog.
     */
    public DialogsUtil(Activity activity, String title, String message){
        this.mActivity = activity;
        this.mTitle = title;
        this.mMessage = message;
    }

    /**
     * Create a simple dialog with OK button.
     */
    public void showDialog(){
        AlertDialog alertDialog;
        // Each call builds and shows a new dialog, and nothing here keeps a reference to it.
        alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setTitle(mTitle);
        alertDialog.setMessage(mMessage);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Create a simple dialog with OK button.
     * @param textButton
     *      text of the button.
     * @param clickListener
     */
    public void showDialog(String textButton, DialogInterface.OnClickListener clickListener){
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setTitle(mTitle);
        alertDialog.setMessage(mMessage);
        // A null clickListener is accepted. The button then just closes the dialog, since
        // AlertDialog closes after any button click.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, textButton, clickListener);
        alertDialog.show();
    }

    /**
     * Create a simple dialog with OK button.
     * @param textButton
     *      text of the OK button.
     * @param clickListener
     * @param boolClickOut
     *      if cancel the dialog when click out of it.
     */
    public void showDialog(String textButton, DialogInterface.OnClickListener clickListener, boolean boolClickOut){
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setTitle(mTitle);
        alertDialog.setMessage(mMessage);
        // setCancelable(false) blocks the back key as well as touches outside the dialog.
        alertDialog.setCancelable(boolClickOut);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, textButton, clickListener);
        alertDialog.show();
    }

    /**
     * Create a simple dialog with OK and CANCEL button.
     * @param textOKButton
     *      text of the OK button.
     * @param textCancelButton
     *      text of the CANCEL button.
     * @param clickListener
     */
    public void showDialog(String textOKButton, String textCancelButton, DialogInterface.OnClickListener clickListener){
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setTitle(mTitle);
        alertDialog.setMessage(mMessage);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, textOKButton, clickListener);
        // The cancel button only closes the dialog, and no callback reaches the caller.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, textCancelButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Create a simple dialog with OK and CANCEL button.
     * @param textOKButton
     *      text of the OK button.
     * @param textCancelButton
     *      text of the CANCEL button.
     * @param okClick
     *      detect the click event of OK button.
     * @param cancelClick
     *      detect the click event of CANCEL button.
     * @param boolClickOut
     *      if cancel the dialog when click out of it.
     */
    public void showDialog(String textOKButton, String textCancelButton, DialogInterface.OnClickListener okClick, DialogInterface.OnClickListener cancelClick, boolean boolClickOut){
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(mActivity).create();
        // Set before show. false also disables the back key, so the buttons are then the way to
        // close it.
        alertDialog.setCancelable(boolClickOut);
        alertDialog.setTitle(mTitle);
        alertDialog.setMessage(mMessage);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, textOKButton, okClick);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, textCancelButton, cancelClick);
        alertDialog.show();
    }

    /**
     * Create a simple dialog with OK and CANCEL button.
     * @param textOKButton
     *      text of the OK button.
     * @param textCancelButton
     *      text of the CANCEL button.
     * @param okClick
     *      detect the click event of OK button.
     * @param cancelClick
     *      detect the click event of CANCEL button.
     */
    public void showDialog(String textOKButton, String textCancelButton, DialogInterface.OnClickListener okClick, DialogInterface.OnClickListener cancelClick){
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setTitle(mTitle);
        alertDialog.setMessage(mMessage);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, textOKButton, okClick);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, textCancelButton, cancelClick);
        alertDialog.show();
    }

    /**
     * Create a dialog with OK, CANCEL and NEUTRAL button.
     * @param textOKButton
     *      text of the OK button.
     * @param textCancelButton
     *      text of the CANCEL button.
     * @param textNeutralButton
     *      text of the NEUTRAL button.
     * @param okClick
     * @param cancelClick
     * @param neutralClick
     */
    public void showDialog(String textOKButton, String textCancelButton, String textNeutralButton, DialogInterface.OnClickListener okClick, DialogInterface.OnClickListener cancelClick, DialogInterface.OnClickListener neutralClick){
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setTitle(mTitle);
        alertDialog.setMessage(mMessage);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, textOKButton, okClick);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, textCancelButton, cancelClick);
        // Each of the three buttons closes the dialog after its listener runs.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, textNeutralButton, neutralClick);
        alertDialog.show();
    }

    /**
     * Create a selectionable dialog with artificial clickListener.
     * <p>
     * Ex:<p/>
     *      mDialogsUtil.selectionDialog(arrayOptions, new DialogInterface.OnClickListener(){
     *          public void onClick(DialogInterface dialog, int options) {
     *              switch(options){
     *                  case 0:
     *                      CAMARA
     *                      break;
     *                  case 1:
     *                      LOAD_FROM_GALLERY
     *                      break;
     *                  case 2:
     *                      break;
     *              }
     *              dialog.dismiss();
     *           }
     * @param array
     *      with the options to create the dialog.
     * @param clickListener
     */
    public void selectionDialog(String[] array, DialogInterface.OnClickListener clickListener){
        // setItems closes the dialog after a pick. The listener receives the index of the picked
        // entry in array.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Set the dialog title
        builder.setTitle(mTitle)
                .setItems(array, clickListener);
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Create a single choice selectionable dialog with no item checked by default.
     * @param array
     *      with the options to create the dialog.
     * @param clickListener
     */
    public void selectionDialogSingleChoice(String[] array, DialogInterface.OnClickListener clickListener){
        // Unlike setItems, picking an item does not close the dialog, and no buttons are added.
        // The listener has to dismiss it, or the user closes it with back or an outside touch.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Set the dialog title
        builder.setTitle(mTitle)
                .setSingleChoiceItems(array, DEFAULT_VALUE_SINGLE_CHOICE, clickListener);
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Create a multiple choice selectionable dialog with no item checked by default.
     * @param array
     *      with the options to create the dialog.
     * @param clickListener
     */
    public void selectionDialogMultiChoice(String[] array, DialogInterface.OnMultiChoiceClickListener clickListener){
        // A null checked array means every item starts unchecked. The listener gets each toggle
        // with its index and new state, and the dialog stays open.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Set the dialog title
        builder.setTitle(mTitle)
                .setMultiChoiceItems(array, null, clickListener);
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Show a simple message in the bottom of the view for a long time.
     */
    public void showToastDialogLong(){
        // Only the message is shown; the title is not used.
        Toast.makeText(mActivity, mMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Show a simple message in the bottom of the view for a short time.
     */
    public void showToastDialogShort(){
        Toast.makeText(mActivity, mMessage, Toast.LENGTH_SHORT).show();
    }
}
