package com.dorromex.traceusmon.detail_route.route_fragment;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dorromex.traceusmon.customviews.ComponentStudent;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Stop;

import java.util.List;

/**
 * One StopFragment page per stop of the route (route.getStops()), in route order; the last page is flagged as the
 * last stop. Every page gets the travel and the student listener. A new route rebuilds all pages.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private Route mRoute;
    private final ITravel mTravel;
    private final boolean mReadingMode;
    private final ComponentStudent.ComponentStudentListener mListener;
    private Fragment mCurrentPrimaryItem;

    public ViewPagerAdapter(FragmentManager fm, Route route, ITravel travel, boolean isTablet, boolean readingMode,
                            ComponentStudent.ComponentStudentListener listener) {
        super(fm);
        mRoute = route;
        mTravel = travel;
        mReadingMode = readingMode;
        mListener = listener;
    }

    private List<Stop> getStops() {
        return mRoute != null ? mRoute.getStops() : null;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        List<Stop> stops = getStops();
        StopFragment fragment = StopFragment.newInstace(stops.get(position), position, stops.size(), mRoute,
                mReadingMode, position == stops.size() - 1);
        fragment.setITravel(mTravel);
        fragment.setListener(mListener);
        return fragment;
    }

    @Override
    public int getCount() {
        List<Stop> stops = getStops();
        return stops != null ? stops.size() : 0;
    }

    /** Every page is rebuilt when the data changes, so the pages show the new route. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentPrimaryItem = (Fragment) object;
    }

    /** The page on screen; null before the pager has shown one. */
    public Fragment getCurrentPrimaryItem() {
        return mCurrentPrimaryItem;
    }

    public void setRoute(Route route) {
        mRoute = route;
        notifyDataSetChanged();
    }

    /** Page index of the stop with that id, or -1 when the route has no such stop. */
    public int getIndexFromStopId(int stopId) {
        List<Stop> stops = getStops();
        if (stops != null) {
            for (int i = 0; i < stops.size(); i++) {
                if (stops.get(i).getId() == stopId) {
                    return i;
                }
            }
        }
        return -1;
    }
}
