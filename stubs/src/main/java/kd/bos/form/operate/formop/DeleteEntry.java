// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
}
