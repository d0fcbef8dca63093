package fastble.exception;

/** Stand-in for FastBle's BleException: a failed BLE operation and its description. */
public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
