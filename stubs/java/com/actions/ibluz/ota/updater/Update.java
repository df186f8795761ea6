package com.actions.ibluz.ota.updater;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Actions OTA SDK's firmware update (not served by any registry). It reads a
 * firmware file of the stand-in's own format, big-endian as DataOutputStream writes it: the
 * ASCII magic "LPFW", the file version and the module number (each writeUTF), the part count
 * (one byte), then per part its partition id (one byte), file name (writeUTF), size (int) and
 * that many bytes of data. Every part must fit the partition config.
 */
public class Update {
    final String fileVersion;
    final String moduleNum;
    final List<Part> parts;
    final OnUpdateListener listener;

    private Update(String fileVersion, String moduleNum, List<Part> parts, OnUpdateListener listener) {
        this.fileVersion = fileVersion;
        this.moduleNum = moduleNum;
        this.parts = parts;
        this.listener = listener;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public String getModuleNum() {
        return moduleNum;
    }

    static class Part {
        final int id;
        final String name;
        final byte[] data;

        Part(int id, String name, byte[] data) {
            this.id = id;
            this.name = name;
            this.data = data;
        }
    }

    public static class Builder {
        private String firmware;
        private OnUpdateListener listener;
        private UpdatePartConfig partConfig;

        public Builder addFirmware(String path) {
            firmware = path;
            return this;
        }

        public Builder listener(OnUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder partConfig(UpdatePartConfig config) {
            partConfig = config;
            return this;
        }

        public Update build() throws IOException {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(firmware)));
            try {
                byte[] magic = new byte[4];
                in.readFully(magic);
                if (!"LPFW".equals(new String(magic, "US-ASCII"))) {
                    throw new IOException("not a firmware file: " + firmware);
                }
                String fileVersion = in.readUTF();
                String moduleNum = in.readUTF();
                List<Part> parts = new ArrayList<>();
                for (int count = in.readUnsignedByte(); count > 0; count--) {
                    int id = in.readUnsignedByte();
                    String name = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (partConfig != null && !partConfig.isValidFilePart(id, data.length, name)) {
                        throw new IllegalArgumentException("part " + id + " (" + name + ", " + data.length
                                + " bytes) does not fit the partition config");
                    }
                    parts.add(new Part(id, name, data));
                }
                return new Update(fileVersion, moduleNum, parts, listener);
            } finally {
                in.close();
            }
        }
    }
}
