// Stand-in of the host platform's bill view (kd.bos); kd.bos.host.FormView implements it.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
