// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/** The events the host fires on every plug-in of a page, in the order listed. */
public interface IFormPlugin {
    void setView(IFormView view);

    void initialize();

    void registerListener(EventObject e);

    void preOpenForm(PreOpenFormEventArgs e);

    void afterCreateNewData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void propertyChanged(PropertyChangedArgs e);

    void customEvent(CustomEventArgs e);
}
