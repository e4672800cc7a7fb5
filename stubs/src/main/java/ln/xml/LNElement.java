// Stand-in for the maker's ln.xml.LNElement: an XML element tree; a name, attributes with String values, and child
// elements in order.
package ln.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class LNElement {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<LNElement> children = new ArrayList<>();

    public LNElement(String name) {
        this.name = Objects.requireNonNull(name);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the attributes by name, in the order they were first set
     */
    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    /**
     * @return the value of the attribute, null if the element has none of that name
     */
    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public LNElement setAttribute(String attributeName, String value) {
        attributes.put(Objects.requireNonNull(attributeName), Objects.requireNonNull(value, attributeName));
        return this;
    }

    /**
     * Adds the child after the others; null adds nothing.
     */
    public LNElement addChild(LNElement child) {
        if (child != null) {
            children.add(child);
        }
        return this;
    }

    /**
     * @return the first child of that name, null if there is none
     */
    public LNElement getChild(String childName) {
        return children.stream().filter(child -> child.name.equals(childName)).findFirst().orElse(null);
    }

    /**
     * @return the children of that name, in order
     */
    public List<LNElement> getChildren(String childName) {
        return children.stream().filter(child -> child.name.equals(childName)).collect(Collectors.toList());
    }

    /**
     * @return all children, in order
     */
    public List<LNElement> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public String toString() {
        return "<" + name + " " + attributes + " " + children.size() + " children>";
    }
}
