/*
 * Stand-in for the animation player library's VapConfig: the configuration of one animation.
 */
package view;

public class VapConfig {
}
