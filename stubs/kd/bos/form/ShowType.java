// Stand-in of the host platform's show types (kd.bos), not the real platform code.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewTabPage
}
