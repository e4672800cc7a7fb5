// Stand-in for the maker's ln.xml.LNElement: an XML element tree.
package ln.xml;

public class LNElement {
}
