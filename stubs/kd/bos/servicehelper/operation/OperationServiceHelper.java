// Stand-in of the host platform's operation service (kd.bos): logs the call, keeps the objects it ran on and succeeds.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class OperationServiceHelper {
    public static void executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        Host.log(operation, entity, Arrays.stream(objects).map(DynamicObject::getPkValue).toArray(), option);
        SaveServiceHelper.save(objects);
    }
}
