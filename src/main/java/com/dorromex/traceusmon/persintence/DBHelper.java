/*
 * Stores the app's data in a SQLite database loaded through SQLiteAssetHelper: tables of stops and
 * students, plus a key/value cache table holding settings, flags and per-travel JSON lists. Single
 * writes each open and commit their own transaction. Batch writes instead share one connection and
 * one open transaction through myDataBaseBatch and transactionStarted, and that transaction stays
 * open until finishCurrentTransaction commits it. Cache strings are read with getObject and
 * written with save, and the typed settings getters and flag checks build on those two. Stops and
 * students are read back into model objects by matching column names to setter methods through
 * reflection.
 */
package com.dorromex.traceusmon.persintence;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.detail_route.route_fragment.RetrySendStop;
import com.dorromex.traceusmon.persintence.model.BacthUpdate;
import com.dorromex.traceusmon.persintence.model.Stop;
import com.dorromex.traceusmon.persintence.model.Student;
import com.dorromex.traceusmon.persintence.model.StudentState;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = "traceus.db3";
    /**
     * Passed to SQLiteAssetHelper, which compares it with the stored database version when the
     * database is opened.
     */
    private static final int DATABASE_VERSION = 6;

    public static final String TABLE_ROUTES = "routes";
    public static final String TABLE_STOPS = "stops";
    public static final String TABLE_STUDENTS = "students";
    /**
     * Key/value table with columns key and value; getObject, save, delete(key) and clearData are
     * its only readers and writers here.
     */
    private static final String TABLE_CACHE = "cache";

    /**
     * Connection shared by insertBatch and updateBatch. It is opened lazily by whichever batch
     * call comes first and set back to null by finishCurrentTransaction.
     */
    public SQLiteDatabase myDataBaseBatch;
    public Activity activity;

    /**
     * True from the first batch call until finishCurrentTransaction, so that consecutive batch
     * calls run inside a single beginTransaction.
     */
    public boolean transactionStarted = false;
    public boolean databaseWritable = false;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Commits the shared batch transaction and resets both fields, so the next batch call starts a
     * new connection and transaction. It does nothing when no batch is open.
     */
    public void finishCurrentTransaction() {
        if (myDataBaseBatch != null && transactionStarted) {
            myDataBaseBatch.setTransactionSuccessful();
            myDataBaseBatch.endTransaction();
            transactionStarted = false;
            myDataBaseBatch = null;
        }
    }

    /**
     * Leaves the transaction open so that further batch calls join it; the caller must end the run
     * with finishCurrentTransaction. Null array entries are skipped, so an array of 5 with one
     * null logs "4 insert of 5".
     */
    public boolean insertBatch(String table, ContentValues values[]) {
        if (myDataBaseBatch == null)
            myDataBaseBatch = this.getWritableDatabase(); // Instancio a base de datos
        try {
            if (!transactionStarted) {
                myDataBaseBatch.beginTransaction();
                transactionStarted = true;
            }

            // Recorro el resulset pasado por parámetro
            int count = 0;
            for (ContentValues value : values) {
                if (value != null) {
                    myDataBaseBatch.insert(table, null, value);
                    count += 1;
                }
            }
            Log.d("insertBatch", count + " insert of " + values.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            values.toString();
            // On an exception the method returns false, but the shared transaction is still open
            // and transactionStarted stays true.
            return false;
        }
    }

    /**
     * Applies update i with the values, where clause and arguments at index i of objectsToUpdate,
     * inside the same shared open transaction as insertBatch. The count is of update calls made,
     * not of rows changed.
     */
    public boolean updateBatch(String table, BacthUpdate objectsToUpdate) {
        if (myDataBaseBatch == null)
            myDataBaseBatch = this.getWritableDatabase(); // Instancio a base de datos
        try {
            if (!transactionStarted) {
                myDataBaseBatch.beginTransaction();
                transactionStarted = true;
            }

            // Recorro el resulset pasado por parámetro
            int count = 0;
            for (int i = 0; i < objectsToUpdate.size(); i++) {
                myDataBaseBatch.update(table, objectsToUpdate.getValues(i), objectsToUpdate.getWhereClause(i), objectsToUpdate.getWhereArgs(i));
                count += 1;
            }
            Log.d("insertBatch", count + " updates of " + objectsToUpdate.size());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs one insert in its own committed transaction and returns the row id that
     * SQLiteDatabase.insert reports.
     */
    public long insert(String table, ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase(); // Instancio a base de datos
        db.beginTransaction();
        long rowId = db.insert(table, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
        return rowId;
    }

    /**
     * Runs one update in its own committed transaction and returns the number of rows affected.
     */
    public long update(String table, ContentValues values, String whereClause, String args[]) {
        SQLiteDatabase db = this.getWritableDatabase(); // Instancio a base de datos
        db.beginTransaction();
        long count = db.update(table, values, whereClause, args);
        db.setTransactionSuccessful();
        db.endTransaction();
        return count;
    }

	public void delete(String table, String whereClause, String args[]){
        SQLiteDatabase db = this.getWritableDatabase(); // Instancio a base de datos
        db.beginTransaction();
        db.delete(table, whereClause, args);
        db.setTransactionSuccessful();
        db.endTransaction();
	}

    /**
     * Deletes only the listed cache keys, all in one transaction. Other keys such as version,
     * default_camera, send_one_enabled and the per-travel "_states" and "_pending" entries remain.
     */
    public void clearData(){
        SQLiteDatabase db = this.getWritableDatabase(); // Instancio a base de datos
        db.beginTransaction();
        db.delete(TABLE_CACHE, "key=?",new String[]{Services.ROUTES});
        db.delete(TABLE_CACHE, "key=?",new String[]{Services.LISTINGS});
        db.delete(TABLE_CACHE, "key=?",new String[]{Services.INCIDENCES});
        db.delete(TABLE_CACHE, "key=?",new String[]{"session_id"});
        db.delete(TABLE_CACHE, "key=?",new String[]{"modules_config"});
        db.delete(TABLE_CACHE, "key=?",new String[]{"delays_enabled"});
        db.delete(TABLE_CACHE, "key=?",new String[]{"trackEmpty_enabled"});
        db.delete(TABLE_CACHE, "key=?",new String[]{"advanced_options_enable"});
        db.delete(TABLE_CACHE, "key=?",new String[]{"phonecall_enabled"});
        db.setTransactionSuccessful();
        db.endTransaction();
    }


	/**
	 * Removes the single cache entry stored under key.
	 */
	public void delete(String key){
        SQLiteDatabase db = this.getWritableDatabase(); // Instancio a base de datos
        db.beginTransaction();
        db.delete(TABLE_CACHE, "key=?",new String[]{key});
        db.setTransactionSuccessful();
        db.endTransaction();
	}

	/**
	 * Reads the "version" cache entry as an int: "7" gives 7, while a missing entry or a value
	 * such as "7a" gives 0.
	 */
	public int getAppVersion() {
        String value = getObject("version");
        if (value != null)
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                Log.e("AppVersion", "Error al recuperar el appVersion", e);
                return 0;
            }

        return  0;
    }

    /**
     * Falls back to "back" when no camera has been saved.
     */
    public String getDefaultCamera(){
        String value = getObject("default_camera");
        if(value == null) return "back";

        return value;
    }

    /**
     * Falls back to "accuracy_high" when nothing has been saved, which getPriorityConfigGps maps
     * to high accuracy.
     */
    public String getDefaultGpsAccuracy(){
        String value = getObject("default_accuracy");
        if(value == null) return "accuracy_high";

        return value;
    }

    // Valores de prioridad de LocationRequest
    public int getPriorityConfigGps(){
        int priority;
        // Any unrecognised stored string falls to the default branch, which gives balanced power
        // accuracy.
        switch(getDefaultGpsAccuracy()){
            case "accuracy_high":
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case "accuracy_normal":
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case "accuracy_low":
                priority = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case "accuracy_very_low":
                priority = LocationRequest.PRIORITY_NO_POWER;
                break;
            default:
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
        }

        return priority;
    }
	
	/* Recibe como parámetro la clave del objeto que queremos consultar como esta en la base de datos */
	public String getObject(String key){
        // Stays null when the key is absent or when opening the database or running the query
        // throws, because the exception is swallowed below.
        String result = null;
    	try{
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "select value from "+TABLE_CACHE+" where key = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{key});
            // Only the first row is read; save keeps a single row per key.
            if (cursor.moveToFirst()) {	  
            	result = cursor.getString(0);
            }
            cursor.close();
    	} catch(Exception e){
    	
    	}
		return result;
	}
	
	/* Guarda en la tabla cache, la clave con el valor correspondiente */
	public void save(String key, String value){
    	SQLiteDatabase db = this.getWritableDatabase(); // Instancio a base de datos
        db.beginTransaction();
        // The old row is deleted and committed in its own transaction before the insert's
        // transaction begins, so the key ends up with exactly one row.
        db.delete(TABLE_CACHE, "key=?",new String[]{key});
        db.setTransactionSuccessful();
        db.endTransaction();

        db.beginTransaction();
	    ContentValues values = new ContentValues();

	    values.put("key", key);
	    values.put("value", value);

	    // Insertar objeto en la base de datos
	    db.insert(TABLE_CACHE, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
	}
	
	//devuelve un cursor con el resultado de ejecutar la sentencia SQL armada de la siguiente manera
	//select columns from table where groupBy having order by
	public Cursor query(String table, String [] columns, String where, String args[], String groupBy, String having, String order){
		SQLiteDatabase db = this.getReadableDatabase();
        // The returned cursor is left open; closing it is up to the caller.
        return db.query(table, columns, where, args, groupBy, having, order);
	}

    //devuelve un cursor con el resultado de ejecutar la sentencia SQL armada de la siguiente manera
    //select columns from table where groupBy having order by limit
    public Cursor query(String table, String [] columns, String where, String args[], String groupBy, String having, String order, String limit){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(table, columns, where, args, groupBy, having, order, limit);
    }
	
	/**
	 * For each declared field except serialVersionUID and $change, builds a setter name by
	 * capitalising the field name (stopId becomes setStopId), reads the column of the same name,
	 * and invokes the setter. Only int, String, double and boolean fields are filled. A field with
	 * no matching setter causes NoSuchMethodException, which is printed, and the loop moves on to
	 * the next field. The object passed in is returned.
	 */
	public Object fillObject(Cursor cursor, Object object){
        Field[] fields = object.getClass().getDeclaredFields();
        Method setter;
        for (Field field : fields) {
        	try{
        		if(!field.getName().equals("serialVersionUID") && !field.getName().equals("$change")){
                    String setterStr = "set"+ field.getName().substring(0,1).toUpperCase() + field.getName().substring(1);
                    setter = object.getClass().getDeclaredMethod(setterStr, field.getType());
                    if(field.getType().equals(int.class)){
                        setter.invoke(object, cursor.getInt(cursor.getColumnIndex(field.getName())));
                    }else if (field.getType().isInstance("")){ //String
                        setter.invoke(object, cursor.getString(cursor.getColumnIndex(field.getName())));
                    }else if (field.getType().equals(double.class)){
                        setter.invoke(object, cursor.getDouble(cursor.getColumnIndex(field.getName())));
                    }
                    else if (field.getType().equals(boolean.class)){
                        // Booleans are stored as integers, so any positive value gives true: 1
                        // gives true and 0 gives false.
                        Integer storedValue = cursor.getInt(cursor.getColumnIndex(field.getName()));
                        setter.invoke(object, storedValue > 0);
                    }
        		}                	
        	} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
        }
		
		return object;
	}
	

	
	
	/**
	 * Keeps at most one entry per student (by equals) in the JSON list under travelId + "_states".
	 * For travelId "12" the key is "12_states". A repeated student replaces the stored entry only
	 * when getState differs.
	 */
	public void addStudentState(String travelId, StudentState studentState){
        // Null means the key is absent or its JSON could not be parsed; either way the list is
        // rebuilt from empty.
        ArrayList<StudentState> listStudentState = getStudentStates(travelId);
        if(listStudentState == null){
            //No se habia guardado el estado antes
            listStudentState = new ArrayList<>();
        }
        if(!listStudentState.contains(studentState)) {
            listStudentState.add(studentState);
        }else{
            //Si ya existe el alumno, solo se tiene que cambiar el estado (pero en caso de que el estado ha cambiado)
            StudentState studentToDelete = null;
            for (StudentState st : listStudentState){
                if(st.equals(studentState)){
                    // States are compared with != rather than equals.
                    if(st.getState() != studentState.getState()){
                        studentToDelete = st;
                    }
                }
            }
            if(studentToDelete!=null){
                listStudentState.remove(studentToDelete);
                listStudentState.add(studentState);
            }
        }

        // The whole list is serialised and overwrites the previous JSON under the key.
        save(travelId+"_states", new Gson().toJson(listStudentState));
    }
	/**
	 * Appends to travelId + "_pending" unless an equal entry is already stored. Existing entries are
	 * never replaced.
	 */
	public void addRetrySendStop(String travelId, RetrySendStop retrySendStop){
        ArrayList<RetrySendStop> pendingRetries = getPendingRetries(travelId);
        if(pendingRetries == null){
            //No se habia guardado el estado antes
            pendingRetries = new ArrayList<>();
        }
		if(!pendingRetries.contains(retrySendStop)) {
			pendingRetries.add(retrySendStop);
		}

        // Like the states list, the full pending list is rewritten on every call.
        save(travelId+"_pending", new Gson().toJson(pendingRetries));
    }

	/* Obtiene el estado del alumno con respecto a este servicio solicitado por el usuario */
    public ArrayList<StudentState> getStudentStates(String travelId){
        String json = getObject(travelId+"_states");

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // StudentState objects rather than maps.
        Type type = new TypeToken<ArrayList<StudentState>>(){}.getType();
        ArrayList<StudentState> listStudentState = null;
        try{
            // Gson returns null for a null string, so a missing key yields null; a parse error is
            // caught and also yields null.
            listStudentState = new Gson().fromJson(json, type);
        }catch(Exception e){
            e.printStackTrace();
        }
        return listStudentState;
    }
	/**
	 * Same pattern as getStudentStates, read from the travelId + "_pending" key.
	 */
	public ArrayList<RetrySendStop> getPendingRetries(String travelId){
		String json = getObject(travelId+"_pending");

		Type type = new TypeToken<ArrayList<RetrySendStop>>(){}.getType();
		ArrayList<RetrySendStop> pendingRetries = null;
		try{
			pendingRetries = new Gson().fromJson(json, type);
		}catch(Exception e){
			e.printStackTrace();
		}
		return pendingRetries;
	}

	

	/**
	 * Builds one row per stop and one row per student of each stop, inserts all stops and then all
	 * students in one shared transaction, and commits with finishCurrentTransaction. For example,
	 * two stops with 3 and 0 students give 2 stop rows and 3 student rows. Each stop must return a
	 * non-null student list.
	 */
	public void insertStudentBatch(List<Stop> stopsList){
		ContentValues stopsBatchValues[] = new ContentValues[stopsList.size()];
		ArrayList<ContentValues> studentsBatchValues = new ArrayList<>();
        for (int i = 0; i < stopsList.size(); i++) {
			Stop stop = stopsList.get(i);
			stopsBatchValues[i] = stop.getContentValues();
            List<Student> students = stop.getListStudent();
			for (int j = 0; j < students.size(); j++) {
				Student student = students.get(j);
				studentsBatchValues.add(student.getContentValues());
			}
        }
        insertBatch(DBHelper.TABLE_STOPS, stopsBatchValues);
        insertBatch(DBHelper.TABLE_STUDENTS, studentsBatchValues.toArray(new ContentValues[studentsBatchValues.size()]));
        finishCurrentTransaction();
    }
	/**
	 * Loads every stop row through fillObject and attaches its students, which costs one extra
	 * query per stop.
	 */
	public List<Stop> getStops(){
		SQLiteDatabase db = this.getReadableDatabase();
		List<Stop> stopsList = new ArrayList<Stop>();
        Cursor cursor = db.query(TABLE_STOPS, null, null, null, null, null, null);
        Stop stop;
        while(cursor.moveToNext()){
            stop = (Stop)this.fillObject(cursor, new Stop());
            stop.setStudent(getStudents(stop.getId()));
            stopsList.add(stop);
		}
        cursor.close();
		return stopsList;
	}

    /**
     * The stop id is bound as a string argument against the stop_id column.
     */
    private List<Student> getStudents(int stopId){
    	SQLiteDatabase db = this.getReadableDatabase();
    	List<Student> studentsList = new ArrayList<Student>();
        String args[] ={stopId+""};
    	Cursor cursor = db.query(TABLE_STUDENTS, null, "stop_id=?", args, null, null, null);
    	Student student;
    	while(cursor.moveToNext()){
    		student = (Student)this.fillObject(cursor, new Student());
            studentsList.add(student);
    	}
    	cursor.close();
    	return studentsList;
    }
     /**
      * Each flag below is true only when its cache value is exactly "true"; a missing entry,
      * "TRUE" or "1" all give false.
      */
     public boolean isDelayEnabled(){
         String print_delays = getObject("delays_enabled");
         if (print_delays!= null && print_delays.equals("true")){
             return true;
         }
         return false;
     }
    public boolean isRercordEmptyKmEnabled(){
        String trackEmpty = getObject("trackEmpty_enabled");
        if (trackEmpty!= null && trackEmpty.equals("true")){
            return true;
        }
        return false;
    }
    public boolean isAdvancedOptionsEnabled(){
        String advanceOptions = getObject("advanced_options_enable");
        if (advanceOptions!= null && advanceOptions.equals("true")){
            return true;
        }
        return false;
    }

    public boolean isPhonecallEnabled(){
        String phonecall = getObject("phonecall_enabled");
        if (phonecall!= null && phonecall.equals("true")){
            return true;
        }
        return false;
    }

    public boolean isOneSendEnabled(){
        String sendOne = getObject("send_one_enabled");
        if (sendOne!= null && sendOne.equals("true")){
            return true;
        }
        return false;
    }
}
