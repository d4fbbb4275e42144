// Stand-in of the host platform's save service (kd.bos): stores the objects in the host's database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Host.store(object.getDynamicObjectType().getName(), object);
        }
    }
}
