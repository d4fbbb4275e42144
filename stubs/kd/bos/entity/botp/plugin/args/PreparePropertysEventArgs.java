// Stand-in of the host platform's write-back event (kd.bos), not the real platform code.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

public class PreparePropertysEventArgs {
    private final Set<String> fieldKeys = new LinkedHashSet<>();

    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
