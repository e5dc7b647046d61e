/*
 * Fills a list view with one row per authorized person for a single student and lets the user ask
 * the server to record a pickup by that person. getView builds each row from the held list and
 * wires its button to sendPickupRequest. That method posts the session id, student id and person
 * id, and drives the row's button and spinner through the request's start, success and failure
 * callbacks. After a success the owner is told through OnConfirmPickupListener, and new data is
 * swapped in with refreshData, which redraws the list.
 */
package com.dorromex.traceusmon.authpeople;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseViewHolder;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.AuthorizedPeople;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class AuthorizedPersonsAdapter extends BaseAdapter {

    private Context ctx;
    private List<AuthorizedPeople> mData;
    private DBHelper mDb;
    /**
     * Student that every pickup request from this adapter is sent for; fixed at construction.
     */
    private int studentId;
    /**
     * Called after each successful request; the success path calls it without a null check, so a
     * listener must be supplied.
     */
    OnConfirmPickupListener mOnConfirmPickupListener;

    public AuthorizedPersonsAdapter(Context context, List<AuthorizedPeople> people, int studentId, OnConfirmPickupListener onConfirmPickupListener) {
        this.ctx = context;
        this.mData = people;
        this.mDb = new DBHelper(context);
        this.studentId = studentId;
        this.mOnConfirmPickupListener = onConfirmPickupListener;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public AuthorizedPeople getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow positions and can point at a different
        // person after refreshData.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new row is inflated on every call and the passed view is not reused, so each row gets
        // its own holder and its own click listener bound to that position's person.
        final ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(ctx);

        view = inflater.inflate(R.layout.item_authorized_person, viewGroup,false);

        final AuthorizedPeople people = getItem(i);

        holder.name = (TextView) view.findViewById(R.id.name);
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.dni = (TextView) view.findViewById(R.id.dni);
        holder.relation = (TextView) view.findViewById(R.id.relation);
        holder.confirmPickup = (Button) view.findViewById(R.id.confirmPickup);
        holder.loading = (ProgressBar) view.findViewById(R.id.loading);

        holder.name.setText(people.getName());
        holder.dni.setText(people.getDni());
        holder.relation.setText(people.getRelation_name());
        // The photo is loaded only for a non-empty URL and cropped to a circle, with no_photo
        // shown if loading fails; otherwise the image keeps the layout's default.
        if(people.getImg() != null && !people.getImg().isEmpty())
            Picasso.get().load(people.getImg()).error(R.drawable.no_photo).transform(new CropCircleTransformation()).into(holder.image);

        holder.confirmPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder is passed so the request callbacks update this row's own button and
                // spinner.
                sendPickupRequest(holder, people.getId());
            }
        });

        return view;
    }

    public static class ViewHolder extends BaseViewHolder {

        public TextView name;
        public ImageView image;
        public TextView dni;
        public TextView relation;
        public Button confirmPickup;
        public ProgressBar loading;

    }

    /**
     * Keeps the given list itself and redraws; getCount and getItem read from it afterwards.
     */
    public void refreshData(List<AuthorizedPeople> peoples) {
        this.mData = peoples;
        notifyDataSetChanged();
    }

    public interface OnConfirmPickupListener {
        void onConfirmPickup();
    }


    private void sendPickupRequest(final ViewHolder holder, int peopleId) {
        // The session id stored under session_id in the local database goes into the request body
        // together with the student and person ids.
        String params = ParamsJson.addPickupRequest(mDb.getObject("session_id"), studentId, peopleId);
        Services.post(ctx, Services.ADD_PICKUP_REQUEST, params, new AsyncHttpResponseHandler() {
            // The button is disabled and hidden while the request runs, so this row cannot send it
            // again, and the spinner takes its place.
            @Override
            public void onStart() {
                super.onStart();
                holder.confirmPickup.setEnabled(false);
                holder.confirmPickup.setVisibility(View.GONE);
                holder.loading.setVisibility(View.VISIBLE);
            }

            // After success the button stays hidden; only its text changes and the spinner goes
            // away.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                holder.confirmPickup.setText(R.string.pickup_request_done);
                holder.loading.setVisibility(View.GONE);
                // The owner callback runs as a separate main-thread message about 1 ms later,
                // after this callback has returned.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mOnConfirmPickupListener.onConfirmPickup();
                    }
                }, 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure the row goes back to a clickable button labelled for retry, so the
                // same person can be requested again.
                holder.confirmPickup.setText(R.string.pickup_request_error_retry);
                holder.confirmPickup.setEnabled(true);
                holder.loading.setVisibility(View.GONE);
                holder.confirmPickup.setVisibility(View.VISIBLE);
            }
        });
    }
}
