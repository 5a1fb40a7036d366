// Stand-in for the kd.bos platform: the type of a record, known by its entity name.
package kd.bos.dataentity.entity;

public class DataEntityType {

    private final String name;

    public DataEntityType(String name) {
        this.name = name.toLowerCase();
    }

    public String getName() {
        return name;
    }
}
