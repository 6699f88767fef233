// Stand-in for the platform's confirm box types (recorded only).
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
