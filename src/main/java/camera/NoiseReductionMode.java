package camera;

/**
 * The noise reduction modes a camera request can ask for.
 */
public enum NoiseReductionMode {
    off,
    fast,
    highQuality,
    minimal,
    zeroShutterLag
}
