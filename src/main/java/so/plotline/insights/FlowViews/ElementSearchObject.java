package so.plotline.insights.FlowViews;

import org.json.JSONArray;

import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.FlowStep;

/** One anchor looked for by the element search, with the step that waits for it. */
public class ElementSearchObject {
    public String clientElementId;
    public String clientFragmentId;
    public JSONArray marginFilter;
    public ClientElementSelector clientElementSelector;
    public FlowStep step;

    /**
     * The step's fields are copied as they are now. Assigning new values to them on the step later
     * does not change this object.
     */
    public ElementSearchObject(FlowStep step) {
        this.step = step;
        this.clientFragmentId = step.clientFragmentId;
        this.clientElementId = step.clientElementId;
        this.clientElementSelector = step.clientElementSelector;
        this.marginFilter = step.margin;
    }
}
