// Stand-in for the Eclipse Marketplace client's Unmarshaller (org.eclipse.epp.internal.mpc.core.service.xml), which no
// registry serves; written from its callers in this code base.
package org.eclipse.epp.internal.mpc.core.service.xml;

import java.util.ArrayList;
import java.util.Date;

import org.eclipse.epp.internal.mpc.core.service.Categories;
import org.eclipse.epp.internal.mpc.core.service.Category;
import org.eclipse.epp.internal.mpc.core.service.Ius;
import org.eclipse.epp.internal.mpc.core.service.Marketplace;
import org.eclipse.epp.internal.mpc.core.service.Node;
import org.eclipse.epp.internal.mpc.core.service.Platforms;
import org.eclipse.epp.internal.mpc.core.service.Tags;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads a marketplace document (<marketplace><node id name url>...</node>)
 * into a Marketplace: a node's text children (body, shortdescription, owner, companyname, ...;
 * created and changed in milliseconds), its <ius><iu>, <platforms><platform> and <tags><tag>
 * lists and its <categories><category id name url count/>.
 */
public class Unmarshaller extends DefaultHandler {

	private Marketplace model;
	private Node node;
	private final StringBuilder text = new StringBuilder();

	public Object getModel() {
		return model;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = localName.length() > 0 ? localName : qName;
		text.setLength(0);
		if ("marketplace".equals(name)) {
			model = new Marketplace();
		} else if ("node".equals(name) && model != null) {
			node = new Node();
			node.setId(attributes.getValue("id"));
			node.setName(attributes.getValue("name"));
			node.setUrl(attributes.getValue("url"));
			model.getNode().add(node);
		} else if ("ius".equals(name) && node != null) {
			node.setIus(new Ius());
		} else if ("platforms".equals(name) && node != null) {
			node.setPlatforms(new Platforms());
		} else if ("tags".equals(name) && node != null) {
			node.setTags(new Tags());
		} else if ("categories".equals(name) && node != null) {
			Categories categories = new Categories();
			categories.setCategory(new ArrayList<Category>());
			node.setCategories(categories);
		} else if ("category".equals(name) && node != null && node.getCategories() != null) {
			Category category = new Category();
			category.setId(attributes.getValue("id"));
			category.setName(attributes.getValue("name"));
			category.setUrl(attributes.getValue("url"));
			if (attributes.getValue("count") != null) {
				category.setCount(Integer.valueOf(attributes.getValue("count")));
			}
			node.getCategories().getCategory().add(category);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		String value = text.toString().trim();
		text.setLength(0);
		if (node == null) {
			return;
		}
		if ("node".equals(name)) {
			node = null;
		} else if ("iu".equals(name) && node.getIus() != null) {
			node.getIus().getIu().add(value);
		} else if ("platform".equals(name) && node.getPlatforms() != null) {
			node.getPlatforms().getPlatform().add(value);
		} else if ("tag".equals(name) && node.getTags() != null) {
			node.getTags().getTag().add(value);
		} else if ("shortdescription".equals(name)) {
			node.setShortdescription(value);
		} else if ("type".equals(name)) {
			node.setType(value);
		} else if ("created".equals(name) && value.length() > 0) {
			node.setCreated(new Date(Long.parseLong(value)));
		} else if ("changed".equals(name) && value.length() > 0) {
			node.setChanged(new Date(Long.parseLong(value)));
		} else if ("foundationmember".equals(name) && value.length() > 0) {
			node.setFoundationmember(Boolean.valueOf("1".equals(value) || "true".equals(value)));
		} else if ("homepageurl".equals(name)) {
			node.setHomepageurl(value);
		} else if ("eclipseversion".equals(name)) {
			node.setEclipseversion(value);
		} else if ("status".equals(name)) {
			node.setStatus(value);
		} else if ("screenshot".equals(name)) {
			node.setScreenshot(value);
		} else if ("supporturl".equals(name)) {
			node.setSupporturl(value);
		} else if ("updateurl".equals(name)) {
			node.setUpdateurl(value);
		} else if ("body".equals(name)) {
			node.setBody(value);
		} else if ("owner".equals(name)) {
			node.setOwner(value);
		} else if ("companyname".equals(name)) {
			node.setCompanyname(value);
		} else if ("license".equals(name)) {
			node.setLicense(value);
		} else if ("image".equals(name)) {
			node.setImage(value);
		} else if ("version".equals(name)) {
			node.setVersion(value);
		} else if ("favorited".equals(name) && value.length() > 0) {
			node.setFavorited(Integer.valueOf(value));
		}
	}
}
