// Stand-in for the platform's message box button sets (recorded only).
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
