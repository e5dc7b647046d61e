/*
 * Combines a free-text reason field with a start date and an end date, each picked from a date
 * dialog. Tapping either date opens a DatePickerDialog that rejects days before limitDate. Each
 * accepted pick updates the shown text and the stored Calendar, and pulls the other date along so
 * the start never falls after the end. setReason fills the fields from saved strings, and
 * noClickable freezes both the dates and the text. The has* methods report which parts are filled
 * before callers read them through getReason, getDateStart and getDateEnd.
 */
package com.dorromex.traceusmon.customviews;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrira.library.seleredlibrary.date.DateUtils;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.ColorUtils;
import com.dorromex.traceusmon.Utils.Utils;

import java.util.Calendar;

/**
 * Componente para mostrar un cuadro de texto junto a un datepiker.
 */
public class ComponentText extends LinearLayout {

	private ViewHolder holder;
	/**
	 * The chosen range; both stay null until a date is picked or setReason supplies one, and
	 * hasDates and hasData test exactly that.
	 */
	private Calendar dateStart, dateEnd;
	/**
	 * Earliest selectable day, taken from Utils.getToday when the view is built; both dialogs use
	 * it as their minimum and as the floor for accepted picks.
	 */
	private Calendar limitDate;
	/**
	 * Cleared by noClickable; the date click listeners read it on every tap, so locking takes
	 * effect without removing the listeners.
	 */
	private boolean isClickable;

	public ComponentText(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.inicialize();
	}

	public ComponentText(Context context) {
		super(context);

		this.inicialize();
	}
	/**
	 * Cargar componente
	 */
	private void inicialize(){
		
		limitDate = Utils.getToday();
		holder = new ViewHolder();
		isClickable = true;
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.component_text, this);
		
		holder.layoutDate = (LinearLayout) view.findViewById(R.id.component_text_layout_date);
		holder.layoutDateTo = (LinearLayout) view.findViewById(R.id.component_text_layout_date_to);
		holder.date = (TextView) view.findViewById(R.id.component_text_date);
		holder.dateTo = (TextView) view.findViewById(R.id.component_text_date_to);
		holder.textReason = (EditText) view.findViewById(R.id.component_text_editText);
		holder.textHeader = (TextView) view.findViewById(R.id.component_selection_textView_header);
		
		// Only the date text views open pickers; the surrounding rows exist so setReason can hide
		// them.
		holder.date.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if(isClickable){
					launchCalendarDateStart();	
				}
			}
		});
		holder.dateTo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(isClickable){
					launchCalendarDateEnd();	
				}
			}
		});
		
	}
	
	/**
	 * 
	 * @param text
	 * 
	 * Establecer un texto al encabezado
	 */
	public void setHeader(String text){
		
		holder.textHeader.setText(text);
	}
	
	/**
	 * Opens the start-date dialog preset to the current day. A pick at or after limitDate becomes
	 * dateStart; if there is no end yet, or the end is earlier, the end is set to the same day.
	 * Example: the end is three days after the limit and the start is picked five days after it,
	 * so both fields show that fifth day.
	 */
	private void launchCalendarDateStart(){
		final DateUtils dateUtils = new DateUtils();
		final Calendar nowCalendar = Calendar.getInstance();  
	    DatePickerDialog dpd = new DatePickerDialog(getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {  
                            Calendar selectedDate = Calendar.getInstance();  
                            // Only year, month and day are replaced, so the Calendar keeps the
                            // current time of day when it is compared with limitDate.
                            selectedDate.set(year, monthOfYear, dayOfMonth);
                            // Picks below the limit are dropped without any change to the fields
                            // or the text.
                            if(selectedDate.getTimeInMillis() >= limitDate.getTimeInMillis()){
                              dateStart = selectedDate;  
                              if(dateEnd == null || dateEnd.getTimeInMillis() < dateStart.getTimeInMillis()){
                            	  dateEnd = selectedDate;
    	                          holder.dateTo.setText(dateUtils.getDate(selectedDate, DateUtils.DATE_ES));
                              }
	                          holder.date.setText(dateUtils.getDate(selectedDate, DateUtils.DATE_ES));
                          }  
                    }  
            }, nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), nowCalendar.get(Calendar.DAY_OF_MONTH));
		// Blocks earlier days in the picker itself; the check in onDateSet is a second guard on
		// the returned date.
		dpd.getDatePicker().setMinDate(limitDate.getTimeInMillis());
		/**
		 * En versiones anteriores a Lollipop se mueve el CalendarView
		 * adelante y de vuelta a la fecha limite para refrescarlo.
		 */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CalendarView calendarView = dpd.getDatePicker().getCalendarView();
			if (calendarView != null) {
				// Moves the calendar 24 months ahead and then back so it redraws at the limit. The
				// second add restores limitDate, which both dialogs share, so the two adds must
				// stay paired.
				limitDate.add(Calendar.MONTH, 24);
				calendarView.setDate(limitDate.getTimeInMillis(), false, true);
				limitDate.add(Calendar.MONTH, -24);
				calendarView.setDate(limitDate.getTimeInMillis(), false, true);
			}
		}
		dpd.setTitle(getResources().getString(R.string.dialog_date_title));
		dpd.show();
		// Runs after show because the dialog buttons are null until the dialog has been created.
		colorizeDatePicker(dpd);
	}
	
	/**
	 * Mirror of launchCalendarDateStart for the end date: an accepted pick becomes dateEnd, and
	 * when there is no start or the start is later, the start moves to the same day so the range
	 * stays ordered.
	 */
	private void launchCalendarDateEnd(){
		final DateUtils dateUtils = new DateUtils();
		
		final Calendar nowCalendar = Calendar.getInstance();  
	    DatePickerDialog dpd = new DatePickerDialog(getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {  
                            Calendar selectedDate = Calendar.getInstance();   
                            selectedDate.set(year, monthOfYear, dayOfMonth);     
                            if(selectedDate.getTimeInMillis() >= limitDate.getTimeInMillis()){
                              dateEnd = selectedDate;
                              if(dateStart == null || dateEnd.getTimeInMillis() < dateStart.getTimeInMillis()){
                            	  dateStart = selectedDate;
    	                          holder.date.setText(dateUtils.getDate(selectedDate, DateUtils.DATE_ES));
                              }
	                          holder.dateTo.setText(dateUtils.getDate(selectedDate, DateUtils.DATE_ES));
                          }  
                    }  
            }, nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), nowCalendar.get(Calendar.DAY_OF_MONTH));
		dpd.getDatePicker().setMinDate(limitDate.getTimeInMillis());
		/**
		 * En versiones anteriores a Lollipop se mueve el CalendarView
		 * adelante y de vuelta a la fecha limite para refrescarlo.
		 */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CalendarView calendarView = dpd.getDatePicker().getCalendarView();
			if (calendarView != null) {
				limitDate.add(Calendar.MONTH, 24);
				calendarView.setDate(limitDate.getTimeInMillis(), false, true);
				limitDate.add(Calendar.MONTH, -24);
				calendarView.setDate(limitDate.getTimeInMillis(), false, true);
			}
		}
		dpd.setTitle(getResources().getString(R.string.dialog_date_title));
		dpd.show();
		colorizeDatePicker(dpd);
	}
	/**
	 * Colocar el color en el background del cuadro de dialogo
	 * @param dpd DatePicker
	 */
	private void colorizeDatePicker(DatePickerDialog dpd){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The picker header is found by its platform resource name; if no such view is
            // present, only the buttons are tinted.
            int resourceId = Resources.getSystem().getIdentifier("date_picker_header", "id", "android");
            final View dpView = dpd.getDatePicker().findViewById(resourceId);
            if (dpView != null) {
                dpView.setBackgroundColor(ColorUtils.getMainColor(getContext()));
            }
        }
		// Each button is tinted only if the dialog has it, using the same main color as the
		// header.
		final Button pButton = dpd.getButton(DialogInterface.BUTTON_POSITIVE);
		if(pButton != null) pButton.setTextColor(ColorUtils.getMainColor(getContext()));
		final Button nButton = dpd.getButton(DialogInterface.BUTTON_NEGATIVE);
		if(nButton != null) nButton.setTextColor(ColorUtils.getMainColor(getContext()));
		final Button nNautralButton = dpd.getButton(DialogInterface.BUTTON_NEUTRAL);
		if(nNautralButton != null) nNautralButton.setTextColor(ColorUtils.getMainColor(getContext()));
	}
	/**
	 * Obtener la razon del cuadro de texto
	 * @return
	 */
	public String getReason(){
		return holder.textReason.getText().toString(); 
	}
	/**
	 * Devuelve la fecha inicial seleccionada del componente
	 * @return
	 */
	public String getDateStart(){
		DateUtils dateUtils = new DateUtils();
		// Formats with the DATE_EN pattern and a '-' separator, the same form that setReason
		// parses, so values round-trip between the two.
		return dateUtils.getDate(dateStart, DateUtils.DATE_EN, "-");
	}
	/**
	 * Devuelve la fecha final seleccionada del componente
	 * @return
	 */
	public String getDateEnd(){
		DateUtils dateUtils = new DateUtils();
		return dateUtils.getDate(dateEnd, DateUtils.DATE_EN, "-");
	}
	/**
	 * Funcion para colocar el mensaje en la razon, la fecha inicial y final.
	 * por defecto.
	 * @param reason razon
	 * @param dateStart fecha inicial
	 * @param dateEnd fecha final
	 */
	public void setReason(String reason, String dateStart, String dateEnd){
		// Each date string is read as the DATE_EN pattern with '-' separators; it is shown
		// converted to the Spanish pattern and also parsed into the stored Calendar.
		holder.textReason.setText(reason);
		final DateUtils dateUtils = new DateUtils();
		// A null date hides its row, so the user cannot pick it, and leaves the stored Calendar as
		// it was.
		if(dateStart != null){
			holder.layoutDate.setVisibility(View.VISIBLE);
			holder.date.setText(dateUtils.transformDateToEs(dateStart, DateUtils.DATE_EN, "-"));
			this.dateStart = dateUtils.getCalendar(dateStart, DateUtils.DATE_EN, "-");
		}
		else holder.layoutDate.setVisibility(View.GONE);
		if(dateEnd != null){
			holder.layoutDateTo.setVisibility(View.VISIBLE);
			holder.dateTo.setText(dateUtils.transformDateToEs(dateEnd, DateUtils.DATE_EN, "-"));
			this.dateEnd = dateUtils.getCalendar(dateEnd, DateUtils.DATE_EN, "-");
		}else holder.layoutDateTo.setVisibility(View.GONE);
	}
	/**
	 * Deshabilitar la edicion del componente
	 */
	public void noClickable(){
		isClickable = false;
		// Disabling the text field stops typing, while the flag stops the date taps.
		holder.textReason.setEnabled(false);
	}
	/**
	 * Podemos enviar un tipo de hint.
	 * @param reason
	 */
	public void setHint(String reason){
		holder.textReason.setHint(reason);
	}
	/**
	 * 
	 * @return
	 * 
	 * Saber si la infromación fue seleccionada.
	 */
	public boolean hasData(){
		
		boolean hasData = false;
		
		// True only when both dates are set and the reason has at least one character; whitespace
		// counts as text.
		if(dateStart != null && holder.textReason.getText().length() > 0  && dateEnd != null){
			hasData = true;
		}
		
		return hasData;
	}

	public boolean hasReason(){

		boolean hasReason = false;

		// Checks only the text, ignoring the dates.
		if(holder.textReason.getText().length() > 0){
			hasReason = true;
		}

		return hasReason;
	}
	
	public boolean hasDates(){

		boolean hasDates = false;

		// Checks only the dates, ignoring the reason.
		if(dateStart != null && dateEnd != null){
			hasDates = true;
		}

		return hasDates;
	}
	/**
	 * Clase de apoyo.
	 *
	 */
	public static class ViewHolder{
		/**
		 * Filled in inicialize from the component_text layout; date and dateTo show the chosen
		 * days, while layoutDate and layoutDateTo are the rows that setReason hides.
		 */
		public TextView date, dateTo, textHeader;
		public LinearLayout layoutDate, layoutDateTo;
		public EditText textReason;
	}
}
