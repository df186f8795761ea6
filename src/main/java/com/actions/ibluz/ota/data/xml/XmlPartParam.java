package com.actions.ibluz.ota.data.xml;

import org.a.a.a_2;
import org.a.a.o;

@o
public class XmlPartParam {
    @a_2(a = "size")
    private String size;
    @a_2(a = "needbackup")
    private int needBackUp;

    /**
     * Integer.decode reads hex and octal: "0x400" gives 1024, "010" gives 8.
     */
    public int getSize() {
        return Integer.decode(size);
    }

    /**
     * Only the value 1 means true.
     */
    public boolean needBackUp() {
        return needBackUp == 1;
    }

    public XmlPartParam(int needBackUp, String size) {
        this.needBackUp = needBackUp;
        this.size = size;
    }

    public XmlPartParam() {

    }
}
