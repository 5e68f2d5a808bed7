// Stands in for the solver library's helper interface (constraintlayout-core Helper): a is
// updateConstraints.
package y;

public interface h_2 {
    void a();
}
