/*
 * Holds the param element of a part, with its size limit kept as text and a backup flag kept as an
 * int.
 */
package com.actions.ibluz.ota.data.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class XmlPartParam {
    @Attribute(name = "size")
    private String size;
    @Attribute(name = "needbackup")
    private int needBackUp;

    public int getSize() {
        // Integer.decode accepts hex and octal prefixes, so "0x1000" gives 4096 and "010" gives 8;
        // text that is not a number throws NumberFormatException.
        return Integer.decode(size);
    }

    public boolean needBackUp() {
        // Only the value 1 means a backup is needed; 0, 2 or any other value reads as false.
        return needBackUp == 1;
    }

    public XmlPartParam(int needBackUp, String size) {
        this.needBackUp = needBackUp;
        this.size = size;
    }

    public XmlPartParam() {

    }
}
