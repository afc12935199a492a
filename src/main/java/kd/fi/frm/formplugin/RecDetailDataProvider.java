/*
 * Adds nothing to the default list data provider; it inherits all behaviour.
 */
package kd.fi.frm.formplugin;

import kd.bos.mvc.list.ListDataProvider;

public class RecDetailDataProvider extends ListDataProvider {

}
