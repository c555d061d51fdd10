/*
 * Parses saved XML back into Record objects and reads one integer setting with a DOM parser. For
 * each Record element, child elements are matched by tag name and copied into the record. An
 * element without text makes getFirstChild return null, and the caught exception stores a fallback
 * value instead. A failure outside those fields is printed and returns the records collected so
 * far, which is an empty list when the document itself cannot be parsed.
 */
package com.teldaRix.History;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadXML {

	public static List<Record> ReadoutXML(FileInputStream inputStream) {
		List<Record> records = new ArrayList<Record>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(inputStream);

			Element root = dom.getDocumentElement();
			// Searches all descendants, so Record elements at any depth are read.
			NodeList items = root.getElementsByTagName("Record");

			for (int i = 0; i < items.getLength(); i++) {
				Record rec = new Record();
				Element recnode = (Element) items.item(i);
				NodeList recpros = recnode.getChildNodes();
				for (int j = 0; j < recpros.getLength(); j++) {
					Node recpro = recpros.item(j);
					// Skips whitespace text nodes and other non-element children.
					if (recpro.getNodeType() == Node.ELEMENT_NODE) {
						Element rpro = (Element) recpro;
						if ("Address".equals(rpro.getNodeName())) {
							try {
								rec.setAd(rpro.getFirstChild().getNodeValue());
							}catch (Exception e) {
								// An empty field becomes "", except MaxChannel and CurrentChannel,
								// which use their own defaults below.
								rec.setAd("");
							}
						} else if ("Port".equals(rpro.getNodeName())) {
							try {
								rec.setPt(rpro.getFirstChild().getNodeValue());
							}catch (Exception e) {
								rec.setPt("");
							}
						} else if ("ShowName".equals(rpro.getNodeName())) {
							try {
								rec.setSn(rpro.getFirstChild().getNodeValue());
							}catch (Exception e) {
								rec.setSn("");
							}
						} else if ("UserName".equals(rpro.getNodeName())) {
							try {
								rec.SetUn(rpro.getFirstChild().getNodeValue());
							}catch (Exception e) {
								rec.SetUn("");
							}
						} else if ("Password".equals(rpro.getNodeName())) {
							try {
								rec.setPw(rpro.getFirstChild().getNodeValue());
							}catch (Exception e) {
								rec.setPw("");
							}
						} else if ("MaxChannel".equals(rpro.getNodeName())) {
							try {
								rec.setMC(rpro.getFirstChild().getNodeValue());
							}catch (Exception e) {
								// An empty MaxChannel means 16 here, unlike the 4 a new Record
								// starts with.
								rec.setMC("16");
							}
						} else if ("CurrentChannel".equals(rpro.getNodeName())) {
							try {
								rec.setCurrentC(rpro.getFirstChild()
										.getNodeValue());
							} catch (Exception e) {
								rec.setCurrentC("0");
							}
						} else if ("Channels".equals(rpro.getNodeName())) {
							NodeList chan = rpro.getChildNodes();
							// Each Channel appends one name in document order, so index j matches
							// channel j used by the adapters; an empty Channel still appends "" to
							// keep later names in place.
							for (int j2 = 0; j2 < chan.getLength(); j2++) {
								Node recch = chan.item(j2);
								if ("Channel".equals(recch.getNodeName())){
									try {
										rec.setChannels(recch
											.getFirstChild()
											.getNodeValue());
									} catch (Exception e) {
										rec.setChannels("");
									}
								}
							}

						}
					}
				}
				// A record is added even when none of its children matched, keeping the
				// constructor defaults.
				records.add(rec);
			}
			return records;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// closed on every path, also for a file that fails to parse, such as the empty one made
			// at first start
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
		return records;
	}
	
	public static int ReadLocalConfig(FileInputStream inputStream) {
		// Default ptzStep used when the element is absent or unreadable.
		int config = 5;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(inputStream);

			// LocalConfig is the root element itself, which the root's own search would skip.
			NodeList items = dom.getElementsByTagName("LocalConfig");

			for (int i = 0; i < items.getLength(); i++) {
				Element recnode = (Element) items.item(i);
				NodeList recpros = recnode.getChildNodes();
				for (int j = 0; j < recpros.getLength(); j++) {
					Node recpro = recpros.item(j);
					if (recpro.getNodeType() == Node.ELEMENT_NODE) {
						Element rpro = (Element) recpro;
						if ("ptzStep".equals(rpro.getNodeName())) {
							// Each ptzStep resets to 5 before parsing, so with several the last
							// one wins, and a non-numeric value returns 5 at once.
							config = 5;
							try {
								config = Integer.parseInt(rpro.getFirstChild().getNodeValue());
							}catch (Exception e) {
								return config;
							}
						}
					}
				}
			}
			return config;
		} catch (Exception e) {
			
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
		// Reached only when parsing or reading throws.
		return 5;
	}
}
