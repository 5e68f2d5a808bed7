// Stands in for the solver library's grouping (constraintlayout-core Grouping): a is findDependents.
package z;

import androidx.constraintlayout.core.widgets.analyzer.Grouping;
import androidx.constraintlayout.core.widgets.analyzer.WidgetGroup;

import java.util.ArrayList;

public final class i_2 {
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static WidgetGroup a(y.d_2 widget, int orientation, ArrayList<o_2> groups, o_2 group) {
        return Grouping.findDependents(widget, orientation, (ArrayList) groups, group);
    }
}
