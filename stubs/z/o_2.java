// Stands in for the solver library's widget group (constraintlayout-core WidgetGroup): a adds.
package z;

import androidx.constraintlayout.core.widgets.analyzer.WidgetGroup;

public class o_2 extends WidgetGroup {
    public o_2(int orientation) {
        super(orientation);
    }

    public final void a(y.d_2 widget) {
        add(widget);
    }
}
