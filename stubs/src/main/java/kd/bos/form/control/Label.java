// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control;

public class Label extends Control {
}
