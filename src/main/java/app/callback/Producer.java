/*
 * Declares a contract for producing an object from a nested Supplier callback.
 */
package app.callback;

public interface Producer {
    interface Supplier {
        Object get();
    }

    Object produce(Supplier supplier);
}
