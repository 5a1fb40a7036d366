// Stand-in for the kd.bos platform: one parameter of a SQL statement.
package kd.bos.dataentity;

public class SqlParameter {

    private final String name;
    private final int type;
    private final Object value;

    public SqlParameter(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
