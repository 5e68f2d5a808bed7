/*
 * Empty class with no members, holding no state or behavior.
 */
package f3;

public class a_2 {
}
