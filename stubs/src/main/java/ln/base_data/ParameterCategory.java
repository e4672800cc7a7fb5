// Stand-in for the maker's ln.base_data.ParameterCategory: the group a data type is offered in as a parameter.
package ln.base_data;

public enum ParameterCategory {
    NONE
}
