// Stand-in for the platform's message box answers; the runner's `confirm yes|no` gives Yes or No.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
