// Stand-in for the platform's data model of a form: the data entity, its entries and the change events.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Declares only part of the platform's IDataModel; for example, it has no deleteEntryRow or
 * addDataModelListener.
 */
public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    int createNewEntryRow(String entry);

    int insertEntryRow(String entry, int row);

    int[] batchInsertEntryRow(String entry, int row, int count);

    int[] batchCreateNewEntryRow(String entry, int count);

    int[] batchCreateNewEntryRow(String entry, TableValueSetter values);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryData(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();
}
