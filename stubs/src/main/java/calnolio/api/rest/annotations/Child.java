// Stand-in for the maker's calnolio.api.rest.annotations.Child: names the REST child path a getter's object is reached by.
package calnolio.api.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Child {

    String value();
}
