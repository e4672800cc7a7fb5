// Stand-in for the maker's com.calnolio.changeevent.server.ChangeEventParameter: one parameter of a change-log entry,
// shown as a column of the change log.
package com.calnolio.changeevent.server;

import java.io.Serializable;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public abstract class ChangeEventParameter implements Serializable {
    private final int parameterTypeID;

    protected ChangeEventParameter(int parameterTypeID) {
        this.parameterTypeID = parameterTypeID;
    }

    @NotNull
    public abstract UIText getColumnHeader();

    public abstract Object getColumnKey();

    /**
     * @return the value as it is stored in the change log
     */
    protected abstract String getPersistentValue();

    /**
     * @return true if the value is the object ID of a model element
     */
    public abstract boolean isObjectIDValue();

    public abstract Object getValue();

    @Override
    public String toString() {
        return getColumnKey() + "=" + getPersistentValue();
    }
}
