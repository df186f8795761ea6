/*
 * Abstract base of the context entries. Each one owns a Header created empty with the object, so
 * namespace and name stay null until a caller sets them through getHeader.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * One entry of the context that every AVS event carries: a header naming the state, and the
 * payload that each subclass declares. Gson writes the field names as the JSON keys.
 */
public abstract class LPAVSContext {
    private Header header = new Header();

    public Header getHeader() {
        return header;
    }

    public static class Header {
        private String namespace;
        private String name;

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
