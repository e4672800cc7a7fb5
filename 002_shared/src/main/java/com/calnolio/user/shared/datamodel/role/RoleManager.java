/*
 * Empty marker type that bounds the manager type parameter of RoleManagerFactory.
 */
package com.calnolio.user.shared.datamodel.role;

public interface RoleManager {

}
