package com.actions.ibluz.ota.data.xml;

import java.util.List;

import org.a.a.f_2;
import org.a.a.o;

/**
 * xml解析对象
 */
@o(a = "firmwareupdate", b = false)
public class XmlRoot {
    @f_2(b = true)
    private List<XmlPartConfig> mXmlPartConfigs;

    public XmlRoot(List<XmlPartConfig> xmlPartConfigs) {
        mXmlPartConfigs = xmlPartConfigs;
    }

    public XmlRoot() {

    }

    /**
     * Null when never set. Every UpdatePartConfig lookup iterates this list directly, so it must
     * be non-null.
     */
    public List<XmlPartConfig> getXmlPartConfigs() {
        return mXmlPartConfigs;
    }
}
