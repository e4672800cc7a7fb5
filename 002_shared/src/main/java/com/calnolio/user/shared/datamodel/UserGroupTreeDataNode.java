package com.calnolio.user.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 *
 * <p/>
 * Die Klasse {@link UserGroupTreeDataNode} stellt einen Datensatz einer Nutzergruppe dar.
 * </p>
 */
public class UserGroupTreeDataNode extends TreeDataNode
{
  /**
   * Not final, because updateBy copies these flags from another node.
   */
  private boolean empty;
  private boolean containsReadOnlyUsers;

  /**
   *
   * <p/>
   * Erzeugt ein {@link UserGroupTreeDataNode} bestimmt durch die übergebenen Parameter.
   * </p>
   */
  public UserGroupTreeDataNode(final long id, @NotNull final NameData uniqueName, final String delegateClass,
                               final URIPath parentURI, @NotNull final Symbol symbol, final int rowFormatId,
                               boolean isEmpty, boolean containsReadOnlyUsers)
  {
    super(id, uniqueName, delegateClass, parentURI);

    this.empty = isEmpty;
    this.containsReadOnlyUsers = containsReadOnlyUsers;
    // Symbol and row format are set after the super constructor, through the base class setters.
    setSymbol(symbol);
    setRowFormatID(rowFormatId);
    setShowChangeEventProtocolEnabled();
  }

  /**
   *
   * <p/>
   * Liefert true, wenn die Nutzergruppe Nutzer mit Nur-Lese-Zugriff enthält.
   * </p>
   *
   * @return true, wenn die Nutzergruppe Nutzer mit Nur-Lese-Zugriff enthält
   */
  public boolean containsReadOnlyUsers()
  {
    return containsReadOnlyUsers;
  }

    public boolean isEmpty() {
        return empty;
    }

    @Override
  public void updateBy(final Updatable updater)
  {
    // The base class updates the common fields first. The two group flags are copied only from
    // another UserGroupTreeDataNode; otherwise they keep their values.
    super.updateBy(updater);

    if (updater instanceof UserGroupTreeDataNode) {
      final UserGroupTreeDataNode dataNode = (UserGroupTreeDataNode)updater;
        empty = dataNode.empty;
      containsReadOnlyUsers = dataNode.containsReadOnlyUsers;
    }
  }

}
