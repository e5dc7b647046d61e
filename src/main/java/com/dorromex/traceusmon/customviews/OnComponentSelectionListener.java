package com.dorromex.traceusmon.customviews;

/**
 * Implementar en el componente ComponetSelection, para que ejecute
 * un metodo con el item del componente que se pulso.
 */
public interface OnComponentSelectionListener {
	/**
	 * position is the index in the list given to addTime. It is called before the checkbox
	 * changes.
	 */
	void onClickItem(int position,String item);
}
