// Stand-in for the maker's com.calnolio.changeevent.database.model.parameter.ElementParameter: the model element a
// change concerns (e.g. the member that joined a group), by object ID.
package com.calnolio.changeevent.database.model.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.Identifiable;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class ElementParameter extends ChangeEventParameter {
    private final long elementOID;

    public ElementParameter(Identifiable element) {
        super(1);
        this.elementOID = element.getObjectID();
    }

    @NotNull
    @Override
    public UIText getColumnHeader() {
        return UIText.DE("Element");
    }

    @Override
    public Object getColumnKey() {
        return "elementKey";
    }

    @Override
    protected String getPersistentValue() {
        return String.valueOf(elementOID);
    }

    @Override
    public boolean isObjectIDValue() {
        return true;
    }

    @Override
    public Long getValue() {
        return elementOID;
    }
}
