// Stand-in of the host platform's import event (kd.bos), not the real platform code.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

public class ImportDataEventArgs {
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public void setCancelMessages(int row, int column, List<String> messages) {
        cancelMessages.addAll(messages);
    }
}
