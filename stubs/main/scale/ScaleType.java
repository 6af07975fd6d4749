/*
 * Stand-in for the animation player library's ScaleType: how the animation fills its view.
 */
package scale;

public enum ScaleType {
    FIT_XY
}
