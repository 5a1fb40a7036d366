// Stand-in for the kd.bos platform: rows of a query, iterated once or through for-each.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.InMemoryStore;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();
    private int cursor;

    public DataSet(List<Map<String, Object>> rows) {
        rows.forEach(values -> this.rows.add(new Row(values)));
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** Sorts by "field" or "field desc" keys, in order. */
    public DataSet orderBy(String[] fields) {
        Comparator<Row> order = (a, b) -> 0;
        for (String field : fields) {
            String[] words = field.trim().toLowerCase().split("\\s+");
            Comparator<Row> one = Comparator.comparing(r -> r.get(words[0]), Comparator.nullsFirst(InMemoryStore::compare));
            order = order.thenComparing(words.length > 1 && "desc".equals(words[1]) ? one.reversed() : one);
        }
        List<Map<String, Object>> sorted = new ArrayList<>();
        rows.stream().sorted(order).forEach(r -> sorted.add(r.values()));
        return new DataSet(sorted);
    }

    public DataSet union(DataSet other) {
        List<Map<String, Object>> all = new ArrayList<>();
        rows.forEach(r -> all.add(r.values()));
        other.rows.forEach(r -> all.add(r.values()));
        return new DataSet(all);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /**
     * An empty body in this stub, as nothing is held open, whereas the platform's DataSet releases
     * the resources of its query when closed.
     */
    @Override
    public void close() {
    }

    /** A join being built: on(left, right), select(left fields, right fields), finish(). */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private final JoinType type;
        private String leftKey;
        private String rightKey;
        private String[] leftFields;
        private String[] rightFields;

        JoinDataSet(DataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        public JoinDataSet on(String leftKey, String rightKey) {
            this.leftKey = leftKey;
            this.rightKey = rightKey;
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        /** A LEFT join keeps a left row with no match, its right fields null. */
        public DataSet finish() {
            List<Map<String, Object>> joined = new ArrayList<>();
            for (Row l : left.rows) {
                boolean matched = false;
                for (Row r : right.rows) {
                    if (l.get(leftKey) != null && InMemoryStore.compare(l.get(leftKey), r.get(rightKey)) == 0) {
                        joined.add(combine(l, r));
                        matched = true;
                    }
                }
                if (!matched && type == JoinType.LEFT) {
                    joined.add(combine(l, null));
                }
            }
            return new DataSet(joined);
        }

        private Map<String, Object> combine(Row l, Row r) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : leftFields) {
                values.put(field.toLowerCase(), l.get(field));
            }
            for (String field : rightFields) {
                values.put(field.toLowerCase(), r == null ? null : r.get(field));
            }
            return values;
        }
    }
}
