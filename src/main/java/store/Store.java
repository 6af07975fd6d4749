package store;

/**
 * The object that StoreHolder creates and holds.
 */
public class Store {
}
