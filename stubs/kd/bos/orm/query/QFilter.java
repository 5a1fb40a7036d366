// Stand-in for the kd.bos platform: a filter on property paths, joined left to right by and/or.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.InMemoryStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Each element is {Boolean isAnd, QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.toLowerCase();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Tests the filter with the given reader of property paths.
     */
    public boolean test(Function<String, Object> reader) {
        boolean result = testSelf(reader.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(reader);
            result = (Boolean) nest[0] ? result && other : result || other;
        }
        return result;
    }

    /** Adds the property paths this filter reads. */
    public void collectProperties(Set<String> properties) {
        properties.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(properties);
        }
    }

    private boolean testSelf(Object actual) {
        switch (cp) {
            case "=":
                return InMemoryStore.compare(actual, value) == 0;
            case "!=":
            case "<>":
                return InMemoryStore.compare(actual, value) != 0;
            case "<":
                return actual != null && InMemoryStore.compare(actual, value) < 0;
            case "<=":
                return actual != null && InMemoryStore.compare(actual, value) <= 0;
            case ">":
                return actual != null && InMemoryStore.compare(actual, value) > 0;
            case ">=":
                return actual != null && InMemoryStore.compare(actual, value) >= 0;
            case "in":
                return values().stream().anyMatch(v -> InMemoryStore.compare(actual, v) == 0);
            case "like":
                // Only % acts as a wildcard here, standing for any run of characters, and every
                // other character of the pattern, _ included, must match literally; an SQL LIKE,
                // which platform filters are run as, also treats _ as any single character.
                String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q");
                return actual != null && InMemoryStore.text(actual).matches(regex);
            default:
                throw new IllegalArgumentException("unsupported comparison: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
