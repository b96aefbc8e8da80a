/*
 * Narrows JDOM's ElementFilter so that, of the elements matching its name and namespace, only
 * those whose to attribute equals toKey pass.
 */
package br.com.mivovia.liquibase;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.ElementFilter;

class TransitionToFilter extends ElementFilter {

	private static final long serialVersionUID = 1L;
	private String toKey;

	public TransitionToFilter(String name, Namespace namespace, String toKey) {
		super(name, namespace);
		this.toKey = toKey;
	}

	@Override
	public Element filter(Object content) {
		// super.filter returns null for content that is not an element with the given name and
		// namespace.
		Element transition = super.filter(content);
		if (transition != null && transition.getAttributeValue("to").equals(toKey)) {
			return transition;
		} else {
			return null;
		}
	}

}
