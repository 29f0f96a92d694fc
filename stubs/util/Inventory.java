// Part of the Play billing stand-in (see IabHelper): an inventory that holds no purchase.
package util;

public class Inventory {
    public Purchase getPurchase(String sku) {
        return null;
    }
}
