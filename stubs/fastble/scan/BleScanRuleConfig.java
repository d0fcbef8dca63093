package fastble.scan;

import java.util.UUID;

/** Stand-in for FastBle's scan rule: only devices offering one of these services are reported. */
public class BleScanRuleConfig {
    public UUID[] serviceUuids;

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        // The stand-in never connects by itself and scans until cancelScan.
        public Builder setAutoConnect(boolean autoConnect) {
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            return this;
        }

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
