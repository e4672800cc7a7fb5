// Stand-in for the maker's com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint: a place inside the
// application a client can navigate to (a link).
package com.calnolio.lisa.applicationframe.navigation;

public interface InternalNavigationPoint {
}
