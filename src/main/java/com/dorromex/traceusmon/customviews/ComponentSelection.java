package com.dorromex.traceusmon.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.persintence.model.Student;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ComponentSelection extends LinearLayout{

	private ViewHolder holder;
	/**
	 * Index i here matches index i in liststudent; getIdstudentChecked and checkstudent rely on
	 * this order.
	 */
	private List<ComponentItemSelection> listItems;
	private List<Student> liststudent;
	private boolean singleSelection;
	boolean hasData;
	private boolean isClickable;

	public ComponentSelection(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.inicialize();
	}

	public ComponentSelection(Context context) {
		super(context);

		this.inicialize();
	}
	/**
	 * Cargar componente
	 */
	private void inicialize(){
		// singleSelection is only ever set true, so every click goes through the clear-then-toggle
		// path.
		singleSelection = true;
		hasData = false;
		isClickable = true;
		holder = new ViewHolder();
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.component_selection, this);
		
		holder.header = (TextView) view.findViewById(R.id.component_selection_textView_header);
		holder.layoutItems = (LinearLayout) view.findViewById(R.id.component_selection_layout_items);
		
	}
	/**
	 * 
	 * @param liststudent
	 * Cargar componente con datos
	 */
	public void addstudent(List<Student> liststudent){
		
		this.liststudent = liststudent;
		listItems = new ArrayList<>();
		
		for(final Student student : liststudent ){
			final ComponentItemSelection item = new ComponentItemSelection(getContext(), student.getName());
			
			item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(isClickable){
						hasData = true;
						
						
						// Everything is cleared first, including the clicked item, so the toggle
						// below always ends checked. Clicking a checked item never unchecks it.
						if(singleSelection){
							for(ComponentItemSelection selection : listItems){
								selection.unselection();
							}
						}
						
						item.clickCheckBox();
					}
				}
			});
			holder.layoutItems.addView(item);
			listItems.add(item);
		}
	}
	/**
	 * 
	 * @param name
	 * Cargar un nombre al titulo
	 */
	public void setHeader(String name){
		
		holder.header.setText(name);
	}
	
	public void addTime(List<String> items){

		listItems = new ArrayList<>();
		
		for(String item : items ){
			final ComponentItemSelection itemComponent = new ComponentItemSelection(getContext(), item);
			
			itemComponent.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(isClickable){
						hasData = true;
						
						if(singleSelection){
							for(ComponentItemSelection selection : listItems){
								selection.unselection();
							}
						}
						
						itemComponent.clickCheckBox();	
					}
				}
			});
			holder.layoutItems.addView(itemComponent);
			listItems.add(itemComponent);
		}
	}

	/**
	 *  Agregar un listener al item.
	 * @param items
	 * @param listener
     */
	public void addTime(List<String> items, final OnComponentSelectionListener listener){

		// Rows are added after any existing ones, but listItems is replaced, so older rows no
		// longer take part in selection.
		listItems = new ArrayList<>();
		for(int i = 0; i < items.size(); i++){
			final String text = items.get(i);
			final ComponentItemSelection item = new ComponentItemSelection(getContext(), text);

			// Copied into a final local so the anonymous listener can capture the index.
			final int finalI = i;
			item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if(isClickable){
						if(listener != null){
							// Runs before the checkboxes change, so the listener sees the
							// selection as it was before this click.
							listener.onClickItem(finalI, text);
						}
						hasData = true;

						if(singleSelection){
							for(ComponentItemSelection selection : listItems){
								selection.unselection();
							}
						}

						item.clickCheckBox();
					}
				}
			});
			holder.layoutItems.addView(item);
			listItems.add(item);
		}
	}
	/**
	 * Obtener el id de student marcado.
	 * @return -1 when no student is checked.
	 */
	public int getIdstudentChecked(){
		boolean isCheckFound = false;
		Student student = null;

		// Stops at the first checked item.
		for(int i = 0; i < listItems.size() && !isCheckFound; i++){

			if(listItems.get(i).isChecked()){
				isCheckFound = true;
				student = liststudent.get(i);
			}
		}
		return student != null ? student.getId() : -1;
	}
	/**
	 * Obtener el tipo de carrrera de acuerdo al articulo marcado.
	 * @return
	 */
	public String getType(){
		boolean isCheckFound = false;
		HashMap<Integer, String> mapTypes = createMapTypes();
		String type = "";
		
		// Returns "" when nothing is checked. A checked index above 2 has no map entry and gives
		// null.
		for(int i = 0; i < listItems.size() && !isCheckFound; i++){
			
			if(listItems.get(i).isChecked()){
				isCheckFound = true;
				type = mapTypes.get(i);
			}
		}
		return type;
	}

	/**
	 * Obtiene un Integer que identifica el item marcado.
	 * @return
	 */
	public int getCategoryIndex(){
		// Returns the last checked index, or 0 when nothing is checked, the same as the first
		// item.
		int type = 0;
		
		for(int i = 0; i < listItems.size(); i++){
			
			if(listItems.get(i).isChecked()){
				type = i;
			}
		}
		return type;
	}
	/**
	 * Mapa para saber el tipo de carrera seleccionado.
	 * @return
	 */
	private HashMap<Integer, String> createMapTypes(){
		
		// Positions 0, 1 and 2 map to "R", "E" and "A"; checkTime uses the same order in reverse.
		HashMap<Integer, String> mapTypes = new HashMap<Integer, String>();
		
		mapTypes.put(0, "R"); 
		mapTypes.put(1, "E");
		mapTypes.put(2, "A");
		
		return mapTypes;
	}
	/**
	 * Marcar el student al pasarle el Id.
	 * @param idstudent
	 */
	public void checkstudent(int idstudent){
		
		for(int i = 0; i < liststudent.size(); i++){
			
			if(liststudent.get(i).getId() == idstudent){
				// Toggles rather than sets, so an already checked student becomes unchecked. Every
				// student with a matching id is toggled.
				listItems.get(i).clickCheckBox();
			}
		}
		hasData = true;
	}
	/**
	 * Marcar el student de acuerdo a una posicion en la lista.
	 * @param position La posicion deseada.
	 */
	public void checkItemPosition(int position){
		// -1 means no position; the other checks skip calls made before items are loaded.
		if(position != -1 && listItems != null && listItems.size() > 0 && listItems.get(position) != null){
			listItems.get(position).clickCheckBox();
			hasData = true;
		}
	}
	/**
	 * No clikable el component.
	 */
	public void noClickable(){
		
		isClickable = false;
		
	}
	/**
	 * Marca el item de acuerdo a un String
	 * @param type El string para marcar el item.
	 */
	public void checkTime(String type){
		
		// Each match toggles its item, so calling this twice with the same type leaves it
		// unchecked. hasData becomes true even when no type matches.
		if("R".equals(type)){
			listItems.get(0).clickCheckBox();
		}
		if("E".equals(type)){
			listItems.get(1).clickCheckBox();
		}
		if("A".equals(type)){
			listItems.get(2).clickCheckBox();
		}
		hasData = true;
	}
	/**
	 * Saber si un elemento fue seleccionado
	 * @return
	 */
	public boolean hasData(){
		
		return hasData;
	}
	
	/**
	 * Desmarcar todos los items del componente.
	 */
	public void uncheckeAllstudents(){
		
		for(ComponentItemSelection item : listItems ){
			
			item.unselection();
		}
	}
	/**
	 * Clase de apoyo.
	 *
	 */
	public static class ViewHolder{
		public TextView header;
		public LinearLayout layoutItems;
	}
}
