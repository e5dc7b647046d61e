package com.dorromex.traceusmon.incidences;

import com.dorromex.traceusmon.persintence.model.Incidences;

/**
 * Owner of an incidences list, asked to remove an incidence when its delete button is tapped.
 */
public interface IListIncidence {
    void removeIncidence(Incidences incidence);
}
