package app.launch;

/**
 * An action that starts something when launched.
 */
public abstract class LaunchAction {

	public abstract void launch();

}
