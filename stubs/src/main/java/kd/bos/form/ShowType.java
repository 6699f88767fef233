// Stand-in for the platform's show type: how a shown form opens (recorded only).
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
