/*
 * Shows Categorias as checkable rows under group titles and tracks the marked category ids in
 * mListCategoriasMarked. The activity reads that list directly when sending. Checking a row adds
 * its id, and unchecking removes it. When the count of marked ids reaches the total number of
 * rows, every id is marked and the listener's onAllStudentsMarked fires. The activity's switch
 * drives markAllStudentsAndNotTouchable and unmarkAllStudentsAndSetTouchable, and both refresh the
 * list.
 */
package com.dorromex.traceusmon.detail_absence;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.ColorUtils;
import com.dorromex.traceusmon.persintence.model.Categorias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context _context;
    private final List<String> header; // lista con los encabezados
    private final HashMap<String, List<Categorias>> child; // lista con los elementos
    /**
     * Holds category ids, not positions. Every add is guarded by contains, so an id appears at
     * most once.
     */
    private final ArrayList<String> mListCategoriasMarked = new ArrayList<>();//Container con las categorias seleccionadas

    private final OnExpandableListListener mlistener;

    /**
     * The header list and the child map are kept by reference, so the caller's lists are the data
     * being shown.
     */
    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<Categorias>> listChildData, OnExpandableListListener listener) {
        this._context = context;
        this.header = listDataHeader;
        this.child = listChildData;
        this.mlistener = listener;
    }

    /**
     * Marks an id without calling notifyDataSetChanged, unlike markCategoriaAsSelected.
     */
    public void checkCategoriasById(String categoriasId) {
        if(!mListCategoriasMarked.contains(categoriasId)) {
            mListCategoriasMarked.add(categoriasId);
        }
    }

    @Override
    public int getGroupCount() {
        return this.header.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each header must be a key in the child map, or get returns null and size() throws.
        return this.child.get(this.header.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.header.get(groupPosition);
    }

    @Override
    public Categorias getChild(int groupPosition, int childPosititon) {
        return this.child.get(this.header.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group and child ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        /**
         * Titulo Group
         */
        String headerTitle = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.header_list_expandable, parent, false);
        }

        ImageView groupIcon = convertView.findViewById(R.id.logo_group_category);
        ImageView arrowIcon = convertView.findViewById(R.id.icon_arrow_header);
        // Group 0 gets the outward icon and every other group gets the return icon.
        if (groupPosition == 0) {
            groupIcon.setImageDrawable(ContextCompat.getDrawable(_context,
                    R.drawable.route_icon_go));
        } else {
            groupIcon.setImageDrawable(ContextCompat.getDrawable(_context,
                    R.drawable.route_icon_back));
        }
        TextView txtHeader = convertView.findViewById(R.id.header);
        txtHeader.setText(headerTitle);

        if (isExpanded) {
            arrowIcon.setImageDrawable(ContextCompat.getDrawable(_context,
                    R.drawable.ic_arrow_up));
        } else {
            arrowIcon.setImageDrawable(ContextCompat.getDrawable(_context,
                    R.drawable.ic_arrow_down));
        }
        arrowIcon.setColorFilter(ColorUtils.getMainColor(_context));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final Categorias categoria = getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_expendable, parent, false);
        }

        TextView txtListChild = convertView
                .findViewById(R.id.child_name);

        CheckBox checkBox = convertView
                .findViewById(R.id.child_checkbox);
        // The listener is removed before setChecked. Otherwise a recycled view's old listener
        // would fire for the new row's state and mark or unmark the wrong category.
        checkBox.setOnCheckedChangeListener(null);
        setStyleCheckbox(checkBox);

        // The checked state comes only from the marked-id list, so redraws after
        // notifyDataSetChanged show the current selection.
        checkBox.setChecked(mListCategoriasMarked.contains(categoria.getCategory_id()));
        // Every bind leaves the checkbox enabled and clickable.
        checkBox.setEnabled(true);
        checkBox.setClickable(true);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (mlistener != null) {
                    // Called before the marked list changes.
                    mlistener.onChildrenChanged(categoria);
                }

                // For example, with two outward and one return row, total is 3. Ticking the third
                // row makes the size 3, which marks all rows and tells the activity to turn its
                // switch on.
                if (isChecked) {
                    if(!mListCategoriasMarked.contains(categoria.getCategory_id())) {
                        mListCategoriasMarked.add(categoria.getCategory_id());
                    }
                    /**
                     * Si se seleccionaron todos los alumnos
                     */
                    if (mListCategoriasMarked.size() == getTotalChildCount()) {
                        markAllStudentsAndNotTouchable();
                        if (mlistener != null) {
                            mlistener.onAllStudentsMarked();
                        }
                    }
                } else {
                    // Removes the id string if present. An absent id changes nothing.
                    mListCategoriasMarked.remove(categoria.getCategory_id());
                }
            }
        });

        txtListChild.setText(categoria.getCategory_name());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Counts all rows across groups. Group sizes 2 and 1 give 3.
     */
    public int getTotalChildCount() {
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            for (int j = 0; j < getChildrenCount(i); j++) {
                count++;
            }
        }
        return count;
    }

    private void setStyleCheckbox(CheckBox checkBox) {
        // Below Lollipop the tint goes through CompoundButtonCompat. From Lollipop on, the native
        // setButtonTintList is used. Both apply the app's main color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.
                    valueOf(ColorUtils.getMainColor(_context)));
        } else {
            checkBox.setButtonTintList(ColorStateList.valueOf(ColorUtils.getMainColor(_context)));
        }
    }

    /**
     * onChildrenChanged fires for every checkbox toggle. onAllStudentsMarked fires only when a
     * tick completes the selection.
     */
    public interface OnExpandableListListener {
        void onChildrenChanged(Categorias categoria);

        void onAllStudentsMarked();
    }

    /**
     * Adds each row's id once across every group, then refreshes so all rows redraw checked.
     */
    public void markAllStudentsAndNotTouchable() {
        for (Map.Entry<String, List<Categorias>> entry : child.entrySet()) {
            List<Categorias> values = entry.getValue();
            for (Categorias categoriaSelected : values) {
                if(!mListCategoriasMarked.contains(categoriaSelected.getCategory_id())) {
                    mListCategoriasMarked.add(categoriaSelected.getCategory_id());
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the id of every row in every group, then refreshes so all rows redraw unchecked.
     */
    public void unmarkAllStudentsAndSetTouchable() {
        for (Map.Entry<String, List<Categorias>> entry : child.entrySet()) {
            List<Categorias> values = entry.getValue();
            for (Categorias categoriaSelected : values) {
                    mListCategoriasMarked.remove(categoriaSelected.getCategory_id());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Obtener todos las categorias sleccionados si es necesario.
     */
    public ArrayList<String> getIdsCategoriasSelected() {
        // Returns the live marked list itself, not a copy, so later toggles show up in any list
        // already handed out.
        if(mListCategoriasMarked == null) {
            return new ArrayList<>();
        } else {
            return mListCategoriasMarked;
        }
    }

    /**
     * Marcar una categoria
     */
    public void markCategoriaAsSelected(String idCategoria) {
        // Adds the id once and then refreshes the rows, unlike checkCategoriasById.
        if(!mListCategoriasMarked.contains(idCategoria)) {
            mListCategoriasMarked.add(idCategoria);
        }
        notifyDataSetChanged();
    }
}
