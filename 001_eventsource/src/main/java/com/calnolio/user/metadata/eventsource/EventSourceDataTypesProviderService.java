/*
 * Supplies one data type, PermissionHolderPath.TYPE, to whatever consumes DataTypesProviderService
 * implementations; the returned collection is an immutable singleton.
 */
package com.calnolio.user.metadata.eventsource;

import com.calnolio.user.database.eventsource.PermissionHolderPath;

import java.util.Collection;
import java.util.Collections;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.spi.DataTypesProviderService;

public class EventSourceDataTypesProviderService implements DataTypesProviderService {

    @Override
    public Collection<DataType<? extends Data>> getDataTypesToRegister() {
        return Collections.singleton(PermissionHolderPath.TYPE);
    }

}
