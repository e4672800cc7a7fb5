// Stand-in for the maker's com.calnolio.changeevent.database.model.parameter.GroupParameter: the group a change
// concerns (e.g. the group a member joined), by object ID.
package com.calnolio.changeevent.database.model.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.Identifiable;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class GroupParameter extends ChangeEventParameter {
    private final long groupOID;

    public GroupParameter(Identifiable group) {
        super(2);
        this.groupOID = group.getObjectID();
    }

    @NotNull
    @Override
    public UIText getColumnHeader() {
        return UIText.DE("Gruppe");
    }

    @Override
    public Object getColumnKey() {
        return "groupKey";
    }

    @Override
    protected String getPersistentValue() {
        return String.valueOf(groupOID);
    }

    @Override
    public boolean isObjectIDValue() {
        return true;
    }

    @Override
    public Long getValue() {
        return groupOID;
    }
}
