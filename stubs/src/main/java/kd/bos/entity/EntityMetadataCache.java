// Stand-in for the platform's metadata cache: entity types built from the metadata files.
package kd.bos.entity;

import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType t = FormMetadata.findEntityType(entityName);
        if (t == null) {
            throw new KDBizException("no metadata for entity " + entityName);
        }
        return t;
    }
}
