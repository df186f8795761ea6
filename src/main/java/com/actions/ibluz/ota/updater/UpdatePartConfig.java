/*
 * Loads the partition table from an XML stream or file, or wraps a ready list of part configs, and
 * then answers checks on OTA upgrade files against it. Each query scans the list in order, and
 * each lookup by id goes through findPartConfig, so the first part with a given id wins.
 * isValidFilePart chains three checks: the id lies in 1 to 15 and is listed, the file fits the
 * configured size, and the file type matches the type of one of that part's sub file names. The
 * other getters fall back to defaults when an id is not listed: 0 for max size, true for backup,
 * an empty list for file names.
 */
package com.actions.ibluz.ota.updater;

import android.util.Log;

import com.actions.ibluz.ota.data.xml.XmlPartConfig;
import com.actions.ibluz.ota.data.xml.XmlPartSub;
import com.actions.ibluz.ota.data.xml.XmlRoot;

import util.FileNameUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.core.Persister;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析分区配置文件，对OTA升级文件进行验证
 */
public class UpdatePartConfig {
    /**
     * Set once by a constructor and never replaced; every query reads its part list.
     */
    private XmlRoot xmlRoot;

    public UpdatePartConfig(InputStream inputStream) throws Exception {
        // Persister.read throws if the XML does not match the annotated classes, so a half-built
        // object is never returned.
        xmlRoot = new Persister().read(XmlRoot.class, inputStream);
    }

    public UpdatePartConfig(File file) throws Exception {
        xmlRoot = new Persister().read(XmlRoot.class, file);
    }

    public UpdatePartConfig(List<XmlPartConfig> xmlList) {
        xmlRoot = new XmlRoot(xmlList);
    }

    /**
     * 检查分区是否有效
     */
    public boolean isValidFilePartId(int partId) {
        // Accepts ids 1 through 15 only (0x10 is excluded); an id in range must also appear in the
        // config. For example, 16 is rejected before any lookup.
        if (partId > 0 && partId < 0x10) {
            for (XmlPartConfig xmlPartConfig : xmlRoot.getXmlPartConfigs()) {
                if (xmlPartConfig.getId() == partId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 检查该分区是否包含该文件
     */
    public boolean isValidFilePartFileName(int partId, String fileName) {
        if (partId > 0 && partId < 0x10) {
            // Compares only the file type that FileNameUtils derives from the name, ignoring case,
            // against the distinct types of this part's sub names; a part with no subs matches
            // nothing.
            for (String typeName : getPartValidFileTypes(partId)) {
                if (typeName.equalsIgnoreCase(FileNameUtils.getFileType(fileName))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 检查分区大小
     */
    public boolean isValidFilePartSize(int id, int partSize) {
        boolean isValid = false;
        if (findPartConfig(id) != null) {
            // A file exactly as large as the configured size fits. An unparsable size throws
            // NumberFormatException.
            isValid = findPartConfig(id).getXmlPartParam().getSize() >= partSize;
        }
        return isValid;
    }

    /**
     * 是否是正确的 ota 分区
     */
    public boolean isValidFilePart(int partId, int partSize, String fileName) {
        Log.d("UpdatePartConfig", "isValidFilePart() called with: partId = [" + partId + "], size = [" + partSize + "], fileName = [" + fileName + "]");
        // The && chain stops at the first failure, so the size is only read for an id that passed
        // the range and presence check.
        return isValidFilePartId(partId) && isValidFilePartSize(partId, partSize) && isValidFilePartFileName(partId, fileName);
    }

    /**
     * get max size of specified partition
     */
    public int getPartMaxSize(int id) {
        // An unknown id gives 0, so a caller using this as a limit rejects any file of positive
        // size.
        return findPartConfig(id) != null
                ? findPartConfig(id).getXmlPartParam().getSize()
                : 0;
    }

    /**
     * does this partition need to backup before update?
     */
    public boolean getPartNeedBackUp(int id) {
        return findPartConfig(id) != null
                ? findPartConfig(id).getXmlPartParam().needBackUp()
                : true;
    }

    /**
     * get data file name of specified partition
     */
    public List<String> getPartFileNames(int id) {
        List<String> returnList = new ArrayList<String>();
        // Both the part and its sub list may be missing; either way the result is an empty,
        // modifiable list.
        if (findPartConfig(id) != null && findPartConfig(id).getXmlPartSubs() != null) {
            for (XmlPartSub xmlPartSub : findPartConfig(id).getXmlPartSubs()) {
                returnList.add(xmlPartSub.getName());
            }
        }
        return returnList;
    }

    /**
     * 可升级的文件类型
     */
    public List<String> getAllValidFileTypes() {
        // The HashSet removes duplicate types shared by several parts, so the returned list has no
        // fixed order.
        Set<String> typeSet = new HashSet<>();
        // Only parts whose ids fall in 1 to 15 contribute types.
        for (int partId : getValidPartIds()) {
            if (findPartConfig(partId) == null || findPartConfig(partId).getXmlPartSubs() == null) {
                continue;
            }
            for (XmlPartSub xmlPartSub : findPartConfig(partId).getXmlPartSubs()) {
                typeSet.add(FileNameUtils.getFileType(xmlPartSub.getName()));
            }
        }
        return new ArrayList<>(typeSet);
    }

    protected List<String> getPartValidFileTypes(int id) {
        Set<String> typeSet = new HashSet<>();
        if (findPartConfig(id) == null || findPartConfig(id).getXmlPartSubs() == null) {
            return new ArrayList<>(typeSet);
        }
        for (XmlPartSub xmlPartSub : findPartConfig(id).getXmlPartSubs()) {
            typeSet.add(FileNameUtils.getFileType(xmlPartSub.getName()));
        }
        return new ArrayList<>(typeSet);
    }

    /**
     * A linear scan that returns the first match and null when no part has the id; callers call it
     * more than once instead of keeping the result.
     */
    private XmlPartConfig findPartConfig(int id) {
        for (XmlPartConfig xmlPartConfig : xmlRoot.getXmlPartConfigs()) {
            if (xmlPartConfig.getId() == id) {
                return xmlPartConfig;
            }
        }
        return null;
    }

    /**
     * 根据Id获取描述
     */
    public String getPartDescriptionById(int id) {
        // Returns null when no part has the id, and the first match when ids repeat.
        for (XmlPartConfig xmlPartConfig : xmlRoot.getXmlPartConfigs()) {
            if (xmlPartConfig.getId() == id) {
                return xmlPartConfig.getDescription();
            }
        }
        return null;
    }

    /**
     * Keeps config order; a repeated id in the XML appears once for each part that carries it.
     */
    public List<Integer> getValidPartIds() {
        List<Integer> res = new ArrayList<Integer>();
        for (XmlPartConfig xmlPartConfig : xmlRoot.getXmlPartConfigs()) {
            if (isValidFilePartId(xmlPartConfig.getId())) {
                res.add(xmlPartConfig.getId());
            }
        }
        return res;
    }

}
