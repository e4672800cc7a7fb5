// Stand-in for the maker's com.calnolio.lisa.applicationframe.navigation.NavigationException: a navigation that is
// refused.
package com.calnolio.lisa.applicationframe.navigation;

public class NavigationException extends Exception {
    private final InternalNavigationPoint navigationPoint;

    private NavigationException(String message, InternalNavigationPoint navigationPoint) {
        super(message);
        this.navigationPoint = navigationPoint;
    }

    /**
     * The acting session may not navigate to the given point.
     */
    public static NavigationException denied(InternalNavigationPoint navigationPoint) {
        return new NavigationException("Navigation denied: " + navigationPoint, navigationPoint);
    }

    public InternalNavigationPoint getNavigationPoint() {
        return navigationPoint;
    }
}
