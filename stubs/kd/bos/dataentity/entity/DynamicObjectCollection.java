// Stand-in for the kd.bos platform: the rows of one entry of a record.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DataEntityType rowType;

    public DynamicObjectCollection(DataEntityType rowType) {
        this.rowType = rowType;
    }

    /**
     * Appends a new empty row and returns it.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    DataEntityType getRowType() {
        return rowType;
    }
}
