// Stand-in for the kd.bos platform: the type of an entity by its name.
package kd.bos.entity;

import kd.bos.dataentity.entity.DataEntityType;

public class EntityMetadataCache {

    public static DataEntityType getDataEntityType(String entity) {
        return new DataEntityType(entity);
    }
}
