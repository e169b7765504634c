package com.adventnet.tools.update;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the UpdateManager's XmlParser. It reads the stand-in's own inf.xml format:
 * <pre>
 * &lt;Patch version="1.0"&gt;
 *   &lt;Context name="NoContext"&gt;
 *     &lt;PreInstall class="com/zoho/tools/update/installer/JarsPreInvoke.class"&gt;
 *       &lt;Property name="load.jarFolders.after.upgrade" value="lib/os-utils"/&gt;
 *     &lt;/PreInstall&gt;
 *     &lt;PostInstall class="..."/&gt;
 *   &lt;/Context&gt;
 * &lt;/Patch&gt;
 * </pre>
 */
public class XmlParser {

    private final XmlData xmlData;

    public XmlParser(String infXmlPath) {
        try (InputStream in = new FileInputStream(infXmlPath)) {
            xmlData = parse(in);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public XmlParser(InputStream in) {
        xmlData = parse(in);
    }

    public XmlData getXmlData() {
        return xmlData;
    }

    private static XmlData parse(InputStream in) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            XmlData data = new XmlData(doc.getDocumentElement().getAttribute("version"));
            NodeList contexts = doc.getElementsByTagName("Context");
            for (int i = 0; i < contexts.getLength(); i++) {
                Element context = (Element) contexts.item(i);
                UpdateData updateData = new UpdateData();
                NodeList classes = context.getChildNodes();
                for (int j = 0; j < classes.getLength(); j++) {
                    if (!(classes.item(j) instanceof Element)) {
                        continue;
                    }
                    Element clazz = (Element) classes.item(j);
                    Properties props = new Properties();
                    NodeList properties = clazz.getElementsByTagName("Property");
                    for (int k = 0; k < properties.getLength(); k++) {
                        Element property = (Element) properties.item(k);
                        props.setProperty(property.getAttribute("name"), property.getAttribute("value"));
                    }
                    if (clazz.getTagName().equals("PreInstall")) {
                        updateData.addPreInstall(clazz.getAttribute("class"), props);
                    } else if (clazz.getTagName().equals("PostInstall")) {
                        updateData.addPostInstall(clazz.getAttribute("class"), props);
                    }
                }
                data.getContextTable().put(context.getAttribute("name"), updateData);
            }
            return data;
        } catch (Exception e) {
            throw new IllegalArgumentException("inf.xml cannot be read: " + e.getMessage(), e);
        }
    }
}
