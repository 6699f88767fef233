// Stand-in for the platform's button: a control that is clicked.
package kd.bos.form.control;

public class Button extends Control {
}
