// Stands in for the UI library's view animator handle; only its type is named here.
package views;

public final class ViewAnimatorHandle {
}
