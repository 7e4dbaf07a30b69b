// Stand-in for outside code: the Hadoop-style properties of a client-config zip archive.
package com.wellerix.cmf.cdhclient;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HadoopConfiguration {
  private final Map<String, String> properties = Maps.newHashMap();

  /**
   * Reads every XML file of the archive as {@code <configuration><property><name/><value/>...}.
   */
  public HadoopConfiguration(byte[] confArchive) throws IOException {
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(confArchive))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (!entry.getName().endsWith(".xml")) {
          continue;
        }
        NodeList props = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(IOUtils.toByteArray(zip)))
            .getElementsByTagName("property");
        for (int i = 0; i < props.getLength(); i++) {
          Element prop = (Element) props.item(i);
          properties.put(text(prop, "name"), text(prop, "value"));
        }
      }
    } catch (ParserConfigurationException | SAXException e) {
      throw new IOException("Unreadable client configuration", e);
    }
  }

  private static String text(Element prop, String tag) {
    NodeList nodes = prop.getElementsByTagName(tag);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
  }

  /** Returns the property's value, or null. */
  public String get(String name) {
    return properties.get(name);
  }
}
