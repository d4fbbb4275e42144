// Stand-in of the host platform's data model (kd.bos); kd.bos.host.DataModel implements it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    int insertEntryRow(String entry, int parentRow);

    void deleteEntryRow(String entry, int row);

    void deleteEntryData(String entry);

    void updateEntryCache(DynamicObjectCollection rows);

    void beginInit();

    void endInit();
}
