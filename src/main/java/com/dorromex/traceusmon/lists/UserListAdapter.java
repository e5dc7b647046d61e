/*
 * Shows students as list rows with name, course, gender, observations, an optional round photo and
 * three state buttons, and lets the user mark a state per student. It keeps a complete list and a
 * separate displayed list. getCount, getItem and getView read only the displayed list, which
 * filtering, sorting, resetData and updateData rebuild before calling notifyDataSetChanged. Each
 * button tap stores the new state on the Student, repaints the three buttons and reports the
 * student id and state to the OnUserCheckListener given at construction. readOnly and showPictures
 * are read on each getView, so a change affects only rows drawn afterwards.
 */
package com.dorromex.traceusmon.lists;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.persintence.model.Student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class UserListAdapter extends BaseAdapter implements Filterable {
    private final Activity mActivity;
    private ValueFilter valueFilter;
    private ArrayList<Student> studentsListComplete; //copia de seguridad de la lista donde se hacen las acciones de filtrado
    private ArrayList<Student> studentsListToShow; //lista que se muestra
    private boolean readOnly = false;//sirve para diferenciar entre poder o no marcar los elementos. Sirve para bloquear la marca cuando ya ha finalizado la ruta
    private boolean showPictures = false;//sirve para que en cada fila del listado se muestre el icono con la imagen futura
    /**
     * Each non-read-only button tap calls this without a null check, so the constructor argument
     * must be non-null.
     */
    OnUserCheckListener checkedListener;

    /**
     * The complete list is the caller's list object itself, so updateData's clear and addAll also
     * change that list; the displayed list is a separate copy.
     */
    public UserListAdapter(Activity activity, ArrayList<Student> studentsToShow, OnUserCheckListener checkedUserListener) {
        this.studentsListComplete = studentsToShow;
        this.mActivity = activity;
        this.checkedListener = checkedUserListener;
        studentsListToShow = new ArrayList<>(studentsListComplete);//duplico la lista por si se aplica un filtro
    }

    public boolean isShowPictures() {
        return showPictures;
    }

    public void setShowPictures(boolean showPictures) {
        this.showPictures = showPictures;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * This only swaps the complete list reference; the displayed list keeps its old rows until
     * resetData, updateData or a filter result refills it from the new list.
     */
    public void setData(ArrayList<Student> studentsToShow) {
        this.studentsListComplete = studentsToShow;
        notifyDataSetChanged();
    }

    public void resetData() {//resetea los datos mostrados a la lista completa
        studentsListToShow.clear();
        studentsListToShow.addAll(studentsListComplete);
        notifyDataSetChanged();
    }

    /**
     * Copies into the existing lists rather than keeping the argument, and drops any filter or
     * sort by rebuilding the displayed list from the full set. If the argument is the same object
     * as the complete list, clear runs first and both lists end up empty.
     */
    public void updateData(ArrayList<Student> studentsToShow) {
        studentsListComplete.clear();
        studentsListComplete.addAll(studentsToShow);
        studentsListToShow.clear();
        studentsListToShow.addAll(studentsListComplete);
        notifyDataSetChanged();
    }

    public int getCount() {
        return studentsListToShow.size();
    }

    public Object getItem(int position) {
        return studentsListToShow.get(position);
    }

    /**
     * The id is just the position in the displayed list, so the same student gets a different id
     * after filtering or sorting.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Created on first request and then reused, so every filter call goes through one ValueFilter.
     */
    @Override
    public Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    /**
     * Inflates a new row on every call without reusing convertView, binds it through ViewHolder,
     * then fills texts, photo and button images from the student at this position of the displayed
     * list.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View rowView = inflater.inflate(R.layout.component_student, parent, false);
        ViewHolder viewHolder = new ViewHolder(rowView);
        final Student student = (Student) getItem(position);
        // A null entry returns the inflated row with the layout's default contents.
        if (student != null) {
            viewHolder.tvName.setText(student.getName());
            viewHolder.tvObservations.setText(student.getObservations());
            viewHolder.tvCourse.setText(student.getCourse());
            viewHolder.tvGender.setText(student.getGender());
            viewHolder.imIconNotes.setVisibility(View.GONE);
            viewHolder.imPhoto.setVisibility(View.GONE);
            // The photo is shown only when pictures are enabled and the image value is non-null
            // and non-empty; Picasso loads it asynchronously and crops it to a circle.
            if (showPictures && student.getImage() != null && student.getImage().length() > 0) {
                viewHolder.imPhoto.setVisibility(View.VISIBLE);
                Picasso.get().load(student.getImage()).transform(new CropCircleTransformation()).into(viewHolder.imPhoto);
            }

            // In read-only mode no listeners are attached, so the buttons still show the stored
            // state but taps do nothing.
            if (!readOnly) {
                viewHolder.imButtonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        student.setNewState(Constants.STUDENT_MARKED_YES);//seteo el estado previo al marcado de la imagen
                        // Repainting uses getNewState, the value just set; a later getView
                        // repaints from getState, which this handler leaves unchanged.
                        markedStudent(student.getNewState(), viewHolder.imButtonYes, viewHolder.imButtonNo, viewHolder.imButtonInd);
                        checkedListener.checkedUser(student.getId(), Constants.STUDENT_MARKED_YES);
                    }
                });
                viewHolder.imButtonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        student.setNewState(Constants.STUDENT_MARKED_NO);//seteo el estado previo al marcado de la imagen
                        markedStudent(student.getNewState(), viewHolder.imButtonYes, viewHolder.imButtonNo, viewHolder.imButtonInd);
                        checkedListener.checkedUser(student.getId(), Constants.STUDENT_MARKED_NO);
                    }
                });
                viewHolder.imButtonInd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The literal 3 must stay equal to the value markedStudent tests for the
                        // ind button, and to the state sent to the listener below.
                        student.setNewState(3);//seteo el estado previo al marcado de la imagen
                        markedStudent(student.getNewState(), viewHolder.imButtonYes, viewHolder.imButtonNo, viewHolder.imButtonInd);
                        checkedListener.checkedUser(student.getId(), 3);
                    }
                });
            }
            // The ind button is made visible for every row, read-only or not.
            viewHolder.imButtonInd.setVisibility(View.VISIBLE);
            // Initial images come from getState, not getNewState; a state matching none of the
            // three cases leaves the layout's default images.
            markedStudent(student.getState(), viewHolder.imButtonYes, viewHolder.imButtonNo, viewHolder.imButtonInd);
        }
        return rowView;
    }

    /**
     * Each matching branch sets all three images, one on and two off, so the buttons act as a
     * single choice; a value matching no branch changes nothing.
     */
    private void markedStudent(int selectedButton, ImageView imButtonYes, ImageView imButtonNo, ImageView imButtonInd) {
        if (selectedButton == Constants.STUDENT_MARKED_NO) {
            imButtonYes.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_child_yes_off));
            imButtonNo.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_child_no_on));
            imButtonInd.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_child_ind_off));
        }
        if (selectedButton == Constants.STUDENT_MARKED_YES) {
            imButtonYes.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_child_yes_on));
            imButtonNo.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_child_no_off));
            imButtonInd.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_child_ind_off));
        }
        if (selectedButton == 3) {
            imButtonYes.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_child_yes_off));
            imButtonNo.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_child_no_off));
            imButtonInd.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_child_ind_on));
        }
    }

    /**
     * Sorts only the displayed list in place, so resetData, updateData or a new filter result
     * brings back the complete list's order. compareTo is case-sensitive, so "B" sorts before "a",
     * and a null name throws.
     */
    public void sortByName() {
        Collections.sort(studentsListToShow, new Comparator<Student>() {
            @Override
            public int compare(Student o1, Student o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Ascending by numeric state; Collections.sort is stable, so a list already sorted by name
     * stays name-ordered within each state.
     */
    public void sortByState() {
        Collections.sort(studentsListToShow, new Comparator<Student>() {
            @Override
            public int compare(Student o1, Student o2) {
                return Integer.compare(o1.getState(), o2.getState());
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Receives the student id and chosen state, the yes or no constant or 3, on each button tap
     * outside read-only mode.
     */
    public interface OnUserCheckListener {
        void checkedUser(int id, int state);
    }

    /**
     * Matches by case-insensitive substring of the name, always scanning the complete list, so the
     * query "an" keeps both "Anabel" and "Daniel", while a null or empty query keeps everyone.
     */
    public class ValueFilter extends Filter {
        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<Student> filterList = new ArrayList<>();// lista temporal que meteremos los usuarios seleccionados
            if ((constraint != null) && (constraint.length() != 0)) {//si el filtro no tiene datos dejamos el campo entero
                for (Student student : studentsListComplete) {//recorremos todos los usuarios del centro y miramos el nombre comienze o contenga la cadena
                    // Both sides are upper-cased with the default locale before contains; a
                    // student with a null name throws here.
                    if (student.getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                        filterList.add(student);
                    }
                }
            } else {
                filterList.addAll(studentsListComplete);
            }
            results.values = filterList;//metemos los userProfiles seleccionados con el nombre
            return results;
        }

        //Invoked in the UI thread to publish the filtering results in the user interface.
        @Override
        protected void publishResults(CharSequence contstraint, FilterResults results) {
            // Refills the displayed list in place rather than swapping the reference, so it stays
            // separate from the complete list; any earlier sort order is replaced by the complete
            // list's order.
            studentsListToShow.clear();
            studentsListToShow.addAll((ArrayList<Student>) results.values);
            notifyDataSetChanged();
        }
    }

    /**
     * Built once per row in getView; its constructor binds all fifteen annotated fields through
     * the generated binding, which throws if the row layout lacks any of the ids.
     */
    public class ViewHolder {
        @BindView(R.id.component_student_layout_data)
        LinearLayout contentData;
        @BindView(R.id.component_student_separator_bottom)
        LinearLayout separatorBottom;
        @BindView(R.id.component_student_separator_right)
        LinearLayout separatorRight;
        @BindView(R.id.component_studen_listView_phones)
        LinearLayout lvPhoneList;
        @BindView(R.id.component_student_imageview_photo)
        ImageView imPhoto;
        @BindView(R.id.component_studen_textView_name)
        TextView tvName;
        @BindView(R.id.component_studen_textView_course)
        TextView tvCourse;
        @BindView(R.id.component_studen_textView_gender)
        TextView tvGender;
        @BindView(R.id.component_studen_textView_observations)
        TextView tvObservations;
        @BindView(R.id.component_studen_imageView_note)
        ImageView imIconNotes;
        @BindView(R.id.component_studen_textView_note)
        TextView tvNotes;
        @BindView(R.id.component_studen_imageView_chilc_yes)
        ImageView imButtonYes;
        @BindView(R.id.component_studen_imageView_chilc_yes_delay)
        ImageView imButtonDelay;
        @BindView(R.id.component_studen_imageView_chilc_no)
        ImageView imButtonNo;
        @BindView(R.id.component_studen_imageView_chilc_ind)
        ImageView imButtonInd;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
