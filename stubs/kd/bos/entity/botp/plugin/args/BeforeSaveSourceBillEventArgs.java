// Stand-in of the host platform's write-back event (kd.bos), not the real platform code.
package kd.bos.entity.botp.plugin.args;

public class BeforeSaveSourceBillEventArgs {
}
