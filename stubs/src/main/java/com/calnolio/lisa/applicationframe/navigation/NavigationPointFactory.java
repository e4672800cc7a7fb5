// Stand-in for the maker's com.calnolio.lisa.applicationframe.navigation.NavigationPointFactory: makes a module's
// navigation points; the callers only name the type.
package com.calnolio.lisa.applicationframe.navigation;

public interface NavigationPointFactory {
}
