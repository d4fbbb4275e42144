// Stand-in of the host platform's form view (kd.bos); kd.bos.host.FormView implements it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    Map<String, String> getPageCache();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, Object type);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void returnDataToParent(Object data);

    void close();
}
