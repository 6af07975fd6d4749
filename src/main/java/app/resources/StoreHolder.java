package app.resources;

import store.Store;

/**
 * The {@link StoreHolder} lazily creates and holds a single {@link Store} instance.
 */
public class StoreHolder {
    /**
     * Created eagerly when the class loads, and the private constructor makes this the only
     * holder.
     */
    public final static StoreHolder instance = new StoreHolder();

    private Store store;

    /**
     * Creates the Store on the first call and returns that same object on every later call;
     * nothing here resets it.
     */
    public Store getStore() {
        if (store == null) {
            store = new Store();
        }
        return store;
    }

    private StoreHolder() {
    }
}
