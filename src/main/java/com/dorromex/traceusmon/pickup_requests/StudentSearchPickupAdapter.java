package com.dorromex.traceusmon.pickup_requests;

import com.dorromex.traceusmon.subscriptions.StudentSearchAdapter;

/**
 * Search results of the pickup dialog: the same rows and behaviour as the subscriptions search
 * (StudentSearchAdapter), under the pickup dialog's own listener type.
 */
public class StudentSearchPickupAdapter extends StudentSearchAdapter {

    public interface StudentSearchPickupAdapterListener extends StudentSearchAdapterListener {
    }

    public StudentSearchPickupAdapter(StudentSearchPickupAdapterListener listener) {
        super(listener);
    }
}
