// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    /** A column's own filter of the list reads its lookup. */
    public void filterColumnSetFilter(SetFilterEvent e) {
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
    }
}
