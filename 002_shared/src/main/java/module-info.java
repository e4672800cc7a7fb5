/**
 * Declares the open module user_shared, whose packages all allow deep reflection at run time; it
 * reads eight modules and exports seven packages.
 */
open module user_shared
{
  requires ln.base_util;
  requires ln.base_data;
  requires ln.imdb;
  requires com.calnolio.base;
  requires ln.base_log;
  requires _vm;
  requires identifiable_shared;
  requires annotations;

  exports com.calnolio.user.shared.container;
  exports com.calnolio.user.shared.datamodel;
  exports com.calnolio.user.shared.datamodel.role;
  exports com.calnolio.user.shared.datamodel.role.databaseaccess;
  exports com.calnolio.user.shared.datamodel.role.useradministraton;
  exports com.calnolio.user.shared.misc;
  exports com.calnolio.user.shared.permission;
}
