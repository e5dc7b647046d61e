/*
 * Draws a row of page-indicator dots and marks one of them as current. setTotalPoints, refresh and
 * moveTo each change the count or the index, then rebuild every dot from scratch in paintPoints.
 * The dots are tinted with the color saved under main_color or, when none is stored, with the
 * app_color resource.
 */
package com.dorromex.traceusmon.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.persintence.DBHelper;

public class ComponentViewPagerPoints extends LinearLayout {

	private int totalPoints = 0;
	/**
	 * Not clamped to the range 0 to totalPoints-1; an index outside that range draws every dot as
	 * not selected.
	 */
	private int currentPoint = 0;
	private LinearLayout mLayout;

	public ComponentViewPagerPoints(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inicialize();
	}
	
	public ComponentViewPagerPoints(Context context) {
		super(context);
		this.inicialize();
	}
	/**
	 * Inicializamos el componente
	 */
	private void inicialize(){
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.component_viewpager_points, this);
		mLayout = (LinearLayout) view.findViewById(R.id.layout);
	}
	/**
	 * 
	 * @param totalPoints
	 * 
	 * Definir el total de puntos
	 */
	public void setTotalPoints(int totalPoints) {
		this.totalPoints = totalPoints;
		this.paintPoints();
	}
	
	/**
	 * Dibuja los puntos marcando el actual
	 */
	private void paintPoints(){
		DBHelper databaseHelper = new DBHelper(getContext());
		String mainColor = databaseHelper.getObject("main_color");
		if(mainColor == null || mainColor.isEmpty()) mainColor = getContext().getString(R.color.app_color);
		// Throws IllegalArgumentException if the stored text is not a color that Color.parseColor
		// understands.
		int color = Color.parseColor(mainColor);
		// Old dots are removed first so that repeated calls do not keep appending dots.
		mLayout.removeAllViews();
		
		for(int i = 0; i < totalPoints; i++){
			final ImageView image = new ImageView(getContext());
			if(currentPoint == i){
				image.setImageResource(R.drawable.point_selected);
			}else{
				image.setImageResource(R.drawable.point_not_selected);
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			mLayout.addView(image);
		}
		
		synchronized (mLayout) {
			// Wakes any thread waiting on the monitor of mLayout; the synchronized block is needed
			// to own that monitor before notifyAll is called.
			mLayout.notifyAll();
		}
	}
	/**
	 * 
	 * @param orientation Orientacion
	 * 
	 * Refrescar posicion de puntos
	 */
	public void refresh(int orientation){
		// Adds a signed step: with currentPoint at 1, refresh(1) selects the third dot and
		// refresh(-1) selects the first.
		currentPoint += orientation;
		paintPoints();
	}
	/**
	 * 
	 * @param number
	 * 
	 * Dejar el puntero en un item en especifico
	 */
	public void moveTo(int number){
		currentPoint = number;
		paintPoints();
	}
	
}
