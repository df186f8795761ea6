package com.actions.ibluz.ota.updater;

/**
 * Stand-in for the Actions OTA SDK's firmware update (not served by any registry).
 */
public class Update {
    public String getFileVersion() {
        throw new UnsupportedOperationException("OTA: issue 11");
    }

    public String getModuleNum() {
        throw new UnsupportedOperationException("OTA: issue 11");
    }

    public static class Builder {
        public Builder addFirmware(String path) {
            return this;
        }

        public Builder listener(OnUpdateListener listener) {
            return this;
        }

        public Builder partConfig(UpdatePartConfig config) {
            return this;
        }

        public Update build() {
            throw new UnsupportedOperationException("OTA: issue 11");
        }
    }
}
