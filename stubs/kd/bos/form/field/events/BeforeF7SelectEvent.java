// Stand-in for the kd.bos platform: event raised before a lookup (F7) list opens.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Raised before a lookup list opens; handlers add filters that narrow the list.
 */
public class BeforeF7SelectEvent {

    private final List<QFilter> customQFilters = new ArrayList<>();

    /** Adds a filter the lookup list must satisfy. */
    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** The filters added so far, in order. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
