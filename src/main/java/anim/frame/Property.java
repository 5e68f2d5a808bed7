package anim.frame;

/** A value a behaviour drives: initialize puts the current value into the state's position. */
public abstract class Property {
    public final String name;
    public final float threshold;

    public Property(String name, float threshold) {
        this.name = name;
        this.threshold = threshold;
    }

    public abstract void initialize(ViewState state);

    public abstract Object getValue(ViewState state);
}
