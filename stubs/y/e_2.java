// Stands in for the solver library's container widget (constraintlayout-core
// ConstraintWidgetContainer): add makes it the widget's parent.
package y;

public class e_2 extends d_2 {
    public final void add(d_2 widget) {
        widget.V = this;
        widget.setParent(this);
    }
}
