/*
 * Records the name of each form event the host calls on this plug-in into one static list, so
 * tests can check the order of the calls. A property change is recorded with the field name and
 * its old and new display values, taken from the first entry of the change set.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/** A test plug-in that notes each event the host fires on it. */
public class EventRecorder extends AbstractFormPlugin {
    /**
     * Static and shared by every instance, so a test clears it before the calls it checks and
     * reads it afterwards.
     */
    static final List<String> EVENTS = new ArrayList<>();

    public void initialize() {
        EVENTS.add("initialize");
    }

    public void registerListener(EventObject e) {
        EVENTS.add("registerListener");
        // Registers btnok, so a click on btnok reaches click and is recorded there.
        addClickListeners("btnok");
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        EVENTS.add("preOpenForm");
    }

    public void afterCreateNewData(EventObject e) {
        EVENTS.add("afterCreateNewData");
        // Setting amount between beginInit and endInit raises no propertyChanged, so RuntimeTest
        // sees 5 only as the old value of its first change.
        getModel().beginInit();
        getModel().setValue("amount", 5);
        getModel().endInit();
    }

    public void beforeBindData(EventObject e) {
        EVENTS.add("beforeBindData");
    }

    public void afterBindData(EventObject e) {
        EVENTS.add("afterBindData");
    }

    public void propertyChanged(PropertyChangedArgs e) {
        EVENTS.add("propertyChanged " + e.getProperty().getName() + " " + Page.display(e.getChangeSet()[0].getOldValue())
                + "->" + Page.display(e.getChangeSet()[0].getNewValue()));
    }

    public void click(EventObject e) {
        EVENTS.add("click");
    }
}
