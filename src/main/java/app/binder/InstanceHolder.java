/*
 * Holds one InventoryBagSupport, created during class initialization, which getInstance returns.
 */
package app.binder;

public abstract class InstanceHolder {
   public static volatile InventoryBagSupport instance;

   static {
      instance = new InventoryBagSupport();
   }

   public static InventoryBagSupport getInstance() {
      return instance;
   }
}
