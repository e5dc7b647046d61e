/*
 * Static helpers that read and write string, int and long values in the private SharedPreferences
 * file "traceus". Each write opens an editor, puts one or more values, and commits synchronously
 * before returning. The readers return the caller's default when a key is missing, or "" for
 * strings.
 */
package com.dorromex.traceusmon.persintence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * Esta clase serive para manejar la información almacenada en
 * Shared preferences.
 */
public class PreferencesTraceus {

	private static final String NAME_PREFERENCE = "traceus";

	/**
	 * Escribe la información en el archivos de Shared Peference, se necesitan las listas de
	 * las claves y los valores para poder guardarlo
	 * 
	 * Singnatura especial para llamar:
	 * 
	 * ArrayList<String> clave, ArrayList<String> valores
	 * 
	 * @param contexto
	 * 
	 * */
	public static void writePref(Context contexto, List<String> keys, List<String>values){
		SharedPreferences sp = contexto.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
 
        for (int i = 0; i < keys.size(); i++) 
        	editor.putString(keys.get(i), values.get(i));
        
         // commit writes synchronously; its boolean result is not checked.
         editor.commit();
	}
	
	public static void writePref(Context contexto, String key, String value){ 
		SharedPreferences sp = contexto.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        
        editor.putString(key, value);
        
        editor.commit();
	 }
	
	public static void writePref(Context contexto, String key, int value){ 
		SharedPreferences sp = contexto.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        
        editor.putInt(key, value);
        
        editor.commit();
	 }
	
	public static void writePref(Context contexto, String key, long value){ 
		SharedPreferences sp = contexto.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        
        editor.putLong(key, value);
        
        editor.commit();
	 }


	/**
	 * A missing key yields "" rather than null.
	 */
	public static String getPref(Context context, String key){
		return context.getSharedPreferences(NAME_PREFERENCE,Context.MODE_PRIVATE).getString(key,"");
	}

	/**
	 * SharedPreferences throws ClassCastException if the key holds a value of a different type.
	 */
	public static int getIntPref(Context context, String key,int defaultValue){
		return context.getSharedPreferences(NAME_PREFERENCE,Context.MODE_PRIVATE).getInt(key,defaultValue);
	}

	public static long getLongPref(Context context, String key,long defaultValue){
		return context.getSharedPreferences(NAME_PREFERENCE,Context.MODE_PRIVATE).getLong(key,defaultValue);
	}	
}
