package com.dorromex.traceusmon.Utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.detail_route.route_fragment.BasicRouteFragment;
import com.dorromex.traceusmon.detail_route.route_fragment.IBusPlate;
import com.dorromex.traceusmon.incidences.AddIncidence.AssociatedOptionAdapterPopup;
import com.dorromex.traceusmon.incidences.AddIncidence.TypeIncidenceAdapterPopup;
import com.dorromex.traceusmon.persintence.model.AssociatedOption;
import com.dorromex.traceusmon.persintence.model.IncidenceConfig;

import java.util.ArrayList;

/**
 * The app's own small dialogs: the incidence pickers shown under their field, the bus plate and
 * driver dialog and the travellers number dialog.
 */
public class DialogsTraceus {

    /**
     * Drops the incidence types under the anchor. When isDelivered is true only the student
     * incidences (type 4) are listed. A picked row (its tag is the IncidenceConfig) goes to the
     * listener and closes the list.
     */
    public static void initPopupWindowTypIncidence(Activity activity, TextView anchor,
                                                   ArrayList<IncidenceConfig> configs, boolean isDelivered,
                                                   AdapterView.OnItemClickListener listener) {
        ArrayList<IncidenceConfig> shown = new ArrayList<>();
        if (configs != null) {
            for (IncidenceConfig config : configs) {
                if (!isDelivered || config.getTypeId() == Constants.INCIDENCE_STUDENTS) {
                    shown.add(config);
                }
            }
        }
        showPopup(activity, anchor, new TypeIncidenceAdapterPopup(activity, R.layout.item_popup_window, shown), listener);
    }

    /**
     * Drops the associated options under the anchor. A picked row (its tag is the
     * AssociatedOption) goes to the listener and closes the list.
     */
    public static void initPopupWindowAssociated(Activity activity, TextView anchor,
                                                 ArrayList<AssociatedOption> options,
                                                 AdapterView.OnItemClickListener listener) {
        showPopup(activity, anchor, new AssociatedOptionAdapterPopup(activity, R.layout.item_popup_window, options), listener);
    }

    private static void showPopup(Activity activity, TextView anchor, android.widget.ListAdapter adapter,
                                  final AdapterView.OnItemClickListener listener) {
        final ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setAdapter(adapter);
        popup.setAnchorView(anchor);
        popup.setWidth(anchor.getWidth() > 0 ? anchor.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        popup.show();
    }

    /**
     * Asks for the bus plate and the driver's name, filled with the current values (the default
     * plate when the travel has none yet). Saving sends both through iBusPlate; an emptied plate
     * is sent as the default plate.
     */
    public static void dialogBusPlate(final IBusPlate iBusPlate, final String defaultPlate, String plate, String driverName) {
        Activity activity = iBusPlate.getActivityContext();
        LinearLayout layout = dialogLayout(activity);

        final EditText etPlate = new EditText(activity);
        etPlate.setHint(R.string.utils_bus_plate_hint);
        etPlate.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        etPlate.setSingleLine(true);
        etPlate.setText(plate != null && !plate.isEmpty() ? plate : defaultPlate);
        layout.addView(etPlate);

        final EditText etDriver = new EditText(activity);
        etDriver.setHint(R.string.utils_driver_name_hint);
        etDriver.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        etDriver.setSingleLine(true);
        etDriver.setText(driverName != null ? driverName : "");
        layout.addView(etDriver);

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.utils_bus_plate_title))
                .setView(layout)
                .setPositiveButton(activity.getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newPlate = etPlate.getText().toString().trim();
                        if (newPlate.isEmpty() && defaultPlate != null) {
                            newPlate = defaultPlate;
                        }
                        iBusPlate.sendBusPlate(newPlate, etDriver.getText().toString().trim());
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .create()
                .show();
    }

    /**
     * Asks how many travellers get on (canEnter) or off at the stop, showing how many are on
     * board. The number may be negative. When placesLeft is 0 or more, a number beyond it (either sign) is
     * refused. An accepted number goes to callback and closes the dialog.
     */
    public static void dialogRequestTravellersNum(Activity activity, int travellersCount, final int placesLeft,
                                                  boolean canEnter, final BasicRouteFragment.TravellersNumSetted callback) {
        LinearLayout layout = dialogLayout(activity);

        TextView tvInfo = new TextView(activity);
        String text = activity.getString(R.string.utils_travellers_on_board, travellersCount);
        if (placesLeft >= 0) {
            text += "\n" + activity.getString(R.string.utils_travellers_max, placesLeft);
        }
        tvInfo.setText(text);
        layout.addView(tvInfo);

        final EditText etNumber = new EditText(activity);
        etNumber.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        etNumber.setHint(R.string.utils_travellers_hint);
        etNumber.setSingleLine(true);
        layout.addView(etNumber);

        final String invalid = activity.getString(R.string.utils_travellers_invalid);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(canEnter ? R.string.utils_travellers_title_up : R.string.utils_travellers_title_down))
                .setView(layout)
                .setPositiveButton(activity.getString(R.string.dialog_positive_button), null)
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Set here so that a refused number keeps the dialog open.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer number = null;
                        try {
                            number = Integer.parseInt(etNumber.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            // left null: refused below
                        }
                        if (number == null || (placesLeft >= 0 && Math.abs(number) > placesLeft)) {
                            etNumber.setError(invalid);
                            return;
                        }
                        dialog.dismiss();
                        callback.onTravellersNumSetted(number);
                    }
                });
            }
        });
        dialog.show();
    }

    private static LinearLayout dialogLayout(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                activity.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding / 2, padding, 0);
        return layout;
    }
}
