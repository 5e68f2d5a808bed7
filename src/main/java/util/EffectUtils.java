/*
 * Static helpers that turn small integer codes into Android view visibility changes, Paint joins,
 * booleans and readable names. The class also has string-building and logging shortcuts, integer
 * arithmetic one-liners, and fixed single-element iterators of a coroutine exception handler and a
 * main dispatcher factory. setVisibilityState, visibilityToState, getEffectiveState and
 * stateToString share the same 1-to-4 state numbering. Decoders for invalid codes throw
 * NullPointerException through throw null, while name lookups return the literal string "null" for
 * codes they do not know.
 */
package util;

import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oplus.nas.data.datascore.DataScoreConfig;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

public final class EffectUtils {
    public static final EffectUtils instance = new EffectUtils();

    // States: 1 removed, 2 visible, 3 gone, 4 invisible; 0 is not a valid state.
    public static final void setVisibilityState(int state, View view) {
        // Code 0 fails with NullPointerException before the view is touched.
        if (state == 0) {
            throw null;
        }
        // The code is shifted to a zero-based index. For example, state 3 gives index 2, which
        // sets the view to GONE.
        int index = state - 1;
        if (index == 0) {
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            // A view with no parent is left alone, so removing it a second time does nothing.
            if (viewGroup != null) {
                // The message is built only when FragmentManager verbose logging is on, so
                // ordinary calls skip the string work.
                if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("SpecialEffectsController: Removing view ");
                    sb.append(view);
                    sb.append(" from container ");
                    sb.append(viewGroup);
                    Log.v("FragmentManager", sb.toString());
                }
                viewGroup.removeView(view);
                return;
            }
            return;
        }
        if (index == 1) {
            if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                StringBuilder sb = new StringBuilder();
                sb.append("SpecialEffectsController: Setting view ");
                sb.append(view);
                sb.append(" to VISIBLE");
                Log.v("FragmentManager", sb.toString());
            }
            view.setVisibility(View.VISIBLE);
            return;
        }
        if (index == 2) {
            if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                StringBuilder sb = new StringBuilder();
                sb.append("SpecialEffectsController: Setting view ");
                sb.append(view);
                sb.append(" to GONE");
                Log.v("FragmentManager", sb.toString());
            }
            view.setVisibility(View.GONE);
            return;
        }
        // Codes above 4, and negative codes, fall through here without changing the view.
        if (index != 3) {
            return;
        }
        if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
            StringBuilder sb = new StringBuilder();
            sb.append("SpecialEffectsController: Setting view ");
            sb.append(view);
            sb.append(" to INVISIBLE");
            Log.v("FragmentManager", sb.toString());
        }
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * This reverses setVisibilityState's mapping: VISIBLE gives 2, GONE gives 3 and INVISIBLE
     * gives 4. Any other value throws IllegalArgumentException, for example "Unknown visibility
     * 5".
     */
    public static int visibilityToState(int visibility) {
        if (visibility == View.VISIBLE) {
            return 2;
        }
        if (visibility != View.INVISIBLE) {
            if (visibility == View.GONE) {
                return 3;
            }
            throw new IllegalArgumentException(concatWithInt("Unknown visibility ", visibility));
        }
        return 4;
    }

    // A fully transparent visible view counts as invisible.
    public static int getEffectiveState(View view) {
        // For example, a VISIBLE view with alpha 0 gives 4. A GONE view with alpha 0 still gives
        // 3, because the alpha test applies only to visible views.
        return (view.getAlpha() == 0.0f && view.getVisibility() == View.VISIBLE) ? 4 : visibilityToState(view.getVisibility());
    }

    public static final Paint.Join toPaintJoin(int join) {
        // Code 0 throws NullPointerException. Codes 1, 2 and 3 give MITER, ROUND and BEVEL, and
        // any other code returns null.
        if (join == 0) {
            throw null;
        }
        int index = join - 1;
        if (index == 0) {
            return Paint.Join.MITER;
        }
        if (index == 1) {
            return Paint.Join.ROUND;
        }
        if (index != 2) {
            return null;
        }
        return Paint.Join.BEVEL;
    }

    /**
     * The default comes first here but second in getIntParam, so the arguments are reordered when
     * passed on.
     */
    public static int getConfigInt(int defaultValue, DataScoreConfig dataScoreConfig, String key) {
        return dataScoreConfig.getIntParam(key, defaultValue);
    }

    /**
     * The label goes after a leading space, and the returned string holds everything already in
     * the builder too.
     */
    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return sb.toString();
    }

    /**
     * The builder keeps the appended text, so the same builder can be reused for more output
     * afterward.
     */
    public static String appendExceptionMessage(Exception e, StringBuilder sb) {
        sb.append(e.getMessage());
        return sb.toString();
    }

    public static String concatWithInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * These builder helpers change the builder they are given and return its whole contents, not
     * just the new part.
     */
    public static String appendIntAndString(StringBuilder sb, int value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    public static StringBuilder newBuilderWith(String text) {
        return new StringBuilder().append(text);
    }

    /**
     * The newBuilderWith helpers return the builder itself, not a string, so callers can keep
     * appending.
     */
    public static StringBuilder newBuilderWithIntAndString(String prefix, int value, String suffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(value);
        sb.append(suffix);
        return sb;
    }

    public static StringBuilder newBuilderWithTwoStrings(String first, String second) {
        StringBuilder sb = new StringBuilder();
        sb.append(first);
        sb.append(second);
        return sb;
    }

    public static StringBuilder newBuilderWithThreeStrings(String first, String second, String third) {
        StringBuilder sb = new StringBuilder();
        sb.append(first);
        sb.append(second);
        sb.append(third);
        return sb;
    }

    /**
     * The caller's builder is changed in place before its contents are sent to
     * VirtualDataUtils.logError under the given tag.
     */
    public static void logExceptionMessage(Exception e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        VirtualDataUtils.logError(tag, sb.toString());
    }

    /**
     * The integer is appended straight after the prefix with no separator, so "count" and 5 log as
     * "count5".
     */
    public static void logConcatenated(String prefix, int value, String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(value);
        VirtualDataUtils.logDebug(tag, sb.toString());
    }

    public static String stateToString(int state) {
        // The codes match the setVisibilityState numbering. Unknown codes give the four-letter
        // text "null", not a null reference.
        return state == 1 ? "REMOVED" : state == 2 ? "VISIBLE" : state == 3 ? "GONE" : state == 4 ? "INVISIBLE" : "null";
    }

    public static String syntaxName(int syntax) {
        // Codes 1 to 3 are the only ones with names. Every other code gives the text "null".
        return syntax == 1 ? "unknown" : syntax == 2 ? "proto2" : syntax == 3 ? "proto3" : "null";
    }

    public static String disconnectReasonName(int reason) {
        // Only codes 1 to 15 have names. Any other code, 0 included, gives the text "null".
        return reason == 1 ? "DATA_DISCONNECT_REASON_SUCC" : reason == 2 ? "DATA_DISCONNECT_REASON_CTRL_LOST" : reason == 3 ? "DATA_DISCONNECT_REASON_PHONE_WIFI_CLOSE" : reason == 4 ? "DATA_DISCONNECT_REASON_PHONE_WIFI_AP_ON" : reason == 5 ? "DATA_DISCONNECT_REASON_PHONE_DATA_SHARE_OFF" : reason == 6 ? "DATA_DISCONNECT_REASON_PHONE_CELLULAR_CFG_OFF" : reason == 7 ? "DATA_DISCONNECT_REASON_PHONE_AIR_PLANE_ON" : reason == 8 ? "DATA_DISCONNECT_REASON_PAD_WIFI_CLOSE" : reason == 9 ? "DATA_DISCONNECT_REASON_PAD_WIFI_AP_ON" : reason == 10 ? "DATA_DISCONNECT_REASON_PAD_DATA_SHARE_OFF" : reason == 11 ? "DATA_DISCONNECT_REASON_PAD_CELLULAR_CFG_OFF" : reason == 12 ? "DATA_DISCONNECT_REASON_PAD_AIR_PLANE_ON" : reason == 13 ? "DATA_DISCONNECT_REASON_PAD_CELLULAR_RELEASE" : reason == 14 ? "DATA_DISCONNECT_REASON_DATA_CHANNEL_LOST" : reason == 15 ? "DATA_DISCONNECT_REASON_ENABLE_P2P_PREEMPTED" : "null";
    }

    public static String setOperationName(int operation) {
        // Codes 1 to 5 are named, and anything else gives the text "null".
        return operation == 1 ? "MERGE" : operation == 2 ? "ADD" : operation == 3 ? "SUBTRACT" : operation == 4 ? "INTERSECT" : operation == 5 ? "EXCLUDE_INTERSECTIONS" : "null";
    }

    public static String jsonTokenName(int token) {
        // Codes 1 to 10 are named in order, and anything else gives the text "null".
        return token == 1 ? "BEGIN_ARRAY" : token == 2 ? "END_ARRAY" : token == 3 ? "BEGIN_OBJECT" : token == 4 ? "END_OBJECT" : token == 5 ? "NAME" : token == 6 ? "STRING" : token == 7 ? "NUMBER" : token == 8 ? "BOOLEAN" : token == 9 ? "NULL" : token == 10 ? "END_DOCUMENT" : "null";
    }

    /**
     * Codes 2 and 3 decode to true, and codes 1 and 4 decode to false. Any other value throws
     * NullPointerException.
     */
    public static boolean decodeBoolean(int value) {
        if (value == 1) {
            return false;
        }
        if (value == 2) {
            return true;
        }
        if (value == 3) {
            return true;
        }
        if (value == 4) {
            return false;
        }
        throw null;
    }

    /**
     * Returns 1 or 2 unchanged, and rejects every other value with NullPointerException.
     */
    public static int normalizeMode(int mode) {
        if (mode == 1) {
            return 1;
        }
        if (mode == 2) {
            return 2;
        }
        throw null;
    }

    public static int scaleAndOffset(int value, int scale, int offset, int factor) {
        // For example, value 2, scale 3, offset 4 and factor 5 give 5 * (6 + 4) = 50. Overflow
        // wraps silently, as with any Java int arithmetic.
        return factor * ((value * scale) + offset);
    }

    public static int computeRemainder(int first, int second, int third, int divisor, int base) {
        // Integer division truncates. For example, 2 * 3 * 4 = 24 and 24 / 5 = 4, so base 100
        // gives 96. A divisor of 0 throws ArithmeticException.
        return base - ((first * second) * third) / divisor;
    }

    public static int computeOffsetRatio(int first, int second, int factor1, int factor2, int divisor, int base) {
        // For example, first 1, second 2 and factors 3 and 4 give 36, and 36 / 5 = 7, so base 50
        // gives 43.
        return base - (((first + second) * factor1) * factor2) / divisor;
    }

    /**
     * The iterator holds exactly one AndroidExceptionPreHandler. Any Throwable raised while
     * building it is wrapped in ServiceConfigurationError, the error type that
     * java.util.ServiceLoader uses for provider failures.
     */
    public static Iterator loadExceptionHandlers() {
        try {
            return Arrays.asList(new CoroutineExceptionHandler[]{new AndroidExceptionPreHandler()}).iterator();
        } catch (Throwable t) {
            throw new ServiceConfigurationError(t.getMessage(), t);
        }
    }

    /**
     * The iterator holds exactly one AndroidDispatcherFactory, and construction failures are
     * wrapped in ServiceConfigurationError in the same way.
     */
    public static Iterator loadDispatcherFactories() {
        try {
            return Arrays.asList(new MainDispatcherFactory[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable t) {
            throw new ServiceConfigurationError(t.getMessage(), t);
        }
    }

    public static String operationStateName(int state) {
        // Codes 1 to 3 are named, and any other code gives the text "null".
        return state == 1 ? "NONE" : state == 2 ? "ADDING" : state == 3 ? "REMOVING" : "null";
    }
}
