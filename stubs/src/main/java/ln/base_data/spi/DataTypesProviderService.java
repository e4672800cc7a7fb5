// Stand-in for the maker's ln.base_data.spi.DataTypesProviderService: a service (java.util.ServiceLoader) that adds data types.
package ln.base_data.spi;

import java.util.Collection;

import ln.base_data.Data;
import ln.base_data.DataType;

public interface DataTypesProviderService {

    Collection<DataType<? extends Data>> getDataTypesToRegister();
}
