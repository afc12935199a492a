// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** The operation that exports an entry grid. */
public class ExportEntry extends FormOperate {
}
