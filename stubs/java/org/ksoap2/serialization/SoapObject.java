// Stand-in for ksoap2's SoapObject (ksoap2 is not served here): a named element whose
// properties are plain values (Strings) or nested SoapObjects, in order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	public SoapObject addProperty(String name, Object value) {
		// ksoap2's addProperty(name, value) also records a type taken from the value's class; the
		// PropertyInfo built here holds only the name and the value.
		PropertyInfo info = new PropertyInfo();
		info.setName(name);
		info.setValue(value);
		return addProperty(info);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	public Object getProperty(String name) {
		for (PropertyInfo info : properties) {
			if (info.name.equals(name)) {
				return info.value;
			}
		}
		throw new RuntimeException("illegal property: " + name);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append("{");
		for (PropertyInfo info : properties) {
			sb.append(info.name).append("=").append(info.value).append("; ");
		}
		return sb.append("}").toString();
	}
}
