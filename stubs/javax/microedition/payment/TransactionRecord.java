/*
 * Stand-in for the device's JSR-229 payment module (a billing service that no registry
 * serves): one finished transaction, as the module reports and keeps it.
 */
package javax.microedition.payment;

public interface TransactionRecord {

    int getState();

    int getFeatureID();

    long getFinishedTimestamp();
}
