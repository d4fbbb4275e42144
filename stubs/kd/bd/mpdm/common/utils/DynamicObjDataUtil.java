// Replacement for the maker's kd.bd.mpdm module (not its code): model values by type.
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class DynamicObjDataUtil {
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int row) {
        Object value = model.getValue(key, row);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key, int row) {
        Object value = model.getValue(key, row);
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }
}
