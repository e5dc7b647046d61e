package com.dorromex.traceusmon.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorromex.traceusmon.R;

/**
 * One row with a name and a checkbox. Other code toggles the checkbox, not a click on the box
 * itself.
 */
public class ComponentItemSelection extends LinearLayout {

	private ViewHolder holder;

	public ComponentItemSelection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComponentItemSelection(Context context, String name) {
		super(context);
		
		this.inicialize(name);
	}
	/**
	 * 
	 * @param name
	 * 
	 * Cargar el componente
	 */
	private void inicialize(String name){
		holder = new ViewHolder();
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the layout to this view, so the returned view is this
		// and the lookups below search its new children.
		View view = inflater.inflate(R.layout.item_component_selection, this);
		
		holder.name = (TextView) view.findViewById(R.id.item_component_selection_textView_name);
		holder.checkBox = (CheckBox) view.findViewById(R.id.item_component_selection_checkBox);
		holder.name.setText(name);
	}
	/**
	 * Define un clic en el checkBox
	 */
	public void clickCheckBox(){
		// Toggles, so calling it twice leaves the item as it was.
		holder.checkBox.setChecked(!holder.checkBox.isChecked());
	}
	/**
	 * Desmarcar el item
	 */
	public void unselection(){
		holder.checkBox.setChecked(false);
	}
	/**
	 * Obtener si esta marcado el item
	 * @return true si lo esta marcado y false en caso contrario
	 */
	public boolean isChecked(){
		return holder.checkBox.isChecked();
	}
	/**
	 * Clase auxiliar
	 *
	 */
	public static class ViewHolder{
		public CheckBox checkBox;
		public TextView name;
	}
}
