/*
 * Lists students by name, each row with an add button. Tapping the button takes that student out
 * of the list and hands it to the listener. setUsers replaces the whole list without notifying, so
 * the caller must call notifyDataSetChanged afterwards.
 */
package com.dorromex.traceusmon.subscriptions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.persintence.model.Student;

import java.util.ArrayList;

public class StudentSearchAdapter extends RecyclerView.Adapter<StudentSearchAdapter.StudentSearchViewHolder> {
    private final StudentSearchAdapterListener mListener;

    /**
     * Starts empty so getItemCount works before any results arrive. setUsers keeps the caller's
     * list itself, so removals here change that list too.
     */
    private ArrayList<Student> mUsers = new ArrayList<>();

    public interface StudentSearchAdapterListener {
        void onStudentSelected(Student student);
    }

    protected StudentSearchAdapter(StudentSearchAdapterListener listener) {
        mListener = listener;
    }

    public void setUsers(ArrayList<Student> users) {
        mUsers = users;
    }


    @NonNull
    @Override
    public StudentSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_list_user_search, parent, false);

        return new StudentSearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StudentSearchViewHolder holder, int position) {
        holder.mTextViewNameUser.setText(mUsers.get(position).getName());

        // The position is read at tap time. After a removal it is unknown until the rows are laid
        // out again, and a tap in between is ignored.
        holder.mButtonAddUser.setOnClickListener(view -> {
            int current = holder.getAdapterPosition();
            if (mListener != null && current != RecyclerView.NO_POSITION) {
                Student student = mUsers.get(current);
                // The row is removed before the listener runs, so the listener already sees the
                // shorter list. For example, tapping the only row makes getItemCount return 0
                // inside onStudentSelected.
                mUsers.remove(current);
                notifyDataSetChanged();

                mListener.onStudentSelected(student);
            }
        });
    }

    /**
     * Clears the list in place, which also empties the list that was passed to setUsers.
     */
    public void removeAll() {
        mUsers.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }


    /**
     * Looks up the name view and the add button once for each inflated row, and the holder keeps
     * them for rebinding.
     */
    static class StudentSearchViewHolder extends RecyclerView.ViewHolder {
        TextView mTextViewNameUser;
        TextView mButtonAddUser;

        StudentSearchViewHolder(@NonNull View itemView) {
            super(itemView);

            mTextViewNameUser = itemView.findViewById(R.id.tv_name_user_search);
            mButtonAddUser = itemView.findViewById(R.id.button_add_user_search);
        }
    }
}
