/*
 * Stand-in for the device's JSR-229 payment module (a billing service that no registry
 * serves). It charges nothing and always answers unpaid: every process() ends in state 1
 * (failed). No setting, property or start makes it pay.
 */
package javax.microedition.payment;

import java.util.Vector;

public class TransactionModule {

    private static final int FAILED = 1;

    private TransactionListener listener;
    private final Vector records = new Vector();   // newest first

    public TransactionModule(Object object) {
    }

    public void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    // Ends the request unpaid, keeps its record and hands it to the listener.
    public void process(final int featureID, String featureTitle, String featureDescription, byte[] payload) {
        final long finished = System.currentTimeMillis();
        TransactionRecord record = new TransactionRecord() {
            public int getState() { return FAILED; }
            public int getFeatureID() { return featureID; }
            public long getFinishedTimestamp() { return finished; }
        };
        records.insertElementAt(record, 0);
        listener.processed(record);
    }

    // At most max of the kept records, newest first.
    public TransactionRecord[] getPastTransactions(int max) {
        TransactionRecord[] past = new TransactionRecord[Math.min(max, records.size())];
        for (int i = 0; i < past.length; i++) {
            past[i] = (TransactionRecord) records.elementAt(i);
        }
        return past;
    }
}
