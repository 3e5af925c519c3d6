/*
 * Stand-in for the device's JSR-229 payment module (a billing service that no registry
 * serves): the callback through which the module reports a finished transaction.
 */
package javax.microedition.payment;

public interface TransactionListener {

    void processed(TransactionRecord record);
}
