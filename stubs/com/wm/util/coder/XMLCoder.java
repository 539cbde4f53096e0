// Small stand-in for the host's XMLCoder: its own simple XML layout, one element per key.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads and writes Values as XML. Each key is an element named after its value's type (string,
 * boolean, integer, record, stringList, recordList) with the key in its name attribute.
 */
public class XMLCoder
{
	public Values readFromFile(File file) throws IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			return decode(in);
		}
	}

	public void writeToFile(File file, Values values) throws IOException
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			encode(out, values);
		}
	}

	public Values decode(InputStream in) throws IOException
	{
		try
		{
			return (Values) read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	public void encode(OutputStream out, Values values) throws IOException
	{
		try
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild(write(document, null, values));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	private static Element write(Document document, String key, Object value)
	{
		String tag = value instanceof IData ? "record" : value instanceof IData[] ? "recordList"
				: value instanceof String[] ? "stringList" : value instanceof Boolean ? "boolean"
				: value instanceof Integer ? "integer" : "string";
		Element element = document.createElement(tag);
		if (key != null)
		{
			element.setAttribute("name", key);
		}
		if (value instanceof IData)
		{
			IDataCursor cursor = ((IData) value).getCursor();
			while (cursor.next())
			{
				element.appendChild(write(document, cursor.getKey(), cursor.getValue()));
			}
		}
		else if (value instanceof Object[])
		{
			for (Object item : (Object[]) value)
			{
				element.appendChild(write(document, null, item));
			}
		}
		else
		{
			element.setTextContent(String.valueOf(value));
		}
		return element;
	}

	private static Object read(Element element)
	{
		List<Element> children = new ArrayList<Element>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				children.add((Element) child);
			}
		}
		switch (element.getTagName())
		{
		case "record":
			Values values = new Values();
			for (Element child : children)
			{
				values.put(child.getAttribute("name"), read(child));
			}
			return values;
		case "recordList":
		case "stringList":
			Object[] items = "recordList".equals(element.getTagName()) ? new IData[children.size()] : new String[children.size()];
			for (int i = 0; i < items.length; i++)
			{
				items[i] = read(children.get(i));
			}
			return items;
		case "boolean":
			return Boolean.valueOf(element.getTextContent());
		case "integer":
			return Integer.valueOf(element.getTextContent());
		default:
			return element.getTextContent();
		}
	}
}
