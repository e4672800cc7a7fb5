// Stand-in for the maker's com.calnolio.identifiable.database.model.DependencyManagementHelper: a model root's extra
// dependency handling.
package com.calnolio.identifiable.database.model;

public interface DependencyManagementHelper {
}
