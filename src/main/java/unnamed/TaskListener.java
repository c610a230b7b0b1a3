package unnamed;

/**
 * Callback interface notified with a component.
 */
public interface TaskListener {
	/**
	 * Called with a component.
	 */
	void onEvent(BaseComponent menuObject);

	/**
	 * Called with a component and an extra value.
	 */
	void onEventValue(BaseComponent menuObject, int value);
}
