package kd.drp.mdr.common.f7;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * Filters for F7 (base data selection) fields.
 */
public class F7Utils {

    public static void addF7Filter(BeforeF7SelectEvent event, QFilter filter) {
        event.addCustomQFilter(filter);
    }

    /**
     * A new filter on enable = "1".
     */
    public static QFilter getEnableFilter() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * A new filter on audited (status = "C") and enabled records.
     */
    public static QFilter getCommonStatusFilter() {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(getEnableFilter());
        return filter;
    }
}
