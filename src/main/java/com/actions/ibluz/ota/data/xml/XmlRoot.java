/*
 * Top-level object that Simple XML builds from a firmwareupdate document; it holds the list of
 * part configurations.
 */
package com.actions.ibluz.ota.data.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * xml解析对象
 */
@Root(name = "firmwareupdate", strict = false)
public class XmlRoot {
    /**
     * Inline, so part elements appear directly under firmwareupdate; because the root is not
     * strict, unknown elements and attributes are skipped rather than rejected.
     */
    @ElementList(inline = true)
    private List<XmlPartConfig> mXmlPartConfigs;

    public XmlRoot(List<XmlPartConfig> xmlPartConfigs) {
        mXmlPartConfigs = xmlPartConfigs;
    }

    public XmlRoot() {

    }

    public List<XmlPartConfig> getXmlPartConfigs() {
        return mXmlPartConfigs;
    }
}
