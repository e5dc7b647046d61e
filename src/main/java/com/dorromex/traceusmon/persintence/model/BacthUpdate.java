/*
 * Groups several row updates so they can be handed over as one batch. Each update is split across
 * three parallel lists: the new column values, a where clause, and that clause's arguments. The
 * same index in all three lists forms one update, which is the shape SQLiteDatabase.update takes.
 * Callers must add exactly one entry to each list per update, in the same order. Otherwise the
 * getters return mismatched parts, or throw IndexOutOfBoundsException on a shorter list.
 */
package com.dorromex.traceusmon.persintence.model;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class BacthUpdate {
	List<ContentValues> listValues = new ArrayList<ContentValues>();
	List<String> listWhereClause = new ArrayList<String>();
	List<String[]> listWhereArgs = new ArrayList<String[]>();
	
	public void addValues(ContentValues values) {
		this.listValues.add(values);
	}
	public void addWhereClause(String whereClause) {
		this.listWhereClause.add(whereClause);
	}
	public void addWhereArgs(String[] whereArgs) {
		this.listWhereArgs.add(whereArgs);
	}
	public ContentValues getValues(int idx) {
		return this.listValues.get(idx);
	}
	public String getWhereClause(int idx) {
		return this.listWhereClause.get(idx);
	}
	public String[] getWhereArgs(int idx) {
		return this.listWhereArgs.get(idx);
	}
	/**
	 * Counts only listValues. A batch whose where lists are shorter still reports the longer size.
	 */
	public int size() {
		return this.listValues.size();
	}
}
