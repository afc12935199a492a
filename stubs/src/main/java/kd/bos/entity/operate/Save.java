// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
